package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;

import android.app.Activity;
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
public class EpgTest {
    @BeforeClass public static void server() throws Exception { Host.startServer(); }
    @org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    static void dump(View v, String ind) {
        String id = "";
        try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " click=" + v.hasOnClickListeners()
                + " [" + v.getLeft() + "," + v.getTop() + "," + v.getWidth() + "x" + v.getHeight() + "]" + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test
    public void explore() throws Exception {
        Activity home = Host.login("rec", "rec");
        Host.idle(2000);
        Host.click(Host.view(home, "left_button"));
        Host.idle(1000);
        System.out.println("MENU " + Host.texts(home));
        Host.savePng(home, new File("/tmp/epg/menu.png"));
    }
}
