/*
 * Receives Firebase Cloud Messaging messages and turns each into a local notification that opens
 * InitActivity when tapped. onMessageReceived picks the title and body, preferring the
 * notification payload and falling back to the "title" and "body" data entries. sendNotification
 * then copies every data entry into the launch Intent's extras so the activity can read them.
 * Static helpers store a push display preference under "Allow push" in the "MyPrefsFile" shared
 * preferences.
 */
package ru.dalviza.sotalcloud.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import ru.dalviza.sotalcloud.Init.InitActivity;
import ru.dalviza.sotalcloud.R;

public class NotificationMessageService extends FirebaseMessagingService {
    private static final String PREFS_NAME = "MyPrefsFile";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // isShowPushNotifications always returns true, so every message reaches sendNotification.
        if (!isShowPushNotifications())
            return;

        String title = null;
        String body = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // When both payloads exist, the notification payload wins. If neither supplies them, title
        // and body stay null and are still passed on to the builder.
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
        } else if (data != null) {
            title = data.get("title");
            body = data.get("body");
        }

        // data is passed even when the title came from the notification payload, so its entries
        // still reach the activity as extras.
        sendNotification(title, body, data);
    }

    private void sendNotification(String title, String text, Map<String, String> data) {
        Intent intent = new Intent(this, InitActivity.class);
        if (data != null) {
            Set<String> keys = data.keySet();
            for (String key : keys) {
                String value = data.get(key);
                intent.putExtra(key, value);
            }
        }
        // If InitActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each message reuse the same PendingIntent
        // and overwrite its extras with the latest data. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one rather than add
        // another.
        notificationManager.notify(0, builder.build());
    }

    private boolean isShowPushNotifications() {
        return true;
    }

    public static void setPushDisplayOptions(boolean value, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Allow push", value);
        editor.apply();
    }

    public static boolean isPushDisplayOptionsDefined(Context context) {
        return true;
    }
}
