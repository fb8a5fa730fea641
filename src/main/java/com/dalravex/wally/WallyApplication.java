/*
 * Holds process-wide state for the app: a time-limited cached account, a table of places and their
 * gateways, a sound pool with four loaded sounds, an in-app notification flag switched through the
 * event bus, and lazily built analytics trackers. onCreate stores the application context in a
 * static field first, so static helpers such as getAppContext and getAppVersion only work after it
 * has run. Every resumed activity other than WifiSetupActivity triggers a gateway info request. A
 * successful reply that reports a wally gateway clears the task and opens WifiSetupActivity. Each
 * resume also makes sure Seed is initialized.
 */
package com.dalravex.wally;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.GatewayInfo;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.Seed;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.Constants;
import com.dalravex.wally.util.FontsOverrideUtil;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class WallyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * One tracker per enum name, filled on demand by getTracker and kept for the life of the
     * process.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Sound ids are assigned by loadSounds during onCreate and stay 0, the int default, until
     * then; pass them to playSound.
     */
    public static int SOUND_SUCCESS;
    public static int SOUND_FAIL;
    public static int SOUND_LISTENING;
    public static int SOUND_ALARAM;

    private SoundPool mSoundPool;
    /**
     * Starts true; only the bus handler below changes it, and getInAppNotificationHandlingEnabled
     * reads it.
     */
    private boolean mInAppNotificationHandlingEnabled = true;

    private Bus mEventBus = BusProvider.getInstance();
    private EnableInAppPushNotificationsHandler enableInAppPushNotificationsHandler = new EnableInAppPushNotificationsHandler();

    private static Context context = null;
    private static Account account = null; //this should be cached temporarily. we dont want this to last forever
    /**
     * Wall-clock time in milliseconds of the last setAccount call; getAccount measures the
     * account's age from it.
     */
    private static long accountLoadedTime = 0;

    /**
     * Hashtable rejects null keys and null values, so setPlaceAndGateways with a null place or a
     * null gateway list throws NullPointerException.
     */
    private Hashtable<Place, List<Gateway>> places = new Hashtable<>();

    /**
     * Storing an account restarts its expiry clock, even when the same account is stored again.
     */
    public static void setAccount(Account a) {
        account = a;
        accountLoadedTime = System.currentTimeMillis();
    }

    public static Account getAccount() {
        // With an expiration of E ms and setAccount called at time T, getAccount returns the
        // account up to T+E and null afterwards. The field itself is not cleared, so
        // getAvailableAccount still returns it.
        if ((System.currentTimeMillis() - WallyApplication.accountLoadedTime) > Constants.DEFAULT_CACHE_EXPIRATION_TIME_IN_MILLIS) {
            return null;
        }

        return account;
    }

    /**
     * Ignores the expiry clock and returns whatever setAccount last stored, possibly null.
     */
    public static Account getAvailableAccount() {
        return account;
    }

    public void setPlaceAndGateways(Place place, List<Gateway> gateways) {
        places.put(place, gateways);
    }

    public void removePlace(Place place) {
        places.remove(place);
    }

    /**
     * Returns true as soon as any place has a non-empty gateway list, and false when there are no
     * places at all.
     */
    public boolean haveHub() {
        boolean foundHub = false;
        for (List<Gateway> gateways : places.values()) {
            if (gateways != null && gateways.size() > 0) {
                foundHub = true;
                break;
            }
        }

        return foundHub;
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getAppVersion() {
        String version = "Unknown Version";
        // The broad catch also covers a NullPointerException when onCreate has not set the context
        // yet, in which case the fallback string is returned.
        try {
            version = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return version;
    }

    public static int getAppVersionCode() {
        int version = 0;
        // Any failure, including a null context, leaves the result at 0.
        try {
            version = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return version;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before everything else so that the services and helpers started below can already
        // reach getAppContext.
        context = getApplicationContext();
        // Registering itself makes onActivityResumed run for every activity in the app.
        registerActivityLifecycleCallbacks(this);

        ServiceManager.getInstance().setContext(getApplicationContext());
        ServiceManager.getInstance().startService();
        FontsOverrideUtil.replaceFonts(this);
        // At most 4 sounds play at once on the music stream; the last argument is the sample-rate
        // quality.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // Must follow the pool's creation, since loadSounds loads into mSoundPool.
        loadSounds();

        // Only after this registration does the handler receive the enable and disable events that
        // switch the flag.
        mEventBus.register(enableInAppPushNotificationsHandler);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ServiceManager.getInstance().stopService();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        // opens the wifi setup screen when connected to a wally gateway
        if (!(activity instanceof WifiSetupActivity)) {
            // WifiSetupActivity is skipped so that resuming it does not fire another request that
            // would relaunch it with a cleared task.
            ServiceManager.getInstance().getGatewayInfo(new GetGatewayInfoRequestListener());
        }
        Seed.getInstance().initializeIfNeeded(); //make sure seed is started

    }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }


    private class GetGatewayInfoRequestListener implements RequestListener<GatewayInfo> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(GatewayInfo result) {
            if (result != null && result.getIsWallyGateway()) {
                Log.d("GATEWAY", result.toString());
                Intent mainIntent = new Intent(getAppContext(), WifiSetupActivity.class);
                // NEW_TASK is required when starting from the application context. CLEAR_TASK
                // drops every existing activity, leaving WifiSetupActivity alone in the task.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
            }
        }
    }

    private void loadSounds() {
        // SoundPool.load returns an id at once and decodes in the background; all four sounds use
        // priority 1.
        SOUND_SUCCESS = mSoundPool.load(this, R.raw.success, 1);
        SOUND_FAIL = mSoundPool.load(this, R.raw.fail, 1);
        SOUND_LISTENING = mSoundPool.load(this, R.raw.listening, 1);
        SOUND_ALARAM = mSoundPool.load(this, R.raw.alarm, 1);
    }

    public void playSound(int soundId) {
        // Plays at full volume on both channels, with priority 0, no loop and normal rate 1.0.
        mSoundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Otto subscriber kept separate from the Application; as an inner class it writes straight to
     * the outer flag.
     */
    private class EnableInAppPushNotificationsHandler {
        @Subscribe
        public void onDisablePushNotificationHandling(DisablePushNotificationHandlingEvent evt) {
            mInAppNotificationHandlingEnabled = false;
        }

        @Subscribe
        public void onEnablePushNotificationHandling(EnablePushNotificationHandlingEvent evt) {
            mInAppNotificationHandlingEnabled = true;
        }
    }


    public boolean getInAppNotificationHandlingEnabled() {
        return mInAppNotificationHandlingEnabled;
    }

    /**
     * Synchronized so that concurrent first calls for the same name create only one tracker. Every
     * name is built from the same app_tracker configuration.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

}
