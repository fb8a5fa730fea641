/*
 * Shows the welcome page of the licence flow and reports the Continue tap to the host activity,
 * which decides what comes next. The listener comes from the Context in onAttach, which throws if
 * the Context lacks the interface, and it is cleared in onDetach.
 */
package com.dalravex.wally.fragments.eula;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalravex.wally.R;

/**
 * First screen of the licence agreement: a welcome and a Continue button, passed to the host,
 * which must implement {@link OnEulaWelcomeFragmentInteractionListener}.
 */
public class EulaWelcomeFragment extends Fragment {

    public static final String TAG = "EulaWelcomeFragment";

    /**
     * This is null before onAttach and after onDetach.
     */
    private OnEulaWelcomeFragmentInteractionListener mListener;

    public EulaWelcomeFragment() {
        // Required empty public constructor
    }

    public static EulaWelcomeFragment newInstance() {
        return new EulaWelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eula_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_eula_welcome_button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that arrives after detach finds no listener and does nothing.
                if (mListener != null) {
                    mListener.onEulaWelcomeContinueClicked();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the callback fails here at attach time instead of silently ignoring taps
        // later.
        if (context instanceof OnEulaWelcomeFragmentInteractionListener) {
            mListener = (OnEulaWelcomeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEulaWelcomeFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This drops the activity reference so a detached fragment does not keep it reachable.
        mListener = null;
    }

    public interface OnEulaWelcomeFragmentInteractionListener {
        void onEulaWelcomeContinueClicked();
    }
}
