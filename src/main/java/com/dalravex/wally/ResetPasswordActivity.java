/*
 * Lets a user request a password reset by email. The email field is prefilled from the launching
 * intent, or from saved state after recreation. Submitting checks the address, shows a progress
 * dialog and sends the request; success cross-fades the input form into a confirmation view, and
 * failure shows a toast chosen by HTTP status. onResume reports a screen view for whichever of the
 * two views is visible.
 */
package com.dalravex.wally;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.InputValidationUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordActivity extends BaseActivity {

    // UI references.
    private EditText mEmailTextField;
    private Button mSubmitButton;
    private View mInputView;
    private View mConfirmationView;
    /**
     * One dialog for all submissions: shown on submit and dismissed in both request callbacks.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_reset_password);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");

        // Set up the email field, prefilled from the launching intent or saved state.
        mEmailTextField = findViewById(R.id.email_id);

        // The intent extra is used only on first creation, so it does not overwrite the value
        // restored after recreation.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null) {
                mEmailTextField.setText(getIntent().getExtras().getString("email_address"));
            }
        } else {
            mEmailTextField.setText((String) savedInstanceState.getSerializable("email_address"));
        }

        mInputView = findViewById(R.id.inputForm);
        mConfirmationView = findViewById(R.id.confirmation);

        mSubmitButton = findViewById(R.id.submitButton);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // After the confirmation has faded in the input form is GONE, so a later resume reports
        // the confirmation screen.
        if (mInputView.getVisibility() == View.VISIBLE) {
            AppAnalytics.sendScreenView(this, getString(R.string.reset_password_screen));
        } else {
            AppAnalytics.sendScreenView(this, getString(R.string.reset_password_confirmation_screen));
        }

    }

    public void submitPasswordReset(View view) {
        String email = mEmailTextField.getText().toString();

        // An invalid address only shows a toast; no request is sent and the dialog stays hidden.
        if (!InputValidationUtil.email(email)) {
            Toast.makeText(this, "Please enter valid email address.", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.show();
            ServiceManager.getInstance().resetAccountPassword(new ResetAccountPasswordRequestListener(), email);
        }


    }

    public void cancel(View view) {
        // Go back to whatever launched this.
        finish();
    }

    private void showConfirmation() {
        // The confirmation becomes visible at alpha 0 first, then the input fades out over 200 ms;
        // only when that ends is the input removed and the confirmation faded in over another 200
        // ms, about 400 ms in all.
        mConfirmationView.setAlpha(0f);
        mConfirmationView.setVisibility(View.VISIBLE);
        mInputView.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mInputView.setVisibility(View.GONE);

                        mConfirmationView.animate()
                                .alpha(1f)
                                .setDuration(200)
                                .setListener(null);

                        // The confirmation screen view is reported only once the fade-out has
                        // finished.
                        AppAnalytics.sendScreenView(ResetPasswordActivity.this, getString(R.string.reset_password_confirmation_screen));
                    }
                });
    }

    private class ResetAccountPasswordRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Dismissed first so the dialog closes whatever the error turns out to be.
            progressDialog.dismiss();

            // If the cause is not a RetrofitError or carries no response, the cast or the
            // getStatus call throws; that is caught and printed, and no toast is shown.
            try {
                RetrofitError retrofitError = (RetrofitError)spiceException.getCause();

                // A 404 from the server is reported as an unknown email; every other status gets
                // the generic retry message.
                if (retrofitError.getResponse().getStatus() == 404) {
                    Toast.makeText(ResetPasswordActivity.this, "Email Entered Incorrectly. Please enter the email address you use to sign in to Wally.", Toast.LENGTH_LONG).show();
                }else{
                    spiceException.printStackTrace();
                    Toast.makeText(ResetPasswordActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            progressDialog.dismiss();
            showConfirmation();
        }
    }
}
