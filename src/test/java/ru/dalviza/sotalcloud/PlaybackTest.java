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
public class PlaybackTest {
    @BeforeClass public static void server() throws Exception { Host.startServer(); }

    static void dump(View v, String ind) {
        String id = "";
        try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " click=" + v.hasOnClickListeners() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    static String token(String user, String tenant) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost/sdp/v2/authorize").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.getOutputStream().write(("grant_type=password&client_id=cloud:" + tenant + "_android_device&device_id=x&username=" + user + "&password=" + user).getBytes());
        String body = new String(c.getInputStream().readAllBytes());
        return body.replaceAll(".*\"data\":\"([^\"]+)\".*", "$1");
    }

    /** Taps the clickable view that holds the text, as a user taps a cover by its title. */
    static void tap(Activity a, String text) {
        Host.waitFor(() -> Host.texts(a).contains(text), 60000);
        View v = Host.text(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        Host.click(v);
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        ru.dalviza.sotalcloud.Utility.Data.DataManager.saveData(ctx, "Authorisation token", token("solo", "alpha"), "Login", "solo");
        Activity home = Host.start();
        tap(home, "The Long Road");
        Host.idle(2000);
        Host.waitFor(() -> home.findViewById(home.getResources().getIdentifier("play_icon", "id", home.getPackageName())) != null, 60000);
        Host.click(Host.view(home, "play_icon"));
        Host.idle(3000);
        com.google.android.exoplayer2.ui.PlayerView pv = (com.google.android.exoplayer2.ui.PlayerView) Host.view(home, "player_view");
        com.google.android.exoplayer2.Player p = pv.getPlayer();
        System.out.println("ITEM " + p.getCurrentMediaItem().playbackProperties.uri + " state=" + p.getPlaybackState() + " dyn=" + p.isCurrentWindowDynamic() + " dur=" + p.getDuration());
        Host.idle(3000);
        System.out.println("ITEM " + p.getCurrentMediaItem().playbackProperties.uri + " state=" + p.getPlaybackState() + " dyn=" + p.isCurrentWindowDynamic() + " dur=" + p.getDuration());
        Host.savePng(home, new File("/tmp/pb/player.png"));
        System.out.println("TEXTS " + Host.texts(home));
        dump(Host.view(home, "module_panel_container"), "");
    }
}
