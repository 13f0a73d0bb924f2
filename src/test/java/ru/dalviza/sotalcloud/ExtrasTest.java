package ru.dalviza.sotalcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.dalviza.sotalcloud.Init.InitActivity;
import ru.dalviza.sotalcloud.Notification.NotificationMessageService;

/** Jobs 26, 27, 29, 30: catch-up screen, push notification, channel details, API calls with no screen. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /** Job 27: a data message becomes a notification whose tap opens InitActivity with the data. */
    @Test
    public void pushMessageShowsNotificationThatOpensTheApp() throws Exception {
        Bundle message = new Bundle();
        message.putString("title", "New film");
        message.putString("body", "Watch it tonight");
        message.putString("asset", "42");
        Robolectric.setupService(NotificationMessageService.class).onMessageReceived(new RemoteMessage(message));

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("New film", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watch it tonight", shown.extras.getString(Notification.EXTRA_TEXT));
        shown.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("asset"));
    }
}
