/*
 * Follows playback from the screen a user starts it on to the MediaItem the app hands ExoPlayer,
 * for movies, episodes, live channels, catch-up programmes and recordings, along with PIN prompts,
 * audio language, favourites and analytics options. The main looper's clock moves only when asked,
 * so the helpers advance it with frames and poll with Host.waitFor until a view, dialog or stream
 * appears. source reads the URI of the PlayerView player's current MediaItem and is the main
 * check, compared against the LIVE and VOD prefixes of the local server. Private fields of
 * ChannelCoverView, CastLabsPlayer and CastLabsPlayerView are read by reflection where the views
 * offer no other way to identify a cover or reach the analytics plugin.
 */
package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.npaw.youbora.lib6.plugin.Options;
import com.npaw.youbora.lib6.plugin.Plugin;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import ru.dalviza.sotalcloud.Menu.Module.EPG.EPGItemView;
import ru.dalviza.sotalcloud.Menu.Module.EPG.EPGPanelRow;
import ru.dalviza.sotalcloud.Menu.Module.Player.CastLabsPlayer;
import ru.dalviza.sotalcloud.Menu.Module.Player.CastLabsPlayerView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCoverView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.ProgramCoverView;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;

/** From the screen a user plays from to what the player is handed. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The stream URL prefixes; each expected stream below is one of these, followed by a
     * letter-prefixed asset id and then /index.m3u8.
     */
    static final String LIVE = "http://localhost/stream/live/", VOD = "http://localhost/stream/vod/";

    @BeforeClass public static void server() throws Exception { Host.startServer(); }

    /** Lets frames and timers run (the clock moves only when asked), then the looper. */
    static void frames(long millis) {
        // idleFor advances the paused main looper's clock and runs the tasks due in that span, so
        // animations and postDelayed timers fire; Host.idle then handles what is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle(300);
    }

    /** Taps the clickable view that holds the text, as a user taps a cover or a button by its label. */
    static void tap(Activity a, String text) {
        // Each poll advances 200 ms of frames, because the label may appear only after a timed
        // animation or a delayed load.
        Host.waitFor(() -> { frames(200); return Host.texts(a).contains(text); }, 60000);
        tapIn(Host.text(a, text));
    }

    static void tapIn(View v) {
        // Hands the tap to the view that Host.clickable picks for v, rather than clicking the
        // label itself.
        Host.click(Host.clickable(v));
    }

    static View withText(View root, String text) {
        // Returns the first shown TextView whose text matches exactly; get(0) throws when none
        // matches, which fails the test.
        return Host.views(root, v -> v instanceof TextView && Host.shown(v) && text.equals(((TextView) v).getText().toString())).get(0);
    }

    /** The home screen, once its menu button answers. */
    static Activity home(Activity a) {
        View menu = Host.view(a, "left_button");
        // Waits until left_button has a click listener, the sign that Home can take menu taps.
        Host.waitFor(() -> { frames(200); return menu.hasOnClickListeners(); }, 30000);
        return a;
    }

    static Activity login(String user) {
        return home(Host.login(user, user));
    }

    static void menu(Activity a, String item) {
        Host.click(Host.view(a, "left_button"));
        tap(a, item);
    }

    static void play(Activity a) {
        // Looks the id up by name and searches again on each poll, since findViewById returns null
        // until the info screen has built the play icon.
        int id = a.getResources().getIdentifier("play_icon", "id", a.getPackageName());
        assertTrue("no Play", Host.waitFor(() -> a.findViewById(id) != null && Host.shown(a.findViewById(id)), 60000));
        Host.click(a.findViewById(id));
    }

    static Player player(Activity a) {
        return ((PlayerView) Host.view(a, "player_view")).getPlayer();
    }

    /** The stream the app handed to ExoPlayer, once one matching the pattern is handed. */
    static String source(Activity a, String pattern) {
        // First waits for any PlayerView in the window, because player(a) cannot find player_view
        // before the player screen exists.
        Host.waitFor(() -> Host.views(a.getWindow().getDecorView(), v -> v instanceof PlayerView).size() > 0, 30000);
        String[] uri = new String[1];
        // Reads the URI on every poll, because the player's item changes on next, on previous and
        // on a language switch; a null item means nothing has been handed yet.
        Host.waitFor(() -> { MediaItem m = player(a).getCurrentMediaItem(); uri[0] = m == null ? null : m.playbackProperties.uri.toString();
            return uri[0] != null && uri[0].matches(pattern); }, 30000);
        return uri[0];
    }

    /** The title the top bar shows for the player. */
    static String title(Activity a) {
        return Host.textsIn(Host.view(a, "title_container")).get(0);
    }

    /** The subscriber's asset as the server now has it (the app's own token). */
    static String serverAsset(Activity a, int id) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/sdp/v2/assets/" + id).openConnection();
        // Sends the token the app saved under the Authorisation token key, so the request sees the
        // same subscriber state the app just changed.
        c.setRequestProperty("X-Auth-Token", DataManager.loadData(a, "Authorisation token"));
        return new String(c.getInputStream().readAllBytes());
    }

    static AlertDialog dialog(AlertDialog other) {
        AlertDialog[] d = new AlertDialog[1];
        // Takes the latest dialog only when it differs from other and is showing, so a follow-up
        // prompt is not confused with the one just answered.
        assertTrue("no dialog", Host.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0] != other && d[0].isShowing(), 30000));
        return d[0];
    }

    static void pin(AlertDialog d, String pin) {
        ((EditText) Host.views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(pin);
        // A null pin presses Negative to cancel the prompt; any other value is confirmed with
        // Positive.
        Host.click(d.getButton(pin == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE));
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

    /** From the main menu, the channels screen's cover of the channel (covers show only a logo). */
    static View channelCover(Activity a, int id) throws Exception {
        menu(a, "TV channels");
        // The cover's private channel field gives the asset id, which a cover showing only a logo
        // does not display as text.
        java.lang.reflect.Field f = ChannelCoverView.class.getDeclaredField("channel");
        f.setAccessible(true);
        View[] found = new View[1];
        assertTrue(Host.waitFor(() -> { frames(200);
            for (View v : channelCovers(a.getWindow().getDecorView()))
                try { if (((ru.dalviza.sotalcloud.api.Asset) f.get(v)).getId() == id) { found[0] = v; return true; } } catch (IllegalAccessException e) { throw new RuntimeException(e); }
            return false; }, 60000));
        return found[0];
    }

    @Test
    public void movieFromItsInfoScreenPlaysItsResourceWithWorkingControlsAndBackClosesIt() {
        Activity a = login("solo");
        tap(a, "The Long Road");
        play(a);
        assertEquals(VOD + "a201/index.m3u8", source(a, ".*"));
        Player exo = player(a);
        assertTrue(Host.waitFor(() -> { frames(500); return exo.isPlaying(); }, 20000));
        // The total time reads 00:01:00, so this movie lasts 60 s and one 5 % key step of the bar
        // is 3 s.
        assertEquals("00:01:00", ((TextView) Host.view(a, "timeString2")).getText().toString());

        Host.click(Host.view(a, "playButton"));
        // Pausing first keeps the position still, so the seek targets below can be compared
        // exactly.
        assertFalse(exo.getPlayWhenReady());
        SeekBar bar = (SeekBar) Host.view(a, "timeSeekBar");
        int target = bar.getProgress() + bar.getKeyProgressIncrement(); // one 5 % step: 3 s
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        frames(600);
        // SeekBar progress is in milliseconds here, so after the seek settles the player position
        // must equal target exactly.
        assertEquals(target, exo.getCurrentPosition());
        assertEquals(String.format("00:00:%02d", target / 1000), ((TextView) Host.view(a, "timeString1")).getText().toString());
        Host.click(Host.view(a, "skipForwardButton")); // a 10 s step
        frames(600);
        // Skip forward adds 10 000 ms to the position reached by the key seek.
        assertEquals(target + 10000, exo.getCurrentPosition());
        Host.click(Host.view(a, "playButton"));
        assertTrue(exo.getPlayWhenReady());

        a.onBackPressed();
        Host.idle(1000);
        // Back must return the player to idle and show the info screen beneath it again.
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        assertTrue(Host.texts(a).contains("Two brothers drive across the country."));
    }

    @Test
    public void megogoMovieSwitchesItsAudioLanguage() {
        Activity a = login("solo");
        tap(a, "Northern Lights");
        play(a);
        String src = VOD + "m205/azerfon/a/%d/index.m3u8";
        // The %d is the index of the chosen audio entry: 0 for the first stream, shown as ru, and
        // 1 after English is chosen.
        assertEquals(String.format(src, 0), source(a, ".*"));
        TextView lang = (TextView) Host.view(a, "langTextView");
        assertTrue(Host.waitFor(() -> { frames(500); return Host.shown(lang) && lang.getText().toString().equals("ru"); }, 20000));
        List<Integer> states = new ArrayList<>();
        // Records every playback state change, so the test can show that the old stream went idle
        // before the new one loaded.
        player(a).addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { states.add(state); }
        });
        Host.click(lang);
        AlertDialog choice = dialog(null);
        // Clicks list position 1 directly on the dialog's ListView; a null item view is passed
        // because only the position is needed.
        choice.getListView().performItemClick(null, 1, 1); // English
        Host.idle(500);
        assertEquals(String.format(src, 1), source(a, ".*a/1/.*"));
        assertEquals(Player.STATE_IDLE, (int) states.get(0)); // the Russian stream was stopped first
        assertTrue(Host.waitFor(() -> { frames(500); return lang.getText().toString().equals("en"); }, 20000));
    }

    @Test
    public void liveChannelPlaysTogglesFavouriteAndGoesToItsNeighbours() throws Exception {
        Activity a = login("solo");
        Host.click(channelCover(a, 326221));
        play(a);
        assertEquals(LIVE + "a326221/index.m3u8", source(a, ".*"));
        // isCurrentWindowDynamic reports a timeline that can still change, as a live playlist's
        // does; the wait gives the playlist time to load first.
        assertTrue(Host.waitFor(() -> player(a).isCurrentWindowDynamic(), 10000));

        View favourite = Host.view(a, "favoritesButton");
        Host.click(favourite);
        // Checks the server's copy of the asset instead of the button, so the toggle must reach
        // the server; any request error counts as not yet done.
        assertTrue(Host.waitFor(() -> { try { return serverAsset(a, 326221).contains("\"favorite\":true"); } catch (Exception e) { return false; } }, 10000));
        Host.click(favourite);
        assertTrue(Host.waitFor(() -> { try { return serverAsset(a, 326221).contains("\"favorite\":false"); } catch (Exception e) { return false; } }, 10000));

        tap(a, "First Channel"); // the title opens the channel list
        List<View> list = channelCovers(Host.view(a, "channel_container"));
        // The channel list opened from the title holds four covers, and the second one plays a102.
        assertEquals(4, list.size());
        Host.click(list.get(1));
        assertEquals(LIVE + "a102/index.m3u8", source(a, ".*a102.*"));
        // Within this list, 326221 comes first, a102 second and a103 third.
        nextThenBackToFirst(a, LIVE, "a103", "a326221");
    }

    /** From the second of a list, Next plays the third; Previous twice plays the first, where Previous is hidden. */
    static void nextThenBackToFirst(Activity a, String base, String third, String first) {
        Host.click(Host.view(a, "next_asset_button"));
        assertEquals(base + third + "/index.m3u8", source(a, ".*" + third + ".*"));
        Host.click(Host.view(a, "previous_asset_button"));
        Host.click(Host.view(a, "previous_asset_button"));
        assertEquals(base + first + "/index.m3u8", source(a, ".*" + first + ".*"));
        // On the first asset of a list there is nothing before it, so the Previous button must be
        // hidden.
        assertFalse(Host.shown(Host.view(a, "previous_asset_button")));
    }

    @Test
    public void blockedChannelPlaysOnlyAfterTheRightPin() throws Exception {
        // Alpha TV: its subscriber has Sport Arena blocked, PIN 1234
        Activity a = home(Host.login("demo", "demo", 0));
        // 102 is the blocked Sport Arena channel here, so Play asks for the PIN first.
        Host.click(channelCover(a, 102));

        play(a);
        AlertDialog ask = dialog(null);
        // Cancelling the prompt must leave no player_view in the window.
        pin(ask, null); // closed: no player
        Host.idle(1000);
        assertNull(a.findViewById(a.getResources().getIdentifier("player_view", "id", a.getPackageName())));

        play(a);
        AlertDialog first = dialog(ask);
        int input = ((EditText) Host.views(first.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).getInputType();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input); // digits only, masked
        pin(first, "0000");
        // Passing first makes dialog wait for a new prompt instead of returning the one just
        // answered.
        AlertDialog again = dialog(first); // a wrong PIN asks again, nothing plays
        assertNull(a.findViewById(a.getResources().getIdentifier("player_view", "id", a.getPackageName())));
        pin(again, "1234");
        assertEquals(LIVE + "a102/index.m3u8", source(a, ".*"));
    }

    @Test
    public void episodePlaysAndGoesToThePreviousAndNextEpisode() {
        Activity a = login("solo");
        tap(a, "Harbour Town");
        tap(a, "Episode 1");
        assertEquals(VOD + "a4011/index.m3u8", source(a, ".*"));
        // Opening the first episode shows Episode 2 as the next asset without any other
        // navigation.
        assertEquals("Episode 2", ((TextView) Host.view(a, "next_asset_title")).getText().toString()); // from the start
        tap(a, "Episode 1"); // the title opens the episode list
        // Searches only the top panel, since Episode 2 also shows elsewhere as the next-asset
        // title.
        tapIn(withText(Host.view(a, "top_bar_top_panel"), "Episode 2"));
        assertEquals(VOD + "a4012/index.m3u8", source(a, ".*a4012.*"));
        assertEquals("Episode 1", ((TextView) Host.view(a, "previous_asset_title")).getText().toString());
        assertEquals("Episode 3", ((TextView) Host.view(a, "next_asset_title")).getText().toString());
        nextThenBackToFirst(a, VOD, "a4013", "a4011");
    }

    @Test
    public void pastProgrammePlaysItsCatchUp() {
        // Which guide programmes count as past depends on the current time, so the body runs
        // inside Host.atMidday.
        Host.atMidday(() -> {
            Activity a = login("solo");
            menu(a, "TV guide");
            Host.waitFor(() -> { frames(200); return Host.views(a.getWindow().getDecorView(), v -> v instanceof EPGItemView).size() > 4; }, 60000);
            View row = Host.views(a.getWindow().getDecorView(), v -> v instanceof EPGPanelRow).get(0);
            List<View> items = Host.views(row, v -> v instanceof EPGItemView);
            int past = -1;
            // Keeps the last index, in row order, whose catch-up icon is shown; if none is shown,
            // past stays -1 and the get below fails.
            for (int i = 0; i < items.size(); i++) if (Host.shown(items.get(i).findViewById(a.getResources().getIdentifier("catchup_image_view", "id", a.getPackageName())))) past = i;
            String name = Host.textsIn(items.get(past)).get(0);

            Host.click(items.get(past));
            play(a);
            // A catch-up programme streams from a VOD path with a p-prefixed id, and the player
            // title repeats the programme name read from the guide.
            assertTrue(source(a, ".*").matches(VOD + "p\\d+/index.m3u8"));
            assertEquals(name, title(a));
        });
    }

    @Test
    public void programmeNotYetAiredShowsTheServersReasonInTheErrorView() {
        Activity a = login("solo");
        menu(a, "TV channels");
        Host.waitFor(() -> { frames(200); return Host.views(a.getWindow().getDecorView(), v -> v instanceof ProgramCoverView && Host.shown(v)).size() > 0; }, 60000);
        // The first shown ProgramCoverView is taken from the Next on TV row, a programme that has
        // not aired yet, so opening it brings the server's refusal into error_message.
        Host.click(Host.views(a.getWindow().getDecorView(), v -> v instanceof ProgramCoverView && Host.shown(v)).get(0)); // "Next on TV"
        TextView error = (TextView) Host.view(a, "error_message");
        assertTrue(Host.waitFor(() -> Host.shown(error), 20000));
        assertEquals("catch-up is not available", error.getText().toString());
    }

    @Test
    public void recordedTaskPlaysItsRecording() {
        Activity a = login("rec");
        menu(a, "Records");
        // Waits until some label follows Recorded and that label is not the last text on screen;
        // the text right after Recorded is then taken as the first recording's name.
        Host.waitFor(() -> { frames(200); List<String> t = Host.texts(a); return t.contains("Recorded") && t.indexOf("Recorded") + 1 < t.size() - 1; }, 60000);
        List<String> t = Host.texts(a);
        String name = t.get(t.indexOf("Recorded") + 1);
        tap(a, name);
        // Recordings stream from VOD paths with an r-prefixed id, and the player title repeats the
        // recording's name.
        assertTrue(source(a, ".*").matches(VOD + "r\\d+/index.m3u8"));
        assertEquals(name, title(a));
    }

    @Test
    public void playerHandsAnalyticsTitleUserAndAccountAndHidesCastWithoutTheFramework() throws Exception {
        Activity a = login("solo");
        tap(a, "Little Fox");
        play(a);
        assertEquals(VOD + "a206/index.m3u8", source(a, ".*"));

        java.lang.reflect.Field f = CastLabsPlayerView.class.getDeclaredField("youboraPlugin");
        f.setAccessible(true);
        // Reads the analytics plugin from CastLabsPlayerView's private youboraPlugin field to
        // check the options it was given.
        Options options = ((Plugin) f.get(castLabs(a))).getOptions();
        assertEquals("Little Fox", options.getContentTitle());
        assertEquals("solo", options.getUsername());
        assertEquals("sotalcloud", options.getAccountCode());
        // Custom dimension 1 carries alpha, for the solo user's tenant, Alpha TV.
        assertEquals("alpha", options.getContentCustomDimension1());

        // The Cast framework can't start here, so the route button is hidden and nothing else is started.
        assertFalse(Host.shown(Host.view(a, "media_route_button")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
