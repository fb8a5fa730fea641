/*
 * Shows the steps for preparing a sensor by reusing the troubleshooting-instructions layout and
 * replacing its title, detail and button texts in code. The Continue tap goes to the hosting
 * activity and nowhere else. The listener is captured in onAttach, which throws if the activity
 * lacks the interface, and dropped in onDetach, so a tap arriving after detach is ignored.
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

/**
 * What to do with a V2 sensor before it is paired or installed. Continue is passed to the host,
 * which must implement {@link OnAddSensorInstructionsFragmentInteractionListener}. It uses the
 * title, detail and button layout of the sensor troubleshooting instructions.
 */
public class AddSensorInstructionsFragment extends Fragment {

    public static final String TAG = "AddSensorInstructionsFragment";

    /**
     * This is null before onAttach and after onDetach, and the click handler checks for that.
     */
    private OnAddSensorInstructionsFragmentInteractionListener mListener;

    public AddSensorInstructionsFragment() {
        // Required empty public constructor
    }

    public static AddSensorInstructionsFragment newInstance() {
        return new AddSensorInstructionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared, so it must contain the ids title, detail and button_done. If one
        // is missing, findViewById returns null and the setText calls below throw.
        return inflater.inflate(R.layout.fragment_sensor_troubleshooting_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.title)).setText("Get your sensor ready.");
        ((TextView) view.findViewById(R.id.detail)).setText("Take the sensor to the room where it will be placed and keep your Hub powered on.\n\n" +
                "When asked, press the button on the sensor once. Its LED blinks orange when the sensor is connected to your Hub.");
        // This is the shared layout's done button, relabelled Continue for this screen.
        Button button = view.findViewById(R.id.button_done);
        button.setText("Continue");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard covers a click delivered after onDetach has cleared the listener.
                if (mListener != null) {
                    mListener.onAddSensorInstructionsFragmentContinueButtonPressed();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the attaching Context is checked, so a parent fragment that implements the
        // interface is not enough.
        if (context instanceof OnAddSensorInstructionsFragmentInteractionListener) {
            mListener = (OnAddSensorInstructionsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAddSensorInstructionsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This releases the activity so the detached fragment no longer holds a reference to it.
        mListener = null;
    }

    public interface OnAddSensorInstructionsFragmentInteractionListener {
        void onAddSensorInstructionsFragmentContinueButtonPressed();
    }
}
