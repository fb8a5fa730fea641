/*
 * Tests built on AppTest for push alerts and live updates. push() delivers a GCM data message as a
 * broadcast, then runs the GcmIntentService that broadcast started; posted() reads the
 * notifications Robolectric recorded. StandIn.control changes backend data so that websocket
 * updates can be seen on open screens. The leak tests open an alarm on the backend first, so the
 * pushed activityId matches a real record that acknowledging can close. The timer test checks that
 * a dropped socket leaves no Timer thread behind once every activity has finished.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import com.dalravex.wally.gcm.GcmIntentService;
import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.dalravex.wally.util.PreferenceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The push and live-update jobs: register for push alerts, receive a push, act on it, websocket updates. */
public class PushJobsTest extends AppTest {

    /** Plays GCM: hands the app a data message as the RECEIVE broadcast, then runs the service it started as the system would. */
    static void push(String... fields) {
        Application app = RuntimeEnvironment.getApplication();
        // Giving the intent the app's package and category makes it reach the app's own receiver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // fields alternates key and value; with an odd count, fields[i + 1] throws. For example,
        // type, PROMO, url, x gives two extras.
        for (int i = 0; i < fields.length; i += 2) {
            message.putExtra(fields[i], fields[i + 1]);
        }
        // Clearing first makes getNextStartedService return the service this broadcast started,
        // not one left over from sign-in.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast and runs the receiver before the started
        // service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onStartCommand runs with flags 0 and start id 1, as the system would call it.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** A water leak on the demo sensor; the push GCM would carry for its alarm. */
    private String[] leakAlarm() {
        StandIn.control("POST", "sensors/S1001/leak", "{\"leak\":true}");
        // The new alarm is expected at index 0 of activities, so its id is read right after the
        // leak is posted.
        String activityId = StandIn.state().getAsJsonArray("activities").get(0).getAsJsonObject().get("id").getAsString();
        return new String[]{"type", "ALARM", "name", "Home", "alert", "Water detected at Water Heater", "sound", "alarm",
                "snid", "S1001", "placeId", "place-demo", "activityId", activityId};
    }

    private boolean alarmOpen() {
        return StandIn.state().getAsJsonArray("activities").get(0).getAsJsonObject().get("open").getAsBoolean();
    }

    private JsonArray clients() {
        return StandIn.state().getAsJsonArray("clients");
    }

    @Test
    public void registerThePhoneForPushAlerts() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // Signing in is expected to register exactly one client on the backend.
        host.await("the client on the backend", () -> clients().size() == 1);
        JsonObject client = clients().get(0).getAsJsonObject();
        assertEquals("gcm", client.get("clientType").getAsString());
        host.await("the stored registration", () -> !PreferenceUtil.getInstance()
                .getString(host.current(), "gcm_property_registration_id", "").isEmpty());
        // The token the backend holds must equal the registration id stored on the phone.
        assertEquals(PreferenceUtil.getInstance().getString(host.current(), "gcm_property_registration_id", ""),
                client.get("token").getAsString());

        DrawerLayout drawer = host.current().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        host.follow();
        host.tap("Settings");
        host.menu(R.id.action_log_out);
        host.tap("Log Out");
        // Logging out is expected to remove the client from the backend.
        host.await("the client to go", () -> clients().size() == 0);
    }

