package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasExploreTest {
    @BeforeClass public static void server() throws Exception { Host.startServer(); }

    static void dump(View v, String ind) {
        String id = "";
        try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " click=" + v.hasOnClickListeners() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    static Activity in() {
        SotalcloudApplication app = (SotalcloudApplication) org.robolectric.RuntimeEnvironment.getApplication();
        String tok = app.getApi().authorizeWithPassword("cloud:alpha_android_device", "t1", "solo", "solo", null, null, null, null, null, null, null, null, null);
        app.getApi().setAccessToken(tok);
        ru.dalviza.sotalcloud.Utility.Data.DataManager.saveData(app, "Authorisation token", tok);
        return Host.start();
    }

    @Test
    public void catchup() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity home = in();
        Host.idle(4000);
        System.out.println("TEXTS " + Host.texts(home));
        dump(home.getWindow().getDecorView(), "");
    }

    @Test
    public void details() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity home = in();
        Activity main = Host.launch(new Intent(home, MainActivity.class));
        Host.idle(2000);
        System.out.println("TEXTS " + Host.texts(main));
        Host.savePng(main, new File("/tmp/extras/main.png"));
        Host.click(Host.view(main, "cover"));
        Activity player = Host.follow(main);
        Host.idle(3000);
        System.out.println("PTEXTS " + Host.texts(player));
        dump(player.getWindow().getDecorView(), "");
    }
}
