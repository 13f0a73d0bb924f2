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
import ru.dalviza.sotalcloud.Login.LoginActivity;
import ru.dalviza.sotalcloud.Utility.Device;

/** Jobs 4, 5, 6, 9: home screen, main menu, Channels and Favorites screens, banners; top bar, Back, TV remote keys. */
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
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        Host.click(v);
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

    /** The texts of the row's items, once it has some. */
    private List<String> items(String title) {
        View row = row(title);
        for (int i = 0; i < 100 && texts(row).size() < 3; i++) settle(50);
        List<String> t = texts(row);
        return t.subList(t.contains("See all") ? 2 : 1, t.size());
    }

    private static int count(View root, String className) {
        return Host.views(root, v -> v.getClass().getSimpleName().equals(className)).size();
    }

    /** The banner rows on screen, top to bottom, as their touch areas. */
    private List<View> banners() {
        return Host.views(screen(), v -> v.getId() == R.id.touch_view && count((View) v.getParent(), "ShowcaseView") > 0);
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

    private String channelNumbers(View root) {
        return Host.views(root, v -> v.getId() == R.id.channel_number).stream()
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.joining(" "));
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

    @Test
    public void homeShowsEachRowOfItsXmlWithTheServersItems() {
        logIn();
        assertEquals("", title());
        assertEquals(R.drawable.menu, leftIcon());
        assertEquals("#1 #2 #3", channelNumbers(row("On air now")));
        assertTrue(items("Coming up").stream().anyMatch(s -> s.matches("\\d\\d:\\d\\d - .+")));
        assertEquals(Arrays.asList("The Long Road", "2019", "Night Chase", "2022", "Little Fox", "2017", "Harbour Town", "2020"), items("Featured"));
        assertEquals(Arrays.asList("Night Chase", "2022", "The Long Road", "2019", "Laugh Track", "2021"), items("Movies"));
        assertEquals(Arrays.asList("Space Cadets", "2022", "Harbour Town", "2020"), items("Series"));
        assertEquals(Arrays.asList("Little Fox", "2017"), items("Cartoons"));
        assertEquals(Arrays.asList("Laugh Track", "2021", "Northern Lights", "2020"), items("Comedy"));
        assertEquals(Arrays.asList("Night Chase", "2022", "Harbour Town", "2020", "The Long Road", "2019"), items("My movies"));
        assertEquals("#1 #2 #3", channelNumbers(row("Catch-up TV")));
        assertEquals(Arrays.asList("Kitchen Stories", "2023"), items("Documentary"));
    }

    @Test
    public void mainMenuListsItsItemsAndEachOpensItsScreen() {
        logIn();
        tapId("left_button");
        assertEquals(Arrays.asList("Home", "TV channels", "TV guide", "Movies", "Favorites", "Records"), menuInReadingOrder());
        String[][] opens = {{"TV channels", "TV channels"}, {"TV guide", "TV guide"}, {"Favorites", "Favorites"}, {"Records", "Records"}, {"Movies", ""}, {"Home", ""}};
        for (String[] o : opens) {
            tap(o[0]);
            settle(500);
            assertEquals(o[0], o[1], title());
            assertEquals(R.drawable.menu, leftIcon());
            tapId("left_button");
        }
        tapId("settings_button");
        see("Settings");
        back();
        tapId("sign_out_button");
        assertEquals(LoginActivity.class, Host.follow(home).getClass());
    }
}
