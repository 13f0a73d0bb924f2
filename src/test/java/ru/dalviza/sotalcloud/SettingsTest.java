package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search, the language setting, parental control. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void server() throws Exception { Host.startServer(); }

    /** Taps the item holding the view: its click listener, or the list row it sits in. */
    static void tap(View v) {
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.hasOnClickListeners()) { Host.click(v); return; }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int at = list.getPositionForView(v);
        assertTrue(list.performItemClick(v, at, list.getItemIdAtPosition(at)));
        Host.idle(200);
    }

    /** Presses a button once the screen has given it its action. */
    static void press(Activity a, String id) {
        View v = Host.view(a, id);
        assertTrue("no action on " + id, Host.waitFor(v::hasOnClickListeners, 15000));
        Host.click(v);
    }

    static TextView textIn(View root, String text) {
        List<View> found = Host.views(root, x -> x instanceof TextView && Host.shown(x) && text.equals(((TextView) x).getText().toString()));
        assertFalse("no \"" + text + "\" in " + Host.textsIn(root), found.isEmpty());
        return (TextView) found.get(0);
    }

    /** Main menu (top-bar left button at the root) → Settings. */
    static void openSettings(Activity home) {
        press(home, "left_button");
        press(home, "settings_button");
        Host.text(home, "Parental control");
    }

    static AlertDialog dialog() {
        AlertDialog[] d = new AlertDialog[1];
        assertTrue("no dialog", Host.waitFor(() -> (d[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing(), 15000));
        return d[0];
    }

    /** Types the PIN into the PIN dialog and confirms it. */
    static void enterPin(String pin) {
        AlertDialog d = dialog();
        ((EditText) Host.views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(pin);
        Host.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Waits for a message dialog with this title and closes it with its button. */
    static void message(String title) {
        assertTrue("no message \"" + title + "\"", Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 15000));
        Host.click(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /** The parental control list: channel name → whether its blocked icon shows. */
    static List<String> channels(Activity a) {
        ListView[] list = new ListView[1];
        assertTrue("no channel list", Host.waitFor(() -> {
            List<View> l = Host.views(a.getWindow().getDecorView(), v -> v instanceof ListView && Host.shown(v) && ((ListView) v).getChildCount() > 0);
            return !l.isEmpty() && (list[0] = (ListView) l.get(0)) != null;
        }, 15000));
        int icon = a.getResources().getIdentifier("block_icon", "id", a.getPackageName());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list[0].getChildCount(); i++) {
            View row = list[0].getChildAt(i);
            out.add(Host.textsIn(row).get(0) + (row.findViewById(icon).getVisibility() == View.VISIBLE ? " blocked" : ""));
        }
        return out;
    }

    /** Whether the screen is blocked behind its progress spinner. */
    static boolean busy(Activity a) {
        return !Host.views(a.getWindow().getDecorView(), v -> v.getClass() == ProgressBar.class && Host.shown(v)).isEmpty();
    }

    /** Top-bar search → the search module's view, after searching for the text. */
    static View search(Activity home, View module, String text) {
        if (module == null) {
            press(home, "search_button");
            module = Host.view(home, "search_field");
            while (((View) module.getParent()).getId() != home.getResources().getIdentifier("module_panel_container", "id", home.getPackageName()))
                module = (View) module.getParent();
        }
        ((EditText) module.findViewById(home.getResources().getIdentifier("search_field", "id", home.getPackageName()))).setText(text);
        Host.click(module.findViewById(home.getResources().getIdentifier("search_button", "id", home.getPackageName())));
        assertTrue(Host.waitFor(() -> !busy(home), 15000));
        return module;
    }

    /** Matches come grouped (movies and series, then channels); tapping one opens its info. */
    @Test
    public void searchShowsGroupedMatchesAndOpensInfo() {
        Activity home = Host.login("solo", "solo");
        View module = search(home, null, "la");
        // The server lists Kids Land (a channel, shown by its logo) first; the screen puts it in a
        // channel panel after the movie panel.
        int number = home.getResources().getIdentifier("channel_number", "id", home.getPackageName());
        List<View> all = Host.views(module, v -> true);
        List<View> channels = Host.views(module, v -> v.getId() == number);
        assertEquals(1, channels.size());
        assertTrue(all.indexOf(textIn(module, "Laugh Track")) < all.indexOf(channels.get(0)));
        assertFalse(Host.textsIn(module).contains("The Long Road"));
        tap(textIn(module, "Laugh Track"));
        Host.text(home, "A sitcom crew loses its audience.");
    }

    @Test
    public void searchWithNoMatchEmptiesTheResults() {
        Activity home = Host.login("solo", "solo");
        View module = search(home, null, "harbour");
        assertTrue(Host.textsIn(module).contains("Quiet Harbour"));
        search(home, module, "zzz");
        List<String> shown = Host.textsIn(module);
        assertFalse(shown.toString(), shown.contains("Quiet Harbour") || shown.contains("Harbour Town"));
    }

    /** The spinner lists the app's locales; Russian changes the texts, the server content, and stays after a restart. */
    @Test
    public void languageChangesTextsAndContentAndSurvivesRestart() {
        Activity home = Host.login("solo", "solo");
        openSettings(home);
        Spinner spinner = (Spinner) Host.view(home, "language_spinner");
        assertEquals(2, spinner.getCount());
        assertEquals("English", spinner.getAdapter().getItem(0).toString());
        assertEquals("Русский", spinner.getAdapter().getItem(1).toString());
        spinner.setSelection(1);
        Host.text(home, "Настройки");
        Host.text(home, "Родительский контроль");
        assertTrue(Host.textsIn(search(home, null, "la")).contains("Закадровый смех"));

        Activity again = Host.start();
        Host.text(again, "Сейчас в эфире");
        Host.text(again, "Долгая дорога");
    }

    /** The PIN is asked (a wrong one is refused); the list shows and toggles blocked channels on the server. */
    @Test
    public void parentalControlAsksPinAndTogglesBlockedChannels() {
        Activity home = Host.login("parent", "parent");
        openSettings(home);
        tap(Host.text(home, "Parental control"));
        enterPin("9999");
        message("Invalid PIN");
        tap(Host.text(home, "Parental control"));
        enterPin("1234");
        assertEquals(List.of("First Channel", "Sport Arena blocked", "Kids Land", "Cinema One"), channels(home));
        tap(Host.text(home, "Kids Land"));
        assertTrue(Host.waitFor(() -> channels(home).contains("Kids Land blocked"), 10000));

        press(home, "left_button");
        tap(Host.text(home, "Parental control"));
        enterPin("1234");
        assertTrue(Host.waitFor(() -> channels(home).equals(List.of("First Channel", "Sport Arena blocked", "Kids Land blocked", "Cinema One")), 10000));
    }

    /** Change PIN: a short PIN is refused, a new one turns control on with that PIN, an empty one turns it off. */
    @Test
    public void changePinEnablesAndEmptyPinDisables() {
        Activity home = Host.login("guard", "guard");
        openSettings(home);
        tap(Host.text(home, "Parental control"));
        channels(home);
        press(home, "right_label");
        enterPin("12");
        message("The PIN must have 4 digits");
        assertFalse(busy(home));
        press(home, "right_label");
        enterPin("4321");
        message("PIN changed");

        press(home, "left_button");
        tap(Host.text(home, "Parental control"));
        enterPin("4321");
        channels(home);
        press(home, "right_label");
        enterPin("");
        Host.idle(1000);
        press(home, "left_button");
        tap(Host.text(home, "Parental control"));
        channels(home);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
