/*
 * Robolectric tests of the push path. push() starts MessagingService with the extras a Firebase
 * message carries. The tests then inspect the shadow NotificationManager, the activities the app
 * started, the alarms queued in AlarmManager and the entries RecordingDelegate wrote down. tap()
 * replays a notification's content intent into NotificationIntentService, and the HTML case
 * fetches its body from the test server. setUpSdk runs before each test and installs the recording
 * delegate and an app icon.
 */
package com.ixnetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetix.sdk.activity.PushMessageActivity;
import com.ixnetix.sdk.activity.SimplePushMessageDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.bronco.app.bronco.R;
import jp.co.seltazo.html5app.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest extends WithStandInServer {
    private Context app = RuntimeEnvironment.getApplication();
    private ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Assigned in setUpSdk, once the SDK instance exists.
     */
    private ShadowNotificationManager notifications;
    private RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUpSdk() {
        IxneTixSDK.getInstance(app);
        IxneTixSDK.setPHDelegate(delegate);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Robolectric's package manager holds no app icons until it is given one, as a device's would
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.icon));
    }

    /** Firebase delivers a push with this data. */
    private static void push(String... data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagingService.class);
        // Arguments are read as key, value pairs, so push("mid", "m1") puts the extra mid=m1;
        // every value is a string, including the "user" JSON.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // After create(), startCommand(0, 1) runs onStartCommand with no flags and start id 1.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    /** The notification is tapped: its PendingIntent starts NotificationIntentService. */
    private static void tap(Notification notification) {
        // The saved intent is the one the SDK wrapped in the notification's PendingIntent, so
        // starting it reproduces a tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    private static int scheduledLogs() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Counts every alarm the shadow AlarmManager holds; the tests treat each alarm as one
        // queued log send.
        return shadowOf(alarms).getScheduledAlarms().size();
    }

    @Test
    public void aPushIsPostedAsANotification() throws Exception {
        push("mid", "m1", "type", "html", "alert", "新着", "collapse_key", "77", "user", "{\"sound\":\"1\"}");
        // The collapse key "77" becomes notification id 77.
        Notification notification = notifications.getNotification(77);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals("Bronco", shadowOf(notification).getContentTitle().toString());
        assertEquals("新着", shadowOf(notification).getContentText().toString());
        // from Android 8 the channel, not the notification, carries the sound
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("fcm_default_channel").getImportance());
        // "received " is 9 characters long, so substring(9) leaves the push JSON, in which "user"
        // arrives as a nested object rather than a string.
        assertTrue(delegate.calls.get(0).startsWith("received "));
        JSONObject json = new JSONObject(delegate.calls.get(0).substring(9));
        assertEquals("m1", json.getString("mid"));
        assertEquals("1", json.getJSONObject("user").getString("sound"));

        // an adaptive launcher icon, as apps have from Android 8
        BitmapDrawable layer = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888));
        // The second push checks that posting still works when the app icon is an
        // AdaptiveIconDrawable made of blank 108 by 108 layers.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new AdaptiveIconDrawable(layer, layer));
        push("mid", "m2", "type", "html", "alert", "次", "collapse_key", "78");
        assertEquals("次", shadowOf(notifications.getNotification(78)).getContentText().toString());
    }

    @Test
    public void pushesAreDroppedWhenOffOrRepeated() {
        IxneTixSDK.setNotificationEnabled(false);
        push("mid", "m1", "type", "html", "alert", "a", "collapse_key", "1");
        assertTrue(notifications.getAllNotifications().isEmpty());
        // While notifications are off, the push is not recorded either, so the last mid stays "".
        assertEquals("", IxneTixSDKConfig.getLastPushMid(app));

        IxneTixSDK.setNotificationEnabled(true);
        // Since m1 was not recorded while notifications were off, it is accepted now; the repeat
        // with the same mid is then dropped despite its new collapse key.
        push("mid", "m1", "type", "html", "alert", "a", "collapse_key", "1");
        push("mid", "m1", "type", "html", "alert", "b", "collapse_key", "2");
        assertEquals(1, notifications.getAllNotifications().size());
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void aDeclinedPushGoesToTheCallbackWithAnOpenLog() throws Exception {
        delegate.postsNotification = false;
        push("mid", "m1", "type", "html", "alert", "a");
        // The second callback is awaited rather than checked at once; entry 0 is the "received"
        // record.
        waitUntil(() -> delegate.calls.size() == 2);
        assertTrue(delegate.calls.get(1).startsWith("inactive {"));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(1, scheduledLogs());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent log = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("open", log.getStringExtra("act"));
        assertEquals("m1", log.getStringExtra("log_msg_id"));
    }

    @Test
    public void collapseKeysDecideTheNotificationIdAndItsIntent() throws Exception {
        push("mid", "m1", "type", "html", "alert", "a", "collapse_key", "5");
        push("mid", "m2", "type", "html", "alert", "b", "collapse_key", "5");
        assertEquals(1, notifications.getAllNotifications().size());
        // The second push with key 5 replaces the first, its content intent carries m2's JSON, and
        // the PendingIntent request code equals the id.
        assertTrue(shadowOf(notifications.getNotification(5).contentIntent).getSavedIntent().getStringExtra("formatedJson").contains("m2"));
        assertEquals(5, shadowOf(notifications.getNotification(5).contentIntent).getRequestCode());

        // "do_not_collapse", no key and the non-numeric key "news" each give a separate
        // notification.
        push("mid", "m3", "type", "html", "alert", "c", "collapse_key", "do_not_collapse");
        Thread.sleep(2); // these ids come from the clock's milliseconds
        push("mid", "m4", "type", "html", "alert", "d");
        Thread.sleep(2);
        push("mid", "m5", "type", "html", "alert", "e", "collapse_key", "news");
        // each notification opens its own message
        Set<String> mids = new HashSet<String>();
        for (Notification notification : notifications.getAllNotifications()) {
            mids.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("mid"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("m2", "m3", "m4", "m5")), mids);
    }

    @Test
    public void theNotifyPatternChoosesDialogOrNotificationFallingBackToTheAppsType() {
        // Pattern 0 posts only a notification; getNextStartedActivity removes what it returns, so
        // each null check concerns only the push just made.
        push("mid", "m1", "alert", "a", "collapse_key", "1", "user", "{\"sdk_notify_pattern\":0}");
        assertNull(shadowApp.getNextStartedActivity());
        push("mid", "m2", "alert", "b", "collapse_key", "2", "user", "{\"sdk_notify_pattern\":1}");
        assertEquals(SimplePushMessageDialog.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        // Pattern -1 starts no dialog while the app's own type is unchanged.
        push("mid", "m3", "type", "text", "alert", "c", "collapse_key", "3", "user", "{\"sdk_notify_pattern\":-1}");
        assertNull(shadowApp.getNextStartedActivity());
        IxneTixSDK.setSimplePushNotifyType(NotificationIntentService.SimpleNotificationType.DIALOG_SECOND);
        // With the app type set to DIALOG_SECOND, a push that has no pattern starts the dialog,
        // which receives the mid.
        push("mid", "m4", "alert", "d", "collapse_key", "4");
        assertEquals("m4", shadowApp.getNextStartedActivity().getStringExtra("mid"));
        // A dialog does not replace the notification: all four pushes were posted.
        assertEquals(4, notifications.getAllNotifications().size());
    }

    @Test
    public void aTappedHtmlPushOpensItsContentsAndOthersOpenTheApp() throws Exception {
        // the push arrives while the app is on screen, with MainActivity as the SDK's delegate
        Robolectric.buildActivity(MainActivity.class).setup();
        // The body stored for m1 is what the server returns for /c/msg/m1, and it reaches
        // PushMessageActivity unchanged.
        server.contents.put("m1", "{\"body\":\"<p>こんにちは</p>\"}");
        push("mid", "m1", "type", "html", "alert", "a", "collapse_key", "1");
        tap(notifications.getNotification(1));
        // peek leaves the intent in place, so the next line can take it.
        waitUntil(() -> shadowApp.peekNextStartedActivity() != null);
        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals(PushMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"body\":\"<p>こんにちは</p>\"}", opened.getStringExtra("push_data"));
        assertEquals("m1", opened.getStringExtra("message_id"));
        assertTrue(server.received("/c/msg/m1").get(0).startsWith("timestamp="));
        // setup() resumed MainActivity, so isActive is true and the activity's active callback
        // logs this line.
        waitUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.startsWith("push (active): {")));
        assertEquals(1, scheduledLogs());

        // When tapped, a text push with pattern 0 opens MainActivity instead of a message screen.
        push("mid", "m2", "type", "text", "alert", "b", "collapse_key", "2", "user", "{\"sdk_notify_pattern\":0}");
        tap(notifications.getNotification(2));
        waitUntil(() -> shadowApp.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSimpleDialogShowsTheAlertAndOpensAsATapDoes() {
        push("mid", "m1", "type", "text", "alert", "お知らせ", "collapse_key", "9", "user", "{\"sdk_notify_pattern\":3}");
        Intent dialogIntent = shadowApp.getNextStartedActivity();
        SimplePushMessageDialog dialog = Robolectric.buildActivity(SimplePushMessageDialog.class, dialogIntent).setup().get();
        // The title is the same app name that the notification shows as its title.
        assertEquals("Bronco", dialog.getTitle().toString());
        // The path follows the dialog's layout: the content frame, the vertical layout, then the
        // text at index 0 and the button row at index 1.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("お知らせ", ((TextView) layout.getChildAt(0)).getText().toString());
        LinearLayout buttons = (LinearLayout) layout.getChildAt(1);
        assertEquals("閉じる", ((Button) buttons.getChildAt(0)).getText().toString());

        buttons.getChildAt(1).performClick();
        assertTrue(dialog.isFinishing());
        Bundle opened = shadowOf(dialog).getNextStartedService().getExtras();
        Bundle tapped = shadowOf(notifications.getNotification(9).contentIntent).getSavedIntent().getExtras();
        // The extras of the open button match those of a tap key for key, compared as text.
        assertEquals(tapped.keySet(), opened.keySet());
        for (String key : tapped.keySet()) {
            assertEquals(key, String.valueOf(tapped.get(key)), String.valueOf(opened.get(key)));
        }

        // A fresh dialog from the same intent tests the close button, child 0 of the row, which
        // starts no service.
        SimplePushMessageDialog closed = Robolectric.buildActivity(SimplePushMessageDialog.class, dialogIntent).setup().get();
        ((LinearLayout) ((LinearLayout) ((android.view.ViewGroup) closed.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedService());
    }
}
