/*
 * Waits for the new account's email to be verified by signing in every 3 seconds with the email
 * and password from the intent, while the activity is running. A successful sign-in saves the
 * returned token and flags, then either schedules the next attempt or, once the email is verified,
 * returns to SplashActivity. A failed sign-in schedules another attempt. The screen also lets the
 * user resend the verification email, or sign out, which clears the stored credentials.
 */
package com.dalravex.wally;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Token;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyRetrofitSpiceService;
import com.dalravex.wally.util.NetworkUtil;
import com.dalravex.wally.util.PreferenceUtil;

import retrofit.client.Response;

public class EmailVerificationActivity extends BaseActivity {

    /**
     * Both values come from intent extras and are null if the launching intent omitted them. They
     * are used for every polling sign-in, and username is also used for the resend call.
     */
    String username;
    String password;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_verification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Email Verification Sent");
        }
        username = getIntent().getStringExtra("email_address");
        password = getIntent().getStringExtra("password");

        TextView emailSentToTextView = findViewById(R.id.activity_email_verification_textview_email_sent_to);
        emailSentToTextView.setText(username);
        // Sign-out and clearing the stored values start together: the preferences are cleared at
        // once, while navigation waits until the sign-out request succeeds or fails.
        findViewById(R.id.activity_email_verification_textview_not_you).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceManager.getInstance().signOut(new SignOutRequestListener());
                PreferenceUtil.getInstance().saveString(EmailVerificationActivity.this, "username", null);
                PreferenceUtil.getInstance().saveString(EmailVerificationActivity.this, "password", null);
                PreferenceUtil.getInstance().saveString(EmailVerificationActivity.this, "token", null);
            }
        });

        // One dialog is reused for every resend; the listener dismisses it on both outcomes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending verification email...");
        findViewById(R.id.activity_email_verification_textview_resend_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                resendEmail();
            }
        });
        AppAnalytics.sendScreenView(this, getString(R.string.email_verification_screen));
    }

    /**
     * Starts a verification check each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isEmailVerified();

    }

    /**
     * onRestart is followed by onStart, so a return to the foreground schedules a check from each
     * callback.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isEmailVerified();
    }

    class SignOutRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            goToLoginScreen();
        }

        @Override
        public void onRequestSuccess(Response response) {
            goToLoginScreen();
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK replaces the whole task with SplashActivity, which removes this
     * activity even though finish() is not called.
     */
    private void goToLoginScreen() {
        Intent intent = new Intent(EmailVerificationActivity.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void resendEmail() {
        ServiceManager.getInstance().resendVerificationEmail(new ResendEmailListener(), username);
    }

    private class ResendEmailListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            progressDialog.dismiss();

            // A status of 400 or 404 sends the user back to the splash screen. Any other status
            // shows NetworkUtil's message, with the check-your-internet string as its fallback.
            int status = NetworkUtil.getStatusCode(spiceException);
            if (status == 400
                    || status == 404) {
                goToLoginScreen();
            } else {
                Toast.makeText(EmailVerificationActivity.this.getBaseContext(), NetworkUtil.getErrorMessage(spiceException,
                        getString(R.string.str_check_internet_and_try_again)), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            progressDialog.dismiss();
            // After one success the resend link stays disabled for the rest of this activity's
            // life.
            findViewById(R.id.activity_email_verification_textview_resend_email).setEnabled(false);
            // The label is changed only if the activity still exists, and the change is posted to
            // the UI thread.
            if (!isDestroyed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView label = findViewById(R.id.activity_email_verification_textview_email_sent_to_label);
                        label.setText(getString(R.string.label_email_sent_to_try_again));
                    }
                });
            }

        }
    }

    /**
     * Despite the name, this returns nothing. It schedules one sign-in 3000 ms later on a Handler
     * tied to the calling thread's looper, and the sign-in listener decides whether to schedule
     * again. If mIsRunning is false when the delay ends, this chain stops until onStart or
     * onRestart starts a new one.
     */
    private void isEmailVerified() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning) {
                    ServiceManager.getInstance().signIn(username, password, new SignInRequestListener());
                }
            }
        }, 3000);
    }

    /**
     * A raw RequestListener, so results arrive as Object. A result that is not a Token is ignored
     * and ends the chain, and any failed sign-in schedules another attempt after the same delay.
     */
    class SignInRequestListener implements RequestListener {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isEmailVerified();
        }

        @Override
        public void onRequestSuccess(final Object o) {

            if (o instanceof Token) {
                String actualToken = ((Token) o).getToken();
                // The token is set on the spice service for later requests. It is saved together
                // with the email-verified flag and the credentials, even while verification is
                // still pending.
                WallyRetrofitSpiceService.setAuthorizationToken(actualToken);
                boolean isEmailVerified = ((Token) o).getEmailVerified();
                PreferenceUtil.getInstance().saveBoolean(EmailVerificationActivity.this.getBaseContext(), "email_verified", isEmailVerified);
                PreferenceUtil.getInstance().saveString(EmailVerificationActivity.this.getBaseContext(), "token", actualToken);
                PreferenceUtil.getInstance().saveString(EmailVerificationActivity.this.getBaseContext(), "username", username);
                PreferenceUtil.getInstance().saveString(EmailVerificationActivity.this.getBaseContext(), "password", password);
                Crashlytics.setUserEmail(username);
                if (isEmailVerified) {
                    goToLoginScreen();
                } else {
                    isEmailVerified();
                }

            }

        }
    }

}
