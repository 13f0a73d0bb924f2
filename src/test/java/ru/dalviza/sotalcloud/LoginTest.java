/*
 * Drives the app with Robolectric from a cold start to the login screen, into the home screen and
 * back out, against the local server that Host.startServer brings up once for the class. Each test
 * reaches its screens through Host helpers that start the launcher activity, type into fields
 * found by id name, click, and follow the next started activity, then checks which activity class
 * it lands on. The restart checks call Host.start again after a login or logout, so they depend on
 * the app keeping or dropping its session between launches within one test.
 */
package ru.dalviza.sotalcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ru.dalviza.sotalcloud.Init.InitActivity;
import ru.dalviza.sotalcloud.Login.LoginActivity;
import ru.dalviza.sotalcloud.Menu.Controller.ModuleController;
import ru.dalviza.sotalcloud.standin.StandInServer;

/** Start-up, log in, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Runs once for the whole class, so every test shares one server; the server-down test must
     * leave it running on port 80 when it ends.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Test
    public void startWithoutTokenOpensLogin() {
        // With no login yet in this test, the launcher is expected to route straight to
        // LoginActivity.
        Activity screen = Host.start();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(Host.texts(screen).contains("Sign in"));
    }

    @Test
    public void oneTenantLogsInToHomeAndRestartStaysLoggedIn() {
        // Login must land on ModuleController, and a fresh launch afterwards must skip the login
        // screen because the session is kept.
        assertEquals(ModuleController.class, Host.login("solo", "solo").getClass());
        assertEquals(ModuleController.class, Host.start().getClass());
    }

    @Test
    public void severalTenantsAreOfferedAndTheChosenOneIsUsed() {
        Activity login = Host.start();
        Host.type(login, "login_field", "demo");
        Host.type(login, "password_field", "demo");
        Host.click(Host.view(login, "sign_in_button"));
        ListView list = (ListView) Host.view(login, "tenant_list");
        // The tenant list's adapter is filled only after the sign-in request answers, so the test
        // polls for up to 10 s until exactly the two tenants of user demo are listed.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        Host.text(login, "Alpha TV");
        Host.text(login, "Beta Cable");
        // Clicks position 1, the second tenant, so the assertion below can tell that the chosen
        // tenant is the one the app keeps, rather than the first.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(ModuleController.class, Host.follow(login).getClass());
        assertEquals("Beta Cable", SotalcloudApplication.Companion.getInstance().getMe().getTenant().getName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirLabels() {
        Activity login = Host.start();
        // Signing in with both fields empty must show the empty-fields label.
        Host.click(Host.view(login, "sign_in_button"));
        assertTrue(Host.shown(Host.view(login, "login_empty_label")));

        Host.type(login, "login_field", "solo");
        Host.type(login, "password_field", "wrong");
        Host.click(Host.view(login, "sign_in_button"));
        TextView error = (TextView) Host.view(login, "login_error_label");
        assertTrue(Host.waitFor(() -> Host.shown(error), 10000));
        assertEquals("Wrong login or password", error.getText().toString());
        // Once the fields are filled, the empty-fields label must be hidden, so the two labels
        // never show together.
        assertTrue(!Host.shown(Host.view(login, "login_empty_label")));
        // Waits half a second so that any late navigation after the failed login would already be
        // recorded before the test asserts that none started.
        Host.idle(500);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signOutFromMainMenuOpensLoginAndRestartStaysThere() {
        Activity home = Host.login("solo", "solo");
        // left_button opens the main menu, which holds the sign-out entry.
        Host.click(Host.view(home, "left_button"));
        Host.click(Host.view(home, "sign_out_button"));
        assertEquals(LoginActivity.class, Host.follow(home).getClass());
        // After sign-out, a relaunch must stay on the login screen, which shows that the session
        // was dropped.
        assertEquals(LoginActivity.class, Host.start().getClass());
    }

    @Test
    public void logoutFromSettingsOpensLogin() {
        Activity home = Host.login("solo", "solo");
        Host.click(Host.view(home, "left_button"));
        Host.click(Host.view(home, "settings_button"));
        Host.click(Host.view(home, "logout_button"));
        assertEquals(LoginActivity.class, Host.follow(home).getClass());
    }

    @Test
    public void serverDownShowsErrorScreenAndTryAgainRetries() throws Exception {
        // Logs in first so that a session exists and InitActivity goes to the server instead of
        // opening the login screen.
        Host.login("solo", "solo");
        // Gets the server on port 80 and stops it, so the start-up request InitActivity makes has
        // nothing to reach and the error screen with try_again is shown.
        StandInServer server = StandInServer.startOnce(80);
        server.stop();
        try {
            Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
            View tryAgain = Host.view(init, "try_again");
            // The server is restarted after the error screen is built but before Try again is
            // tapped, so only the retry can succeed.
            server.start(80);
            Host.click(tryAgain);
            assertEquals(ModuleController.class, Host.follow(init).getClass());
        } finally {
            server.stop();
            server.start(80);
        }
    }
}
