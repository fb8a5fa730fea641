/*
 * Lets the user change the account password and then signs in again with the new one.
 * changePassword runs validate, which checks the three fields against each other and against the
 * password stored in preferences, then sends the old and new password through ServiceManager. On a
 * non-null response, ChangePasswordRequestListener calls signIn, and SignInRequestListener stores
 * the returned token and new password before popping back. The change-password menu item doubles
 * as the submit button and the progress indicator: it and the fields are disabled while a request
 * is in flight. They are re-enabled on change failure or sign-in success; a failed sign-in
 * restarts WallyActivity in a fresh task instead.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyActivity;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Token;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyRetrofitSpiceService;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.PreferenceUtil;

import retrofit.client.Response;

/**
 * Fragment class to change the account password
 */
public class ChangePasswordFragment extends Fragment {

    public final static String TAG = "com.dalravex.wally.fragments.ChangePasswordFragment";

    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mRetypeNewPassword;
    /**
     * Menu item whose title and enabled state show whether a change is in flight; set in
     * onCreateOptionsMenu and again when it is tapped.
     */
    private MenuItem mMenuItem;
    /**
     * True only while the single retry inside showValidationAlertDialog runs, so a second failure
     * is logged without recursing again.
     */
    private boolean mRetrying;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    public static ChangePasswordFragment newInstance() {

        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment;
        // the casts below require the host to be an AppCompatActivity with a support action bar.
        setHasOptionsMenu(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("CHANGE PASSWORD");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit-profile action, if the inflated menu holds one, is hidden so only the
        // change-password action shows on this screen.
        inflater.inflate(R.menu.change_password, menu);
        MenuItem menuItem = menu.findItem(R.id.action_profile_edit);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        mMenuItem = menu.findItem(R.id.action_profile_change_password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; only items other than home and change-password fall through to the
        // superclass result.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else if (item.getItemId() == R.id.action_profile_change_password) {
            mMenuItem = item;
            changePassword();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.account_change_password_screen));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        mOldPassword = view.findViewById(R.id.fragment_chnage_password_edittext_current_password);
        mNewPassword = view.findViewById(R.id.fragment_chnage_password_edittext_new_password);
        mRetypeNewPassword = view.findViewById(R.id.fragment_chnage_password_edittext_confirm_password);

        return view;
    }

    /**
     * Builds the dialog from the custom dialog_alert layout, whose "left" view is the only control
     * wired to dismiss it. If anything throws, the exception goes to Crashlytics and, while the
     * fragment is still added, the dialog is tried once more. Example: the first attempt throws,
     * mRetrying becomes true and the second attempt runs. If that also throws, its catch sees
     * mRetrying true and stops; mRetrying is then reset to false.
     */
    private void showValidationAlertDialog(String title, String message) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
            alertDialogBuilder.setView(dialogView);
            TextView dialogTitle = dialogView.findViewById(R.id.dialog_alert_textview_title);

            dialogTitle.setText(title);
            TextView dialogMessage = dialogView.findViewById(R.id.dialog_alert_textview_message);
            dialogMessage.setText(message);

            final AlertDialog alert = alertDialogBuilder.create();

