package com.dalravex.wally.fragments.addsensor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SensorTroubleshootingFragment.OnSensorTroubleshootingFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SensorTroubleshootingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SensorTroubleshootingFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so row clicks are silently dropped while the
     * fragment is detached.
     */
    private OnSensorTroubleshootingFragmentInteractionListener mListener;

    public SensorTroubleshootingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SensorTroubleshootingFragment.
     */
    public static SensorTroubleshootingFragment newInstance() {
        // No arguments are needed; the bundle stays empty and onCreate reads nothing from it.
        SensorTroubleshootingFragment fragment = new SensorTroubleshootingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sensor_troubleshooting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All four rows share one row layout, so title and detail are looked up inside each row
        // rather than in the whole view, where the ids repeat.
        LinearLayout none = view.findViewById(R.id.none);
        TextView noneTitle = none.findViewById(R.id.title);
        noneTitle.setText("None");
        TextView noneDetail = none.findViewById(R.id.detail);
        noneDetail.setText("The batteries are likely dead.");
        none.setOnClickListener(onClickListener);

        LinearLayout red = view.findViewById(R.id.red);
        TextView redTitle = red.findViewById(R.id.title);
        redTitle.setText("Red");
        TextView redDetail = red.findViewById(R.id.detail);
        redDetail.setText("Your sensor can not reach your hub.");
        red.setOnClickListener(onClickListener);

        LinearLayout green = view.findViewById(R.id.green);
        TextView greenTitle = green.findViewById(R.id.title);
        greenTitle.setText("Green");
        TextView greenDetail = green.findViewById(R.id.detail);
        greenDetail.setText("Your sensor is not paired to hub.");
        green.setOnClickListener(onClickListener);

        LinearLayout orange = view.findViewById(R.id.orange);
        TextView orangeTitle = orange.findViewById(R.id.title);
        orangeTitle.setText("Orange");
        TextView orangeDetail = orange.findViewById(R.id.detail);
        orangeDetail.setText("Your sensor can reach your hub.");
        orange.setOnClickListener(onClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is an AppCompatActivity with a support action bar. Setting the
        // title here restores it whenever the fragment comes back into view.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle("Troubleshoot Sensor");

        // Sent on every resume, so returning to this screen counts as another view.
        AppAnalytics.sendScreenView(this, getString(R.string.sensor_offline_troubleshooting_screen));
    }

    /**
     * Forwards the clicked row's own view id (R.id.none, red, green or orange).
     * SensorTroubleshootingInstructionsFragment switches on these same ids, so the rows' ids and
     * that switch must stay in step.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (mListener != null) {
                mListener.onOnSensorTroubleshootingFragmentInteraction(id);
            }
        }
    };

    /**
     * Throws at attach time if the host lacks the listener, so a missing implementation fails at
     * once rather than on the first click.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSensorTroubleshootingFragmentInteractionListener) {
            mListener = (OnSensorTroubleshootingFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSensorTroubleshootingFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSensorTroubleshootingFragmentInteractionListener {
        void onOnSensorTroubleshootingFragmentInteraction(int id);
    }
}
