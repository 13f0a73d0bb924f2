package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @BeforeClass
    public static void server() throws Exception { Host.startServer(); }

    static Activity login(String user) {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        if (!user.equals("demo")) return Host.login(user, user);
        Activity login = Host.start();
        Host.type(login, "login_field", user);
        Host.type(login, "password_field", user);
        Host.click(Host.view(login, "sign_in_button"));
        tap(Host.text(login, "Alpha TV"));
        return Host.follow(login);
    }

    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        Host.click(v);
    }

    static Activity settings(Activity home) {
        Host.click(Host.view(home, "left_button"));
        Host.click(Host.view(home, "settings_button"));
        Host.text(home, "Parental control");
        return home;
    }

    @Test
    public void search() throws Exception {
        Activity home = login("solo");
        Host.click(Host.view(home, "search_button"));
        Host.idle(1000);
        System.out.println("SEARCH " + Host.texts(home));
        EditText field = (EditText) Host.view(home, "search_field");
        field.setText("harbour");
        View panel = (View) field.getParent();
        Host.click(panel.findViewById(field.getResources().getIdentifier("search_button", "id", home.getPackageName())));
        Host.idle(2000);
        System.out.println("FOUND " + Host.texts(home));
        Host.savePng(home, new File("/tmp/settings/search.png"));
        tap(Host.text(home, "Quiet Harbour"));
        Host.idle(2000);
        System.out.println("INFO " + Host.texts(home));
    }

    @Test
    public void language() throws Exception {
        Activity home = settings(login("solo"));
        Spinner spinner = (Spinner) Host.view(home, "language_spinner");
        System.out.println("LANGS " + spinner.getCount() + " " + spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        Host.idle(2000);
        System.out.println("RU " + Host.texts(home));
        Activity again = Host.start();
        Host.idle(3000);
        System.out.println("RESTART " + again + Host.texts(again));
    }

    @Test
    public void parental() throws Exception {
        Activity home = settings(login("demo"));
        tap(Host.text(home, "Parental control"));
        Host.idle(1000);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + d);
        EditText pin = (EditText) Host.views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0);
        pin.setText("9999");
        Host.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Host.idle(1000);
        AlertDialog e = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("ERR " + Host.texts(home) + " " + org.robolectric.Shadows.shadowOf(e).getTitle());
        Host.click(e.getButton(AlertDialog.BUTTON_NEGATIVE));
        tap(Host.text(home, "Parental control"));
        Host.idle(1000);
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        pin = (EditText) Host.views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0);
        pin.setText("1234");
        Host.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Host.idle(2000);
        System.out.println("PC " + Host.texts(home));
        Host.savePng(home, new File("/tmp/settings/pc.png"));
        tap(Host.text(home, "Sport Arena"));
        Host.idle(1000);
        System.out.println("PC2 " + Host.texts(home));
        Host.savePng(home, new File("/tmp/settings/pc2.png"));
    }
}
