/*
 * Every hit goes through getTracker, which casts the application context to WallyApplication and
 * asks it for the app tracker. Each Context form checks its inputs for null, then sends inside a
 * try that only logs a warning. Each Fragment form hands over the host activity and lets the
 * Context form do the work. The four-argument sendEvent forms pass a null value, so their hits
 * carry no value.
 */
package com.dalravex.wally.analytics;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.dalravex.wally.WallyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Screen views and events sent to analytics through the application's tracker. Nothing here
 * throws: analytics never stops a screen. The Fragment forms do nothing when the fragment is not
 * attached, since several calls come from asynchronous callbacks.
 */
public final class AppAnalytics {

    private static final String TAG = "AppAnalytics";

    private AppAnalytics() {
    }

    private static Tracker getTracker(Context context) {
        // If the application is not a WallyApplication, the cast throws ClassCastException. Every
        // caller runs this inside its try, so that case ends as a logged warning.
        return ((WallyApplication) context.getApplicationContext()).getTracker(WallyApplication.TrackerName.APP_TRACKER);
    }

    public static void sendScreenView(Context context, String screenName) {
        // A null screen name returns before the tracker is touched, so no screen view is sent at
        // all.
        if (context == null || screenName == null) {
            return;
        }
        try {
            Tracker tracker = getTracker(context);
            // The screen name is set on the shared tracker itself, so it stays set after this send
            // until another screen view replaces it.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Log.w(TAG, "screen view not sent", e);
        }
    }

    public static void sendScreenView(Fragment fragment, String screenName) {
        if (fragment != null) {
            // getActivity() is null while the fragment is detached, and the Context form's null
            // check turns that into a no-op.
            sendScreenView(fragment.getActivity(), screenName);
        }
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label, null);
    }

    /**
     * A null value is left out of the hit.
     */
    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        if (context == null) {
            return;
        }
        try {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action).setLabel(label);
            // The long is only set when given, so the four-argument overloads, which pass null,
            // send events with no value field.
            if (value != null) {
                builder.setValue(value);
            }
            getTracker(context).send(builder.build());
        } catch (Exception e) {
            Log.w(TAG, "event not sent", e);
        }
    }

    public static void sendEvent(Fragment fragment, String category, String action, String label) {
        sendEvent(fragment, category, action, label, null);
    }

    public static void sendEvent(Fragment fragment, String category, String action, String label, Long value) {
        if (fragment != null) {
            sendEvent(fragment.getActivity(), category, action, label, value);
        }
    }

    /**
     * Every later hit carries this user id.
     */
    public static void setUserId(Context context, String userId) {
        if (context == null) {
            return;
        }
        try {
            // "&uid" is the user-id field of the tracker, the same tracker every other method here
            // sends through.
            getTracker(context).set("&uid", userId);
        } catch (Exception e) {
            Log.w(TAG, "user id not set", e);
        }
    }
}
