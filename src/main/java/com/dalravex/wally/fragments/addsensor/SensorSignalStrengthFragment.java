/*
 * Polls one sensor about once a second while the screen is resumed, showing a signal icon,
 * instructions and one of two asset animations. onResume starts a poll chain. Each reply schedules
 * the next request through a Handler, and onPause cancels the pending request and bumps a chain
 * counter so that replies to older requests stop the chain. A run of negative readings, counted in
 * mNoSignalCount, switches the screen to the press-button state, and any non-negative reading
 * switches it to the rotate state. The done button finishes the activity.
 */
package com.dalravex.wally.fragments.addsensor;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.ResourcesUtil;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;

public class SensorSignalStrengthFragment extends Fragment {

  public static final String TAG =
      "com.dalravex.wally.fragments.addsensor.SensorSignalStrengthFragment";

  private TextView mHeaderTextView;
  private WebView mWebView;
  private TextView mInstructionsTextView;
  private ImageView mSignalStrengthImageView;
  private Button mDoneButton;

  private String mSensorId;
  private Location mLocation;
  /**
   * new Handler() binds to the Looper of the thread that constructs the fragment, and scheduled
   * polls run there.
   */
  private Handler mHandler = new Handler();
  /**
   * Counts the pauses. A poll sent before the last pause schedules no further poll, since onResume
   * starts a new chain.
   */
  private int mPollChain;
  /**
   * Starts at 10, so the first negative reading (count 11) keeps the press-button state. A
   * non-negative reading resets it to 0, and ten negative readings in a row are then needed to
   * reach 10 again.
   */
  private Integer mNoSignalCount = 10;

  private enum Animation {
    PRESS_BUTTON("sensor_gif.gif"), ROTATE_SENSOR("sensor_signal_gif.gif");

    private String src;

    private Animation(String assetName) {
      this.src = assetName;
    }

    public String getSrc() {
      return src;
    }
  };

  /**
   * Remembered so that onViewStateRestored reloads the same animation, and so that a poll reply
   * reloads the WebView only when the state actually changes.
   */
  private Animation mCurrentAnimation = Animation.PRESS_BUTTON;

  public static SensorSignalStrengthFragment newInstance(String sensorId, Location location) {
    SensorSignalStrengthFragment fragment = new SensorSignalStrengthFragment();
    Bundle args = new Bundle();
    args.putSerializable("sensor_id", sensorId);
    args.putSerializable("location", location);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.global, menu);
    for (int i = 0; i < menu.size(); i++) {
      menu.getItem(i).setVisible(false);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    if (getArguments() != null) {
      mSensorId = (String) getArguments().getSerializable("sensor_id");
      mLocation = (Location) getArguments().getSerializable("location");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_sensor_signal_strength, container, false);
    mWebView = view.findViewById(R.id.fragment_sensor_signal_strength_webview);
    mDoneButton = view.findViewById(R.id.fragment_sensor_signal_strength_button_done);
    mDoneButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getActivity().finish();
      }
    });
    mHeaderTextView =
        view.findViewById(R.id.fragment_sensor_signal_strength_textview_header);
    // Same "floor appliance" header as the install screen, and it likewise needs the location
    // argument to be set.
    mHeaderTextView.setText(mLocation.getFloor() + " " + mLocation.getAppliance());
    mInstructionsTextView =
        view.findViewById(R.id.fragment_sensor_signal_strength_instructions);
    mSignalStrengthImageView =
        view.findViewById(R.id.fragment_sensor_signal_strength_indicator_imageview);
    return view;
  }

  @Override public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("SENSOR SIGNAL STRENGTH");
    // Runs each time the view state is restored, after onCreateView, so the WebView already exists
    // and gets reloaded with the current animation.
    mWebView.getSettings().setLoadWithOverviewMode(true);
    mWebView.getSettings().setUseWideViewPort(true);
    setAnimation(mCurrentAnimation);
  }


  @Override public void onResume() {
    super.onResume();
    AppAnalytics.sendScreenView(this, getString(R.string.sensor_signal_strength_screen));
    BusProvider.getInstance().post(new DisablePushNotificationHandlingEvent());
    // Each resume starts a poll chain and onPause ends it. Every result and every failure of that
    // chain schedules the next request.
    updateSignalStrength();
  }

  @Override public void onPause() {
    super.onPause();
    BusProvider.getInstance().post(new EnablePushNotificationHandlingEvent());
    // A null token removes every pending callback, including a scheduled poll. The increment then
    // marks any request still in flight as stale.
    mHandler.removeCallbacksAndMessages(null);
    mPollChain++;
  }

  private void setSignalIndicator(Integer signalStrength) {
    // Negative strengths fall back to the empty indicator
    String iconName = (signalStrength >= 0) ? "signal_" + signalStrength.toString() : "signal_0";
    Drawable icon = ResourcesUtil.getIconWithName(getActivity(), iconName);
    mSignalStrengthImageView.setImageDrawable(icon);
  }

  private void setAnimation(Animation animation) {
    mCurrentAnimation = animation;
    // Draws the GIF as a centred, non-repeating background of a div that fills the page.
    mWebView.loadDataWithBaseURL("file:///android_asset/",
        "<html><div style=\"background:url(" + mCurrentAnimation.getSrc()
            + ") no-repeat center center; height:100%; width:100%;  \"></div></html>", "text/html",
        "utf-8", "");
  }

  private void scheduleUpdate() {
    // The next request goes out 1000 ms after the reply, so the interval is one second plus the
    // time the server takes to answer.
    mHandler.postDelayed(new Runnable() {
      @Override public void run() {
        updateSignalStrength();
      }
    }, 1000);
  }

  private void updateSignalStrength() {
    // Captures the current chain number so that the reply can tell whether a pause happened in
    // between.
    final int pollChain = mPollChain;
    RequestListener<Sensor> requestListener = new RequestListener<Sensor>() {
      @Override public void onRequestFailure(SpiceException spiceException) {
        spiceException.printStackTrace();
        if (spiceException instanceof NoNetworkException) {
          BusProvider.getInstance().post(spiceException);
        }
        if (pollChain == mPollChain) {
          scheduleUpdate();
        }
      }

      @Override public void onRequestSuccess(Sensor sensor) {
        // Ignore results that arrive after the fragment is no longer added
        if (!SensorSignalStrengthFragment.this.isAdded()) {
          return;
        }
        // For example, with the count at 0, ten negative readings bring it to 10 and switch to the
        // press-button state.
        if (sensor.getSignalStrength() < 0) {
          mNoSignalCount++;
        } else {
          mNoSignalCount = 0;
        }
        setSignalIndicator(sensor.getSignalStrength());
        if (mNoSignalCount >= 10) {
          mInstructionsTextView.setText(
              "Make sure that the green lights are flashing on the sensor, if not please press the button on your sensor.");
          if (mCurrentAnimation != Animation.PRESS_BUTTON) {
            setAnimation(Animation.PRESS_BUTTON);
          }
        } else {
          mInstructionsTextView.setText(
              "Slowly rotate the sensor, pausing for a couple of seconds in different orientations, until the signal is strongest.");
          if (mCurrentAnimation != Animation.ROTATE_SENSOR) {
            setAnimation(Animation.ROTATE_SENSOR);
          }
        }
        // A reply that comes back while the fragment is not added returns early above, so that
        // reply schedules no further poll.
        if (pollChain == mPollChain) {
          scheduleUpdate();
        }
      }
    };
    ServiceManager.getInstance().getSensor(requestListener, mSensorId);
  }
}