            dialogView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });

            alert.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            if (isAdded() && !mRetrying) {
                mRetrying = true;
                showValidationAlertDialog(title, message);
                mRetrying = false;
            }
        }
    }

    /**
     * Checks run in a fixed order, and only the first failing one shows its dialog and returns
     * false. Example: old password filled and correct, new password "abc12" (5 characters): the
     * third branch fires with the 8-character message, and the match check is never reached.
     */
    private boolean validate() {

        boolean isValid = false;

        if (mOldPassword.getText().toString().length() == 0) {
            showValidationAlertDialog("Old Password Required", "Please enter your old password");
        } else if (mNewPassword.getText().toString().length() == 0) {
            showValidationAlertDialog("New Password Required", "Please enter your new password");
        } else if (mNewPassword.getText().toString().length() < 8) {
            showValidationAlertDialog("New Password Required", "Password must contain at least 8 characters.");
        } else if (mRetypeNewPassword.getText().toString().length() == 0) {
            showValidationAlertDialog("Retype Password", "Please retype your new password.");
        } else if (!mOldPassword.getText().toString().equals(PreferenceUtil.getInstance().getString(getActivity(), "password", ""))) {
            showValidationAlertDialog("Old Password Required", "Please enter correct old password");
        } else if (!mNewPassword.getText().toString().equals(mRetypeNewPassword.getText().toString())) {
            showValidationAlertDialog("Passwords Don't Match", "Please try retyping your new password.");
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Touches only the three text fields; callers enable or disable the menu item separately.
     */
    private void enableViews(boolean enabled) {
        mOldPassword.setEnabled(enabled);
        mNewPassword.setEnabled(enabled);
        mRetypeNewPassword.setEnabled(enabled);
    }

    /**
     * ServiceManager#changePassword
     */
    private void changePassword() {
        if (validate()) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("oldPassword", mOldPassword.getText().toString());
            jsonObject.addProperty("newPassword", mNewPassword.getText().toString());

            // The request is queued first, then the UI is locked; the listener re-enables it on
            // failure, and the sign-in listener does so on success.
            ServiceManager.getInstance().changePassword(new ChangePasswordRequestListener(), jsonObject);

            mMenuItem.setEnabled(false);
            mMenuItem.setTitle("Updating...");
            enableViews(false);
        }
    }

    /**
     * ServiceManager#signIn
     */
    private void signIn() {
        // Uses the stored username and the text still in mNewPassword. The fields are disabled
        // while the request runs, so that text is the password just sent.
        ServiceManager.getInstance().signIn(PreferenceUtil.getInstance().getString(WallyApplication.getAppContext(), "username", ""), mNewPassword.getText().toString(), new SignInRequestListener());
    }

    /**
     * Implemented as a raw RequestListener, so the result arrives as Object and is acted on only
     * when it is a Token.
     */
    class SignInRequestListener implements RequestListener {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();

            // Sign-in runs only after the server accepted the change. On failure, when still
            // attached, the app restarts WallyActivity with the task cleared, and the stored token
            // and password are left untouched.
            if (ChangePasswordFragment.this.isAdded()) {

                Intent intent = new Intent(getActivity(), WallyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent);
            }
        }

        @Override
        public void onRequestSuccess(Object o) {

            if (o instanceof Token) {

                String token = ((Token) o).getToken();

                //Store authorization token.
                PreferenceUtil.getInstance().saveString(WallyApplication.getAppContext(), "token", token);
                // The new password is saved so validate's old-password check matches it next time.
                // This and the token update run even if the fragment is no longer added; only the
                // UI steps below are guarded.
                PreferenceUtil.getInstance().saveString(WallyApplication.getAppContext(), "password", mNewPassword.getText().toString()); //Store latest password.

                //Set authorization token for subsequent requests.
                WallyRetrofitSpiceService.setAuthorizationToken(token);

                // The toast, the view reset and the back-stack pop need an attached activity, so
                // they are skipped when the fragment has been removed.
                if (ChangePasswordFragment.this.isAdded()) {

                    Toast.makeText(getActivity(), "Password updated.", Toast.LENGTH_SHORT).show();

                    //Reset views and menu
                    mMenuItem.setTitle("Update");
                    enableViews(true);
                    mMenuItem.setEnabled(true);

                    //Navigate to previous fragment on stack
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * Receives the result of the change request queued by changePassword.
     */
    private class ChangePasswordRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();

            // UI is restored only while attached, so the user can edit and retry.
            if (ChangePasswordFragment.this.isAdded()) {

                //Reset views and menu
                mMenuItem.setTitle("Update");
                mMenuItem.setEnabled(true);
                enableViews(true);

                Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_SHORT).show();

                // A missing network is also posted on the shared bus, so any subscriber there can
                // react beyond the toast.
                if (spiceException instanceof NoNetworkException) {
                    BusProvider.getInstance().post(spiceException);
                }
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            // Only a non-null response starts the follow-up sign-in.
            if (response != null) {
                signIn(); //Sign in again with the new password
            }
        }
    }
}
