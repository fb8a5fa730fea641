/*
 * Collects a name, email, password, confirmation and a terms checkbox, then creates an account on
 * the server. After every text edit, InputValidationUtil.isValidString runs on all four fields and
 * the result toggles the submit button. On submit, the stricter InputValidator runs: it either
 * reports the first problem and re-enables input, or calls createAccount. createAccount builds the
 * JSON body and hands a CreateAccountRequestListener to ServiceManager. That listener either shows
 * an error dialog and re-enables input, or saves the credentials and opens
 * EmailVerificationActivity with the email and password as extras.
 */
package com.dalravex.wally;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.InputValidationUtil;
import com.dalravex.wally.util.PreferenceUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateAccountActivity extends BaseActivity {

    EditText mNameField;
    EditText mEmailField;
    EditText mPasswordField;
    EditText mConfirmPasswordField;
    CheckBox mTermsCheckbox;

    Button mSubmitButton;
    private ProgressDialog progressDialog;
    private LinearLayout passwordRulesLayout;

    /**
     * Shared by the password and confirmation fields: the password rules panel is visible while
     * either field has focus and hidden when that field loses it.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            passwordRulesLayout.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.label_create_an_account);
        }

        // The same watcher goes on all four text fields, so the submit button's state is
        // recomputed after an edit in any of them.
        mNameField = findViewById(R.id.activity_create_account_form_name);
        mNameField.addTextChangedListener(textWatcher);

        mEmailField = findViewById(R.id.activity_create_account_form_email);
        mEmailField.addTextChangedListener(textWatcher);

        mPasswordField = findViewById(R.id.activity_create_account_form_password);
        mPasswordField.addTextChangedListener(textWatcher);
        mPasswordField.setOnFocusChangeListener(onFocusChangeListener);

        mConfirmPasswordField = findViewById(R.id.activity_create_account_form_verify_password);
        mConfirmPasswordField.addTextChangedListener(textWatcher);
        mConfirmPasswordField.setOnFocusChangeListener(onFocusChangeListener);

        mSubmitButton = findViewById(R.id.activity_create_account_submit_button);

        passwordRulesLayout = findViewById(R.id.password_rules_container);

        mTermsCheckbox = findViewById(R.id.activity_create_checkbox_terms);

        // Handle Terms of Use and Privacy Policy Links
        TextView termsLabelTextView = findViewById(R.id.activity_create_textview_terms);
        // The two links are attached by fixed character offsets into this string resource, 15 to
        // 27 and 32 to 46. If the resource text or a translation changes, these ranges must move
        // with it, and an end past the string's length makes setSpan throw.
        SpannableString str = new SpannableString(getString(R.string.label_accept_terms_create_account));
        // Each link is a pair of spans over the same range: a URL span with no underline and an
        // orange color span.
        str.setSpan(new UrlSpanWithoutUnderLine("http://www.homesensor.example/legal/#terms"), 15, 27, 0);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 15, 27, 0);

        str.setSpan(new UrlSpanWithoutUnderLine("http://www.homesensor.example/legal/#privacy"), 32, 46, 0);
        str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 32, 46, 0);

        // LinkMovementMethod makes the URL spans respond to taps; without it the styled text shows
        // but the links do not open.
        termsLabelTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsLabelTextView.setText(str);

        // Created once here and reused by createAccount; both listener outcomes dismiss it.
        progressDialog = new ProgressDialog(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After the normal back handling, this starts SplashActivity with NEW_TASK plus CLEAR_TASK, so
     * no earlier screens remain behind it. The toolbar's up arrow also comes here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent closeActivityIntent = new Intent(this, SplashActivity.class);
        closeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(closeActivityIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.signup_screen));
    }

    /**
     * Toggles the four text fields and the submit button together; the terms checkbox is not
     * touched, so it stays usable while a request is running.
     */
    private void enableInput(boolean enable) {
        mNameField.setEnabled(enable);
        mEmailField.setEnabled(enable);
        mPasswordField.setEnabled(enable);
        mConfirmPasswordField.setEnabled(enable);
        mSubmitButton.setEnabled(enable);
    }

    /**
     * Input is disabled before validation starts. The onFailure override restores it, while on
     * success it stays disabled until the network listener's failure path re-enables it or the
     * screen is left.
     */
    public void submit(View view) {
        enableInput(false);
        InputValidator inputValidator = new InputValidator() {

            @Override
            public void onSuccess() {
                createAccount();
            }

            @Override
            public void onFailure() {
                enableInput(true);
            }
        };
        inputValidator.validate();

    }

    /**
     * Builds the body by serializing the Account with Gson, reparsing the result into a JsonObject
     * and adding acceptedTerms=true. The flag can be fixed at true because InputValidator calls
     * onSuccess only once the terms box is checked.
     */
    private void createAccount() {
        progressDialog.setMessage("Creating account...");
        progressDialog.show();
        Account account = new Account();
        account.setFullName(mNameField.getText().toString());
        account.setEmail(mEmailField.getText().toString());
        account.setPassword(mPasswordField.getText().toString());

        Gson gson = new Gson();
        JsonObject accountJson = new JsonParser().parse(gson.toJson(account)).getAsJsonObject();
        accountJson.addProperty("acceptedTerms", true);
        ServiceManager.getInstance().createAccount(
                new CreateAccountRequestListener(),
                accountJson);
    }

    /**
     * The success path reads the fields again rather than the values that were sent; they match
     * because input stays disabled while the request runs.
     */
    class CreateAccountRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            progressDialog.dismiss();
            try {
                // Maps the HTTP status of a Retrofit failure to a message: 409 means the email is
                // already registered, 400 an invalid address, and any other status a generic
                // failure. If the error carries no response, getStatus throws and the catch shows
                // the generic message.
                if (spiceException.getCause() instanceof RetrofitError) {
                    RetrofitError retrofitError = (RetrofitError) spiceException.getCause();
                    retrofit.client.Response response = retrofitError.getResponse();
                    switch (response.getStatus()) {
                        case 409:
                            showErrorAlertDialog("Account already exists", "An account already exists with this email address.");
                            break;
                        case 400:
                            showErrorAlertDialog("Invalid email address", "Please enter a valid email address");
                            break;
                        default:
                            showErrorAlertDialog("Failed", "There was a problem creating your account. Please try again.");
                            break;
                    }
                } else {
                    showErrorAlertDialog("Failed", "There was a problem creating your account. Please try again.");
                }
            } catch (Throwable t0) {
                showErrorAlertDialog("Failed", "There was a problem creating your account. Please try again.");
            }
            // Reached on every failure path, after the dialog has been requested, so the form
            // becomes editable again.
            enableInput(true);
            spiceException.printStackTrace();
            // Only a no-network failure is posted on the shared bus, where other subscribers can
            // react to lost connectivity.
            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }


        }

        @Override
        public void onRequestSuccess(Response response) {
            progressDialog.dismiss();
            showToast("Account created.");

            // The email and password are stored under the username and password keys and also
            // passed as extras. EmailVerificationActivity signs in with the extras while it waits
            // for verification.
            PreferenceUtil.getInstance().saveString(getBaseContext(), "username",
                    mEmailField.getText().toString());
            PreferenceUtil.getInstance().saveString(getBaseContext(), "password",
                    mPasswordField.getText().toString());
            Intent emailVerificationActivityIntent = new Intent(CreateAccountActivity.this, EmailVerificationActivity.class);
            // setFlags replaces any earlier flags. NEW_TASK plus CLEAR_TASK drops the current
            // task, and finish() ends this instance as well.
            emailVerificationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            emailVerificationActivityIntent.putExtra("email_address", mEmailField.getText().toString());
            emailVerificationActivityIntent.putExtra("password", mPasswordField.getText().toString());
            startActivity(emailVerificationActivityIntent);
            finish();
        }
    }

    /**
     * An exception from the toast is logged to Crashlytics instead of propagating into the
     * validation or listener flow.
     */
    private void showToast(final String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Inflates the custom alert layout. A null or empty title or message leaves that TextView with
     * whatever text the layout gives it. The view with id left is the only dismiss action set up
     * here, and any exception is logged to Crashlytics rather than thrown.
     */
    private void showErrorAlertDialog(final String title, final String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View customView = getLayoutInflater().inflate(R.layout.dialog_alert, null);
            builder.setView(customView);
            if (title != null && title.length() > 0) {
                ((TextView) customView.findViewById(R.id.dialog_alert_textview_title)).setText(title);
            }

            if (message != null && message.length() > 0) {
                ((TextView) customView.findViewById(R.id.dialog_alert_textview_message)).setText(message);
            }
            final AlertDialog dialog = builder.create();
            customView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A cheap check used only for the submit button's enabled state: all four fields must pass
     * isValidString. It does not check email format, password length, matching or the terms box;
     * InputValidator covers those on submit.
     */
    private boolean validate() {
        return InputValidationUtil.isValidString(getName())
                && InputValidationUtil.isValidString(getEmial())
                && InputValidationUtil.isValidString(getPassword())
                && InputValidationUtil.isValidString(getConfirmPassword());
    }

    private String getName() {
        return mNameField.getText().toString();
    }

    private String getEmial() {
        return mEmailField.getText().toString();
    }

    private String getPassword() {
        return mPasswordField.getText().toString();
    }

    private String getConfirmPassword() {
        return mConfirmPasswordField.getText().toString();
    }


    /**
     * Only afterTextChanged does work: after each edit it sets the submit button to the result of
     * validate().
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            mSubmitButton.setEnabled(validate());
        }
    };

    /**
     * Runs the checks in a fixed order and reports only the first failure: name present, email
     * format, password at least 8 characters, confirmation present, passwords equal, terms
     * checked. Each failure focuses the field concerned and calls onFailure; only the case where
     * all checks pass calls onSuccess. Both hooks are empty here, and submit overrides them.
     */
    private class InputValidator {
        public void validate() {
            if (mNameField.getText().toString().length() == 0) {
                showErrorAlertDialog("Name is required", "Please enter your full name.");
                mNameField.requestFocus();
                onFailure();
            } else if (!InputValidationUtil.email(mEmailField.getText().toString())) {
                showErrorAlertDialog("Invalid email address", "Please enter a valid email address");
                mEmailField.requestFocus();
                onFailure();
            } else if (mPasswordField.getText().toString().length() < 8) {
                showErrorAlertDialog("Invalid password", "Your password must be at least 8 characters long. Please enter another password.");
                mPasswordField.requestFocus();
                onFailure();
            } else if (mConfirmPasswordField.getText().toString().length() == 0) {
                // An empty confirmation gets a short toast instead of a dialog.
                showToast("Please retype your password");
                mConfirmPasswordField.requestFocus();
                onFailure();
            } else if (!mPasswordField.getText().toString().equals(mConfirmPasswordField.getText().toString())) {
                showErrorAlertDialog("Passwords do not match", "Please retype your password.");
                // On a mismatch, focus goes to the first password field, not the confirmation.
                mPasswordField.requestFocus();
                onFailure();
            } else if (!mTermsCheckbox.isChecked()) {
                showErrorAlertDialog("Terms of Use and Privacy Policy", "Please accept Terms of Use and Privacy Policy to continue.");
                mTermsCheckbox.requestFocus();
                onFailure();
            } else {
                onSuccess();
            }

        }

        public void onSuccess() {

        }

        public void onFailure() {

        }
    }

    /**
     * Keeps the base link styling but turns the underline off after super has set it. Calling
     * super afterwards would bring the underline back.
     */
    private class UrlSpanWithoutUnderLine extends URLSpan {

        public UrlSpanWithoutUnderLine(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);
            textPaint.setUnderlineText(false);
        }
    }

}
