package ru.dalviza.sotalcloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import ru.dalviza.sotalcloud.Init.InitActivity;
import ru.dalviza.sotalcloud.standin.StandInServer;

/** What the host does for the app under Robolectric: the server, the looper, activities started by the app. */
public final class Host {
    private Host() { }

    /** Starts the stand-in server on this machine's port 80 (where the app's settings point) once. */
    public static void startServer() throws Exception {
        StandInServer.startOnce(80);
    }

    /** Runs the main looper while background work finishes, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the body in a time zone where it is now about midday, so the day's guide holds programmes before and after now. */
    public static void atMidday(Runnable body) {
        inZone(String.format("GMT%+03d:00", 12 - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour()), body);
    }

    public static void inZone(String id, Runnable body) {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(id));
        try {
            body.run();
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    public static void idle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Waits for the activity to start another one, and brings that one up as the system would. */
    public static Activity follow(Activity from) {
        Intent[] next = new Intent[1];
        boolean started = waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 20000);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("no activity started by " + from + ", shown: " + texts(from) + (dialog == null ? ""
                : ", dialog: " + views(dialog.getWindow().getDecorView(), v -> v instanceof TextView).stream()
                        .map(v -> ((TextView) v).getText().toString()).collect(java.util.stream.Collectors.toList())), started);
        return launch(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The app's start: InitActivity, then the screen it opens. */
    public static Activity start() {
        // A device has an ANDROID_ID; Robolectric's starts empty.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "robolectric-device");
        Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        return follow(init);
    }

    /** From the start, logs in through the login screen and returns the home screen's activity. */
    public static Activity login(String username, String password) {
        return follow(signIn(username, password));
    }

    /** As login, for a username in several tenants: picks the tenant at that place in the offered list. */
    public static Activity login(String username, String password, int tenant) {
        Activity login = signIn(username, password);
        android.widget.ListView tenants = (android.widget.ListView) view(login, "tenant_list");
        assertTrue(waitFor(() -> tenants.getAdapter() != null && tenants.getAdapter().getCount() > tenant, 20000));
        tenants.performItemClick(tenants.getAdapter().getView(tenant, null, tenants), tenant, tenant);
        return follow(login);
    }

    private static Activity signIn(String username, String password) {
        Activity login = start();
        type(login, "login_field", username);
        type(login, "password_field", password);
        click(view(login, "sign_in_button"));
        return login;
    }

    public static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View[] found = new View[1];
        waitFor(() -> (found[0] = activity.findViewById(id)) != null, 10000);
        assertTrue("no view " + idName, found[0] != null);
        return found[0];
    }

    public static void type(Activity activity, String idName, String text) {
        ((EditText) view(activity, idName)).setText(text);
    }

    /** The nearest view holding v that takes taps, as a finger on v reaches. */
    public static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    public static void click(View view) {
        waitFor(view::hasOnClickListeners, 10000);
        assertTrue("not clickable: " + view, view.performClick());
        idle(200);
    }

    public static List<View> views(View root, Predicate<View> match) {
        List<View> out = new ArrayList<>();
        collect(root, match, out);
        return out;
    }

    private static void collect(View v, Predicate<View> match, List<View> out) {
        if (match.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), match, out);
        }
    }

    public static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** The texts a user sees in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View v : views(activity.getWindow().getDecorView(), v -> v instanceof TextView && shown(v))) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
            else if (hint != null && hint.length() > 0) out.add(hint.toString());
        }
        return out;
    }

    /** The texts of the shown text views under the root. */
    public static List<String> textsIn(View root) {
        List<String> out = new ArrayList<>();
        for (View v : views(root, v -> v instanceof TextView && shown(v))) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** Waits until some shown text view holds the text, and returns it. */
    public static TextView text(Activity activity, String text) {
        TextView[] found = new TextView[1];
        waitFor(() -> {
            for (View v : views(activity.getWindow().getDecorView(), v -> v instanceof TextView && shown(v)))
                if (text.equals(((TextView) v).getText().toString())) { found[0] = (TextView) v; return true; }
            return false;
        }, 15000);
        assertTrue("no text \"" + text + "\" in " + texts(activity), found[0] != null);
        return found[0];
    }

    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
