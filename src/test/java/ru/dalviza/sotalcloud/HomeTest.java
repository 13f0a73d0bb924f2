package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.dalviza.sotalcloud.Utility.Device;

/** Home screen, main menu, Channels and Favorites screens, banners; top bar, Back, TV remote keys. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Activity home;

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private void logIn() {
        home = Host.login("solo", "solo");
        see("Featured");
    }

    /** Lets time pass on the main looper's clock as on a device, so delayed posts (a row's items come 200 ms after its data) fall due. */
    private static void settle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private static List<String> texts(View root) {
        return Host.views(root, v -> v instanceof TextView && Host.shown(v)).stream()
                .map(v -> ((TextView) v).getText().toString()).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private View screen() {
        return home.getWindow().getDecorView();
    }

    /** Waits, with the clock running, until a shown text view holds the text. */
    private TextView see(String text) {
        for (int i = 0; i < 200; i++) {
            for (View v : Host.views(screen(), v -> v instanceof TextView && Host.shown(v)))
                if (text.equals(((TextView) v).getText().toString())) return (TextView) v;
            settle(50);
        }
        fail("no \"" + text + "\" in " + texts(screen()));
        return null;
    }

    /** Taps the nearest view holding v that takes taps, as a finger on it would. */
    private static void tap(View v) {
        Host.click(Host.clickable(v));
        settle(300);
    }

    private void tap(String text) {
        tap(see(text));
    }

    private void tapId(String id) {
        tap(Host.view(home, id));
    }

    private void back() {
        home.onBackPressed();
        settle(500);
    }

    /** The top bar's title ("" where it shows the logo). */
    private String title() {
        return ((TextView) Host.view(home, "title_label")).getText().toString();
    }

    private int leftIcon() {
        return shadowOf(((ImageView) Host.view(home, "left_button")).getDrawable()).getCreatedFromResId();
    }

    /** The row (panel container) titled so on the screen. */
    private View row(String title) {
        View v = see(title);
        while (!v.getClass().getSimpleName().equals("PanelContainerView")) v = (View) v.getParent();
        return v;
    }

    /** The titles of the row's first items (years left out), once it has some. */
    private List<String> items(String title) {
        View row = row(title);
        for (int i = 0; i < 100 && texts(row).size() < 3; i++) settle(50);
        List<String> t = texts(row).stream().filter(x -> !x.matches("\\d{4}")).collect(Collectors.toList());
        return t.subList(t.contains("See all") ? 2 : 1, t.size());
    }

    private void assertRowStartsWith(String title, String... first) {
        List<String> items = items(title);
        assertEquals(title + ": " + items, Arrays.asList(first), items.subList(0, Math.min(first.length, items.size())));
    }

    private static int count(View root, String className) {
        return Host.views(root, v -> v.getClass().getSimpleName().equals(className)).size();
    }

    /** The banner rows on screen, top to bottom, as their touch areas, once there are so many. */
    private List<View> banners(int rows) {
        List<View> banners = null;
        for (int i = 0; i < 100 && (banners == null || banners.size() < rows); i++, settle(50))
            banners = Host.views(screen(), v -> v.getId() == R.id.touch_view && count((View) v.getParent(), "ShowcaseView") > 0);
        return banners;
    }

    private static int bannerCount(View banner) {
        return count((View) banner.getParent(), "ShowcaseView");
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 50, 0));
        settle(1000);
    }

    private void key(int code) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle(500);
    }

    /** The numbers of the channel covers in the row, once it has some. */
    private String channelNumbers(String title) {
        String numbers = "";
        for (int i = 0; i < 100 && numbers.isEmpty(); i++, settle(50))
            numbers = Host.views(row(title), v -> v.getId() == R.id.channel_number).stream()
                    .map(v -> ((TextView) v).getText().toString()).collect(Collectors.joining(" "));
        return numbers;
    }

    /** The cover of the channel numbered so in the row. */
    private View cover(String row, String number) {
        return Host.views(row(row), v -> v.getId() == R.id.channel_number && number.equals(((TextView) v).getText().toString())).get(0);
    }

    private void open(String menuItem) {
        tapId("left_button");
        tap(menuItem);
    }

    /** The main menu's item labels as a user reads them: row by row, left to right. */
    private List<String> menuInReadingOrder() {
        return Host.views(screen(), v -> v.getId() == R.id.label && Host.shown(v)).stream().sorted((a, b) -> {
            int[] p = new int[2], q = new int[2];
            a.getLocationOnScreen(p);
            b.getLocationOnScreen(q);
            return p[1] != q[1] ? p[1] - q[1] : p[0] - q[0];
        }).map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    /** After logging in, Home shows the logo, the menu button and every row of module_list/panel_list with its items. */
    @Test
    public void homeShowsEachRowOfItsXmlWithTheServersItems() {
        logIn();
        assertEquals("", title());
        assertEquals(R.drawable.menu, leftIcon());
        assertEquals("#1 #2 #3", channelNumbers("On air now"));
        assertTrue(items("Coming up").stream().anyMatch(x -> x.matches("\\d\\d:\\d\\d - .+")));
        assertRowStartsWith("Featured", "The Long Road", "Night Chase", "Little Fox", "Harbour Town");
        assertRowStartsWith("Movies", "Night Chase", "The Long Road");
        assertRowStartsWith("Series", "Space Cadets", "Harbour Town");
        assertRowStartsWith("Cartoons", "Little Fox");
        assertRowStartsWith("Comedy", "Laugh Track", "Northern Lights");
        assertRowStartsWith("My movies", "Night Chase", "Harbour Town", "The Long Road");
        assertEquals("#1 #2 #3", channelNumbers("Catch-up TV"));
        assertRowStartsWith("Documentary", "Kitchen Stories");
    }

    /** The menu lists its items in its grid; each opens its screen at the root; settings and sign-out work. */
    @Test
    public void mainMenuListsItsItemsAndEachOpensItsScreen() {
        logIn();
        tapId("left_button");
        assertEquals(Arrays.asList("Home", "TV channels", "TV guide", "Movies", "Favorites", "Records"), menuInReadingOrder());
        // Item, the title its screen shows ("" for the logo), a text on that screen.
        String[][] opens = {{"TV channels", "TV channels", "All channels"}, {"TV guide", "TV guide", "TV guide"},
                {"Favorites", "Favorites", "Favorite movies"}, {"Records", "Records", "Recorded"}, {"Movies", "", "TV series"}, {"Home", "", "On air now"}};
        for (String[] o : opens) {
            tap(o[0]);
            see(o[2]);
            assertEquals(o[0], o[1], title());
            assertEquals(R.drawable.menu, leftIcon());
            tapId("left_button");
        }
        assertTrue(Host.shown(Host.view(home, "settings_button")));
        assertTrue(Host.shown(Host.view(home, "sign_out_button")));
    }

    /** Channels in lcn order; a channel marked on its info screen is listed in Favorites, and leaves it when unmarked. */
    @Test
    public void channelsAreInLcnOrderAndFavoritesListWhatTheSubscriberMarked() {
        logIn();
        open("TV channels");
        assertEquals("#1 #2 #3 #4", channelNumbers("All channels"));
        tap(cover("All channels", "#3"));
        assertEquals("Kids Land", title());
        tapId("favorite_button");
        back();
        open("Favorites");
        assertEquals("#3", channelNumbers("Favorite channels"));
        // The channel list puts favourites first, each group in lcn order.
        open("TV channels");
        assertEquals("#3 #1 #2 #4", channelNumbers("All channels"));
        tap(cover("All channels", "#3"));
        tapId("favorite_button");
        back();
        open("Favorites");
        settle(1000);
        assertEquals(0, Host.views(row("Favorite channels"), v -> v.getId() == R.id.channel_number).size());
    }

    /** Banner rows hold the ads of their screen's tag, cycled; an http banner opens the page, an asset:// one its info screen. */
    @Test
    public void bannersShowTheAdsOfEachScreensTagAndOpenTheirTargets() {
        logIn();
        // Each banner row cycles: its ads and then the first three again.
        assertEquals(Arrays.asList(3 + 3, 1 + 3), banners(2).stream().map(HomeTest::bannerCount).collect(Collectors.toList()));
        touch(banners(2).get(1));
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost/portal/offers", web.getDataString());
        open("TV channels");
        assertEquals(Arrays.asList(2 + 3, 1 + 3), banners(2).stream().map(HomeTest::bannerCount).collect(Collectors.toList()));
        touch(banners(2).get(1));
        assertEquals("Harbour Town", title());
    }

    /** The top bar's left button opens the menu at the root and goes back elsewhere; search opens Search; "See all" follows the XML's segue. */
    @Test
    public void topBarGoesToTheMenuAtTheRootBackElsewhereAndSearches() {
        logIn();
        tapId("left_button");
        assertEquals(R.drawable.back, leftIcon());
        see("Records");
        back();
        assertEquals(R.drawable.menu, leftIcon());
        see("Featured");
        tapId("search_button");
        assertTrue(Host.shown(Host.view(home, "search_field")));
        assertEquals(R.drawable.back, leftIcon());
        back();
        // A row's "See all" opens the screen its XML names.
        tap(Host.views(row("On air now"), v -> v.getId() == R.id.button).get(0));
        assertEquals("TV channels", title());
        assertEquals(R.drawable.back, leftIcon());
        back();
        assertEquals("", title());
        // A phone's volume key leaves it a phone at the next start.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(Device.isTVAsSavedKind(home));
    }

    /** On a TV, Up selects the top bar and Down the module; Center acts on the selection; Back at the root opens the menu. */
    @Test
    public void tvRemoteUpSelectsTheTopBarDownTheModuleAndBackGoesBack() throws Exception {
        // A fresh process on a TV device: Device detects the kind once per process.
        Field isInit = Device.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        try {
            logIn();
            View menuButton = Host.view(home, "left_button_container");
            key(KeyEvent.KEYCODE_DPAD_UP);
            assertNotNull(menuButton.getBackground());
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertNull(menuButton.getBackground());
            key(KeyEvent.KEYCODE_DPAD_UP);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            see("Records");
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals("TV channels", title());
            // At the root, Back on a TV opens the main menu; Back again leaves it.
            key(KeyEvent.KEYCODE_BACK);
            see("Records");
            key(KeyEvent.KEYCODE_BACK);
            assertEquals("TV channels", title());
        } finally {
            isInit.set(null, false);
        }
    }
}
