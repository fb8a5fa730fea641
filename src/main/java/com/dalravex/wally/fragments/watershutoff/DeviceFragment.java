/*
 * Shows one device's state as a smart plug, a smoke detector or otherwise a shutoff valve, polls
 * the server for changes and, except for smoke detectors, lets the user toggle it. The place id
 * and Sensor come from the arguments. onViewCreated draws them with setData and starts polling
 * with getSensorDetails, which fetches the sensor 5 s later; each reply, success or failure,
 * schedules the next fetch while the fragment is added. A tap on the image swaps in the progress
 * bar and posts an ONOFF command, and commandSentTime, shared by both request listeners, decides
 * when an unchanged state ends the spinner. The fragment stays on the bus from onCreate to
 * onDestroy and closes its activity on any SENSOR_DELETED event.
 */
package com.dalravex.wally.fragments.watershutoff;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.AddSensorActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.squareup.otto.Subscribe;

import retrofit.client.Response;

public class DeviceFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads.
     */
    private static final String ARG_PLACE_ID = "place_id";
    private static final String ARG_SENSOR = "sensor";

    private String placeId;
    /**
     * Replaced by the polled Sensor whenever its contact value differs, so setData and
     * sendSensorCommand work from the latest polled state.
     */
    private Sensor sensor;

    private TextView statusTextView;
    private TextView timeTextView;
    private ProgressBar progressBar;
    /**
     * Holds two children, the valve image and the progress bar. Because showNext only alternates
     * between them, callers check the current child id before flipping.
     */
    private ViewSwitcher viewSwitcher;
    private AppCompatImageView shutoffValveImagevalve;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Time the last toggle request was sent, then the time it finished, whether it succeeded or
     * failed. It stays 0 until a command is sent, so before any command the first unchanged poll
     * hides the spinner at once.
     */
    private long commandSentTime;

    public DeviceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance(String placeId, Sensor sensor) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLACE_ID, placeId);
        args.putSerializable(ARG_SENSOR, sensor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            placeId = getArguments().getString(ARG_PLACE_ID);
            sensor = (Sensor)getArguments().getSerializable(ARG_SENSOR);
        }

        try {
            // A failed registration is logged to Crashlytics rather than thrown out of onCreate.
            BusProvider.getInstance().register(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Subscribe
    public void onSensorDeleted(Event event) {
        try {
            // The event is not matched to this sensor, so any deletion closes the screen. isAdded
            // guards getActivity, which is null once the fragment is detached.
            if (event != null && event.eventType == EventType.SENSOR_DELETED && isAdded()) {
                getActivity().finish();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusTextView = view.findViewById(R.id.textview_status);
        timeTextView = view.findViewById(R.id.textview_time);
        progressBar = view.findViewById(R.id.progressbar);
        viewSwitcher = view.findViewById(R.id.view_switcher_shutoff);
        shutoffValveImagevalve = view.findViewById(R.id.imageview_shutoff_valve);
        // Smoke detectors get no click listener, so tapping their image never sends a command.
        if (!WallyUtil.getInstance().isSmokeDetector(sensor)) {
            shutoffValveImagevalve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the image for the progress bar before the request goes out. The
                    // spinner stays until a poll sees the state change, or 10 s pass after the
                    // request and its response.
                    viewSwitcher.showNext();
                    sendSensorCommand();
                }
            });
        }

        // Draws the state of the Sensor from the arguments before the first poll returns.
        setData();

        // Smoke detectors send no screen view from here.
        if (WallyUtil.getInstance().isSmartPlug(sensor)) {
            AppAnalytics.sendScreenView(this, getString(R.string.smart_plug_screen));
        } else if (!WallyUtil.getInstance().isSmokeDetector(sensor)) {
            AppAnalytics.sendScreenView(this, getString(R.string.water_shutoff_valve_screen));
        }

        // Starts the polling chain; the first fetch goes out 5 s from now.
        getSensorDetails();

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull indicator is hidden at once, and the switcher's progress bar shows the
                // loading state instead.
                swipeRefreshLayout.setRefreshing(false);

                // When the image is showing, no spinner is up, so this shows the spinner and
                // schedules one extra fetch. When the spinner already shows, it only displays a
                // toast.
                if (viewSwitcher.getCurrentView().getId() == R.id.imageview_shutoff_valve) {
                    viewSwitcher.showNext();
                    getSensorDetails();
                } else {
                    Toast.makeText(getActivity(), "Loading already...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.orange),
                ContextCompat.getColor(getContext(), R.color.gray_dark),
                ContextCompat.getColor(getContext(), R.color.gray_light),
                ContextCompat.getColor(getContext(), R.color.white));

        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit sensor
                Intent intent = new Intent(getActivity(), AddSensorActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("sensor", sensor);

                // The version read from the sensor decides the flag that the edit screen receives.
                boolean isV1Sensor = WallyUtil.getInstance().isV1Sensor(WallyUtil.getInstance().getSensorVersion(sensor));
                bundle.putBoolean("is_v1_sensor", isV1Sensor);

                bundle.putString("place_id", placeId);
                bundle.putSerializable("location", sensor.getLocation());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void setData() {
        if (WallyUtil.getInstance().isSmartPlug(sensor)) {
            shutoffValveImagevalve.setImageDrawable(getResources().getDrawable(R.drawable.ic_smartplug));
            // Contact value 0 is shown as OFF in gray, and any other value as ON in orange. The
            // same 0 test picks the smoke and valve text and images below.
            if (WallyUtil.getSensorContactValue(sensor) == 0) {
                statusTextView.setText("OFF");
                shutoffValveImagevalve.setColorFilter(getResources().getColor(R.color.gray_dark));
            } else {
                statusTextView.setText("ON");
                shutoffValveImagevalve.setColorFilter(getResources().getColor(R.color.orange));
            }

        } else {
            if (WallyUtil.getInstance().isSmokeDetector(sensor)) {
                statusTextView.setText(WallyUtil.getSensorContactValue(sensor) == 0 ? "No Smoke" : "Smoke");
                shutoffValveImagevalve.setImageDrawable(getResources().getDrawable(R.drawable.ic_sensor_smoke_detector));
            } else {
                statusTextView.setText(WallyUtil.getSensorContactValue(sensor) == 0 ? "Closed" : "Open");
                shutoffValveImagevalve.setImageDrawable(getResources().getDrawable(WallyUtil.getSensorContactValue(sensor) == 0
                        ? R.drawable.ic_shutoff_valve_closed_orange
                        : R.drawable.ic_shutoff_valve_open_orange));
            }
        }

        timeTextView.setText(WallyUtil.getSensorContactTime(sensor));
    }

    private void sendSensorCommand() {
        commandSentTime = System.currentTimeMillis();
        JsonObject paramsObject = new JsonObject();
        // Requests the opposite of the current value: 0 sends "on" and anything else sends "off".
        // For example, value 1 builds {"params":{"state":"off"},"command":"ONOFF"}.
        paramsObject.addProperty("state", WallyUtil.getSensorContactValue(sensor) == 0 ? "on" : "off");

        JsonObject object = new JsonObject();
        object.add("params", paramsObject);
        object.addProperty("command", "ONOFF");

        // The reply only restamps commandSentTime. Any new state reaches the screen through the
        // polling fetches.
        ServiceManager.getInstance().postSensorCommand(new PostSensorCommandRequestListener(), sensor.getSnid(), object);
    }

    private class PostSensorCommandRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isAdded()) {
                Toast.makeText(getActivity(), "Failed to process request", Toast.LENGTH_SHORT).show();
                // The time is restamped on failure too, so the spinner reverts only after
                // unchanged polls more than 10 s later. This happens only while the fragment is
                // added.
                commandSentTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            // Not guarded by isAdded, since it sets only a field.
            commandSentTime = System.currentTimeMillis();
        }
    }

    private class GetSensorDetailsRequestListener implements RequestListener<Sensor>{

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // When the fragment is no longer added, nothing is rescheduled, which ends the polling
            // chain.
            if (isAdded()) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed to process request", Toast.LENGTH_SHORT).show();
                }

                // Retries on the normal 5 s schedule after the failure toast.
                getSensorDetails();
            }
        }

        @Override
        public void onRequestSuccess(Sensor s) {
            if (isAdded()) {
                // The next poll is scheduled before this result is handled, so the chain continues
                // whichever branch runs below.
                getSensorDetails();

                // Update status if it has changed.
                if (WallyUtil.getSensorContactValue(sensor) != WallyUtil.getSensorContactValue(s)) {
                    sensor = s;

                    // The child id is checked so that showNext does not swap the spinner in when
                    // none was showing.
                    if (viewSwitcher.getCurrentView().getId() == R.id.progressbar) {
                        viewSwitcher.showNext();
                    }

                    setData();

                    // Now that it's updated, post event
                    BusProvider.getInstance().post(placeId);
                } else {
                    // Ex: state didnt change, but waited for atleast 10 seconds for it to change
                    if (System.currentTimeMillis() - commandSentTime > 10000) {
                        if (viewSwitcher.getCurrentView().getId() == R.id.progressbar) {
                            viewSwitcher.showNext();
                        }
                    }
                }
            }
        }
    }

    private void getSensorDetails() {
        // Wait for 5 seconds
        Handler handler = new Handler();
        // Each call schedules exactly one fetch. Repetition comes from the listener calling back
        // here after every reply.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Fetch snid details
                if (isAdded()) {
                    ServiceManager.getInstance().getSensor(new GetSensorDetailsRequestListener(), sensor.getSnid());
                }
            }
        }, 5000);
    }

    @Override
    public void onStart() {
        super.onStart();

        String title = "Device details";
        // Falls back to "Device details" unless the location has a non-empty appliance name.
        if (sensor != null && sensor.getLocation() != null && sensor.getLocation().getAppliance() != null && sensor.getLocation().getAppliance().length() > 0) {
            title = sensor.getLocation().getAppliance();
        }

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(title);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Matches the registration in onCreate. Failures are logged instead of thrown.
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
