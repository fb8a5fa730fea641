/*
 * Runs the app's startup gate. It requires EULA acceptance, can verify an email from an opened
 * link, and checks connectivity. It then asks the server whether this app version is permitted
 * before either signing in with stored credentials or showing the login form. A successful sign-in
 * stores the token and credentials, may route through terms acceptance or email verification, then
 * fetches the account and then the places to choose the next screen. The username/password fields,
 * mAutoSignIn and the two link ids are shared state that the async listeners read back.
 * Non-production builds also let the logo switch the backend environment, which ends the process.
 */
package com.dalravex.wally;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.Token;
import com.dalravex.wally.model.Version;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyRetrofitSpiceService;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.EulaUtil;
import com.dalravex.wally.util.InputValidationUtil;
import com.dalravex.wally.util.NetworkUtil;
import com.dalravex.wally.util.PreferenceUtil;
import com.dalravex.wally.util.WallyUtil;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Request codes that onActivityResult uses to tell the terms screen's result from the EULA
     * screen's result.
     */
    private static final int REQUEST_CODE_EULA = 1;
    private static final int REQUEST_CODE_TERMS = 2;

    private View mLoginView;
    private LinearLayout mCreateaccountContainer;


    /**
     * Shared credentials: loggedInBefore fills them from preferences, and every edit of the login
     * fields overwrites them through validateLoginFields. performSignIn sends them, and a
     * successful sign-in saves them.
     */
    private String username, password;
    private Button loginButton;
    private EditText userNameEditText, passwordEditText;
    /**
     * Set to true only on the stored-credential path in CheckVersionRequestListener and never
     * cleared in this class, so any later sign-in from this activity also skips the progress
     * dialog.
     */
    private boolean mAutoSignIn = false;

    ProgressDialog mProgressDialog;
    /**
     * Both ids come from the query of an opened link; when both are non-null, doStartupChecks runs
     * email verification before the version check.
     */
    private String verifyEmailId;
    private String verificationId;


    /**
     * As a side effect, copies the stored credentials into username and password, which
     * performSignIn then sends; returns true only when both were stored.
     */
    private boolean loggedInBefore() {
        username = PreferenceUtil.getInstance().getString(this, "username", null);
        password = PreferenceUtil.getInstance().getString(this, "password", null);

        if (username != null && password != null) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Starts crash reporting before anything else, so the logException and setUser calls made
        // later in this activity have an initialized kit.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_splash);
        setupLoginFields();

        // Not cancelable, so the spinner stays up until SignInRequestListener dismisses it on
        // success or failure.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoginView = findViewById(R.id.splash_login_container);
        mCreateaccountContainer = findViewById(R.id.splash_create_account_container);
        handleEnvironmentSetting();
        // The login form starts hidden and is shown only after the version check finds no stored
        // credentials, or after a sign-in attempt fails.
        showLoginView(View.GONE);

        // Email verification link: read email and verification id from the query
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        if (appLinkAction != null && appLinkAction.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            try {

                String appLinkData = appLinkIntent.getDataString();
                if (appLinkData != null && appLinkData.length() > 0 && appLinkData.contains("&")) {
                    URL url = new URL(appLinkData);
                    Map<String, String> params = splitQuery(url);
                    verifyEmailId = params.get("email");
                    verificationId = params.get("verificationId");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        new EulaUtil(this);
        // Without prior EULA acceptance, EulaActivity runs for a result and onActivityResult
        // continues the startup. Otherwise the checks start after 500 ms, and only if mIsRunning
        // is still true at that moment.
        if (!WallyUtil.getInstance().isEulaAccepted(this)) {
            Intent intent = new Intent(this, EulaActivity.class);
            startActivityForResult(intent, REQUEST_CODE_EULA);
            AppAnalytics.sendScreenView(this, getString(R.string.consent_degree_screen));
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsRunning) {
                        doStartupChecks();
                    }
                }
            }, 500);
        }
        // Screen views are reported only when the application object is a WallyApplication.
        if (getApplication() instanceof WallyApplication) {
            if (mLoginView.getVisibility() == View.VISIBLE) {
                AppAnalytics.sendScreenView(SplashActivity.this, getString(R.string.log_in_screen));
            } else {
                AppAnalytics.sendScreenView(SplashActivity.this,
                        getString(R.string.app_initialization_screen));
            }
        }

    }

    /**
     * Only in non-production builds: five logo taps, each less than 3000 ms after the previous
     * one, open the environment picker.
     */
    private void handleEnvironmentSetting() {
        if (!WallyUtil.getInstance().isProdBuild()) {
            ImageView logo = findViewById(R.id.splash_logo);
            if (logo != null) {
                logo.setOnClickListener(new View.OnClickListener() {
                    int numTaps = 0;
                    long lastTapTime = 0;

                    @Override
                    public void onClick(View v) {
                        long currentTapTime = System.currentTimeMillis();
                        // The window is 5000 - 2000 = 3000 ms. For example, taps at 0, 1000, 2500,
                        // 4000 and 5500 ms reach five and open the picker; a tap 3500 ms after the
                        // last one restarts the count at 1.
                        if (currentTapTime - lastTapTime < 5000 - 2000) {
                            ++numTaps;
                        } else {
                            numTaps = 1;
                        }
                        lastTapTime = currentTapTime;
                        if (numTaps == 5) {
                            numTaps = 0;
                            ShowEnvironmentChangingOptions();
                        }

                    }
                });
            }
        }

    }

    /**
     * Maps the chosen index to a lowercase environment key. "custom" goes to the URL dialog. Any
     * other key is saved only if it differs from the current one (compared without case), so
     * picking the current environment does nothing.
     */
    private void ShowEnvironmentChangingOptions() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final String currentEnvironment = PreferenceUtil.getInstance().getString(this, "environment", "");
        dialog.setTitle(" You are On " + currentEnvironment + " now");
        String[] options = {"TESTING", "STAGING", "SANDBOX", "PRODUCTION", "CUSTOM"};
        dialog.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String environment = null;
                switch (which) {
                    case 0:
                        environment = "testing";
                        break;
                    case 1:
                        environment = "staging";
                        break;
                    case 2:
                        environment = "sandbox";
                        break;
                    case 3:
                        environment = "production";
                        break;
                    case 4:
                        environment = "custom";
                        break;
                }
                if (environment.equalsIgnoreCase("custom")) {
                    showApiDialog();
                } else {
                    if (!currentEnvironment.equalsIgnoreCase(environment)) {
                        // The stored registration id is cleared together with the new environment.
                        // The process ends only when both saves report success; otherwise the
                        // process keeps running with the old setting.
                        if (PreferenceUtil.getInstance().saveString(SplashActivity.this, "environment", environment)
                                && PreferenceUtil.getInstance().saveString(SplashActivity.this, "gcm_property_registration_id", null)) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Asks for a custom backend URL, prefilled with the previously saved one if any. The left
     * button only closes the dialog.
     */
    private void showApiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_add_new_item, null);
        final EditText editText = v.findViewById(R.id.dialog_add_new_item_edit_text);
        editText.setHint("https://testing.backend.example");
        String currentCustomUrl = PreferenceUtil.getInstance().getString(this, "environment_custom",null);
        if(currentCustomUrl!=null){
            editText.setText(currentCustomUrl);
        }
        builder.setView(v);
        final AlertDialog dialog = builder.create();
        v.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // commit() writes synchronously, so both values reach storage before killProcess
                // ends the process. The URL is saved trimmed, and the process ends only if the
                // first commit succeeded.
                if (getSharedPreferences("wally_android", Context.MODE_PRIVATE).edit().putString("environment", "custom").commit()) {
                    getSharedPreferences("wally_android", Context.MODE_PRIVATE).edit().putString("environment_custom", editText.getText().toString().trim()).commit();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
        dialog.show();
    }

    /**
     * Splits the query on '&' and each pair at its first '=', so a value containing '=' stays
     * whole. Keys and values are URL-decoded as UTF-8, and a repeated key keeps its last value. A
     * pair without '=' makes substring throw, which the catch in onCreate absorbs.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both text watchers rerun validateLoginFields after every change, which also refreshes
     * username and password from the fields. The login button is enabled only while both trimmed
     * fields are non-empty.
     */
    private void setupLoginFields() {

        loginButton = findViewById(R.id.splash_login);

        userNameEditText = findViewById(R.id.splash_email_id);

        userNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                loginButton.setEnabled(validateLoginFields());
            }
        });

        passwordEditText = findViewById(R.id.splash_password);
        passwordEditText.setTypeface(Typeface.SANS_SERIF);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key submits only when both fields are filled. Returning
                // false leaves the action unconsumed, so the system's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && validateLoginFields()) {
                    performSignIn(null);
                }
                return false;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                loginButton.setEnabled(validateLoginFields());
            }
        });
    }

    /**
     * Has a side effect: it overwrites the shared username and password with the trimmed field
     * text, not just validating it.
     */
    private boolean validateLoginFields() {
        username = userNameEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();
        return username.length() > 0 && password.length() > 0;
    }

    /**
     * Reports the login screen view only when the form changes from hidden to visible, so repeated
     * calls don't count it twice. The create-account container always follows the same visibility.
     */
    private void showLoginView(final int visibility) {
        if (visibility == View.VISIBLE && mLoginView.getVisibility() != View.VISIBLE) {
            AppAnalytics.sendScreenView(SplashActivity.this, getString(R.string.log_in_screen));
        }
        mLoginView.setVisibility(visibility);
        mCreateaccountContainer.setVisibility(visibility);
    }

    /**
     * When offline, a dialog offers a retry that reruns these checks. On mobile or Wi-Fi, pending
     * link verification goes first; otherwise the version check starts directly.
     */
    private void doStartupChecks() {
        switch (NetworkUtil.getNetworkState(this)) {
            case NOT_CONNECTED:
                showNoConnectivityDialog();
                break;
            case MOBILE:
            case WIFI:
                if (isVerificationNeeded()) {
                    // Clear stored credentials if the logged in user is different from the verified user
                    String localUSerName = PreferenceUtil.getInstance().getString(this, "username", "");
                    if (!localUSerName.equalsIgnoreCase(verifyEmailId)) {
                        PreferenceUtil.getInstance().saveString(this, "username", null);
                        PreferenceUtil.getInstance().saveString(this, "password", null);
                        PreferenceUtil.getInstance().saveString(this, "token", null);
                    }
                    // Both callbacks of VerificationListener go on to checkAppVersion, so startup
                    // continues whether verification succeeds or fails.
                    VerificationListener listener = new VerificationListener();
                    ServiceManager.getInstance().verifyEmailId(listener, verifyEmailId, verificationId);
                } else {
                    checkAppVersion();
                }
                break;
        }
    }

    private boolean isVerificationNeeded() {
        return verifyEmailId != null && verificationId != null;
    }

    private void showNoConnectivityDialog() {
        // Does nothing when the activity is not running. "Try again" reruns the full startup
        // checks, and cancelling the dialog finishes the activity.
        if (mIsRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.l_no_connectivity_title));
            builder.setMessage(getString(R.string.l_no_connectivity));
            builder.setPositiveButton(getString(R.string.l_no_connectivity_try_again_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    doStartupChecks();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.create().show();
        }
    }

    private void checkAppVersion() {
        // Falls back to "1.0" if the package lookup throws. The package name sent is the fixed
        // literal, not getPackageName().
        String version = "1.0";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String packageName = "com.dalravex.wally";
        ServiceManager.getInstance().checkVersion(packageName, version, new CheckVersionRequestListener());
    }

    /**
     * Reached from the login button, the keyboard's Done key and auto sign-in. A username that
     * fails the email check, or a password shorter than 8 characters, shows a toast and the form
     * without any network call; for example, "abc1234" is 7 characters and is rejected. Null
     * values skip both checks.
     */
    public void performSignIn(View v) {
        if (username != null && !InputValidationUtil.email(username)) {
            Toast.makeText(this, "Please check username", Toast.LENGTH_SHORT).show();
            showLoginView(View.VISIBLE);
            return;
        }
        if (password != null && password.length() < 8) {
            Toast.makeText(this, "Please check password", Toast.LENGTH_SHORT).show();
            showLoginView(View.VISIBLE);
            return;

        }
        // Automatic sign-in shows no spinner, so the splash screen stays as it is while the
        // request runs.
        if (!mAutoSignIn) {
            mProgressDialog.setMessage("Signing In...");
            mProgressDialog.show();
        }
        ServiceManager.getInstance().signIn(username, password, new SignInRequestListener());
    }

    /**
     * Fetches the account; GetAccountDetailsRequestListener retries on failure and moves on to
     * places on success.
     */
    private void getAccount() {
        ServiceManager.getInstance().getAccountFromNetwork(new GetAccountDetailsRequestListener());
    }

    /**
     * Not cancelable: the only way out is OK, which finishes this activity and opens the app's
     * store listing.
     */
    private void showNewVersionAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.l_new_app_available_title));
        builder.setMessage(getString(R.string.l_new_app_available));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.l_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                Intent intentForGooglePlay = new Intent(Intent.ACTION_VIEW);
                intentForGooglePlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dalravex.wally"));
                startActivity(intentForGooglePlay);
            }
        });
        builder.create().show();
    }

    public void onForgotPassword(View v) {
        Intent intent = new Intent(SplashActivity.this, ResetPasswordActivity.class);
        // Prefills the reset screen with the typed email, trimmed, when the field is not empty.
        if (userNameEditText.getText().length() > 0) {
            intent.putExtra("email_address", userNameEditText.getText().toString().trim());
        }
        startActivity(intent);
    }

    public void showCreateAccount(View v) {
        showLoginView(View.GONE);

        Intent intent = new Intent(SplashActivity.this, CreateAccountActivity.class);
        // CLEAR_TASK with NEW_TASK makes the create-account screen the only activity in its task,
        // removing this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    public void startProductVideo(View v) {
        // Records the button press as an analytics event before opening the product page in a
        // browser.
        AppAnalytics.sendEvent(this, getString(R.string.event_category_ui_action),
                getString(R.string.event_ui_action_button_press), getString(R.string.event_label_learn_more_about_wally));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://product.example/coming-soon/"));
        startActivity(browserIntent);
    }

    /**
     * Shown for a 423 sign-in response; "Reset Password" opens the reset screen with whatever
     * email is currently typed.
     */
    private void showAccountLockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Account locked");
        builder.setMessage("This account has been locked due to too many failed login attempts. Please reset your password to log in.");
        builder.setPositiveButton("Reset Password", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onForgotPassword(null);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For terms, OK fetches the account and any other result shows the login form. For the
        // EULA, OK starts the startup checks and any other result, including backing out, finishes
        // the activity.
        if (requestCode == REQUEST_CODE_TERMS) {
            if (resultCode == Activity.RESULT_OK) {
                getAccount();
            } else {
                showLoginView(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_CODE_EULA) {
            if (resultCode == Activity.RESULT_OK) {
                doStartupChecks();
            } else {
                finish();
            }
        }
    }

    /**
     * On failure, the error is logged, a NoNetworkException is also posted on the bus, and the
     * request is reissued with no delay for as long as the activity runs. On success, a null list
     * does nothing, an empty list opens account setup, and a non-empty list opens the main screen.
     */
    class GetPlacesRequestListener implements RequestListener<ArrayList<Place>> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Crashlytics.logException(spiceException);

            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
            if (mIsRunning) {
                ServiceManager.getInstance().getPlaces(new GetPlacesRequestListener());
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Place> places) {
            if (places != null) {
                if (places.size() > 0) {
                    Intent intent = new Intent(SplashActivity.this, WallyActivity.class);
                    // Reuses the launch intent's extras, so any notification data passes through
                    // to the main screen along with the places.
                    Bundle bundle = getIntent().getExtras();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putSerializable("places", places);
                    intent.putExtras(bundle);
                    // When launched from a notification, cancels it by its id, which is 0 if the
                    // extra is absent.
                    if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("notification") != null) {
                        int notificationId = getIntent().getExtras().getInt("notificationId", 0);
                        NotificationManagerCompat manager = NotificationManagerCompat.from(SplashActivity.this);
                        manager.cancel(notificationId);
                    }
                    // NEW_TASK with CLEAR_TASK plus finish() leaves the main screen alone in its
                    // task, so Back does not return to the splash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, AccountSetupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Failures retry getAccount while the activity runs. A non-null account sets the user identity
     * for analytics and crash reports and then requests the places; a null account ends the chain.
     */
    private class GetAccountDetailsRequestListener implements RequestListener<Account> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
            Crashlytics.logException(spiceException);
            if (mIsRunning) {
                getAccount();
            }
        }

        @Override
        public void onRequestSuccess(Account account) {
            if (account != null) {
                AppAnalytics.setUserId(SplashActivity.this, account.getId());
                Crashlytics.setUserIdentifier(account.getId());
                Crashlytics.setUserEmail(account.getEmail());
                Crashlytics.setUserName(account.getFullName());
                ServiceManager.getInstance().getPlaces(new GetPlacesRequestListener());
            }
        }
    }

    /**
     * A raw RequestListener, so the result arrives as Object and is acted on only if it is a
     * Token.
     */
    class SignInRequestListener implements RequestListener {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mProgressDialog.dismiss();

            try {
                if (spiceException.getCause() != null && spiceException.getCause() instanceof RetrofitError) {

                    RetrofitError retrofitError = (RetrofitError) spiceException.getCause();

                    // Status handling: 401 clears the stored password, so the next launch shows
                    // the form instead of auto sign-in, and shows the generic failure message. 404
                    // shows the same message, 423 opens the locked-account dialog, and any other
                    // status shows the connectivity message.
                    if (retrofitError.getResponse().getStatus() == 401) {
                        PreferenceUtil.getInstance().saveString(SplashActivity.this.getBaseContext(), "password", null);
                        Toast.makeText(getBaseContext(), R.string.str_generic_login_failure_message, Toast.LENGTH_LONG).show();
                    } else if (retrofitError.getResponse().getStatus() == 404) {
                        Toast.makeText(getBaseContext(), R.string.str_generic_login_failure_message, Toast.LENGTH_LONG).show();
                    } else if (retrofitError.getResponse().getStatus() == 423) {
                        showAccountLockedDialog();
                    } else {
                        Toast.makeText(getBaseContext(), R.string.str_check_internet_and_try_again, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Any exception while inspecting the response, such as a missing response object,
                // shows the connectivity message. A cause that is not a RetrofitError shows no
                // toast, but the form still appears below.
                Toast.makeText(getBaseContext(), R.string.str_check_internet_and_try_again, Toast.LENGTH_LONG).show();
            }
            spiceException.printStackTrace();
            showLoginView(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(Object object) {
            // Checked before dismissing, because automatic sign-in never showed the dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (object instanceof Token) {
                String token = ((Token) object).getToken();
                // Hands the token to the spice service for later requests, then persists the
                // verified flag, token and credentials; the credentials stored here are what
                // loggedInBefore reads on the next launch.
                WallyRetrofitSpiceService.setAuthorizationToken(token);
                boolean emailVerified = ((Token) object).getEmailVerified();
                PreferenceUtil.getInstance().saveBoolean(SplashActivity.this.getBaseContext(), "email_verified", emailVerified);
                PreferenceUtil.getInstance().saveString(SplashActivity.this.getBaseContext(), "token", token);
                PreferenceUtil.getInstance().saveString(SplashActivity.this.getBaseContext(), "username", username);
                PreferenceUtil.getInstance().saveString(SplashActivity.this.getBaseContext(), "password", password);
                Crashlytics.setUserEmail(username);
                // A verified user with no accepted-terms date goes to TermsActivity for a result,
                // which onActivityResult handles; one with a date goes straight to the account
                // fetch. An unverified user is sent to the email verification screen, with
                // credentials, in a cleared task.
                if (emailVerified) {
                    if (((Token) object).getAcceptedTermsDate() == null) {
                        Intent intent = new Intent(SplashActivity.this, TermsActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_TERMS, null);
                    } else {
                        getAccount();
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, EmailVerificationActivity.class);
                    intent.putExtra("email_address", username);
                    intent.putExtra("password", password);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }
        }
    }

    /**
     * A failure shows the connectivity dialog, whose retry reruns doStartupChecks. On a permitted
     * version, stored credentials trigger a silent sign-in and otherwise the form appears; a
     * version that is not permitted shows the update dialog. A result that is not a Version is
     * ignored.
     */
    class CheckVersionRequestListener implements RequestListener {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (mIsRunning) {
                showNoConnectivityDialog();
            }
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Object object) {
            if (mIsRunning) {
                if (object instanceof Version) {

                    if (((Version) object).getPermitted()) {
                        if (loggedInBefore()) {
                            mAutoSignIn = true;
                            performSignIn(null);
                        } else {
                            showLoginView(View.VISIBLE);
                        }
                    } else {
                        showNewVersionAvailableDialog();
                    }
                }
            }
        }
    }

    /**
     * A 400 status is shown as "already verified"; any other failure shows the server's message,
     * falling back to the no-connectivity text. Every outcome goes on to the version check.
     */
    private class VerificationListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (NetworkUtil.getStatusCode(spiceException) == 400) {
                Toast.makeText(SplashActivity.this, "Email already Verified", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SplashActivity.this, NetworkUtil.getErrorMessage(spiceException, getString(R.string.l_no_connectivity)), Toast.LENGTH_SHORT).show();
            }
            checkAppVersion();
        }

        @Override
        public void onRequestSuccess(Response response) {
            Toast.makeText(SplashActivity.this, "Email Verified", Toast.LENGTH_SHORT).show();
            checkAppVersion();
        }
    }
}
