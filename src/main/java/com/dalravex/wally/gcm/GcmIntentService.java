/*
 * Turns incoming GCM messages into alerts for the user. onHandleIntent copies the message extras
 * into a PushNotification and passes it to handleNotificationData. That method either plays a
 * sound and opens NotificationActivity, when this app's task is on top and in-app handling is
 * enabled, or builds a system notification through sendNotification. The notification's hashCode
 * serves as the posted notification id, as the "notificationId" extra and as the base of each
 * PendingIntent request code, so whatever receives those intents can refer back to the same
 * notification. Every intent ends with GcmBroadcastReceiver.completeWakefulIntent, whether or not
 * it was handled.
 */
package com.dalravex.wally.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalravex.wally.NotificationActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.SplashActivity;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.PushNotification;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * As an IntentService it handles intents one at a time on a single worker thread, so the lookups
 * and posting below stay off the main thread.
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = "GcmIntentService";
    /**
     * Reassigned at the start of every sendNotification call, and nothing else reads it.
     */
    private NotificationManagerCompat mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // A message that is not a non-empty bundle of type "gcm" produces no alert, but it still
        // falls through to completeWakefulIntent.
        if (!extras.isEmpty() && "gcm".equals(messageType)) {
            final PushNotification notification = new PushNotification();
            // Each setter reads the extra under the matching key, and Bundle.getString yields null
            // for a missing key, so absent fields simply stay null.
            notification.setAccount(extras.getString("account"));
            notification.setAlert(extras.getString("alert"));
            notification.setCnid(extras.getString("cnid"));
            notification.setCollapse_key(extras.getString("collapse_key"));
            notification.setFrom(extras.getString("from"));
            notification.setGateway(extras.getString("gateway"));
            notification.setPlaceId(extras.getString("placeId"));
            notification.setSound(extras.getString("sound"));
            notification.setType(extras.getString("type"));
            notification.setSnid(extras.getString("snid"));
            notification.setActivityId(extras.getString("activityId"));
            notification.setName(extras.getString("name"));
            notification.setUrl(extras.getString("url"));
            handleNotificationData(notification);
        }
        // Sits after the if so that skipped messages are completed too; moving it into the branch
        // would leave those intents uncompleted.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Tests the sound string with contains in a fixed order and plays only the first match. For
     * example, "alarm_fail" plays SOUND_FAIL, because "fail" is tested before "alarm". A null or
     * unmatched string plays nothing, and only the in-app path calls this.
     */
    private void playSound(PushNotification notification) {
        if (notification.getSound() != null) {
            if (notification.getSound().contains("success")) {
                ((WallyApplication) getApplicationContext()).playSound(WallyApplication.SOUND_SUCCESS);
            } else if (notification.getSound().contains("fail")) {
                ((WallyApplication) getApplicationContext()).playSound(WallyApplication.SOUND_FAIL);
            } else if (notification.getSound().contains("listening")) {
                ((WallyApplication) getApplicationContext()).playSound(WallyApplication.SOUND_LISTENING);
            } else if (notification.getSound().contains("alarm")) {
                ((WallyApplication) getApplicationContext()).playSound(WallyApplication.SOUND_ALARAM);
            }
        }
    }

    /**
     * Uses the same matching order as playSound but yields a raw resource id for the system
     * notification's sound URI; it returns -1 when the sound is null or matches none of the four
     * words.
     */
    private int getSoundResourceId(PushNotification notification) {
        int soundResourceId = -1;
        if (notification.getSound() != null) {
            if (notification.getSound().contains("success")) {
                soundResourceId = R.raw.success;
            } else if (notification.getSound().contains("fail")) {
                soundResourceId = R.raw.fail;
            } else if (notification.getSound().contains("listening")) {
                soundResourceId = R.raw.listening;
            } else if (notification.getSound().contains("alarm")) {
                soundResourceId = R.raw.alarm;
            }
        }
        return soundResourceId;
    }

    private void handleNotificationData(final PushNotification notification) {
        if (notification != null) {
            // When the app is in the foreground but in-app handling is off, nothing is shown:
            // neither the activity nor a system notification.
            final boolean foreground = isApplicationInForeground();
            if (foreground) {
                if (((WallyApplication) getApplicationContext()).getInAppNotificationHandlingEnabled()) {
                    playSound(notification);
                    Intent notificationActivityIntent = new Intent(getBaseContext(), NotificationActivity.class);
                    // Needed because the activity is started from a Service context rather than
                    // from an Activity.
                    notificationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationActivityIntent.putExtra("notification", notification);
                    startActivity(notificationActivityIntent);
                }
            } else {
                sendNotification(notification);
            }
        }
    }

    /**
     * Asks for only the top running task and compares its top activity's package with this
     * package; an empty task list counts as background.
     */
    private boolean isApplicationInForeground() {
        boolean isApplicationInForeground = false;
        // Get the Activity Manager
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Get a list of running tasks, we are only interested in the last one,
        // the top most so we give a 1 as parameter so we only get the top.
        List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
        if (!task.isEmpty()) {
            ComponentName topActivity = task.get(0).topActivity;
            isApplicationInForeground = topActivity.getPackageName().equals(
                    this.getPackageName());
        }
        return isApplicationInForeground;
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(final PushNotification notification) {
        mNotificationManager = NotificationManagerCompat.from(this);
        String event = null;
        String dismissLabel;
        String actionLabel = null;

        // The type picks the button labels, compared ignoring case: LINK gives DISMISS and CHANGE
        // LOCATION, ALARM gives NOT NOW and YES, PROMO gives DISMISS and DETAILS. Any other value,
        // null included, gives only OK and no second button.
        event = notification.getType();
        // A missing type is reported to Crashlytics, but the notification is still posted with the
        // OK label.
        if (event == null) {
            Crashlytics.logException(new Exception("Null event type in push notification"));
        }
        if (event != null && event.equalsIgnoreCase("LINK")) {
            dismissLabel = "DISMISS";
            actionLabel = "CHANGE LOCATION";
        } else if (event != null && event.equalsIgnoreCase("ALARM")) {
            dismissLabel = "NOT NOW";
            actionLabel = "YES";
        } else if (event != null && event.equalsIgnoreCase("PROMO")) {
            dismissLabel = "DISMISS";
            actionLabel = "DETAILS";
        } else {
            dismissLabel = "OK";
        }

        // The tap target gets the notification itself plus its hash, so the opened screen receives
        // the same id the notification is posted under.
        Intent targetActivityIntent = new Intent(this, SplashActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("notification", notification);
        bundle.putInt("notificationId", notification.hashCode());
        targetActivityIntent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT with the hash as request code means a later push with an equal hash
        // overwrites this PendingIntent's extras rather than adding a second one.
        PendingIntent targetActivityPendingIntent =
                PendingIntent.getActivity(this, notification.hashCode(), targetActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A null or empty name falls back to the fixed default title, and the light blinks orange,
        // 500 ms on and 500 ms off.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_action_logo)
                        .setContentTitle(StringUtils.isNotEmpty(notification.getName()) ? notification.getName() : "Wally")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getAlert()))
                        .setContentText(notification.getAlert())
                        .setLights(getResources().getColor(R.color.orange), 500, 500);

        mBuilder.setContentIntent(targetActivityPendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setShowWhen(true);
        // Builds an android.resource URI from the package name and the id chosen by
        // getSoundResourceId; a sound of "success", for instance, ends the URI with the numeric id
        // of R.raw.success.
        mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + getSoundResourceId(notification)));

        // Only ALARM raises the priority; every other type keeps the builder default.
        if (event != null && event.equalsIgnoreCase("ALARM")) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // The dismiss broadcast carries the same hash the notification is posted under.
        Intent dismissIntentWithNotificationId = new Intent(this, NotificationDismissReceiver.class);
        dismissIntentWithNotificationId.putExtra("notificationId", notification.hashCode());
        // The notification's own request code keeps one dismiss PendingIntent per notification;
        // FLAG_CANCEL_CURRENT replaces only that of a repeat with the same hash.
        PendingIntent dismissActionPendingIntent = PendingIntent.getBroadcast(this,
                notification.hashCode(),
                dismissIntentWithNotificationId,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The dismiss button is always added first and without an icon, so it sits before the
        // optional second button.
        mBuilder.addAction(0, dismissLabel, dismissActionPendingIntent);

        if (actionLabel != null) {
            mBuilder.addAction(0, actionLabel, getPendingIntentForAction(actionLabel, notification));
        }

        // Posting under the hash means a later push with an equal hash replaces this notification
        // on screen, while pushes that hash differently stack up.
        mNotificationManager.notify(notification.hashCode(), mBuilder.build());

    }

    /**
     * Builds the second button's PendingIntent with the same SplashActivity extras as the tap
     * target, plus the label under "notification_action_label". The request code adds the label's
     * hash to the notification hash: "YES".hashCode() is 87751, so the YES button uses the
     * notification hash plus 87751, and any int overflow simply wraps.
     */
    private PendingIntent getPendingIntentForAction(String actionLabel, PushNotification notification) {
        Intent targetActivityIntent = new Intent(this, SplashActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("notification", notification);
        bundle.putInt("notificationId", notification.hashCode());
        bundle.putString("notification_action_label", actionLabel);

        targetActivityIntent.putExtras(bundle);
        // This is an important part of making this work properly. We create the request code be a combination of the action key hash code and the notification hashcode.
        // If we fail to do this, the individual actions will not have unique PendingIntents.
        int requestCode = notification.hashCode() + actionLabel.hashCode();
        // Generate the pending intent that occurs when the notification action is clicked.
        PendingIntent targetPendingIntent = PendingIntent.getActivity(this, requestCode, targetActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return targetPendingIntent;
    }


}
