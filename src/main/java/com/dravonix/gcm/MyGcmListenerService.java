/*
 * Turns each incoming push message into a system notification. onMessageReceived takes the
 * "message" string from the data bundle and, when it is present, passes it to sendNotification.
 * sendNotification builds a tappable notification that opens the login or main screen depending on
 * User.hasLogin(). The sender is only logged, and getNotificationIcon picks the small icon by
 * platform version.
 */
package com.dravonix.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dravonix.R;
import com.dravonix.activity.LoginActivity;
import com.dravonix.activity.MainActivity;
import com.dravonix.model.User;
import com.dravonix.util.Util;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A message without a data bundle, or whose bundle has no "message" string, produces no
        // notification.
        if(Util.isObjectNotNull(data)) {
            String message = data.getString("message");

            if(Util.isObjectNotNull(from)) {
                Log.d(TAG, "From: " + from);

                if (from.startsWith("/topics/")) {
                    // message received from some topic.
                }
            }

            if(Util.isObjectNotNull(message)) {
                Log.d(TAG, "Message: " + message);
                sendNotification(message);
            }
        }

    }

    private void sendNotification(String message) {
        // The target screen is chosen when the notification is built, not when it is tapped:
        // logged-out users go to LoginActivity and logged-in users to MainActivity. CLEAR_TOP
        // removes any activities above an existing instance of that screen.
        Intent intent = new Intent(this, !User.hasLogin() ? LoginActivity.class: MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setColor(getResources().getColor(R.color.purple))
                .setWhen(0)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the notification already shown instead of
        // adding another one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns notification icon resource id based on SDK level
     *
     * @return Notification Icon resource ID
     */
    private int getNotificationIcon() {
        // Lollipop and later get one mipmap icon, and earlier versions get another.
        boolean lollipopPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return lollipopPlus ? R.mipmap.storycloud_android_favicon : R.mipmap.snap;
    }

}
