package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import ru.dalviza.sotalcloud.Init.InitActivity;
import ru.dalviza.sotalcloud.Net.ChannelRequest;
import ru.dalviza.sotalcloud.Notification.NotificationMessageService;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.View.ProgressBarView;
import ru.dalviza.sotalcloud.api.NarRegistration;
import ru.dalviza.sotalcloud.api.NarUser;
import ru.dalviza.sotalcloud.api.Page;
import ru.dalviza.sotalcloud.api.SotalcloudApi;
import ru.dalviza.sotalcloud.fragment.ChannelPlayerActivity;
import ru.dalviza.sotalcloud.standin.StandInServer;

/** Catch-up screen, push notification, channel details, API calls with no screen. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * The client id used by the API tests; authorizing with it gives the tenant the server names
     * "Alpha TV".
     */
    static final String ALPHA = "cloud:alpha_android_device";

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test here; startOnce lets later test classes reuse the same running
        // server.
        Host.startServer();
    }

    static SotalcloudApi api() {
        // This cast holds only while the Robolectric application is the app's
        // SotalcloudApplication.
        return ((SotalcloudApplication) RuntimeEnvironment.getApplication()).getApi();
    }

    /** The stream the player in the activity was handed. */
    static String playing(Activity activity) {
        // A one-element array lets the lambda store the URI, because a local that a lambda
        // captures must be effectively final.
        String[] uri = new String[1];
        // Polls for up to 15 s and runs the main looper between checks; on timeout it returns
        // false, and the assertion below reports it.
        Host.waitFor(() -> {
            for (View v : Host.views(activity.getWindow().getDecorView(), v -> v instanceof PlayerView)) {
                PlayerView p = (PlayerView) v;
                // A PlayerView can exist before its player or media item is set, so both checks
                // avoid a null dereference while loading. If several players have items, the last
                // one found wins.
                if (p.getPlayer() != null && p.getPlayer().getCurrentMediaItem() != null)
                    uri[0] = p.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
            }
            return uri[0] != null;
        }, 15000);
        assertNotNull("nothing played", uri[0]);
        return uri[0];
    }

    static void assertFails(Class<? extends Exception> type, Callable<?> call) {
        try {
            call.call();
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("no " + type.getSimpleName());
        } catch (Exception e) {
            // Compares exact classes, so a subclass of the expected type still fails; the message
            // is the exception's toString.
            assertEquals(e.toString(), type, e.getClass());
        }
    }

    /** Home's catch-up "See all" lists channels with past catch-up programmes under its banner; a tap plays that programme. */
    @Test
    public void catchUpScreenListsProgrammesAndPlaysOne() throws Exception {
        Activity home = Host.login("solo", "solo");
        View title = Host.text(home, "Catch-up TV");
        // "See all" is looked up by the id name "button" under the title's grandparent, which is
        // that title's row.
        Host.click(((View) title.getParent().getParent()).findViewById(home.getResources().getIdentifier("button", "id", home.getPackageName())));
        Host.text(home, "City Talk");
        List<String> shown = Host.texts(home);
        assertTrue(shown.toString(), shown.contains("First Channel") && shown.contains("Sport Arena") && shown.contains("Cinema One"));
        assertFalse("a channel without catch-up got a row", shown.contains("Kids Land"));
        // The limit of programmes per channel leaves every channel in the list.
        assertEquals(4, ChannelRequest.load().loadCurrentProgram().getRequest().blockingGet().size());

        // Its banner row cycles the screen:catchup ad (one, then the first three again); the asset:// ad opens that series.
        List<View> banner = new java.util.ArrayList<>();
        // addAll returns true only when it adds something, so the wait ends at the first poll that
        // finds a shown touch area whose parent holds exactly four ShowcaseViews: one ad plus the
        // first three repeated.
        assertTrue(Host.waitFor(() -> banner.addAll(Host.views(home.getWindow().getDecorView(), v -> v.getId() == R.id.touch_view && Host.shown(v)
                && Host.views((View) v.getParent(), s -> s.getClass().getSimpleName().equals("ShowcaseView")).size() == 1 + 3)), 15000));
        EpgTest.press(home, banner.get(0));
        // "3 Episodes" shows that the series' info screen opened.
        Host.text(home, "3 Episodes");
        home.onBackPressed();

        Host.click(Host.clickable(Host.text(home, "City Talk")));
        // The digits in the VOD path are the programme id, which the next lines look up through
        // the API.
        Matcher m = Pattern.compile("http://localhost/stream/vod/p(\\d+)/index.m3u8").matcher(playing(home));
        assertTrue(m.matches());
        assertEquals("City Talk", api().getProgram(Integer.parseInt(m.group(1))).getName());
    }

    /** A programme's bar fills the part that has aired; with no time range its track fills the bar. */
    @Test
    public void programmeBarFillsThePartThatHasAired() {
        ProgressBarView aired = new ProgressBarView(RuntimeEnvironment.getApplication());
        // The interval starts 30 minutes ago and lasts two hours, so 30/120 of a 400 px bar is 100
        // px.
        aired.setTimeRange(new DateService.Interval(DateService.currentTime() - 30 * DateService.Minute, 2 * DateService.Hour));
        ProgressBarView none = new ProgressBarView(RuntimeEnvironment.getApplication());
        for (ProgressBarView bar : new ProgressBarView[] {aired, none}) {
            // Widths stay 0 until measure and layout run, so both bars are laid out at exactly
            // 400×4.
            bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, 400, 4);
        }
        // The one-pixel delta covers the clock moving between setting the range and laying out.
        assertEquals(100, ((ViewGroup) aired.getChildAt(0)).getChildAt(0).getWidth(), 1); // a quarter of two hours
        assertEquals(400, ((ViewGroup) none.getChildAt(0)).getChildAt(1).getWidth());
    }

    /** A data message becomes a notification whose tap opens InitActivity with the data. */
    @Test
    public void pushMessageShowsNotificationThatOpensTheApp() throws Exception {
        Bundle message = new Bundle();
        message.putString("title", "New film");
        message.putString("body", "Watch it tonight");
        message.putString("asset", "42");
        Notification shown = receive(message);
        assertEquals("New film", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watch it tonight", shown.extras.getString(Notification.EXTRA_TEXT));
        // Firing the PendingIntent is what a tap does; Robolectric records the activity start it
        // causes.
        shown.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("asset"));
    }

    /** A message with a notification part shows that part's texts, not the data's. */
    @Test
    public void pushNotificationPartWinsOverData() throws Exception {
        Bundle message = new Bundle();
        // With this key set, RemoteMessage reports a notification part built from the gcm.n.*
        // entries, next to the plain data entries.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Match tonight");
        message.putString("gcm.n.body", "Sport Arena at 20:00");
        message.putString("title", "data title");
        assertEquals("Match tonight", receive(message).extras.getString(Notification.EXTRA_TITLE));
    }

    static Notification receive(Bundle message) {
        // setupService creates the service through its lifecycle; the message is then delivered
        // directly, with no Firebase connection.
        Robolectric.setupService(NotificationMessageService.class).onMessageReceived(new RemoteMessage(message));
        Context context = RuntimeEnvironment.getApplication();
        // Reads the notification posted with id 0.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** MainActivity's graph opens ChannelDetailsFragment with its guide tabs, also after a rotation; the cover plays asset 326221. */
    @Test
    public void channelDetailsShowsGuideAndPlaysTheChannel() throws Exception {
        Activity home = Host.login("solo", "solo");
        // recreate mimics a configuration change such as a rotation; get() then returns the new
        // instance, which the asserts check.
        ActivityController<MainActivity> details = Robolectric.buildActivity(MainActivity.class).setup();
        details.recreate();
        Activity main = details.get();
        Host.text(main, "Page 0");
        Host.text(main, "item 0");
        Host.click(Host.view(main, "cover"));
        Activity player = Host.follow(main);
        assertTrue(player instanceof ChannelPlayerActivity);
        assertEquals("http://localhost/stream/live/a326221/index.m3u8", playing(player));
        // Left before the channel has loaded, the screen opens nothing, and the app doesn't crash.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Swaps the thread's handler to capture a crash thrown while the activity is torn down;
        // the previous handler is put back before the assertions.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.get().findViewById(R.id.cover).performClick();
        // Destroying the activity right after the click leaves the channel load to finish on a
        // destroyed screen.
        left.pause().stop().destroy();
        // Runs the looper for a second so any late callbacks arrive before the checks.
        Host.idle(1000);
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /** The calls no screen makes, through the app's api pointed at the server by its start-up. */
    @Test
    public void apiCallsWithNoScreenReturnServerData() throws Exception {
        SotalcloudApi api = api();
        // A new registration is sent with id 0; the server's reply carries the id used by the next
        // calls.
        NarRegistration reg = api.createNarRegistration(new NarRegistration(0, new NarUser("+70000000001", "secret", "EN")));
        api.requestNarRegistrationCode(reg.getId());
        // startOnce returns the server that is already running, and narCode reads the code it
        // issued for this registration.
        api.completeNarRegistration(reg.getId(), StandInServer.startOnce(80).narCode(reg.getId()));
        // The null arguments are the optional fields of the call.
        assertFalse(api.authorizeWithPassword(ALPHA, "d1", "+70000000001", "secret", null, null, null, null, null, null, null, null, null).isEmpty());

        // The client-credentials token is stored on the api, so the calls that follow are
        // authorized.
        api.setAccessToken(api.authorizeWithClientCredentials(ALPHA, "d2"));
        assertEquals("Alpha TV", api.getMyTenant().getName());
        List<Page> pages = api.getPageList();
        assertEquals("home", pages.get(0).getId());
        Page.Row featured = api.getPageRowList("home").get(0);
        assertEquals("Featured", featured.getHeader());
        assertEquals("The Long Road", featured.getCards().get(0).getTitle());
    }

    /** Server errors come back as the typed exceptions the envelope names. */
    @Test
    public void apiErrorsAreTyped() throws Exception {
        SotalcloudApi api = api();
        // A fresh application per test means this api has no access token yet.
        assertFails(SotalcloudApi.TokenMissingException.class, api::getMyTenant);
        assertFails(SotalcloudApi.InvalidCredentials.class, () -> api.authorizeWithClientCredentials("cloud:nobody_android_device", "d3"));

        int id = api.createNarRegistration(new NarRegistration(0, new NarUser("+70000000002", "secret", "EN"))).getId();
        // Completing before any code is requested is reported as an expired code.
        assertFails(SotalcloudApi.NarRegistrationCodeExpired.class, () -> { api.completeNarRegistration(id, "0000"); return null; });
        api.requestNarRegistrationCode(id);
        // Picks whichever of two codes differs from the real one, so the attempt is sure to be
        // wrong.
        String wrong = StandInServer.startOnce(80).narCode(id).equals("1111") ? "2222" : "1111";
        // Three wrong codes each give a generic error; the fourth attempt is throttled.
        for (int i = 0; i < 3; i++)
            assertFails(SotalcloudApi.UnknownErrorException.class, () -> { api.completeNarRegistration(id, wrong); return null; });
        assertFails(SotalcloudApi.NarRegistrationThrottled.class, () -> { api.completeNarRegistration(id, wrong); return null; });
    }
}
