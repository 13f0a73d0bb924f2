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

    static void dump(android.view.View v, String ind) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        if (v instanceof androidx.recyclerview.widget.RecyclerView) t = " items=" + ((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount() + " children=" + ((androidx.recyclerview.widget.RecyclerView) v).getChildCount();
        String id = ""; try { if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + id + " " + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void home() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        Activity login = Host.start();
        Host.type(login, "login_field", "solo");
        Host.type(login, "password_field", "solo");
        Host.click(Host.view(login, "sign_in_button"));
        Host.idle(5000);
        for (String t : Host.texts(login)) System.out.println("  LTEXT " + t);
        Activity home = Host.follow(login);
        for (int i = 0; i < 100; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50); }
        System.out.println("SCREEN " + home.getClass());
        for (String t : Host.texts(home)) System.out.println("  TEXT " + t);
        Host.click(Host.view(home, "left_button"));
        pump(2000);
        System.out.println("MENU " + Host.texts(home));
        tap(Host.text(home, "TV channels"));
        pump(4000);
        System.out.println("CHANNELS " + Host.texts(home));
        dump(home.getWindow().getDecorView(), "");
        Host.click(Host.view(home, "left_button"));
        pump(2000);
        System.out.println("MENU2 " + Host.texts(home));
    }
    static void tap(android.view.View v) {
        while (!v.hasOnClickListeners()) v = (android.view.View) v.getParent();
        Host.click(v);
    }
    static void pump(long ms) throws Exception {
        for (int i = 0; i < ms / 50; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50); }
    }
}
