/*
 * Shows three caller-supplied lines of text and two buttons, and reports which button was tapped
 * to the host activity as an ACTION value. newInstance packs the texts into the arguments and
 * onCreate unpacks them. onViewCreated replaces any missing text with an empty string before
 * display. The host must implement OnHubAlreadyPairedFragmentInteractionListener or attaching
 * throws.
 */
package com.dalravex.wally.fragments.addhub;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalravex.wally.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnHubAlreadyPairedFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HubAlreadyPairedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HubAlreadyPairedFragment extends Fragment {
    public static final String TAG = "HubAlreadyPairedFragment";
    /**
     * The three keys only need to differ from one another; newInstance writes and onCreate reads
     * each text under the matching key.
     */
    private static final String EXTRA_STRING_ONE = "extra_sytring_one";
    private static final String EXTRA_STRING_TWO = "extra_sytring_two";
    private static final String EXTRA_STRING_THREE = "extra_sytring_three";

    private OnHubAlreadyPairedFragmentInteractionListener mListener;

    String textOne;
    String textTwo;
    String textThree;

    public HubAlreadyPairedFragment() {
        // Required empty public constructor
    }

    /**
     * Any of the three texts may be null; onViewCreated turns a null into an empty string.
     */
    public static HubAlreadyPairedFragment newInstance(String textOne, String textTwo, String textThree) {
        HubAlreadyPairedFragment fragment = new HubAlreadyPairedFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_STRING_ONE, textOne);
        args.putString(EXTRA_STRING_TWO, textTwo);
        args.putString(EXTRA_STRING_THREE, textThree);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation. A text missing from the arguments becomes null here,
        // which the null guards below handle.
        textOne = getArguments().getString(EXTRA_STRING_ONE);
        textTwo = getArguments().getString(EXTRA_STRING_TWO);
        textThree = getArguments().getString(EXTRA_STRING_THREE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hub_already_paired, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.fragment_hub_already_paired_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButtonPressed();
            }
        });
        view.findViewById(R.id.fragment_hub_already_paired_button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueButtonPressed();
            }
        });

        TextView textOneTextView = view.findViewById(R.id.fragment_hub_already_paired_textview_one);
        TextView textTwoTextView = view.findViewById(R.id.fragment_hub_already_paired_textview_two);
        TextView textThreeTextView = view.findViewById(R.id.fragment_hub_already_paired_textview_three);

        // Null texts become empty strings, so a missing argument leaves its TextView blank.
        if (textOne == null) textOne = "";
        if (textTwo == null) textTwo = "";
        if (textThree == null) textThree = "";

        textOneTextView.setText(textOne);
        textTwoTextView.setText(textTwo);
        textThreeTextView.setText(textThree);
    }

    /**
     * Both button handlers send the same callback and differ only in the ACTION value. Each does
     * nothing after onDetach has cleared mListener.
     */
    public void onContinueButtonPressed() {
        if (mListener != null) {
            mListener.onHubAlreadyPairedFragmentInteraction(ACTION.CONTINUE);
        }
    }

    public void onCancelButtonPressed() {
        if (mListener != null) {
            mListener.onHubAlreadyPairedFragmentInteraction(ACTION.CANCEL);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity itself must implement the listener; any other host gets a
        // RuntimeException naming the missing interface.
        if (context instanceof OnHubAlreadyPairedFragmentInteractionListener) {
            mListener = (OnHubAlreadyPairedFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHubAlreadyPairedFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The only two outcomes this screen reports, one per button.
     */
    public enum ACTION {
        CONTINUE, CANCEL,
    }
    public interface OnHubAlreadyPairedFragmentInteractionListener {
        void onHubAlreadyPairedFragmentInteraction(ACTION action);
    }
}
