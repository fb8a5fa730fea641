/*
 * Shows one water shutoff valve sensor and lets the user switch it. The arguments carry a place id
 * and a Sensor. onViewCreated binds the views, draws the last contact value with setData and
 * starts a polling loop. In that loop, a MSG_LOAD message queues loadRunnable 5 s later. The
 * runnable fetches the sensor, and while the fragment is added, the fetch result (success or
 * failure) sends MSG_LOAD again. Tapping the button posts an ONOFF command and shows a dialog. A
 * poll that sees a new contact value replaces the sensor, redraws it and posts the place id on the
 * bus.
 */
package com.dalravex.wally.fragments.watershutoff;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.AddSensorActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.ActivitiesUtil;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.squareup.otto.Subscribe;

import retrofit.client.Response;

/**
 * Use the {@link WaterShutoffValveFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WaterShutoffValveFragment extends Fragment {
    /**
     * Argument keys; both are reused as extra keys in the bundle given to AddSensorActivity.
     */
    private static final String ARG_PLACE_ID = "place_id";
    private static final String ARG_SENSOR = "sensor";
    /**
     * Message code whose only job is to (re)schedule the next poll in handleMessage.
     */
    private static final int MSG_LOAD = 10;
    private String placeId;
    /**
     * The sensor currently drawn; a fetched sensor replaces it only when its contact value
     * differs.
     */
    private Sensor sensor;
    //UI
    private TextView statusTextView, timeTextView, dateTextView;
    private AppCompatImageView shutoffValveImagevalve;
    private ProgressBar waterProgress;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    private FrameLayout wsvButton;
    private AppCompatImageButton wsvButtonBackgroundImageView;
    /**
     * Time in milliseconds of the last command send, answer or failure; stays 0 until a command is
     * sent.
     */
    private long commandSentTime;
    /**
     * Main-looper handler built in onCreate, so it exists before onViewCreated starts polling
     * through it.
     */
    private Handler handler;

    public WaterShutoffValveFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WaterShutoffValveFragment.
     */
    public static WaterShutoffValveFragment newInstance(String placeId, Sensor sensor) {
        WaterShutoffValveFragment fragment = new WaterShutoffValveFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PLACE_ID, placeId);
        args.putSerializable(ARG_SENSOR, sensor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // When the fragment was built without newInstance, there are no arguments, and placeId and
        // sensor stay null.
        if (getArguments() != null) {
            placeId = getArguments().getString(ARG_PLACE_ID);
            sensor = (Sensor) getArguments().getSerializable(ARG_SENSOR);
        }

        try {
            // Registered here and unregistered in onDestroy, so delete events reach the fragment
            // for its whole life; a failure is only logged.
            BusProvider.getInstance()
                    .register(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD:
                        // Removing first collapses repeated MSG_LOAD messages into one pending
                        // poll; for example, a refresh result and a poll result arriving together
                        // still leave a single fetch 5 s later.
                        handler.removeCallbacks(loadRunnable);
                        handler.postDelayed(loadRunnable, 5000L);
                        break;
                }
            }
        };

        // One dialog per fragment instance; setCancelable(false) means back cannot dismiss it,
        // only the poll listener can.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processing...");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items placed by the activity or other fragments, so only the R.menu.wsv
        // items show.
        menu.clear();
        inflater.inflate(R.menu.wsv, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.actionEdit:
                consumed = true;
                onEditTapped();
                break;

            default:
                // Any other item goes to the default handling, which decides whether it is
                // consumed.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void onEditTapped() {
        Intent openAddSenorActivityIntent = new Intent(getActivity(), AddSensorActivity.class);
        Bundle b = new Bundle();
        b.putSerializable(ARG_SENSOR, sensor);
        // The v1 flag is derived from the sensor's version, so the edit screen does not have to
        // compute it again.
        b.putBoolean("is_v1_sensor", WallyUtil.getInstance()
                .isV1Sensor(WallyUtil.getInstance()
                        .getSensorVersion(sensor)));
        b.putString(ARG_PLACE_ID, placeId);
        b.putSerializable("location", sensor.getLocation());
        openAddSenorActivityIntent.putExtras(b);
        startActivity(openAddSenorActivityIntent);
    }

    @Subscribe
    public void onSensorDeleted(Event event) {
        try {
            // Any other event type is ignored; the isAdded check avoids calling finish through a
            // detached fragment with no activity.
            if (event != null && event.eventType == EventType.SENSOR_DELETED) {
                if (isAdded()) {
                    getActivity().finish();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_water_shutoff_valve, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusTextView = view.findViewById(R.id.state);
        timeTextView = view.findViewById(R.id.time);
        dateTextView = view.findViewById(R.id.date);

        waterProgress = view.findViewById(R.id.waterProgress);
        waterProgress.setProgress(0);

        shutoffValveImagevalve = view.findViewById(R.id.wsvIcon);

        wsvButton = view.findViewById(R.id.wsvButton);
        wsvButtonBackgroundImageView = view.findViewById(R.id.wsvButtonBackgroundImageView);
        ((TransitionDrawable) wsvButtonBackgroundImageView.getBackground()).resetTransition();
        wsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSensorCommand();
            }
        });
        // setData needs all the views above to be bound first.
        setData();
        AppAnalytics.sendScreenView(this, getString(R.string.water_shutoff_valve_screen));

        //Start polling the sensor; pull to refresh also does a GET sensor call
        getSensorDetails();
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual refresh fetches at once, outside the handler; its result sends
                // MSG_LOAD, which replaces the pending 5 s poll.
                swipeRefreshLayout.setRefreshing(true);
                ServiceManager.getInstance()
                        .getSensor(new GetSensorDetailsRequestListener(), sensor.getSnid());
            }
        });
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getContext(), R.color.orange),
                ContextCompat.getColor(getContext(), R.color.gray_dark),
                ContextCompat.getColor(getContext(), R.color.gray_light),
                ContextCompat.getColor(getContext(), R.color.white)
        );
    }

    /**
     * Maps the contact value onto the views: 0 means closed (transition forward, bar to 50); any
     * other value means open (transition reversed, bar to 100).
     */
    private void setData() {
        TransitionDrawable transitionDrawable = (TransitionDrawable) wsvButtonBackgroundImageView.getBackground();
        ObjectAnimator progressAnimator = null;
        // The same value check is repeated below for the text, the icon and the progress, so they
        // always agree with the transition chosen here.
        if (WallyUtil.getSensorContactValue(sensor) == 0) {
            //Last contact value suggests the device is closed (Turn it On)
            transitionDrawable.startTransition(3000);
            // The animation starts from the bar's current progress, so on first display it runs
            // from 0, set in onViewCreated.
            progressAnimator = ObjectAnimator.ofInt(waterProgress, "progress", waterProgress.getProgress(), 50);
        } else {
            //Last Contact value suggests the device is open(Turn it Off)
            transitionDrawable.reverseTransition(3000);
            progressAnimator = ObjectAnimator.ofInt(waterProgress, "progress", waterProgress.getProgress(), 100);
        }
        progressAnimator.setDuration(3000L);
        progressAnimator.start();
        statusTextView.setText(WallyUtil.getSensorContactValue(sensor) == 0 ? "CLOSED" : "OPEN");
        shutoffValveImagevalve.setImageDrawable(getResources().getDrawable(WallyUtil.getSensorContactValue(sensor) == 0 ? R.drawable.ic_generic_wsv_closed : R.drawable.ic_generic_wsv_open));
        waterProgress.setProgress(WallyUtil.getSensorContactValue(sensor) == 0 ? 50 : 100);
        // Time and date both come from the sensor's last contact time, formatted separately.
        timeTextView.setText(ActivitiesUtil.getTime(WallyUtil.getSensorContactTime(sensor)));
        dateTextView.setText(ActivitiesUtil.getDate(WallyUtil.getSensorContactTime(sensor)));
    }

    private void sendSensorCommand() {
        // The dialog cannot be cancelled. It closes only when a poll sees the contact value
        // change, or 10 s after the command is sent and answered.
        progressDialog.show();
        // Stamped before the request so the 10 s dialog window is counted from the tap even if no
        // answer ever arrives.
        commandSentTime = System.currentTimeMillis();
        JsonObject wsvParams = new JsonObject();
        // Asks for the opposite of the current state: a contact value of 0 (closed) sends "on",
        // any other value sends "off". The body becomes
        // {"params":{"state":"on"},"command":"ONOFF"}.
        wsvParams.addProperty("state", (WallyUtil.getSensorContactValue(sensor) == 0 ? "on" : "off"));
        JsonObject body = new JsonObject();
        body.add("params", wsvParams);
        body.addProperty("command", "ONOFF");
        ServiceManager.getInstance()
                .postSensorCommand(new PostSensorCommandRequestListener(), sensor.getSnid(), body);
    }

    /**
     * When the fragment is not added, no fetch runs, so no listener sends MSG_LOAD and the polling
     * loop stops.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                ServiceManager.getInstance()
                        .getSensor(new GetSensorDetailsRequestListener(), sensor.getSnid());
            }
        }
    };

    /**
     * Goes through the handler so that all scheduling happens in handleMessage; the first poll
     * therefore runs 5 s after the view is created, not at once.
     */
    private void getSensorDetails() {
        Message msg = new Message();
        msg.what = MSG_LOAD;
        handler.sendMessage(msg);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fallback title used when the sensor has no location or the appliance name is missing or
        // empty.
        String title = "Device details";
        if (this.sensor != null
                && this.sensor.getLocation() != null
                && this.sensor.getLocation().getAppliance() != null
                && this.sensor.getLocation().getAppliance().length() > 0) {
            title = this.sensor.getLocation().getAppliance();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering matches the register call in onCreate; any exception is logged rather
            // than thrown.
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Command results never close the dialog; they only move commandSentTime, and the poll
     * listener closes the dialog.
     */
    private class PostSensorCommandRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isAdded()) {
                Toast.makeText(getActivity(), "Failed to send command.", Toast.LENGTH_SHORT)
                        .show();
                // A failure also restarts the 10 s window, so the dialog stays up until a later
                // poll finds that the window has passed.
                commandSentTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            // This records when the command response arrived; the 10 s dialog timeout, counted
            // from the send until now, starts again from here.
            commandSentTime = System.currentTimeMillis();
        }
    }

    /**
     * Serves both the timed polls and pull-to-refresh; every result ends the refresh spinner and
     * schedules the next poll.
     */
    private class GetSensorDetailsRequestListener implements RequestListener<Sensor> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isAdded()) {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Failed to process request", Toast.LENGTH_SHORT)
                            .show();
                swipeRefreshLayout.setRefreshing(false);
                // Rescheduling after a failure keeps polling going through temporary network
                // errors, with one toast per failed fetch.
                getSensorDetails();
            }
        }

        @Override
        public void onRequestSuccess(Sensor s) {
            if (isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
                getSensorDetails();
                // Only contact values are compared, so changes to other fields of the fetched
                // sensor are dropped while the value stays the same.
                if (WallyUtil.getSensorContactValue(sensor) != WallyUtil.getSensorContactValue(s)) {
                    sensor = s;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    setData();
                    // Posts the place id String on the bus, so subscribers to String events learn
                    // that a sensor in this place changed.
                    BusProvider.getInstance().post(placeId);
                } else {
                    // If the value has not changed, the dialog is closed once 10 s have passed
                    // since the command was sent or answered. commandSentTime starts at 0, so
                    // before any command this is always true.
                    if (System.currentTimeMillis() - commandSentTime > 10000L) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        }
    }
}
