/*
 * Shows and saves the alert settings of one sensor. onViewCreated wires a SensorAlertSettingsView
 * to this fragment and fetches the sensor. When the sensor arrives, the view is filled and the
 * default thresholds for the sensor's location are requested, then passed to the view. Changes the
 * user makes come back through the listener callbacks, which read the loaded sensor. Those
 * callbacks send either temperature and humidity thresholds or the contact alert flag to the
 * server as JSON, and a 204 reply shows a toast. Failures caused by no network are posted on the
 * event bus, and the done button finishes the activity.
 */
package com.dalravex.wally.fragments.addsensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.CONN;
import com.dalravex.wally.model.ContactThresholds;
import com.dalravex.wally.model.DISCONN;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.RH_;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.TEMP_;
import com.dalravex.wally.model.Thresholds;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.views.SensorAlertSettingsView;

import retrofit.client.Response;

public class SensorPreferencesFragment extends Fragment
    implements SensorAlertSettingsView.OnSensorAlertSettingsChangedListener {

  public static final String TAG = "SensorPreferencesFragment";

  private SensorAlertSettingsView sensorAlertSettingsView;
  private String sensorId;
  private Sensor sensor;
  private Thresholds mDefaultThresholds;

  private ProgressDialog progressDialog;

  /**
   * The id goes in under "sensor_id", which onCreate reads back with getString.
   */
  public static SensorPreferencesFragment newInstance(String sensorID) {
    SensorPreferencesFragment fragment = new SensorPreferencesFragment();
    Bundle args = new Bundle();
    args.putString("sensor_id", sensorID);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      sensorId = getArguments().getString("sensor_id");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_sensor_preferences, container, false);
    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // onContactStatusAlertSettingsChanged creates another dialog if this field is still null.
    progressDialog = new ProgressDialog(getActivity());
    sensorAlertSettingsView =
        view.findViewById(R.id.sensor_alert_settings_view);
    // The change callbacks read the sensor field, which is set only when the fetch below succeeds.
    sensorAlertSettingsView.setOnSensorAlertSettingsChangedListener(SensorPreferencesFragment.this);
    sensorAlertSettingsView.findViewById(R.id.hint_sensor_alert_settings).setVisibility(View.VISIBLE);
    ServiceManager.getInstance().getSensor(new GetSensorRequestListener(), sensorId);

    view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        getActivity().finish();
      }
    });

    AppAnalytics.sendScreenView(this,
        getResources().getString(R.string.sensor_alert_settings_screen));
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // A fragment restored after a rotation attaches before the activity sets its action bar.
    if (((AppCompatActivity) context).getSupportActionBar() != null) {
      ((AppCompatActivity) context).getSupportActionBar().setTitle("SET ALERTS");
    }
  }

  private class GetSensorRequestListener implements RequestListener<Sensor> {
    @Override public void onRequestFailure(SpiceException spiceException) {
      progressDialog.dismiss();
      // Without the sensor no change can be saved, so the settings view reports none.
      sensorAlertSettingsView.setOnSensorAlertSettingsChangedListener(null);
      // Only NoNetworkException is posted on the bus; any other failure just dismisses the dialog.
      if (spiceException instanceof NoNetworkException) {
        BusProvider.getInstance().post(spiceException);
      }
    }

    @Override public void onRequestSuccess(Sensor sen) {
      progressDialog.dismiss();
      sensor = sen;
      onSensorLoaded();
    }
  }

  private void onSensorLoaded() {
    // The view is filled first. The default thresholds request then relies on the sensor's
    // location, which getDefaultThresholds fills in if it is missing.
    sensorAlertSettingsView.setData(sensor);
    getDefaultThresholds();
  }

  @Override
  public void onTemperatureHumidityThresholdsChanged(double tempMax, double tempMin, int humMax,
      int humMin) {
    setThresholds(tempMax, tempMin, humMax, humMin);
  }

  @Override public void onContactStatusAlertSettingsChanged(boolean enabled) {
    // Guards the case where the dialog was not created in onViewCreated, so show() has a dialog to
    // act on.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(getActivity());
    }
    progressDialog.setMessage("Saving alert settings...");
    progressDialog.show();
    ContactThresholds contactThresholds = sensor.getContactThresholds();
    // Creates whatever container is missing so that both the connect alert and the disconnect
    // alert can take the same enabled flag.
    if (contactThresholds == null) {
      contactThresholds = new ContactThresholds();
    }
    if (contactThresholds.getCONN() == null) {
      contactThresholds.setCONN(new CONN());
    }
    if (contactThresholds.getDISCONN() == null) {
      contactThresholds.setDISCONN(new DISCONN());
    }
    contactThresholds.getCONN().setEnabled(enabled);
    contactThresholds.getDISCONN().setEnabled(enabled);

    // Gson writes the object to a string and JsonParser reads it back as the JsonObject the
    // service takes. Note the argument order (snid, json), which is the reverse of setThresholds.
    ServiceManager.getInstance()
        .setContactThresholds(new RequestListener<Response>() {
          @Override public void onRequestFailure(SpiceException spiceException) {
            progressDialog.dismiss();
            spiceException.printStackTrace();
            if (spiceException instanceof NoNetworkException) {
              BusProvider.getInstance().post(spiceException);
            }
          }

          @Override public void onRequestSuccess(Response response) {
            progressDialog.dismiss();
            // Only a 204 status shows the toast; any other status just dismisses the dialog. The
            // activity check skips the toast once the fragment is detached.
            if (response != null && response.getStatus() == 204) {
              Activity activity = getActivity();
              if (activity != null) {
                Toast.makeText(activity, "Alert settings saved.", Toast.LENGTH_SHORT).show();
              }
            }
          }
        }, sensor.getSnid(),
            new JsonParser().parse(new Gson().toJson(contactThresholds)).getAsJsonObject());
  }

  /**
   * Values at or beyond the bounds are left unset on the new objects. For example, tempMax 61.0 is
   * not below 61.0, so no max is set, while 60.5 is set. humMax 100 and humMin 0 are both left
   * unset.
   */
  private void setThresholds(double tempMax, double tempMin, int humMax, int humMin) {
    TEMP_ temp = new TEMP_();
    if (tempMax < 61.0) {
      temp.setMax(tempMax);
    }
    if (tempMin > -21.0) {
      temp.setMin(tempMin);
    }

    RH_ rh = new RH_();
    if (humMax < 100) {
      rh.setMax((double) humMax);
    }
    if (humMin > 0) {
      rh.setMin((double) humMin);
    }

    // Built fresh each time, so the request carries only the RH and TEMP objects made above.
    Thresholds thresholds = new Thresholds();
    thresholds.setRH(rh);
    thresholds.setTEMP(temp);

    Gson gson = new Gson();
    JsonObject thresholdsJson = new JsonParser().parse(gson.toJson(thresholds)).getAsJsonObject();

    ServiceManager.getInstance()
        .setThresholds(new SetThresholdRequestListener(), thresholdsJson, sensor.getSnid());
  }

  private void getDefaultThresholds() {
    Gson gson = new Gson();
    // A missing location is reported to Crashlytics and replaced with "Other" for appliance, floor
    // and room. It is stored on the sensor so later reads see it.
    if (sensor.getLocation() == null) {
      Crashlytics.logException(new Exception("Sensor's location is null!"));
      Location location = new Location();
      location.setAppliance("Other");
      location.setFloor("Other");
      location.setRoom("Other");
      sensor.setLocation(location);
    }
    JsonObject locationJson =
        new JsonParser().parse(gson.toJson(sensor.getLocation())).getAsJsonObject();
    // Default thresholds are looked up by the location's JSON, not by the sensor id.
    ServiceManager.getInstance()
        .getThresholds(new GetThresholdsRequestListener(), locationJson);
  }

  class SetThresholdRequestListener implements RequestListener<Response> {

    public void onRequestFailure(SpiceException spiceException) {
      spiceException.printStackTrace();
      if (spiceException instanceof NoNetworkException) {
        BusProvider.getInstance().post(spiceException);
      }
    }

    public void onRequestSuccess(Response response) {
      // A toast appears only for status 204 while the fragment is still added; other statuses pass
      // silently.
      if (response.getStatus() == 204 && isAdded()) {
        Activity activity = getActivity();
        if (activity != null) {
          Toast.makeText(activity, "Thresholds saved.", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  class GetThresholdsRequestListener implements RequestListener<Thresholds> {

    public void onRequestFailure(SpiceException spiceException) {
      spiceException.printStackTrace();
      if (spiceException instanceof NoNetworkException) {
        BusProvider.getInstance().post(spiceException);
      }
    }

    public void onRequestSuccess(Thresholds thresholds) {
      // Stored even after the fragment is removed, but handed to the view only while the fragment
      // is added and the view exists.
      mDefaultThresholds = thresholds;
      if (isAdded() && sensorAlertSettingsView != null) {
        sensorAlertSettingsView.setDefaultThresholds(mDefaultThresholds);
      }
    }
  }
}
