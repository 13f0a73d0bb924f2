package ru.dalviza.sotalcloud;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): brings up the stand-in server, has Robolectric launch InitActivity with
 * the app's own Application class, then prints the texts of the first screen and saves its picture.
 * Run only by name (mvn test -Dtest=StartApp); the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.startServer();
        Activity screen = Host.start();
        Host.idle(2000);
        File picture = new File("target/start.png");
        Host.savePng(screen, picture);
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen)) System.out.println("  " + text);
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
