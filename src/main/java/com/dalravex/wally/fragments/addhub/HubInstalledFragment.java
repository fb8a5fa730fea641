/*
 * Shows one caller-supplied line of text with a Continue button and reports the tap to the host
 * activity as ACTION.CONTINUE through OnHubInstalledFragmentInteractionListener. The text travels
 * from newInstance through the arguments to onCreate, and onViewCreated sets it on the view.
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
 * the {@link OnHubInstalledFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link HubInstalledFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HubInstalledFragment extends Fragment {
    public static final String TAG = "HubInstalledFragment";
    private static final String EXTRA_TEXT = "extra_text";

    private OnHubInstalledFragmentInteractionListener mListener;

    /**
     * Filled in onCreate from the arguments and shown in onViewCreated. Unlike the other screens
     * here, a null value is passed to setText without first being replaced by an empty string.
     */
    String text;

    public HubInstalledFragment() {
        // Required empty public constructor
    }

    public static HubInstalledFragment newInstance(String text) {
        HubInstalledFragment fragment = new HubInstalledFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = getArguments().getString(EXTRA_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hub_installed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView addedToTextView = view.findViewById(R.id.fragment_hub_installed_textview_addedto);
        // The only text on this screen that comes from the caller; the rest of the layout is
        // static.
        addedToTextView.setText(text);
        view.findViewById(R.id.fragment_hub_installed_button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueButtonPressed();
            }
        });
    }

    /**
     * Sends CONTINUE only while attached. After onDetach clears mListener, the tap is dropped.
     */
    public void onContinueButtonPressed() {
        if (mListener != null) {
            mListener.onHubInstalledFragmentInteraction(ACTION.CONTINUE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener throws immediately rather than failing later
        // on the first tap.
        if (context instanceof OnHubInstalledFragmentInteractionListener) {
            mListener = (OnHubInstalledFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHubInstalledFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Holds a single value, since Continue is the only action this screen offers.
     */
    public enum ACTION {
        CONTINUE
    }
    public interface OnHubInstalledFragmentInteractionListener {
        void onHubInstalledFragmentInteraction(ACTION action);
    }
}
