/*
 * Shows the instructions for one sensor LED color, picked by a view id that newInstance stores in
 * the arguments. onCreate reads that id back into buttonId, and onViewCreated switches on it
 * against R.id.none, red, green and orange to choose the title, detail text, button label and
 * analytics screen. The one button reports back to the host activity through the listener
 * interface: for green it logs an analytics event and calls the continue callback, otherwise the
 * done callback. onAttach requires the activity to implement that interface, and onDetach clears
 * the reference.
 */
package com.dalravex.wally.fragments.addsensor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SensorTroubleshootingInstructionsFragment.OnSensorTroubleshootingInstructionsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SensorTroubleshootingInstructionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SensorTroubleshootingInstructionsFragment extends Fragment {
    /**
     * Bundle key under which newInstance writes the id and onCreate reads it back.
     */
    private static final String BUTTON_ID = "button_id";

    private OnSensorTroubleshootingInstructionsFragmentInteractionListener mListener;

    /**
     * Stays 0 when there are no arguments, and generated resource ids are never 0, so no case in
     * the switch matches. The screen then shows an empty title and detail, a button labelled OK,
     * and a click calls the done callback.
     */
    private int buttonId = 0;

    public SensorTroubleshootingInstructionsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SensorTroubleshootingInstructionsFragment.
     */
    public static SensorTroubleshootingInstructionsFragment newInstance(int buttonId) {
        SensorTroubleshootingInstructionsFragment fragment = new SensorTroubleshootingInstructionsFragment();
        Bundle args = new Bundle();
        // The id lives in the arguments Bundle rather than only in a field. When the framework
        // rebuilds the fragment through the empty constructor, onCreate can still recover it.
        args.putInt(BUTTON_ID, buttonId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which has the same effect as having no
            // arguments.
            buttonId = getArguments().getInt(BUTTON_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sensor_troubleshooting_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.title);
        TextView detail = view.findViewById(R.id.detail);
        Button button = view.findViewById(R.id.button_done);

        // Defaults kept when buttonId matches none of the four cases.
        String strTitle = "";
        String strDetail = "";
        String strButton = "OK";

        // Each case sends its own screen view, so the view is logged again every time
        // onViewCreated runs, including after the fragment is recreated.
        switch (buttonId) {
            case R.id.none: {

                AppAnalytics.sendScreenView(this, getString(R.string.sensor_offline_troubleshooting_screen_no_lights));

                strTitle = "Sensor LED does not light up when button is pressed.";
                strDetail = "Most likely, the sensor batteries are dead and need to be replaced. Please replace your batteries and then press the sensor button again to confirm that it is working. \n\n" +
                        "If the lights still don't work after replacing the batteries, the sensor may be faulty. Please contact customer support for help.";
                break;
            }
            case R.id.red: {

                AppAnalytics.sendScreenView(this, getString(R.string.sensor_offline_troubleshooting_screen_red));

                strTitle = "Sensor LED blinks red when button is pressed.";
                strDetail = "The red light indicates that the sensor is unable to communicate with your hub. " +
                        "This usually means one of two things: \n\n" +
                        "1) The hub is powered off. Please verify that your is powered on.\n\n" +
                        "2) The sensor is out of range of the hub. Please move closer to the hub and press the button again. " +
                        "Note that range can decrease if the sensor batteries are nearly dead, so consider trying fresh batteries too.\n\n" +
                        "Note: If the sensor continues to flash red, even when close to the hub, you can reset it and then re pair it. " +
                        "Press and hold the button until it blinks green to reset.";
                break;
            }
            case R.id.green: {

                AppAnalytics.sendScreenView(this, getString(R.string.sensor_offline_troubleshooting_screen_green));

                strTitle = "Sensor LED blinks green when button is pressed.";
                strDetail = "The green light indicates that the sensor is not paired to a hub. Please press the button below to pair it to your hub.\n\n" +
                        "Note: Usually, if a sensor is unexpectedly unpaired from your hub, it's because the sensor was reset by pressing and holding " +
                        "the sensor button until the lights start flashing green.";
                // Only green relabels the button. This matches the click handler, where only green
                // leads to the continue callback.
                strButton = "Pair";
                break;
            }
            case R.id.orange: {

                AppAnalytics.sendScreenView(this, getString(R.string.sensor_offline_troubleshooting_screen_orange));

                strTitle = "Sensor LED blinks orange when button is pressed.";
                strDetail = "The orange light indicates that the sensor is connected to your hub. " +
                        "If your sensor is blinking orange, but still being reported " +
                        "as offline, then it means your hub is not connected to the wally cloud. " +
                        "Please troubleshoot your hub's internet connection to " +
                        "resolve the problem. \n\n" +
                        "The LED lights on your hub will be solid orange if it is connected to the Wally cloud.";
                break;
            }
        }

        title.setText(strTitle);
        detail.setText(strDetail);
        button.setText(strButton);
        // The listener reads buttonId when the click happens, so the callback follows the argument
        // passed to newInstance.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive after onDetach do nothing, because mListener is null by then.
                if (mListener != null) {

                    // For green, the analytics event is sent before the continue callback, so the
                    // event is logged even if the host moves to another screen.
                    if (buttonId == R.id.green) {
                        AppAnalytics.sendEvent(SensorTroubleshootingInstructionsFragment.this, getString(R.string.event_category_ui_action), getString(R.string.event_ui_action_button_press),  "Troubleshoot V2 Sensor Offline - Pair");

                        mListener.onSensorTroubleshootingInstructionsFragmentContinueClick();
                    } else {
                        mListener.onSensorTroubleshootingInstructionsFragmentDoneClick();
                    }
                }
            }
        });
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The check runs at attach time, so a host without the interface fails at once instead of
        // on the first click.
        if (context instanceof OnSensorTroubleshootingInstructionsFragmentInteractionListener) {
            mListener = (OnSensorTroubleshootingInstructionsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSensorTroubleshootingInstructionsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached activity is no longer referenced or called back.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSensorTroubleshootingInstructionsFragmentInteractionListener {
        /**
         * Called for every id except R.id.green, including an unmatched id.
         */
        void onSensorTroubleshootingInstructionsFragmentDoneClick();
        /**
         * Called only for R.id.green, after the analytics event is sent.
         */
        void onSensorTroubleshootingInstructionsFragmentContinueClick();
    }
}
