/*
 * Asks for the password of one named network and hands it to the host activity through
 * OnEnterPasswordFragmentInteractionListener. The network name comes from the arguments in
 * onCreate and is shown in the prompt. The Connect button and the keyboard's Done action both go
 * through onPasswordEntered, which hides the soft keyboard, rejects an empty password with an
 * alert and otherwise reports the text. A checkbox switches the field between masked and plain
 * display. Its onCreateOptionsMenu clears the menu, so no options items show while this fragment
 * takes part in it.
 */
package com.dalravex.wally.fragments.addhub;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalravex.wally.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnEnterPasswordFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EnterPasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EnterPasswordFragment extends Fragment {
    public static final String TAG = "EnterPasswordFragment";
    /**
     * Bundle key for the network name written by newInstance and read in onCreate.
     */
    private static final String EXTRA_NETWORK = "extra_network";

    private OnEnterPasswordFragmentInteractionListener mListener;

    private String network;
    /**
     * Kept as a field because the show-password checkbox and onPasswordEntered both read it after
     * onViewCreated.
     */
    private AppCompatEditText passwordEditText;

    public EnterPasswordFragment() {
        // Required empty public constructor
    }

    public static EnterPasswordFragment newInstance(String networkName) {
        EnterPasswordFragment fragment = new EnterPasswordFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NETWORK, networkName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opting into the options menu is what makes onCreateOptionsMenu run, and that method
        // empties the menu.
        setHasOptionsMenu(true);
        network = getArguments().getString(EXTRA_NETWORK);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu, including any the host added, so none appear
        // while this fragment is shown.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enter_password, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordEditText = view.findViewById(R.id.fragment_enter_password_edittext_wifi_password);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; other editor actions are ignored. Returning false
                // leaves the event unconsumed, so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onPasswordEntered();
                }
                return false;
            }
        });

        TextView setPasswordToNetworkTextView = view.findViewById(R.id.fragment_enter_password_textview_enter_password);
        // If the arguments held no name, network is null and string concatenation shows "null" in
        // the prompt.
        setPasswordToNetworkTextView.setText("Enter password for " + network);
        view.findViewById(R.id.fragment_enter_password_button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasswordEntered();
            }
        });

        ((CheckBox)view.findViewById(R.id.fragment_enter_password_checkbox_show_password)).setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A null transformation shows the text as typed, and a new
                        // PasswordTransformationMethod masks it again. In both cases the cursor is
                        // put back at the end of the text after the switch.
                        if (isChecked) {
                            passwordEditText.setTransformationMethod(null);
                            passwordEditText.setSelection(passwordEditText.getText().toString().length());
                        } else {
                            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                            passwordEditText.setSelection(passwordEditText.getText().toString().length());
                        }
                    }
                }
        );

    }

    /**
     * Returns silently when there is no activity or no view, because it needs the activity's input
     * method service and the view's window token.
     */
    private void hideKeyBoard() {
        if (getActivity() == null) {
            return;
        }
        View view = getView();
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Hides the keyboard first in both outcomes, so it also hides when the alert is shown. The
     * emptiness check is not trimmed, so a password of spaces is accepted and sent as typed.
     */
    private void onPasswordEntered() {
        hideKeyBoard();
        if (passwordEditText.getText().toString().length() == 0) {
            new AlertDialog.Builder(getActivity()).setMessage("Password required.")
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After the alert is dismissed, a click is performed on the password
                            // field.
                            passwordEditText.performClick();
                        }
                    })
                    .create().show();
            return;
        }
        if (mListener != null) {
            // Sends the raw, untrimmed text. If the fragment is detached, mListener is null and
            // nothing is sent.
            mListener.OnEnterPasswordFragmentInteraction(passwordEditText.getText().toString());
        }
    }

    /**
     * Throws if the host does not implement the listener, so a host that forgets the interface
     * fails as soon as the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEnterPasswordFragmentInteractionListener) {
            mListener = (OnEnterPasswordFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnEnterPasswordFragmentInteractionListener {
        void OnEnterPasswordFragmentInteraction(String password);
    }
}
