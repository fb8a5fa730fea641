/*
 * Shows one sensor's details: its location, appliance icon, temperature, humidity, contact status,
 * two activity lists and two chart web pages. The Sensor passed in the arguments is drawn at once
 * in onStart, then updateSensorData fetches a fresh copy through ServiceManager and redraws it
 * with updateSensorBanner and updateSensorDisplay. Otto subscribers refresh the sensor, redraw its
 * alert icon, or close the screen when events about this sensor arrive. Swipe-to-refresh and the
 * alarm acknowledge dialog both go through updateSensorData. The view fields are bound in
 * onViewCreated, and every display method depends on that having run first.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.AddSensorActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.fragments.addsensor.SensorSignalStrengthFragment;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.model.Message;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyURL;
import com.dalravex.wally.util.ActivitiesUtil;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.SensorUtil;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import retrofit.client.Response;

public class SensorFragment extends BaseFragment {
    public static final String TAG = "SensorFragment";

    private RelativeLayout contactStatusLayout;
    private LinearLayout mRecentActivityContainer;
    private LinearLayout mRecentActivitiesListContainer;
    private LinearLayout opencloseActivityContainer;
    private LinearLayout opencloseActivityListContainer;

    private ImageView mAlertStatusImageview;
    private Button mEditLocation;
    private LinearLayout mFragmentSensorBannerContainer;
    private TextView mFragmentSensorTextviewAppliance;
    private TextView mFragmentSensorTextviewRoom;
    private TextView mFragmentSensorTextviewFloor;
    private TextView mFragmentSensorTextviewTemperatureValue;
    private TextView mFragmentSensorTextviewHumidityValue;
    private ImageView mFragmentSensorImageviewAppliance;
    private WebView mFragmentSensorWebviewTemperature;
    private WebView mFragmentSensorWebviewHumidity;
    private LinearLayout mFragmentSensorContainerHumidity;
    private TextView mHumidityGraphTitleTextView;

    /**
     * Inflater taken in onCreate and later used to build each activity row; it is not the one
     * passed to onCreateView.
     */
    LayoutInflater inflater;
    /**
     * Runs the refresh poller below and the delayed chart reloads.
     */
    private Handler handler = new Handler();
    /**
     * Poller for the swipe spinner: it checks isLoadingSensorData once a second and stops the
     * spinner when the flag has been cleared.
     */
    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                if (isRefreshing()) {
                    // Reschedules itself, so while a request is pending the check repeats every
                    // 1000 ms until one of the request callbacks clears the flag.
                    handler.postDelayed(this, 1000);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Host activity captured in onAttach; it is null after onDetach, so the click handler that
     * uses it checks for null first.
     */
    private OnSensorFragmentInteractionListener onSensorFragmentInteractionListener;

    /**
     * Activities other than contact connect/disconnect events, shown in the "recent activity"
     * list.
     */
    private Vector<Activity> mNonContactActivities = new Vector<>();
    /**
     * Only the contact connect/disconnect activities, shown in the open/close list.
     */
    private Vector<Activity> mContactActivities = new Vector<>();

    // the fragment initialization parameters
    private Sensor mSensor;
    private Account mAccount;
    /**
     * Place the sensor belongs to; it is posted on the bus from onPause when mChangedSensor is
     * set.
     */
    private String mPlaceId;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set to true when a sensor request starts and cleared in both of its callbacks; the
     * refreshing poller reads it through isRefreshing.
     */
    private boolean isLoadingSensorData;
    /**
     * Set after a successful acknowledge, so that onPause announces the place as changed.
     */
    boolean mChangedSensor;

    public SensorFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle keys written here ("sensor", "change_location", "place_id") are the ones
     * onCreate, onStart and the success callback read back. When changeLocation is true, the
     * screen opens the location editor once the sensor is shown.
     */
    public static SensorFragment newInstance(String placeId, Sensor sensor, boolean changeLocation) {
        SensorFragment fragment = new SensorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("sensor", sensor);
        bundle.putBoolean("change_location", changeLocation);
        bundle.putString("place_id", placeId);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Otto delivers Sensor posts here; only a post for the same snid changes the alert icon. It
     * shows the suspend icon when the sensor is suspended and hides the icon otherwise.
     */
    @Subscribe
    public void onSensorAlertSuspendChanged(Sensor sensor) {
        try {
            if (sensor.getSnid().equalsIgnoreCase(mSensor.getSnid())) {
                // Guards against view access after the fragment is removed; any exception, such as
                // a null snid, is logged to Crashlytics.
                if (isAdded()) {
                    mAlertStatusImageview.setImageDrawable(sensor.getSuspended() ? getResources().getDrawable(R.drawable.ic_suspend)
                            : getResources().getDrawable(R.drawable.ic_alarm));
                    mAlertStatusImageview.setVisibility(sensor.getSuspended() ? View.VISIBLE : View.INVISIBLE);
                }

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Otto delivers String posts here; a string equal to this sensor's snid, compared without
     * regard to case, triggers a reload.
     */
    @Subscribe
    public void onSensorUpdated(String sensorId) {
        try {
            if (sensorId != null) {
                if (sensorId.equalsIgnoreCase(mSensor.getSnid())) {
                    if (isAdded()) {
                        updateSensorData();
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Handles generic bus events. A deletion closes the host activity. A received message reloads
     * the sensor only when the message's value names this sensor's snid.
     */
    @Subscribe
    public void onBusEventPosted(Event event) {
        try {
            if (event != null) {
                if (isAdded()) {
                    if (event.eventType == EventType.SENSOR_DELETED) {
                        getActivity().finish();
                    } else if (event.eventType == EventType.MESSAGE_RECEIVED) {

                        if (event.data != null) {
                            // Assumes MESSAGE_RECEIVED events always carry a Message; any other
                            // payload throws and ends up in the Crashlytics catch.
                            Message message = (Message) event.data;

                            if (message != null && message.getValue() != null
                                    && StringUtils.isNotEmpty(message.getValue().getSnid())
                                    && message.getValue().getSnid().equalsIgnoreCase(mSensor.getSnid())) {
                                updateSensorData();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read first. Because onPause writes the latest sensor back into them,
        // they normally hold the newest copy.
        if (getArguments() != null) {
            mSensor = (Sensor) getArguments().getSerializable("sensor");
            mPlaceId = getArguments().getString("place_id");
        }

        // The saved state is used only when the arguments gave no sensor.
        if (savedInstanceState != null && mSensor == null) {
            mSensor = (Sensor) savedInstanceState.getSerializable("sensor");
            mPlaceId = savedInstanceState.getString("place_id");
        }

        inflater = getLayoutInflater(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.sensor_detail_screen));
        // Each time the screen returns to the foreground, the sensor is fetched again.
        updateSensorData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tells bus listeners that this place's data changed, posting the place id as a plain
        // String.
        if (mChangedSensor) {
            BusProvider.getInstance().post(mPlaceId);
        }

        // Writes the current mSensor and place id into the arguments bundle, so a recreated
        // fragment starts from the latest fetched sensor rather than the one first passed in.
        onSaveInstanceState(getArguments());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("sensor", mSensor);
        outState.putString("place_id", mPlaceId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener; any other host makes attachment fail immediately
        // with a RuntimeException.
        if (context instanceof OnSensorFragmentInteractionListener) {
            onSensorFragmentInteractionListener = (OnSensorFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSensorFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onSensorFragmentInteractionListener = null;
    }

    /**
     * Sets the action bar title, which assumes the host is an AppCompatActivity with a support
     * action bar.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("SENSOR DETAILS");

        // Same fallback as onCreate, covering a sensor that is still missing at this point.
        if (savedInstanceState != null && mSensor == null) {
            mSensor = (Sensor) savedInstanceState.getSerializable("sensor");
            mPlaceId = savedInstanceState.getString("place_id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // With a cached sensor and location, the cached data is drawn immediately and a fresh
        // fetch is scheduled 1 s later. Without a location the display methods cannot run, since
        // showSensorLocation dereferences it, so only the fetch happens.
        if (mSensor != null && mSensor.getLocation() != null) {
            updateSensorDisplay();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSensorData();
                }
            }, 1000);

            // if change location is true, emulate the button click, that will take user to location settings
            if (getArguments().getBoolean("change_location")) {
                // The flag is cleared before the click so that the location editor opens only
                // once. The success callback in updateSensorData checks the same flag, and
                // whichever path sees it first consumes it.
                getArguments().putBoolean("change_location", false);
                mEditLocation.performClick();
            }
        } else {
            updateSensorData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sensor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If any step in this block throws, the exception is printed and the remaining lookups and
        // listeners are skipped.
        try {
            mFragmentSensorBannerContainer = view.findViewById(R.id.fragment_sensor_banner_container);
            // The banner is visible only while hasOpenAlarm holds, so this tap always concerns an
            // open alarm.
            mFragmentSensorBannerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presentAlarmAcknowledgeDialog();
                }
            });

            contactStatusLayout = view.findViewById(R.id.fragment_sensor_contact_status_container);
            mFragmentSensorContainerHumidity = view.findViewById(R.id.fragment_sensor_container_humidity);
            mFragmentSensorImageviewAppliance = view.findViewById(R.id.fragment_sensor_imageview_appliance);
            mFragmentSensorTextviewAppliance = view.findViewById(R.id.fragment_sensor_textview_appliance);
            mFragmentSensorTextviewRoom = view.findViewById(R.id.fragment_sensor_textview_room);
            mFragmentSensorTextviewFloor = view.findViewById(R.id.fragment_sensor_textview_floor);
            mFragmentSensorTextviewTemperatureValue = view.findViewById(R.id.fragment_sensor_textview_temperature_value);
            mFragmentSensorTextviewHumidityValue = view.findViewById(R.id.fragment_sensor_textview_humidity_value);
            mEditLocation = view.findViewById(R.id.fragment_sensor_button_edit_location);
            // Opens AddSensorActivity with the sensor, its version flag, place id and location.
            // The alert icon below sends the same extras.
            mEditLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddSensorActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("sensor", mSensor);
                    bundle.putBoolean("is_v1_sensor", WallyUtil.getInstance().isV1Sensor(WallyUtil.getInstance().getSensorVersion(mSensor)));
                    bundle.putString("place_id", mPlaceId);
                    bundle.putSerializable("location", mSensor.getLocation());
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            mAlertStatusImageview = view.findViewById(R.id.fragment_sensor_imageview_alert_status);
            mAlertStatusImageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddSensorActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("sensor", mSensor);
                    bundle.putBoolean("is_v1_sensor", WallyUtil.getInstance().isV1Sensor(WallyUtil.getInstance().getSensorVersion(mSensor)));
                    bundle.putString("place_id", mPlaceId);
                    bundle.putSerializable("location", mSensor.getLocation());
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            // Reads mSensor directly, so a fragment created without a sensor throws here and lands
            // in the catch.
            mAlertStatusImageview.setImageDrawable(mSensor.getSuspended() ? getResources().getDrawable(R.drawable.ic_suspend)
                    : getResources().getDrawable(R.drawable.ic_alarm));

            // The icon is shown only for suspended sensors; onSensorAlertSuspendChanged keeps this
            // in sync afterwards.
            if (!mSensor.getSuspended()) {
                mAlertStatusImageview.setVisibility(View.INVISIBLE);
            }

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.bottomMargin = WallyUtil.getInstance().convertDpToPixel(getActivity(), 10);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            lp.bottomMargin = WallyUtil.getInstance().convertDpToPixel(getActivity(), 10);

            mFragmentSensorWebviewTemperature = view.findViewById(R.id.fragment_sensor_webview_temperature);
            mFragmentSensorWebviewHumidity = view.findViewById(R.id.fragment_sensor_webview_humidity);
            mHumidityGraphTitleTextView = view.findViewById(R.id.fragment_sensor_textview_header_humidity);

            mRecentActivityContainer = view.findViewById(R.id.fragment_sensor_recent_activity_container);
            // Hidden until updateActivitiesList finds at least one non-contact activity.
            mRecentActivityContainer.setVisibility(View.GONE);

            mRecentActivitiesListContainer = view.findViewById(R.id.fragment_sensor_recent_activities_list_container);
            opencloseActivityContainer = view.findViewById(R.id.fragment_sensor_openClose_activity_container);
            opencloseActivityListContainer = view.findViewById(R.id.fragment_sensor_openClose_activities_list_container);

            swipeRefreshLayout = view.findViewById(R.id.swipe_container);
            // updateSensorData is called before the poller is posted, so the first poll sees the
            // loading flag already set. If the sensor has no snid, the flag stays false and the
            // first poll stops the spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    updateSensorData();
                    handler.post(refreshing);
                }
            });


            swipeRefreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(getContext(), R.color.orange),
                    ContextCompat.getColor(getContext(), R.color.gray_dark),
                    ContextCompat.getColor(getContext(), R.color.gray_light),
                    ContextCompat.getColor(getContext(), R.color.white)
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exists only to feed the refreshing poller.
     */
    private boolean isRefreshing() {
        return isLoadingSensorData;
    }

    /**
     * Needs mSensor and its location to be non-null and the views to be bound. It redraws every
     * section from the current mSensor.
     */
    private void updateSensorDisplay() {
        showSensorLocation();
        showApplianceIcon();

        showSensorContactStatus();

        // The lists are split again only when the sensor carries activities; otherwise the
        // previous split is kept.
        if (mSensor.getActivities() != null && mSensor.getActivities().size() > 0) {
            mNonContactActivities.clear();
            mNonContactActivities = getNonContactActivities(mSensor.getActivities());
            mContactActivities.clear();
            mContactActivities = getContactActivities(mSensor.getActivities());
        }

        // Must follow the split above, because it renders from the two vectors.
        updateActivitiesList();
        showTemperatureInPreferredUnits(); // this will call show temperature after retrieving account
        showHumidityValue();
        loadGraphs();

    }

    /**
     * Keeps every activity whose type is neither contact-connected nor contact-disconnected, in
     * list order. A null list gives an empty vector.
     */
    private Vector<Activity> getNonContactActivities(List<Activity> activitiesList) {
        Vector<Activity> activities = new Vector<>();
        if (activitiesList != null) {
            for (Activity a : activitiesList) {
                if (!Activity.ActivityType.sensor_contact_connected.equalsType(a.getType())
                        && !Activity.ActivityType.sensor_contact_disconnected.equalsType(a.getType())) {
                    activities.add(a);
                }
            }
        }

        return activities;
    }

    /**
     * The exact complement of getNonContactActivities: only contact connect/disconnect activities,
     * with order kept.
     */
    private Vector<Activity> getContactActivities(List<Activity> activitiesList) {
        Vector<Activity> activities = new Vector<>();
        if (activitiesList != null) {
            for (Activity a : activitiesList) {
                if (Activity.ActivityType.sensor_contact_connected.equalsType(a.getType())
                        || Activity.ActivityType.sensor_contact_disconnected.equalsType(a.getType())) {
                    activities.add(a);
                }
            }
        }

        return activities;
    }

    private void updateSensorBanner() {
        // GONE rather than INVISIBLE, so that with no open alarm the banner takes no space.
        mFragmentSensorBannerContainer.setVisibility(hasOpenAlarm() ? View.VISIBLE : View.GONE);
    }

    // MARK: - Data Retrieval
    private void updateSensorData() {
        // A sensor without a usable snid cannot be fetched, so the screen goes back instead.
        if (mSensor != null && mSensor.getSnid() != null && mSensor.getSnid().length() != 0) {
            isLoadingSensorData = true;
            ServiceManager.getInstance().getSensor(new RequestListener<Sensor>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    spiceException.printStackTrace();
                    // The flag is cleared on failure too; otherwise the refresh poller would spin
                    // forever.
                    isLoadingSensorData = false;

                    // Only the offline case is broadcast on the bus; other failures are just
                    // printed.
                    if (spiceException instanceof NoNetworkException) {
                        // user must be offline so just post the exception that the user is offline
                        BusProvider.getInstance().post(spiceException);
                    }
                }

                @Override
                public void onRequestSuccess(Sensor sensor) {
                    // The flag is cleared even if the fragment was detached meanwhile, so the refresh poller stops.
                    isLoadingSensorData = false;
                    if (isAdded()) {
                        // The fetched sensor replaces the cached one, and every later redraw and
                        // click uses it.
                        mSensor = sensor;

                        // if change location is true, emulate the button click, that will take user to location settings
                        if (getArguments().getBoolean("change_location")) {
                            getArguments().putBoolean("change_location", false);
                            mEditLocation.performClick();
                        }

                        // The banner comes before the display redraw; both read the new mSensor.
                        updateSensorBanner();
                        updateSensorDisplay();
                    }
                }
            }, mSensor.getSnid());
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * After a successful acknowledge the sensor is reloaded so the banner and the alarm row
     * reflect the new state, and the sensor is marked changed so the dashboard reloads on leaving.
     * Failures are only printed.
     */
    class AcknowledgeActivityListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Response response) {
            mChangedSensor = true;
            updateSensorData();
        }
    }

    // MARK: - UI
    private void presentAlarmAcknowledgeDialog() {
        // Buttons: "Not Now" only dismisses. "Yes" sends an acknowledge for the sensor's current
        // alarm activity, and AcknowledgeActivityListener then reloads the sensor.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Will you investigate this water leak?");
        builder.setPositiveButton("Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Uses the alarm activity of the sensor at the moment of the tap, not the row that
                // opened the dialog.
                ServiceManager.getInstance().acknowledgeActivity(new AcknowledgeActivityListener(), mSensor.getAlarmActivity().getId());
            }
        });

        builder.create().show();
    }

    /**
     * Uses the cached application account when it exists, otherwise fetches one; both paths end in
     * onAccountLoaded. A failed fetch leaves the temperature text unchanged.
     */
    private void showTemperatureInPreferredUnits() {
        Account a = WallyApplication.getAccount();

        if (a == null) {
            ServiceManager.getInstance().getAccountFromNetwork(new RequestListener<Account>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    spiceException.printStackTrace();
                }

                @Override
                public void onRequestSuccess(Account account) {
                    onAccountLoaded(account);
                }
            });
        } else {
            onAccountLoaded(a);
        }
    }

    // this needs to be called before preference is shown
    private void onAccountLoaded(Account a) {
        // Stored even if the fragment is no longer added, so a later redraw can use it; the view
        // is updated only while the fragment is added.
        mAccount = a;
        if (isAdded()) {
            showTemperatureValue();
        }
    }

    /**
     * Expects a non-null location; the three text fields come straight from it.
     */
    private void showSensorLocation() {
        mFragmentSensorTextviewAppliance.setText(mSensor.getLocation().getAppliance());
        mFragmentSensorTextviewRoom.setText(mSensor.getLocation().getRoom());
        mFragmentSensorTextviewFloor.setText(mSensor.getLocation().getFloor());
    }

    private void showApplianceIcon() {
        // With no appliance set, the previous icon is kept.
        if (mSensor.getLocation().getAppliance() != null) {
            mFragmentSensorImageviewAppliance.setImageDrawable(mSensor.getLocation().getIcon(getActivity(), mSensor.getHardwareType()));
        }
    }

    /**
     * True only when the sensor has an alarm activity and that activity is still open.
     */
    private boolean hasOpenAlarm() {
        Activity activity = mSensor.getAlarmActivity();
        return activity != null && activity.isOpen();
    }

    /**
     * The value is drawn only once the account is loaded and the sensor reports a temperature;
     * otherwise the old text stays. Math.round rounds halves up, so 22.5 becomes 23 and -0.5
     * becomes 0.
     */
    private void showTemperatureValue() {
        if (mSensor.getState() != null
                && mSensor.getState().getTEMP() != null
                && mSensor.getState().getTEMP().getValue() != null
                && mAccount != null) {
            // The Celsius value is converted, then rounded. For example, 21.9 prints as "22°C"
            // when Celsius is preferred. The char is the degree sign.
            mFragmentSensorTextviewTemperatureValue.setText(String.format("%d%c%s",
                    (int) Math.round(WallyUtil.convertFromCelciusToPreferredUnits(mSensor.getState().getTEMP().getValue())),
                    (char) 0x00B0,
                    WallyUtil.preferenceIsCelcius() ? "C" : "F"));
        }
    }

    /**
     * Sensors without the humidity feature lose the whole humidity block. For the others the raw
     * value gets a percent sign, so 45 shows as "45%".
     */
    private void showHumidityValue() {
        if (!WallyUtil.getInstance().supportsHumidityFeature(mSensor)) {
            mFragmentSensorContainerHumidity.setVisibility(View.GONE);
        } else {
            if (mSensor.getState() != null
                    && mSensor.getState().getRH() != null
                    && mSensor.getState().getRH().getValue() != null) {
                mFragmentSensorTextviewHumidityValue.setText(mSensor.getState().getRH().getValue() + "%");
            }
        }
    }

    /**
     * Both charts are web pages loaded from WallyURL for this snid. JavaScript and DOM storage are
     * switched on for them, and the wide-viewport settings fit each page to the view.
     */
    private void loadGraphs() {
        mFragmentSensorWebviewTemperature.getSettings().setLoadWithOverviewMode(true);
        mFragmentSensorWebviewTemperature.getSettings().setUseWideViewPort(true);
        mFragmentSensorWebviewTemperature.getSettings().setDomStorageEnabled(true);
        mFragmentSensorWebviewTemperature.getSettings().setJavaScriptEnabled(true);
        mFragmentSensorWebviewTemperature.setWebViewClient(new WebViewClient() {
            // Links are opened inside the same WebView instead of being handed to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Error codes outside 400–499 schedule a reload one second later. The platform's
                // negative ERROR_ codes, such as the one for a failed host lookup, fall under the
                // < 400 branch. Each failed reload schedules another, so retries continue while
                // the error persists.
                if (errorCode < 400 || errorCode >= 500) {
                    try {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The reload is skipped once the fragment is gone, because the
                                // WebView may no longer be on screen.
                                if (isAdded()) {
                                    mFragmentSensorWebviewTemperature.reload();
                                }
                            }
                        }, 1000);
                    } catch (Throwable t) {
                        Crashlytics.logException(t);
                    }
                }
            }
        });
        mFragmentSensorWebviewTemperature.loadUrl(WallyURL.getTemperatureChartForSensor(mSensor.getSnid(), getActivity()).toString());


        // If not humidity sensor - hide graph
        if (!WallyUtil.getInstance().supportsHumidityFeature(mSensor)) {
            // Hides both the chart and its title for sensors without humidity support.
            mHumidityGraphTitleTextView.setVisibility(View.GONE);
            mFragmentSensorWebviewHumidity.setVisibility(View.GONE);
        } else {
            mFragmentSensorWebviewHumidity.getSettings().setLoadWithOverviewMode(true);
            mFragmentSensorWebviewHumidity.getSettings().setUseWideViewPort(true);
            mFragmentSensorWebviewHumidity.getSettings().setDomStorageEnabled(true);
            mFragmentSensorWebviewHumidity.getSettings().setJavaScriptEnabled(true);
            mFragmentSensorWebviewHumidity.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (errorCode < 400 || errorCode >= 500) {
                        try {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        mFragmentSensorWebviewHumidity.reload();
                                    }
                                }
                            }, 1000);
                        } catch (Throwable t) {
                            Crashlytics.logException(t);
                        }
                    }
                }
            });
            mFragmentSensorWebviewHumidity.loadUrl(WallyURL.getHumidityChartForSensor(mSensor.getSnid(), getActivity()).toString());
        }
    }

    /**
     * The contact block is visible only for sensors with contact functionality. Its value and its
     * "since" text are filled by SensorUtil from the current sensor.
     */
    private void showSensorContactStatus() {
        if (mSensor != null) {
            boolean isContactSensor = SensorUtil.isContactFunctionalityEnabled(mSensor);
            contactStatusLayout.setVisibility(isContactSensor ? View.VISIBLE : View.GONE);
            if (isContactSensor) {
                ((TextView) contactStatusLayout.findViewById(R.id.fragment_sensor_textview_contact_sensor_value))
                        .setText(SensorUtil.getSensorContactValueString(mSensor));
                ((TextView) contactStatusLayout.findViewById(R.id.fragment_sensor_textview_contact_sensor_value_since))
                        .setText(SensorUtil.getSensorContactValueSinceString(mSensor));
            }
        }
    }

    private void updateActivitiesList() {
        // Old rows are cleared first, because this runs on every redraw and would otherwise add
        // duplicates.
        mRecentActivitiesListContainer.removeAllViews();
        opencloseActivityListContainer.removeAllViews();

        if (mNonContactActivities.size() > 0) {
            mRecentActivityContainer.setVisibility(View.VISIBLE);
            populateNonContactActivities();
        } else {
            mRecentActivityContainer.setVisibility(View.GONE);
        }

        // The open/close section depends on the sensor's capability, not on whether any contact
        // activities exist, so it can be shown with an empty list.
        if (SensorUtil.isContactFunctionalityEnabled(mSensor)) {
            opencloseActivityContainer.setVisibility(View.VISIBLE);
            populateContactActivities();
        } else {
            opencloseActivityContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one row per non-contact activity, in vector order. Each row has the activity's
     * message, a local time, the alarm icon and a click action chosen by type.
     */
    private void populateNonContactActivities() {
        for (int i = 0; i < mNonContactActivities.size(); i++) {
            final Activity a = mNonContactActivities.get(i);
            // The row index is sent as the value of the analytics event on tap.
            final long row = i;
            View view = inflater.inflate(R.layout.item_activity, mRecentActivityContainer, false);
            try {
                ((TextView) view.findViewById(R.id.item_activity_textview_alert)).setText(ActivitiesUtil.getMessageForActivity(a));
                // The created time is read as UTC in the "yyyy-MM-dd'T'HH:mm:ss" form.
                // parse(String) ignores trailing characters such as fractional seconds or a zone
                // suffix.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date;
                String dateString = null;
                try {
                    date = sdf.parse(a.getCreated());
                    // The time is then shown in the device's time zone, as month/day/year with a
                    // 12-hour clock and AM/PM.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.getDefault());
                    sdf1.setTimeZone(TimeZone.getDefault());
                    dateString = sdf1.format(date);
                } catch (ParseException e1) {
                    // When the time cannot be parsed, dateString stays null and the timestamp view
                    // shows nothing.
                    e1.printStackTrace();
                }
                ((TextView) view.findViewById(R.id.item_activity_textview_timestamp)).setText(dateString);
                ((ImageView) view.findViewById(R.id.item_activity_imageview_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm));

                LinearLayout front = view.findViewById(R.id.front);
                front.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppAnalytics.sendEvent(SensorFragment.this,
                                getString(R.string.event_category_ui_action),
                                getString(R.string.event_ui_action_row_select),
                                getString(R.string.event_label_tapped_sensor_activity),
                                row);

                        // Only an open alarm opens the acknowledge dialog. A dead-sensor row goes
                        // to the host callback for v2 sensors or to the signal strength screen for
                        // v1 sensors. Other types only log the tap.
                        if (Activity.ActivityType.sensor_alarm.equalsType(a.getType())) {

                            if (a.isOpen()) {
                                presentAlarmAcknowledgeDialog();
                            }
                        } else if (Activity.ActivityType.sensor_dead_sensor.equalsType(a.getType())) {
                            // get sensor version
                            if (WallyUtil.getInstance().isV2Sensor(WallyUtil.getInstance().getSensorVersion(mSensor))) {
                                if (onSensorFragmentInteractionListener != null) {
                                    onSensorFragmentInteractionListener.onSensorOfflineActivityClick();
                                }
                            } else if (WallyUtil.getInstance().isV1Sensor(WallyUtil.getInstance().getSensorVersion(mSensor))) {
                                launchSensorSignalStrengthFragment();
                            }
                        }
                    }
                });

                // Each row is tagged with its activity id, and the Activity itself is stored under
                // a second key.
                view.setTag(a.getId());
                view.setTag("activity".hashCode(), a);
                mRecentActivitiesListContainer.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Contact rows use the shared item layout with the icon hidden and a timestamp from
     * ActivitiesUtil, and are added to the open/close list.
     */
    private void populateContactActivities() {
        for (int i = 0; i < mContactActivities.size(); i++) {
            final Activity a = mContactActivities.get(i);
            // Inflated against the section container only for its layout params; the row is added
            // to the list container below.
            View view = inflater.inflate(R.layout.item_activity, opencloseActivityContainer, false);
            try {
                ((TextView) view.findViewById(R.id.item_activity_textview_alert)).setText(ActivitiesUtil.getMessageForActivity(a));
                ((TextView) view.findViewById(R.id.item_activity_textview_timestamp)).setText(ActivitiesUtil.getActivityTimeStampForDisplay(a));
                view.findViewById(R.id.item_activity_imageview_icon).setVisibility(View.GONE);


                view.setTag(a.getId());
                view.setTag("activity".hashCode(), a);
                opencloseActivityListContainer.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The listener is set again on every redraw and replaces the previous one.
        View viewListButton = opencloseActivityContainer.findViewById(R.id.viewListButton);
        viewListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the whole container with the history screen for this sensor and puts
                // the change on the back stack, so Back returns here.
                getActivity().getSupportFragmentManager().
                        beginTransaction().
                        replace(R.id.container, ActivityHistoryFragment.newInstance(mSensor), "ActivityHistoryFragment")
                        .addToBackStack(null)
                        .commit();
                getActivity().getFragmentManager().executePendingTransactions();
            }
        });
    }

    /**
     * Uses add, not replace, so this fragment stays underneath the signal strength screen; the
     * back stack entry removes it again on Back.
     */
    private void launchSensorSignalStrengthFragment() {
        SensorSignalStrengthFragment sensorSignalStrengthFragment = SensorSignalStrengthFragment.newInstance(mSensor.getSnid(), mSensor.getLocation());

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, sensorSignalStrengthFragment, "com.dalravex.wally.fragments.addsensor.SensorSignalStrengthFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Implemented by the host activity. It is called when a v2 sensor's dead-sensor row is tapped.
     */
    public interface OnSensorFragmentInteractionListener {
        void onSensorOfflineActivityClick();
    }
}
