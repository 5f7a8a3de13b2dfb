/*
 * Turns incoming push messages into a single tapping-opens-the-app notification and relays
 * refreshed push tokens inside the process. onMessageReceived pulls the text and an optional URL
 * out of the message, then hands both to sendNotification, which builds an Intent for MainActivity
 * carrying the URL as the "path" extra. onNewToken instead sends a local broadcast with action
 * "tokenReceiver" and a "token" extra, so only receivers registered in this app's process see it.
 */
package com.alnorix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    //Called when the message is received.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String path = null;
        String body = null;

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            body = remoteMessage.getData().get("message");
            path = remoteMessage.getData().get("url");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            body = remoteMessage.getNotification().getBody();
        }

        sendNotification(body, path);
    }

    // Called when the push service gives this install a new token; MainActivity hands it to the page.
    @Override
    public void onNewToken(String token) {
        Intent intent = new Intent("tokenReceiver");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendNotification(String messageBody, String path) {
        Intent intent = new Intent(this, MainActivity.class);
        // With SINGLE_TOP, a MainActivity already on top receives this Intent as a new intent
        // rather than being recreated, and CLEAR_TOP drops activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (path != null)
            intent.putExtra("path", path);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so the newest
        // message's extras replace those of any earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_pedal)
                .setContentTitle("alnorix")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
