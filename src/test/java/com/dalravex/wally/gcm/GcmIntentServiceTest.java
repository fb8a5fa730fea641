/*
 * Runs GcmIntentService on hand-built GCM receive intents and checks where each push ends up: a
 * started NotificationActivity, a posted system notification, or nothing. inFront fakes the task
 * list the service reads, and posted reads the shadow NotificationManager. In-app handling is
 * switched through events on BusProvider's bus, which is why the After hook switches it back on.
 * The tests also check action buttons, title and priority for each push type, and that a dismiss
 * action cancels only its own notification.
 */
package com.dalravex.wally.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalravex.wally.NotificationActivity;
import com.dalravex.wally.SplashActivity;
import com.dalravex.wally.model.PushNotification;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void inAppHandlingBackOn() {
        // Posted after every test, so a disable in one test does not carry over through the bus
        // into the next.
        BusProvider.getInstance().post(new EnablePushNotificationHandlingEvent());
    }

    /** Runs the service on a GCM message, as GcmBroadcastReceiver hands it over. */
    private void receive(String... fields) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The arguments alternate key and value, so their count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            message.putExtra(fields[i], fields[i + 1]);
        }
        // Calling onHandleIntent directly runs the work on the test thread, so results can be
        // checked as soon as the call returns.
        Robolectric.buildService(GcmIntentService.class, message).create().get().onHandleIntent(message);
    }

    /** What the system's task list shows on top. */
    private void inFront(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Using the app's own package makes the app the top task; any other package puts another
        // app in front.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void inFrontThePushOpensInTheAppUnlessInAppHandlingIsOffAndOtherMessagesAreDropped() {
        inFront(app.getPackageName());
        receive("type", "sensor_temperature_high", "alert", "Too warm", "snid", "S1");
        // With the app in front, an activity launch is expected instead of a notification. The
        // launch must carry FLAG_ACTIVITY_NEW_TASK, since it does not come from an activity.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Too warm", ((PushNotification) shown.getSerializableExtra("notification")).getAlert());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From here in-app handling is off. The pushes below, whether the app is in front or not,
        // must start no activity, and none of them may post a notification.
        BusProvider.getInstance().post(new DisablePushNotificationHandlingEvent());
        receive("type", "sensor_temperature_high", "alert", "Too warm", "snid", "S1");
        receive("message_type", "deleted_messages");
        inFront("com.example.other");
        receive("message_type", "deleted_messages", "alert", "Lost");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(posted().isEmpty());

        // Another app is still in front, so this sensor push now turns into exactly one system
        // notification.
        receive("type", "sensor_temperature_high", "alert", "Too warm", "snid", "S1");
        assertEquals(1, posted().size());
    }

    @Test
    public void theNotificationsActionsFollowTheType() {
        receive("type", "link", "alert", "Where is it?", "snid", "S1");
        receive("type", "PROMO", "alert", "An offer", "url", "https://vendor.example/");
        receive("type", "account_notice", "alert", "Hello", "name", "");
        assertEquals(3, posted().size());
        for (Notification n : posted()) {
            String alert = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            String actions = n.actions[0].title + (n.actions.length > 1 ? "/" + n.actions[1].title : "");
            // Expected titles by alert: the link push gets DISMISS/CHANGE LOCATION, the promo gets
            // DISMISS/DETAILS, and the other type gets a single OK.
            assertEquals(alert, alert.equals("Where is it?") ? "DISMISS/CHANGE LOCATION" : alert.equals("An offer") ? "DISMISS/DETAILS" : "OK", actions);
            assertEquals("Wally", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
            if (n.actions.length > 1) {
                // The second action's PendingIntent opens SplashActivity and carries that action's
                // own title as notification_action_label.
                Intent open = shadowOf(n.actions[1].actionIntent).getSavedIntent();
                assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
                assertEquals(n.actions[1].title, open.getStringExtra("notification_action_label"));
            }
        }
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the clear, an ALARM push with the alarm sound is expected at maximum priority,
        // unlike the default priority of the three above.
        receive("type", "ALARM", "alert", "Leak", "sound", "alarm");
        assertEquals(Notification.PRIORITY_MAX, posted().get(0).priority);
    }

    @Test
    public void eachNotificationsDismissActionRemovesIt() throws Exception {
        receive("type", "ALARM", "alert", "Leak", "snid", "S1");
        Notification alarm = posted().get(0);
        assertEquals("NOT NOW", alarm.actions[0].title);
        // A second alarm with a different snid must be posted next to the first, not replace it.
        receive("type", "ALARM", "alert", "Too cold", "snid", "S2");
        assertEquals(2, posted().size());

        alarm.actions[0].actionIntent.send();
        // Sending the PendingIntent only queues its work; idling the main looper runs it before
        // the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted().size());
        assertEquals("Too cold", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
