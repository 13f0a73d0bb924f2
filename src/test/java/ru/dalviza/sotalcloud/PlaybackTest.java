package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import java.time.Duration;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.dalviza.sotalcloud.Menu.Module.Player.CastLabsPlayer;
import ru.dalviza.sotalcloud.Menu.Module.Player.CastLabsPlayerView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCoverView;

/** Jobs 14-17, 28, 31 and the recording part of 18: from the screen a user plays from to what the player is handed. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String LIVE = "http://localhost/stream/live/", VOD = "http://localhost/stream/vod/";

    @BeforeClass public static void server() throws Exception { Host.startServer(); }

    /** Lets frames and timers run (the clock moves only when asked), then the looper. */
    static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle(300);
    }

    /** Taps the clickable view that holds the text, as a user taps a cover or a button by its label. */
    static void tap(Activity a, String text) {
        Host.waitFor(() -> { frames(200); return Host.texts(a).contains(text); }, 60000);
        View v = Host.text(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        Host.click(v);
    }

    static void play(Activity a) {
        int id = a.getResources().getIdentifier("play_icon", "id", a.getPackageName());
        assertTrue("no Play", Host.waitFor(() -> a.findViewById(id) != null && Host.shown(a.findViewById(id)), 60000));
        Host.click(a.findViewById(id));
    }

    static Player player(Activity a) {
        return ((PlayerView) Host.view(a, "player_view")).getPlayer();
    }

    /** The stream the app handed to ExoPlayer, once it is handed. */
    static String source(Activity a, String expected) {
        Host.waitFor(() -> { MediaItem m = player(a).getCurrentMediaItem(); return m != null && m.playbackProperties.uri.toString().equals(expected); }, 30000);
        MediaItem m = player(a).getCurrentMediaItem();
        return m == null ? null : m.playbackProperties.uri.toString();
    }

    /** The app's own player view (CastLabsPlayer keeps it private). */
    static CastLabsPlayerView castLabs(Activity a) throws Exception {
        View p = Host.view(a, "player_view");
        while (!(p instanceof CastLabsPlayer)) p = (View) p.getParent();
        java.lang.reflect.Field f = CastLabsPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (CastLabsPlayerView) f.get(p);
    }

    static List<View> channelCovers(View root) {
        return Host.views(root, v -> v instanceof ChannelCoverView && Host.shown(v));
    }

    static Activity channels(String user) {
        Activity a = Host.login(user, user);
        View menu = Host.view(a, "left_button");
        Host.waitFor(() -> { frames(200); return menu.hasOnClickListeners(); }, 30000);
        Host.click(menu);
        tap(a, "TV channels");
        Host.waitFor(() -> { frames(200); return channelCovers(a.getWindow().getDecorView()).size() >= 4; }, 60000);
        return a;
    }

    @Test
    public void movieFromItsInfoScreenPlaysItsResourceAndBackClosesThePlayer() {
        Activity a = Host.login("solo", "solo");
        tap(a, "The Long Road");
        play(a);
        assertEquals(VOD + "a201/index.m3u8", source(a, VOD + "a201/index.m3u8"));
        Player exo = player(a);
        a.onBackPressed();
        Host.idle(1000);
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        assertTrue(Host.texts(a).contains("Two brothers drive across the country."));
    }

    @Test
    public void liveChannelPlaysAndItsNeighboursComeInTheirDirection() throws Exception {
        Activity a = channels("solo");
        Host.click(channelCovers(a.getWindow().getDecorView()).get(0));
        play(a);
        assertEquals(LIVE + "a326221/index.m3u8", source(a, LIVE + "a326221/index.m3u8"));
        assertTrue(Host.waitFor(() -> player(a).isCurrentWindowDynamic(), 10000));
        assertTrue(castLabs(a).isLive());

        tap(a, "First Channel"); // the title opens the channel list
        List<View> list = channelCovers(Host.view(a, "channel_container"));
        assertEquals(4, list.size());
        Host.click(list.get(1));
        assertEquals(LIVE + "a102/index.m3u8", source(a, LIVE + "a102/index.m3u8"));
        Host.click(Host.view(a, "next_asset_button"));
        assertEquals(LIVE + "a103/index.m3u8", source(a, LIVE + "a103/index.m3u8"));
        Host.click(Host.view(a, "previous_asset_button"));
        Host.click(Host.view(a, "previous_asset_button"));
        assertEquals(LIVE + "a326221/index.m3u8", source(a, LIVE + "a326221/index.m3u8"));
        assertFalse(Host.shown(Host.view(a, "previous_asset_button")));
    }

    @Test
    public void explore() throws Exception {
        Activity a = Host.login("rec", "rec");
        Host.waitFor(() -> { frames(300); return Host.texts(a).contains("Little Fox"); }, 60000);
        frames(1000);
        System.out.println("HOME " + Host.texts(a));
        View menu = Host.view(a, "left_button");
        Host.waitFor(() -> { frames(200); return menu.hasOnClickListeners(); }, 30000);
        Host.click(menu);
        tap(a, "Records");
        Host.idle(2000); frames(1000);
        System.out.println("RECORDS " + Host.texts(a));
        Host.click(menu);
        tap(a, "TV guide");
        Host.idle(3000); frames(1000);
        System.out.println("EPG " + Host.texts(a));
        PlaybackTest.class.getMethod("toString");
        EpgTest.dump(Host.view(a, "module_panel_container"), "");
    }
}
