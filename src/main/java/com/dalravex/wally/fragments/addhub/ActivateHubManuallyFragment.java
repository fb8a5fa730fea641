/*
 * Lets the user pair a hub by typing its ID. Submit disables the controls, checks the ID with
 * InputValidationUtil, and sends one pairing request for mPlace through ServiceManager.
 * PairGatewayListener re-enables the controls on failure and shows a dialog for a 404 or a 409. On
 * success it posts PLACE_CHANGED and swaps in AddHubConfirmationFragment. Push handling is off
 * while the screen is resumed, and the host must be an AppCompatActivity with a support action
 * bar.
 */
package com.dalravex.wally.fragments.addhub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.InputValidationUtil;
import com.dalravex.wally.util.events.DisablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.EnablePushNotificationHandlingEvent;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActivateHubManuallyFragment extends Fragment {

    public static final String TAG = "ActivateHubManuallyFragment";

    /**
     * Read from the "place" argument; its id is sent with the pairing request and in the
     * PLACE_CHANGED event.
     */
    private Place mPlace;
    private Handler mHandler = new Handler();
    /**
     * Disabled while a request is in flight, and re-enabled on invalid input or on failure.
     */
    private EditText mHubIdTextField;
    private Button mSubmitButton;

    public ActivateHubManuallyFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment for the given place.
     *
     * @param place the place the hub is installed at
     * @return A new instance of fragment ActivateHubManuallyFragment.
     */
    public static ActivateHubManuallyFragment newInstance(Place place) {
        ActivateHubManuallyFragment fragment = new ActivateHubManuallyFragment();
        Bundle args = new Bundle();
        args.putSerializable("place", place);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides every item of the shared global menu, so none of its actions appear on this
        // screen.
        inflater.inflate(R.menu.global, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // newInstance always stores a place under this key.
            mPlace = (Place) getArguments().getSerializable("place");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_activate_hub_manual, container, false);

        mHubIdTextField = root.findViewById(R.id.hubIdTextField);
        mSubmitButton = root.findViewById(R.id.submitButton);

        // Each tap runs the whole validate-and-send sequence in pairGateway.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pairGateway();
            }
        });
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.pair_gateway_manually_screen));
        // Paired with the enable event in onPause, so push handling is off only while this screen
        // is resumed.
        BusProvider.getInstance().post(new DisablePushNotificationHandlingEvent());

    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().post(new EnablePushNotificationHandlingEvent());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // After the base call, sets the action bar title; the cast assumes an AppCompatActivity
        // host with a support action bar.
        super.onViewStateRestored(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("INSTALL HUB");
    }

    private boolean validateGatewayId() {
        // Validation sees an upper-case copy of the text, so lower-case letters are judged as
        // upper-case ones; pairGateway sends the text as typed.
        if (InputValidationUtil.gatewayId(mHubIdTextField.getText().toString().toUpperCase())) {
            return true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The title tells an empty field from a wrong entry: nothing typed gives "Enter ID",
            // anything else gives "That ID doesn't look right".
            builder.setTitle(mHubIdTextField.getText().length() > 0 ? "That ID doesn't look right" : "Enter ID");
            builder.setMessage("Please enter the 12 digit ID printed on your hub in the form XX-XX-XX-XX-XX-XX.");
            builder.setPositiveButton(getString(R.string.l_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.create().show();
            // Returning false makes pairGateway re-enable the controls; the dialog itself only
            // informs.
            return false;
        }
    }

    private void pairGateway() {
        // The controls are disabled before validation so that a second tap cannot send a duplicate
        // request. They are re-enabled on invalid input or on a failure. On success they
        // stay disabled because the fragment is replaced.
        mHubIdTextField.setEnabled(false);
        mSubmitButton.setEnabled(false);

        if (validateGatewayId()) {
            // A new listener is built for each request. The ID is read from the field again, and
            // the field cannot change while it is disabled.
            ServiceManager.getInstance().pairGateway(new PairGatewayListener(), mPlace.getId(), mHubIdTextField.getText().toString());
        } else {
            mHubIdTextField.setEnabled(true);
            mSubmitButton.setEnabled(true);
        }
    }

    private void goToPairedGatewayConfirmationFragment(Place place) {
        if (isAdded()) {
            final AddHubConfirmationFragment fragment = AddHubConfirmationFragment.newInstance(mPlace);
            // commitAllowingStateLoss lets the swap run from the network callback even after the
            // activity has saved its state, where commit would throw.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, AddHubConfirmationFragment.TAG).commitAllowingStateLoss();
        }
    }

    class PairGatewayListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The controls are re-enabled whenever a failure arrives, so the user can try again.
            mHubIdTextField.setEnabled(true);
            mSubmitButton.setEnabled(true);
            // The dialogs need a visible screen; while hidden, a failure only re-enables the
            // controls.
            if (isVisible()) {
                if (spiceException instanceof NoNetworkException) {
                    // Posted on the bus; no dialog is shown here for it.
                    BusProvider.getInstance().post(spiceException);
                }

                // Other statuses, and causes that are not a RetrofitError, show no dialog; the
                // re-enabled controls are the only feedback.
                if (spiceException.getCause() != null && spiceException.getCause() instanceof RetrofitError) {
                    final RetrofitError error = (RetrofitError) spiceException.getCause();

                    // A 404 shows a dialog whose only button closes it, leaving the entered ID in
                    // place for correction.
                    if (error.getResponse() != null && error.getResponse().getStatus() == 404) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Hub not found");
                        dialog.setMessage("Please check that your hub is plugged in, connected to the internet, and that the 12 digit ID is entered correctly.");
                        dialog.setPositiveButton(getString(R.string.l_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create().show();

                    } else if (error.getResponse() != null && error.getResponse().getStatus() == 409) {
                        // On a 409 the user either leaves, since the negative OK finishes the host
                        // activity, or taps Re-enter ID, which focuses the field.
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Your hub is paired with another account");
                        dialog.setMessage("Customer Service has been notified and will contact you soon to resolve the issue.");
                        dialog.setNegativeButton(getString(R.string.l_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });

                        dialog.setPositiveButton("Re-enter ID", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mHubIdTextField.requestFocus();
                            }
                        });

                        dialog.create().show();

                    }
                }
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            // Success checks isAdded rather than isVisible, so while the fragment is attached it
            // plays the sound and navigates even when hidden.
            if (isAdded()) {

                ((WallyApplication) getActivity().getApplicationContext()).playSound(WallyApplication.SOUND_SUCCESS);
                Event event = new Event(EventType.PLACE_CHANGED, mPlace.getId());
                BusProvider.getInstance().post(event);
                goToPairedGatewayConfirmationFragment(mPlace);
            }
        }
    }
}
