package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;

import android.app.Activity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Test
    public void home() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity login = Host.start();
        Host.type(login, "login_field", "solo");
        Host.type(login, "password_field", "solo");
        Host.click(Host.view(login, "sign_in_button"));
        Host.idle(5000);
        for (String t : Host.texts(login)) System.out.println("  LTEXT " + t);
        Activity home = Host.follow(login);
        Host.idle(5000);
        System.out.println("SCREEN " + home.getClass());
        for (String t : Host.texts(home)) System.out.println("  TEXT " + t);
    }
}
