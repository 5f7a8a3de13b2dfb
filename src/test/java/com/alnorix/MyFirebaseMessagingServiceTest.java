/*
 * Builds MyFirebaseMessagingService under Robolectric, feeds it data messages and checks the
 * notification it posts, read back through the shadowed NotificationManager. The first message has
 * no third constructor argument, so the test expects the text to come from the data's message
 * entry, plus a fixed title, small icon, primary accent colour and a content intent that opens
 * MainActivity with the data's url as its path extra. A second message with a body is then
 * expected to use that body as the text.
 */
package com.alnorix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void messagePostsANotificationThatOpensItsPath() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = new HashMap<>();
        data.put("message", "You have a new match");
        data.put("url", "/matches");

        service.onMessageReceived(new RemoteMessage("sender", data, null));
        // getNotification(0) reads the notification posted with id 0; the second message is read
        // from the same id, so each message is expected to replace the one before.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("alnorix", shadowOf(notification).getContentTitle());
        assertEquals("You have a new match", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_stat_pedal, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(service, R.color.colorPrimary), notification.color);
        // getSavedIntent gives the Intent the PendingIntent was built from, so its component and
        // extras can be checked without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/matches", open.getStringExtra("path"));

        service.onMessageReceived(new RemoteMessage("sender", data, "Notification body"));
        assertEquals("Notification body", shadowOf(shadowOf(manager).getNotification(0)).getContentText());
    }
}
