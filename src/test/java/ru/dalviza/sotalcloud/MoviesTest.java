package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Before
    public void device() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        Host.click(v);
    }

    static void seeAll(Activity a, String title) {
        View v = Host.text(a, title);
        while (true) {
            v = (View) v.getParent();
            for (View b : Host.views(v, x -> x instanceof TextView && "See all".equals(((TextView) x).getText().toString()) && Host.shown(x))) { tap(b); return; }
        }
    }

    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.getVisibility() != 0 ? " HIDDEN" : "") + (v.isClickable() ? " CLICK" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        Activity home = Host.login("solo", "solo");
        Host.text(home, "Cartoons");
        seeAll(home, "Cartoons");
        Host.idle(3000);
        System.out.println("CATMOD " + Host.texts(home));
        home.onBackPressed(); Host.idle(1500);
        seeAll(home, "Comedy");
        Host.idle(3000);
        System.out.println("GENREMOD " + Host.texts(home));
        home.onBackPressed(); Host.idle(1500);
        tap(Host.text(home, "The Long Road"));
        Host.idle(3000);
        System.out.println("MOVIEINFO " + Host.texts(home));
        dump(home.findViewById(android.R.id.content), "");
        home.onBackPressed(); Host.idle(1500);
        tap(Host.text(home, "Harbour Town"));
        Host.idle(3000);
        System.out.println("SERIESINFO " + Host.texts(home));
    }
}
