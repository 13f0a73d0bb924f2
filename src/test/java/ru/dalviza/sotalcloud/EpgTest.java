package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.exoplayer2.ui.PlayerView;
import java.time.Duration;
import ru.dalviza.sotalcloud.Menu.Module.EPG.EPGItemView;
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

    /** Taps the nearest clickable view holding v, as a finger on it would. */
    static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        Host.click(v);
    }

    static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle(100);
    }

    /** A finger's tap at the centre of v, given to the window (whatever lies on top takes it). */
    static void touch(Activity a, View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(300);
    }

    @Test
    public void explore() throws Exception {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "epgtest");
        Activity home = Host.login("rec", "rec");
        View menu = Host.view(home, "left_button");
        Host.waitFor(() -> { frames(200); return menu.hasOnClickListeners(); }, 30000);
        Host.click(menu);
        frames(1000);
        tap(Host.text(home, "TV guide"));
        Host.waitFor(() -> { frames(200); return Host.views(home.getWindow().getDecorView(), v -> v instanceof EPGItemView).size() > 10; }, 30000);
        frames(1000);
        View hs = Host.view(home, "hscroll");
        System.out.println("HSCROLL " + hs.getScrollX() + " w=" + hs.getWidth());
        int[] hp = new int[2]; hs.getLocationInWindow(hp);
        int cx = hp[0] + hs.getWidth() / 2;
        View onAir = null;
        for (View v : Host.views(home.getWindow().getDecorView(), v -> v instanceof EPGItemView)) {
            int[] p = new int[2]; v.getLocationInWindow(p);
            if (p[0] <= cx && cx < p[0] + v.getWidth() && onAir == null) onAir = v;
            if (p[0] <= cx && cx < p[0] + v.getWidth()) System.out.println("CENTRE " + Host.views(v, x -> x instanceof TextView).stream().map(x -> ((TextView) x).getText().toString()).collect(java.util.stream.Collectors.toList()) + " at " + p[0] + "," + p[1]);
        }
        Host.savePng(home, new File("/tmp/epg/epg.png"));
        touch(home, onAir);
        Host.waitFor(() -> { frames(200); return false; }, 5000);
        System.out.println("SHOWINFO " + Host.texts(home));
        Host.savePng(home, new File("/tmp/epg/show.png"));
        dump(home.getWindow().getDecorView(), "");
        Host.click(Host.view(home, "play_icon"));
        Host.waitFor(() -> { frames(200); return false; }, 5000);
        System.out.println("PLAYER " + Host.texts(home) + " " + ((PlayerView) Host.view(home, "player_view")).getPlayer().getCurrentMediaItem().playbackProperties.uri);
        Host.savePng(home, new File("/tmp/epg/player.png"));
    }
}