    @Test
    public void receiveAPushNotification() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));

        // the app is not in front (the system's task list shows no task of it): a system notification
        push(leakAlarm());
        host.await("the system notification", () -> posted().size() == 1);

        Notification n = posted().get(0);
        assertEquals("Home", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Water detected at Water Heater", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("NOT NOW", n.actions[0].title);
        assertEquals("YES", n.actions[1].title);
        // The sound URI ends in the alarm resource id, chosen by the message's sound field.
        assertTrue(n.sound.toString().endsWith("/" + R.raw.alarm));
    }

    @Test
    public void openAndActOnAPushNotification() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        push(leakAlarm());
        host.await("the system notification", () -> posted().size() == 1);

        // getSavedIntent returns the intent the PendingIntent wraps, so starting it acts like
        // tapping the notification.
        host.start(shadowOf(posted().get(0).contentIntent).getSavedIntent());
        host.current(NotificationActivity.class);
        host.await("the alert", () -> host.shows("Water detected at Water Heater"));
        assertTrue(host.shows("Wally Alert"));
        // Opening the alert screen is expected to clear the system notification.
        assertTrue(posted().isEmpty());

        host.tap("Yes");
        host.current(SensorActivity.class);
        host.await("the alarm acknowledged on the backend", () -> !alarmOpen());
    }

    @Test
    public void theYesActionOfAnAlarmAcknowledgesItWithoutTheAlert() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        push(leakAlarm());
        host.await("the system notification", () -> posted().size() == 1);

        // actions[1] is the YES action checked in receiveAPushNotification.
        host.start(shadowOf(posted().get(0).actions[1].actionIntent).getSavedIntent());
        host.current(SensorActivity.class);
        host.await("the alarm acknowledged on the backend", () -> !alarmOpen());
        assertFalse(host.shows("Wally Alert"));
    }

    @Test
    public void theYesActionForASensorNoLongerThereLeavesNoEmptyScreen() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        // an alarm of a sensor removed since: the app cannot load it
        push("type", "ALARM", "name", "Home", "alert", "Water detected at Old Sink", "snid", "S1099", "placeId", "place-demo");
        host.await("the system notification", () -> posted().size() == 1);
        host.start(shadowOf(posted().get(0).actions[1].actionIntent).getSavedIntent());
        host.current(WallyActivity.class); // the invisible notification screen has ended
    }

    @Test
    public void theDetailsActionOfAPromotionShowsTheOffersPage() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        push("type", "PROMO", "alert", "Take advantage of this promotional offer.", "url", "https://vendor.example/spring/");
        host.await("the system notification", () -> posted().size() == 1);

        host.start(shadowOf(posted().get(0).actions[1].actionIntent).getSavedIntent());
        host.current(NotificationActivity.class);
        assertTrue(host.shows("[web https://vendor.example/spring/]"));
    }

    @Test
    public void liveUpdatesOverTheWebsocket() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        RecyclerView list = host.current().findViewById(R.id.fragment_property_recycler_view);
        host.await("the valve tile", () -> {
            // RecyclerView binds only the rows near the view, so it scrolls to the last row on
            // each poll until the valve tile is bound.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return host.shows("Main Water Line");
        });
        assertTrue(host.shows("Open"));
        assertFalse(host.shows("Closed"));

        StandIn.control("POST", "sensors/S1003", "{\"on\":false}");
        host.await("the closed valve", () -> host.shows("Closed"));
    }

    private static boolean logged(String msg) {
        // A log line counts only if its message equals msg exactly.
        return ShadowLog.getLogsForTag("WebSocketService").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /** The live java.util.Timer threads (named Timer-N). */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N by default.
            if (t.getName().startsWith("Timer-") && t.isAlive()) {
                timers.add(t);
            }
        }
        return timers;
    }

    @Test
    public void aWebsocketLostToTheNetworkLeavesNoPingTimerRunningAfterTheApp() {
        // Timers already running are recorded first, so only threads started during this test
        // count.
        Set<Thread> before = timers();
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the open websocket", () -> logged("OkWS onOpen"));
        StandIn.control("POST", "sockets/drop", null);
        host.await("the lost websocket", () -> logged("OkWS onFailure"));

        host.finishAll(); // the service is destroyed with its last binding
        host.await("no ping timer left", () -> {
            Set<Thread> left = timers();
            left.removeAll(before);
            return left.isEmpty();
        });
    }

    @Test
    public void aLeakShowsOnTheOpenSensorScreenWithoutARefresh() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        host.await("the dashboard", () -> host.shows("Water Heater"));
        host.tap("Water Heater");
        host.current(SensorActivity.class);
        host.await("the sensor's details", () -> host.shows("Basement"));
        assertFalse(host.shows("This sensor has an open alarm"));

        // The leak is posted while the sensor screen is open, so the banner must come from a live
        // update.
        StandIn.control("POST", "sensors/S1001/leak", "{\"leak\":true}");
        host.await("the alarm banner", () -> host.shows("This sensor has an open alarm"));
    }
}
