package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import ru.dalviza.sotalcloud.Menu.Module.EPG.EPGItemView;
import ru.dalviza.sotalcloud.Menu.Module.EPG.EPGPanelRow;
import ru.dalviza.sotalcloud.Menu.Panel.Block.PanelContainerView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.EPGChannelCoverView;
import ru.dalviza.sotalcloud.Menu.Panel.Item.RecordCoverView;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.View.NetImageView;
import ru.dalviza.sotalcloud.api.DVRTask;
import ru.dalviza.sotalcloud.api.DVRTaskRequest;
import ru.dalviza.sotalcloud.api.Filter;

/** The TV guide, a programme's info screen with its recording, the Records screen. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /** The guide's channels in lcn order (data.json), and the stream a live channel plays. */
    static final int[] CHANNELS = {326221, 102, 103, 104};
    static final String LIVE = "http://localhost/stream/live/";

    @BeforeClass public static void server() throws Exception { Host.startServer(); }

    /** Lets frames and timers run (the clock moves only when asked), then the looper. */
    static void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle(100);
    }

    static boolean until(BooleanSupplier condition) {
        return Host.waitFor(() -> { frames(200); return condition.getAsBoolean(); }, 60000);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Whether a view with the id is on screen. */
    static boolean shown(Activity a, String id) {
        int n = a.getResources().getIdentifier(id, "id", a.getPackageName());
        return !Host.views(root(a), v -> v.getId() == n && Host.shown(v)).isEmpty();
    }

    static View shownView(Activity a, String id) {
        int n = a.getResources().getIdentifier(id, "id", a.getPackageName());
        assertTrue("no " + id + " in " + Host.texts(a), until(() -> shown(a, id)));
        return Host.views(root(a), v -> v.getId() == n && Host.shown(v)).get(0);
    }

    /** Taps the clickable view that holds the text. */
    static void tap(Activity a, String text) {
        assertTrue("no " + text + " in " + Host.texts(a), until(() -> Host.texts(a).contains(text)));
        Host.click(Host.clickable(Host.text(a, text)));
    }

    /** The main menu (top bar's left button at a root screen), then its item. */
    static void menu(Activity a, String item) {
        View button = Host.view(a, "left_button");
        until(button::hasOnClickListeners);
        Host.click(button);
        tap(a, item);
    }

    static void back(Activity a) {
        a.onBackPressed();
        frames(1000);
    }

    // ---- the guide ----

    /** The guide's programme rows, once there are n and each holds the programmes of the day shown. */
    static List<View> rows(Activity a, int n) {
        assertTrue(until(() -> {
            List<View> rows = Host.views(root(a), v -> v instanceof EPGPanelRow);
            return rows.size() == n && rows.stream().allMatch(r -> ((ViewGroup) r).getChildCount() > 0);
        }));
        return Host.views(root(a), v -> v instanceof EPGPanelRow);
    }

    static List<View> items(View row) {
        return Host.views(row, v -> v instanceof EPGItemView);
    }

    static String title(View item) {
        return ((TextView) item.findViewById(R.id.title_label)).getText().toString();
    }

    static DateService.Interval time(View item) {
        return ((EPGItemView) item).getTimeInterval();
    }

    static long midnight(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Picks a day in the guide's date dialog, then waits for n rows of that day's programmes. */
    static List<View> day(Activity a, int dayOffset, int n) {
        press(a, Host.view(a, "date_filter"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight(dayOffset));
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long start = c.getTimeInMillis();
        assertTrue(until(() -> rows(a, n).stream().flatMap(r -> items(r).stream())
                .allMatch(i -> time(i).start > start && time(i).start + time(i).duration < start + DateService.Day)));
        return rows(a, n);
    }

    /** A finger's tap at a point of the window. */
    static void finger(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(300);
    }

    /** A finger's tap on the middle of a view, which must lie on screen. */
    static void press(Activity a, View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        assertTrue("off screen: " + v, p[0] >= 0 && p[1] >= 0 && p[0] + v.getWidth() <= root(a).getWidth() && p[1] + v.getHeight() <= root(a).getHeight());
        finger(a, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f);
    }

    /** A finger's tap on the shown part of a guide item: the guide's scroll surface lies over the rows and passes it on. */
    static void touch(Activity a, View item) {
        int[] p = new int[2], c = new int[2], s = new int[2];
        View channels = Host.view(a, "channel_scroll"), surface = Host.view(a, "pseudo_scroll");
        item.getLocationInWindow(p);
        channels.getLocationInWindow(c);
        surface.getLocationInWindow(s);
        float left = Math.max(p[0], c[0] + channels.getWidth()), right = Math.min(p[0] + item.getWidth(), s[0] + surface.getWidth());
        assertTrue("item off screen", left < right);
        finger(a, (left + right) / 2, p[1] + item.getHeight() / 2f);
    }

    /** A finger's slow drag up over the guide by dy pixels (slow, so no fling follows). */
    static void dragUp(Activity a, int dy) {
        View surface = Host.view(a, "pseudo_scroll");
        int[] s = new int[2];
        surface.getLocationInWindow(s);
        float x = s[0] + surface.getWidth() / 2f, y = s[1] + surface.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root(a).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        root(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x, y - dy, 0));
        frames(500);
    }

    /** Taps a guide item and waits for its info screen, showing the programme and the given action icon. */
    static void info(Activity a, View item, String icon) {
        String name = title(item);
        touch(a, item);
        assertTrue("no info for " + name + " in " + Host.texts(a),
                until(() -> Host.texts(a).contains("SHOW") && Host.texts(a).contains(name) && shown(a, icon)));
    }

    static String source(Activity a) {
        PlayerView player = (PlayerView) Host.view(a, "player_view");
        until(() -> player.getPlayer() != null && player.getPlayer().getCurrentMediaItem() != null);
        MediaItem m = player.getPlayer().getCurrentMediaItem();
        return m == null ? null : m.playbackProperties.uri.toString();
    }

    // ---- a programme's info screen and its recording (and Play in the guide) ----

    @Test
    public void guideLaysTheDayOutAroundNowAndItsProgrammeOnAirPlays() {
        Host.atMidday(() -> {
            Activity a = Host.login("rec", "rec");
            menu(a, "TV guide");
            List<View> rows = rows(a, 4);
            assertEquals(4, Host.views(root(a), v -> v instanceof EPGChannelCoverView).size());
            assertEquals(Arrays.asList("Football Live", "Sport Review"),
                    items(rows.get(1)).stream().map(EpgTest::title).distinct().sorted().collect(Collectors.toList()));

            // The time at the screen's centre, worked out from a programme's place on its row, is now.
            View scroll = Host.view(a, "hscroll"), first = items(rows.get(0)).get(0);
            assertTrue(until(() -> scroll.getScrollX() > 0));
            long centre = time(first).start + (long) ((scroll.getScrollX() + scroll.getWidth() / 2 - first.getLeft())
                    * (double) time(first).duration / first.getWidth());
            assertEquals(System.currentTimeMillis(), centre, 3 * 60000);

            // A programme on air opens its info; Play there plays its channel live.
            long now = System.currentTimeMillis();
            for (int r = 0; r < 4; r++) {
                for (View item : items(rows.get(r))) {
                    if (time(item).start <= now && now < time(item).start + time(item).duration) {
                        info(a, item, "play_icon");
                        Host.click(shownView(a, "play_icon"));
                        assertEquals(LIVE + "a" + CHANNELS[r] + "/index.m3u8", source(a));
                        return;
                    }
                }
            }
            fail("no programme on air in the guide");
        });
    }

    // ---- the TV guide ----

    @Test
    public void futureProgrammeIsRecordedAndCancelledOnTheServer() {
        Activity a = Host.login("rec", "rec");
        menu(a, "TV guide");
        rows(a, 4);
        List<View> rows = day(a, 1, 4);
        View item = rows.stream().flatMap(r -> items(r).stream()).min(Comparator.comparingLong(i -> time(i).start)).get();

        info(a, item, "record_button");
        Host.click(shownView(a, "record_button"));
        assertTrue(until(() -> shown(a, "cancel_record_button") && !shown(a, "record_button")));
        assertEquals("The program has been scheduled for recording.", ShadowToast.getTextOfLatestToast());

        back(a); // opened again, the programme comes from the server with its task
        info(a, item, "cancel_record_button");
        Host.click(shownView(a, "cancel_record_button"));
        assertTrue(until(() -> shown(a, "record_button") && !shown(a, "cancel_record_button")));

        back(a); // and after Cancel the server holds none
        info(a, item, "record_button");
    }

    // ---- the Records screen ----

    static List<View> covers(Activity a, String panel) {
        View container = Host.views(root(a), v -> v instanceof PanelContainerView
                && !Host.views(v, t -> t instanceof TextView && panel.equals(((TextView) t).getText().toString())).isEmpty()).get(0);
        return Host.views(container, v -> v instanceof RecordCoverView && Host.shown(v));
    }

    static String storage(Activity a) {
        return ((TextView) shownView(a, "description_label")).getText().toString();
    }

    @Test
    public void recordsListTasksByStateAndDeleteRemovesOneOnTheServer() {
        Host.inZone("GMT+05:00", () -> {
            Activity a = Host.login("rec", "rec");
            menu(a, "Records");
            assertTrue(until(() -> Host.texts(a).contains("Scheduled") && covers(a, "Recorded").size() == 2 && covers(a, "Scheduled").size() >= 1));
            int tasks = covers(a, "Recorded").size() + covers(a, "Scheduled").size() + covers(a, "Recording now").size();
            assertEquals("You have " + (4 - tasks) + " recordings available", storage(a)); // rec's limit is 4
            // A task shows its thumbnail as the preview, and its start in the device's zone.
            View cover = covers(a, "Recorded").get(0);
            assertTrue(until(() -> ((NetImageView) cover.findViewById(R.id.program_preview)).getImageView().getDrawable() != null));
            DVRTask task = ExtrasTest.api().getDVRTaskList(new DVRTaskRequest(Filter.Factory.eq("recorded"), 0, 0, null, null))
                    .stream().filter(t -> t.getName().equals(title(cover))).findFirst().get();
            String text = ((TextView) cover.findViewById(R.id.description_label)).getText().toString();
            assertTrue(text, text.contains(" / " + new SimpleDateFormat("HH:mm").format(task.getStart()) + " / "));
            assertEquals("Record once", ((TextView) cover.findViewById(R.id.type_label)).getText().toString());

            String name = title(covers(a, "Recorded").get(0));
            delete(a, covers(a, "Recorded").get(0));
            assertTrue(until(() -> covers(a, "Recorded").size() == 1 && storage(a).equals("You have " + (5 - tasks) + " recordings available")));
            assertNotEquals(name, title(covers(a, "Recorded").get(0)));

            int scheduled = covers(a, "Scheduled").size();
            delete(a, covers(a, "Scheduled").get(0));
            assertTrue(until(() -> covers(a, "Scheduled").size() == scheduled - 1 && storage(a).equals("You have " + (6 - tasks) + " recordings available")));
        });
    }

    /** A long press on a record cover, then Delete in the sheet it offers. */
    static void delete(Activity a, View cover) {
        assertTrue(cover.performLongClick());
        frames(500);
        assertTrue(Host.texts(a).contains("Are you sure you want to delete this recording?"));
        tap(a, "Delete");
    }

    // ---- rules ----

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void guideLoadsRowsAsTheyComeIntoViewAndItsFiltersNarrowTheChannelsAndMoveTheDay() {
        Activity a = Host.login("rec", "rec");
        menu(a, "TV guide");
        assertTrue(until(() -> Host.views(root(a), v -> v instanceof EPGPanelRow).stream().filter(r -> ((ViewGroup) r).getChildCount() > 0).count() == 3));
        frames(1000);
        List<View> rows = Host.views(root(a), v -> v instanceof EPGPanelRow);
        assertEquals(0, ((ViewGroup) rows.get(3)).getChildCount()); // below the screen: not loaded

        dragUp(a, 150);
        assertTrue(until(() -> ((ViewGroup) rows.get(3)).getChildCount() > 0));
        assertEquals(0, ((ViewGroup) rows.get(0)).getChildCount()); // scrolled away: freed

        // Genre: only the sport channel stays.
        press(a, shownView(a, "genre_filter_label_text_view"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        int sport = 0;
        while (!"Sport".equals(list.getAdapter().getItem(sport))) sport++;
        shadowOf(dialog).clickOnItem(sport);
        List<View> sportRows = rows(a, 1);
        assertEquals(1, Host.views(root(a), v -> v instanceof EPGChannelCoverView).size());
        assertTrue(items(sportRows.get(0)).stream().allMatch(i -> Arrays.asList("Football Live", "Sport Review").contains(title(i))));
        assertEquals("Sport", ((TextView) shownView(a, "genre_filter_label_text_view")).getText().toString());

        // Date: tomorrow's programmes, none with catch-up, shown from the day's start.
        day(a, 1, 1);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(midnight(1)),
                ((TextView) shownView(a, "date_filter_label")).getText().toString());
        assertTrue(Host.views(root(a), v -> v.getId() == R.id.catchup_image_view && Host.shown(v)).isEmpty());
        assertEquals(0, Host.view(a, "hscroll").getScrollX());
    }

    @Test
    public void withoutNpvrAFutureProgrammeOffersNoRecordAndStorageIsUnlimited() {
        Activity a = Host.login("demo", "demo", 1); // Beta Cable

        menu(a, "TV guide");
        rows(a, 4);
        List<View> rows = day(a, 1, 4);
        View item = rows.stream().flatMap(r -> items(r).stream()).min(Comparator.comparingLong(i -> time(i).start)).get();
        info(a, item, "unavailable_icon");
        assertFalse(shown(a, "record_button"));

        back(a);
        menu(a, "Records");
        assertTrue(until(() -> shown(a, "description_label") && storage(a).equals("Unlimited storage")));
    }
}
