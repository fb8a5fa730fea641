/*
 * Walks the user through activating a sensor for one location in a place. When the view state is
 * restored, the fragment records a start time and fetches the place's gateways. The returned list
 * picks the animation and is checked for a pending hub update, which shows an updating view and
 * fetches again every 5 s, electrical noise, which shows an alert, or an empty list, which shows
 * an offline alert. Sensor discovery then runs as a polling loop every 2 s, with dialogs for 409
 * and 429 responses. A discovered sensor ID is paired to the location, with retries. On success
 * the place id and sensor ID are posted on the bus and the host activity, which must implement the
 * listener interface, is notified.
 */
package com.dalravex.wally.fragments.addsensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivateSensorFragment extends Fragment {
    public static final String TAG = "ActivateSensorFragment";
    private static final String KEY_LOC = "location";
    private static final String KEY_PLACE = "place";
    private static final String KEY_IS_V1_GATEWAY = "is_v1_gateway";
    private static final String KEY_PLACE_ID = "place_id";

    private OnActivateSensorFragmentInteractionListener onActivateSensorFragmentInteractionListener;

    private Location mLocation;
    private boolean mIsV1Gateway;
    /**
     * Set when the view state is restored and reset by the 429 dialog's continue button. The
     * elapsed time from it is sent with each discovery request and compared with the 15 s and 60 s
     * limits in the discovery failure handling.
     */
    private long mStartTime;
    /**
     * Written by onSensorDiscovered before pairing starts, then read by every pairing attempt,
     * including retries, and by the success callback.
     */
    private SNID mPairedSensorID;
    /**
     * Refilled by each successful gateway fetch. Its first element alone decides whether V1 or V2
     * behaviour and animation are used.
     */
    private Vector<Gateway> mGateways = new Vector<>();
    private WebView mWebView;
    private TextView mTextViewHelper;
    private TextView mTextViewTitle;
    private RelativeLayout otaPendingView;
    private LinearLayout activateSenosrview;
    private Place mPlace;
    private String placeId;


    private Handler mHandler = new Handler();
    /**
     * One listener instance serves every discovery request in the polling loop.
     */
    private DiscoverSensorsListener mDiscoverSensorsListener = new DiscoverSensorsListener();
    public ActivateSensorFragment(){}

    /**
     * placeId may be null, in which case onCreate falls back to the place's own id, so place must
     * then be non-null.
     */
    public static ActivateSensorFragment newInstance(Location location, Place place, String placeId, boolean isV1Gateway){
        ActivateSensorFragment fragment = new ActivateSensorFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_LOC,location);
        args.putSerializable(KEY_PLACE,place);
        args.putString(KEY_PLACE_ID,placeId);
        args.putBoolean(KEY_IS_V1_GATEWAY,isV1Gateway);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the OTA screen view to one send per fragment instance, even though the OTA check
     * repeats every 5 s while an update is pending.
     */
    private boolean sentOtaAnalytics = false;

    /**
     * Scans online gateways in list order and acts on the first one that is either OTA-pending or
     * noisy. For example, gateways [offline, noisy, OTA-pending] give the interference alert and
     * start discovery without showing the OTA view. OTA-pending gateways stop the flow here until
     * a later fetch. An empty list shows the offline alert, yet discovery still starts. A
     * non-empty list in which every gateway is offline shows no alert.
     */
    private void checkGateways() {
        if (mGateways.size() > 0) {
            for (Gateway gateway : mGateways) {
                if (!gateway.getOffline()) {

                    // A null OTA flag is treated as false so the following test does not unbox
                    // null.
                    if(gateway.getOtaPending() == null){
                        gateway.setOtaPending(false);
                    }

                    // HANDLE OTA SEPARATELY
                    if (gateway.getOtaPending()) {
                        if (!sentOtaAnalytics) {
                            AppAnalytics.sendScreenView(this, getString(R.string.ota_update_activate_sensor_screen));
                            sentOtaAnalytics = true;
                        }

                        activateSenosrview.setVisibility(View.GONE);
                        otaPendingView.setVisibility(View.VISIBLE);

                        // Re-fetches the gateways after 5000 ms, forming a poll that lasts as long
                        // as an update stays pending. The isAdded check stops it once the fragment
                        // is detached.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    getGateways();
                                }
                            }
                        }, 5000);

                        // Returning here skips hiding the OTA view and skips discovery. Discovery
                        // begins only when a later fetch finds no pending update.
                        return;
                    } else if (gateway.getNoisy()) {
                        showHighElectriclaInterefenceAlert();
                        break;
                    }
                }
            }
        } else {
            showHubsOfflinealert();
        }

        // GET RID OF OTA IF WE ARE HERE!!
        otaPendingView.setVisibility(View.GONE);
        activateSenosrview.setVisibility(View.VISIBLE);

        // START DISCOVERING SENSORS FOR ALL GATEWAYS AFTER CHECKING THEM!
        discoverSensors();
    }

    /**
     * Both dialogs are kept so onSensorDiscovered can dismiss whichever is still showing once a
     * sensor is found.
     */
    private AlertDialog mInterferenceDialog;
    private AlertDialog mHubsOfflineDialog;
    /**
     * Lets the interference alert retry itself only once when building or showing the dialog
     * throws.
     */
    private boolean mRetrying;

    private void showHighElectriclaInterefenceAlert() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_alert, null);
            builder.setView(view);
            TextView t = view.findViewById(R.id.dialog_alert_textview_title);
            t.setText("High Electrical Interference");
            TextView m = view.findViewById(R.id.dialog_alert_textview_message);
            m.setText("We may have trouble hearing your sensors because there is too much electrical interference with your Hub. Please move your Hub to a different outlet. If your Hub is plugged into a power strip with other devices, please plug it directly into a wall outlet.");

            final AlertDialog dialog = builder.create();
            view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            mInterferenceDialog = dialog;
            dialog.show();
        } catch (Exception ex) {
            Crashlytics.logException(ex);

            // retry once while still attached
            if (isAdded() && !mRetrying) {
                mRetrying = true;
                showHighElectriclaInterefenceAlert();
                mRetrying = false;
            }
        }
    }

    private void showHubsOfflinealert() {
        try {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
            dlgAlert.setMessage("We haven't heard from any of your hubs in a while. Please connect your hub to begin activating your sensors.");
            dlgAlert.setTitle("Hubs Offline");
            dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = dlgAlert.create();
            mHubsOfflineDialog = dialog;
            dialog.show();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.global, menu);

        // Every item inflated from the global menu is hidden, so this screen shows no options.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mLocation = (Location) getArguments().getSerializable(KEY_LOC);
            mIsV1Gateway = getArguments().getBoolean(KEY_IS_V1_GATEWAY);
            mPlace = (Place)getArguments().getSerializable(KEY_PLACE);
            placeId = getArguments().getString(KEY_PLACE_ID);
            // A missing placeId falls back to the place's id; this dereferences mPlace, so the
            // place argument must exist in that case.
            if (placeId == null) {
                placeId = mPlace.getId();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activate_sensor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.otaPendingView = view.findViewById(R.id.fragment_activate_sensor_hub_updating_relative_layout);
        this.activateSenosrview = view.findViewById(R.id.fragment_activate_sensor_activate_sensor_container);
        view.findViewById(R.id.fragment_activate_sensor_button_back_to_dashboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mTextViewHelper = view.findViewById(R.id.fragment_activate_sensor_textview_helper);
        mTextViewTitle = view.findViewById(R.id.fragment_activate_sensor_textview_header);

        // IF WE HAVE A PLACE LABEL.
        String title = "";
        // For example, a place labelled "Home" and a location with floor "1", room "Kitchen" and
        // appliance "Fridge" give "Home - 1 Kitchen Fridge". Without a place, the title starts at
        // the floor. mLocation must be non-null.
        if(mPlace != null){
            title = mPlace.getLabel() + " - ";
        }

        title = title + mLocation.getFloor() + " " + mLocation.getRoom() + " " + mLocation.getAppliance();
        mTextViewTitle.setText(title);

        mWebView = view.findViewById(R.id.fragment_activate_sensor_webview);
        // Overview mode with a wide viewport makes the 100%-width GIF page fit the web view.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);


    }


    /**
     * The V2 GIF is the default, and the older one is chosen only when a first gateway exists and
     * is not V2, so an empty list also gets the V2 animation. The load is posted 10 ms later on
     * the main looper, after the history has been cleared.
     */
    private void loadSensorAnimation() {
        // CLEAR THE WEBVIEW HISTORY BEFORE LOADING THE ANIMATION
        mWebView.clearHistory();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String animationFile = "v2_activate_sensor.gif";
                if (mGateways.size() > 0 && !WallyUtil.getInstance().isV2Gateway(mGateways.get(0))) {
                    animationFile = "sensor_gif.gif";
                }

                // The asset base URL lets the relative image name resolve to a file in the app's
                // assets folder.
                mWebView.loadDataWithBaseURL(
                        "file:///android_asset/","<html><center>" +
                                "<img style=\"width: 100%\" src=" + animationFile + ">" +
                                "</center></html>","text/html", "utf-8", "");
            }
        }, 10);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("ACTIVATE SENSOR");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment restored after a rotation attaches before the activity sets its action bar.
        if (((AppCompatActivity)context).getSupportActionBar() != null) {
            ((AppCompatActivity)context).getSupportActionBar().setTitle("Add a Sensor");
        }
        // The host must implement the listener interface, because the pairing success callback
        // calls it; any other host fails at attach time.
        if (context instanceof OnActivateSensorFragmentInteractionListener) {
            onActivateSensorFragmentInteractionListener = (OnActivateSensorFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnActivateSensorFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onActivateSensorFragmentInteractionListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.activate_sensor_screen));
        // Push handling is turned off while this screen is resumed, and onPause posts the matching
        // event that turns it on again.
        BusProvider.getInstance().post(new DisablePushNotificationHandlingEvent());
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().post(new EnablePushNotificationHandlingEvent());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The start time is set before the gateway fetch, so the elapsed time used by discovery
        // includes the fetch and the 2 s delay.
        mStartTime = System.currentTimeMillis();

        // GET THE GATEWAY LIST BEFORE LOADING SENSOR ANIMATION
        getGateways();
    }

    private void getGateways() {
        // The result goes to GetGatewaysListener, which leads either to the OTA poll or to
        // discovery.
        ServiceManager.getInstance().getGateways(new GetGatewaysListener(), placeId);
    }


    /**
     * Each call schedules exactly one request 2000 ms later. The failure listener calls this
     * again, which makes a polling loop. Gateway type comes from the first gateway, or from the V1
     * argument when the list is empty. For example, a run that starts 10 s after the start time
     * sends an elapsed value of about 12000 ms, cast to int.
     */
    private void discoverSensors() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isV2 = false;
                if (mGateways != null && mGateways.size() > 0) {
                    isV2 = WallyUtil.getInstance().isV2Gateway(mGateways.get(0));
                } else {
                    isV2 = !mIsV1Gateway;
                }

                ServiceManager.getInstance().getDiscoverSensors(mDiscoverSensorsListener, placeId, (int) (System.currentTimeMillis() - mStartTime), isV2);
            }
        }, 2000);
    }

    /**
     * Uses the same V2 rule as discovery and needs mPairedSensorID to be set, which
     * onSensorDiscovered does before calling this.
     */
    private void pairSensorToLocation() {
        boolean isV2 = false;
        if (mGateways != null && mGateways.size() > 0) {
            isV2 = WallyUtil.getInstance().isV2Gateway(mGateways.get(0));
        } else {
            isV2 = !mIsV1Gateway;
        }

        ServiceManager.getInstance().pairSensorToLocation(new PairSensorRequestListener(), placeId, mPairedSensorID.getSnid(), mLocation.getId(), isV2);
    }

    private void onSensorDiscovered(SNID snid) {
        // Open alerts are closed first so they do not stay over the pairing flow. The ID is saved
        // before pairing because the pairing listener and its retries read the field.
        if (isAdded() && snid != null) {

            if(mInterferenceDialog != null && mInterferenceDialog.isShowing()){
                mInterferenceDialog.dismiss();
            }

            if(mHubsOfflineDialog != null && mHubsOfflineDialog.isShowing()){
                mHubsOfflineDialog.dismiss();
            }

            // SAVE THIS
            mPairedSensorID = snid;
            // ASSIGN IT TO THE CORRECT LOCATION!
            pairSensorToLocation();

            // PLAY A SUCCESS SOUND
            ((WallyApplication) getActivity().getApplicationContext()).playSound(WallyApplication.SOUND_SUCCESS);
        }
    }

    public interface OnActivateSensorFragmentInteractionListener {
        void onSensorPaired(SNID snid);
    }

    class DiscoverSensorsListener implements RequestListener<SNID> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failures are handled only while the fragment is visible; otherwise nothing is
            // rescheduled and polling stops.
            if (isVisible()) {
                // After 60 s of failures, the helper text changes, but polling continues.
                if ((System.currentTimeMillis() - mStartTime) > 60000) {
                    mTextViewHelper.setText("Could not pair the sensor to your hub. Push the button to try again.");
                }

                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }

                if (isVisible()) {
                    // Only a RetrofitError cause with an HTTP response is inspected; other
                    // failures fall through to an immediate re-poll.
                    if (spiceException.getCause() != null && spiceException.getCause() instanceof RetrofitError && ((RetrofitError)spiceException.getCause()).getResponse() != null) {
                        RetrofitError retroError = (RetrofitError)spiceException.getCause();
                        if (retroError.getResponse().getStatus() == 409) {
                            long lengthOfTime = System.currentTimeMillis() - mStartTime;

                            // For example, a 409 at 20000 ms elapsed shows the dialog and stops
                            // polling until the user chooses, while a 409 at 8000 ms simply
                            // re-polls. Try again keeps the start time, so a later 409 shows this
                            // dialog again.
                            if (lengthOfTime > 15000) {
                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                                dlgAlert.setMessage("We are having some difficulty verifying your hub's internet connection. Please check that the hub is connected and try again.");
                                dlgAlert.setPositiveButton(getString(R.string.l_no_connectivity_try_again_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        discoverSensors();
                                    }
                                });
                                dlgAlert.setNegativeButton(getString(R.string.l_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getActivity().onBackPressed();
                                    }
                                });
                                dlgAlert.create().show();
                                return;
                            }
                        } else if (retroError.getResponse().getStatus() == 429) {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                            dlgAlert.setTitle("Sensor not detected");
                            dlgAlert.setMessage("We haven't heard from your sensor, yet. Please move sensor closer to the hub.");
                            dlgAlert.setPositiveButton(getString(R.string.l_continue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Resetting the start time restarts the 15 s and 60 s windows
                                    // for the next round of polling.
                                    mStartTime = System.currentTimeMillis();
                                    discoverSensors();
                                }
                            });
                            dlgAlert.setNegativeButton(getString(R.string.l_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                }
                            });
                            dlgAlert.create().show();
                            return;
                        }
                    }
                    discoverSensors();
                }
            }
        }

        /**
         * A null result schedules no further discovery request, so polling ends there.
         */
        @Override
        public void onRequestSuccess(SNID snid) {
            // PAIR THE DISCOVERED SENSOR
            if (snid != null) {
                onSensorDiscovered(snid);
            }
        }
    }


    class GetGatewaysListener implements RequestListener<ArrayList<Gateway>> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The fetch is retried at once, without delay, for as long as the fragment stays
            // added, because discovery needs the gateway list.
            Crashlytics.logException(spiceException);
            if (!WallyUtil.getInstance().isProdBuild()) {
                spiceException.printStackTrace();
            }

            if (isAdded()) {
                // TRY TO RE-FETCH!  NEED GATEWAY INFO!
                getGateways();
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Gateway> gateways) {
            // Results that arrive while the fragment is not visible are dropped, and the flow does
            // not go on.
            if(isVisible()) {
                mGateways.clear();
                if (gateways != null && gateways.size() > 0) {
                    // Collections.copy needs the target to be at least as long as the source, so
                    // the vector is resized first. A null or empty result leaves the list empty,
                    // which leads to the offline alert.
                    mGateways.setSize(gateways.size());
                    Collections.copy(mGateways, gateways);
                }

                // The animation is chosen from the new list before checkGateways possibly swaps in
                // the OTA view.
                loadSensorAnimation();
                checkGateways();
            }
        }
    }

    class PairSensorRequestListener implements RequestListener<Response> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed pairing is retried at once, without delay, while the fragment stays added.
            Crashlytics.logException(spiceException);
            if (!WallyUtil.getInstance().isProdBuild()) {
                spiceException.printStackTrace();
            }

            if (isAdded()) {
                // TRY TO PAIR AGAIN
                pairSensorToLocation();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            if(isAdded()) {
                // The place id string and the paired sensor ID are posted as separate bus events
                // before the host is notified.
                BusProvider.getInstance().post(placeId);
                BusProvider.getInstance().post(mPairedSensorID);

                // NOTIFY THE LISTENER
                if (isAdded()) {
                    onActivateSensorFragmentInteractionListener.onSensorPaired(mPairedSensorID);
                }
            }
        }
    }
}
