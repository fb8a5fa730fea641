/*
 * Shows the install screen for one sensor at one location: a header with the floor and appliance,
 * the location's instructions, and an install animation in a WebView. The location, sensor id and
 * hardware type come from the arguments bundle in onCreate, and onCreateView needs the location to
 * be set. The done button leads to the signal strength screen for a V1 sensor and otherwise
 * finishes the activity. Each onStart also fetches the sensor. For any sensor that is not a smart
 * plug, water shutoff valve or smoke detector, the button then becomes "Manage Alerts" and opens
 * the alert preferences screen.
 */
package com.dalravex.wally.fragments.addsensor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.WallyUtil;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;

public class InstallSensorFragment extends Fragment {

  public static final String TAG = "InstallSensorFragment";

  private String mSensorId;

  private WebView mWebView;
  private Button mDoneButton;
  private TextView mHeaderTextView;
  private Location mLocation;
  private TextView mInstructionsTextView;
  private ProgressDialog progressDialog;
  private Sensor sensor;
  private String sensorHardwareType;

  /**
   * Stores the values under the keys that onCreate reads back. The sensor id goes in with
   * putSerializable, so onCreate reads it with getSerializable and a cast.
   */
  public static InstallSensorFragment newInstance(String sensorId, String sensorHardwaretype,
      Location location) {
    InstallSensorFragment fragment = new InstallSensorFragment();
    Bundle args = new Bundle();
    args.putSerializable("sensor_id", sensorId);
    args.putString("sensor_hardware_type", sensorHardwaretype);
    args.putSerializable("location", location);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Inflates the shared global menu and then hides every item, so this screen shows no menu
   * actions. The call happens only because onActivityCreated turns the options menu on.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.global, menu);
    for (int i = 0; i < menu.size(); i++) {
      menu.getItem(i).setVisible(false);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * If no arguments are set, all three fields stay null, and onCreateView then dereferences the
   * null location.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mLocation = (Location) getArguments().getSerializable("location");
      mSensorId = (String) getArguments().getSerializable("sensor_id");
      sensorHardwareType = getArguments().getString("sensor_hardware_type");
    }
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context != null) {
      // The cast assumes the host is an AppCompatActivity. The title is set only when that
      // activity already has an action bar.
      if (((AppCompatActivity) context).getSupportActionBar() != null) {
        ((AppCompatActivity) context).getSupportActionBar().setTitle("INSTALL SENSOR");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_install_sensor, container, false);
    mWebView = view.findViewById(R.id.fragment_install_sensor_webview);
    mDoneButton = view.findViewById(R.id.fragment_install_sensor_button_done);
    mDoneButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The hardware type is checked at click time. onSensorLoaded may later replace this whole
        // listener with one that opens the preferences screen.
        if (WallyUtil.getInstance().isWallyV1Sensor(sensorHardwareType)) {
          launchSensorSignalStrengthFragment();
        } else {
          getActivity().finish();
        }
      }
    });

    // Only non-V1 sensors get "Done", because for them the button just finishes the activity.
    if (!WallyUtil.getInstance().isWallyV1Sensor(sensorHardwareType)) {
      mDoneButton.setText("Done");
    }

    mHeaderTextView = view.findViewById(R.id.fragment_install_sensor_textview_header);
    // For example, floor "Basement" and appliance "Water Heater" give "Basement Water Heater".
    mHeaderTextView.setText(mLocation.getFloor() + " " + mLocation.getAppliance());

    mInstructionsTextView = view.findViewById(R.id.fragment_install_sensor_instructions);
    mInstructionsTextView.setText(mLocation.getAnimationInstruction());
    return view;
  }

  @Override public void onStart() {
    super.onStart();
    // Runs on every onStart, so coming back to this fragment reloads the animation and fetches the
    // sensor again.
    loadAnimation();
  }

  private void loadAnimation() {
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);

    boolean isV1Sensor = WallyUtil.getInstance().isWallyV1Sensor(sensorHardwareType);
    // The asset base URL lets the image source resolve against the app's assets. The second
    // argument to getAnimationAssetURL is true exactly when the sensor is not V1.
    mWebView.loadDataWithBaseURL("file:///android_asset/",
        "<html><center><img style=\"width: 100%\" src=" + mLocation.getAnimationAssetURL(
            getActivity(), !isV1Sensor) + "></html>", "text/html", "utf-8", "");

    progressDialog = new ProgressDialog(getActivity());
    // The reply arrives later on GetSensorRequestListener, which stores the sensor and calls
    // onSensorLoaded.
    ServiceManager.getInstance().getSensor(new GetSensorRequestListener(), mSensorId);
  }


  @Override public void onResume() {
    super.onResume();
    AppAnalytics.sendScreenView(this, getString(R.string.install_sensor_screen));
    // Turned off while this screen is in front; onPause posts the matching enable event.
    BusProvider.getInstance().post(new DisablePushNotificationHandlingEvent());
  }

  @Override public void onPause() {
    super.onPause();
    BusProvider.getInstance().post(new EnablePushNotificationHandlingEvent());
  }

  private void launchSensorSignalStrengthFragment() {
    SensorSignalStrengthFragment sensorSignalStrengthFragment =
        SensorSignalStrengthFragment.newInstance(mSensorId, mLocation);
    // Replaces this fragment in R.id.container without adding to the back stack, so Back does not
    // return to the install screen.
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.container, sensorSignalStrengthFragment,
            SensorSignalStrengthFragment.TAG)
        .commit();
  }

  private void launchSensoPreferencesFragment() {
    SensorPreferencesFragment sensorPreferencesFragment =
        SensorPreferencesFragment.newInstance(mSensorId);
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.container, sensorPreferencesFragment,
            SensorPreferencesFragment.TAG)
        .commit();
  }

  /**
   * Smart plugs, water shutoff valves and smoke detectors return early and keep the original
   * button behaviour. Every other sensor has its button relabelled and rewired to the preferences
   * screen.
   */
  private void onSensorLoaded() {
    WallyUtil wallyUtil = WallyUtil.getInstance();
    boolean isSensorDataAvailable = !(wallyUtil.isSmartPlug(sensor)
        || wallyUtil.isWaterShutoffValve(sensor)
        || wallyUtil.isSmokeDetector(sensor));

    if (!isSensorDataAvailable) {
      return;
    }

    mDoneButton.setText("Manage Alerts");
    mDoneButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        launchSensoPreferencesFragment();
      }
    });
  }

  /**
   * Both callbacks dismiss the dialog. On failure the sensor field stays null and the done button
   * keeps its original behaviour.
   */
  private class GetSensorRequestListener implements RequestListener<Sensor> {
    @Override public void onRequestFailure(SpiceException spiceException) {
      progressDialog.dismiss();
    }

    @Override public void onRequestSuccess(Sensor sen) {
      progressDialog.dismiss();
      sensor = sen;
      onSensorLoaded();
    }
  }
}
