/*
 * Drives the app through Robolectric the way a user would, through the inherited host, and checks
 * both the screens shown and the server state held by StandIn. Most tests either start from the
 * launcher or sign in the demo account. newAccount adds a second account whose settings (verified,
 * termsAccepted, locked, places) decide which screen follows sign-in. StandIn.control reads and
 * changes that server state directly, so tests can assert on what the app sent, such as
 * verificationId, failedLogins or the stored tokens. Lost connectivity is simulated by clearing
 * the shadow ConnectivityManager's active network and then putting back the saved one.
 */
package com.dalravex.wally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalravex.wally.testing.AppTest;
import com.dalravex.wally.testing.StandIn;
import com.dalravex.wally.util.Constants;
import com.dalravex.wally.util.PreferenceUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account and session jobs from the launcher against the stand-in: EULA, start-up checks,
 * sign in, create account, e-mail verification, password reset, terms, first-time setup, log out,
 * expired session, the product page; then the refusals those jobs answer with the app's messages.
 */
public class AccountJobsTest extends AppTest {
    /**
     * The second account's credentials; the password passes the app's length check, unlike "short"
     * in the refusal cases.
     */
    private static final String NEW_EMAIL = "new@wally.example";
    private static final String NEW_PASSWORD = "Secret123";

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void acceptingTheEulaOnTheFirstRunLeadsToTheSignInForm() {
        // On the first run the launcher opens the EULA screen before anything else.
        host.launch();
        host.current(EulaActivity.class);
        assertTrue(host.shows("End User License Agreement"));
        host.tap("Continue");
        // Continue switches to the full agreement, loaded from the app's assets.
        assertTrue(host.shows("[web file:///android_asset/eula.html]"));
        host.tap("Accept");
        // The sign-in form only appears after start-up work, so the test waits for it instead of
        // checking at once.
        host.await("the sign-in form", () -> host.current() instanceof SplashActivity && host.shows("Sign In"));
    }

    @Test
    public void startingTheAppAgainSignsInWithTheStoredCredentials() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // Ends every activity, so the next launch is a cold start that has to use the stored
        // username and password.
        host.finishAll();
        host.launch();
        // No form is shown: the launcher goes straight to the main activity.
        host.current(WallyActivity.class);
        host.await("the demo place", () -> host.shows("Home"));
    }

    @Test
    public void theStoredPasswordIsEncryptedAndOneStoredBeforeStillSignsIn() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD);
        // Checked both after this sign-in and again after the relaunch with the older stored form.
        assertPasswordNotReadable(DEMO_PASSWORD);
        // as an earlier version of the app left it: Base64 only
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("password", Base64.encodeToString(DEMO_PASSWORD.getBytes(), Base64.CRLF)).commit();
        // The relaunch has to read the Base64-only value, sign in with it and leave the stored
        // password unreadable again.
        host.finishAll();
        host.launch();
        host.current(WallyActivity.class);
        host.await("the demo place", () -> host.shows("Home"));
        assertPasswordNotReadable(DEMO_PASSWORD);
    }

    @Test
    public void signingInWithTheKeyboardsDoneReachesTheDashboard() {
        launchAndAcceptEula();
        host.type("Email", DEMO_EMAIL);
        EditText password = (EditText) host.find("Password");
        host.type(password, DEMO_PASSWORD);
        // Fires IME_ACTION_DONE on the field, the same path the keyboard's Done key takes, instead
        // of tapping the button.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.current(WallyActivity.class);
        host.await("the demo place's sensors", () -> host.shows("Water Heater"));
        assertTrue(host.shows("DASHBOARD"));
    }

    @Test
    public void creatingAnAccountWaitsForItsEmailVerification() {
        launchAndAcceptEula();
        host.tap("Create Account");
        host.current(CreateAccountActivity.class);
        fillCreateAccount("New User", NEW_EMAIL, NEW_PASSWORD, NEW_PASSWORD);
        // The terms box must be ticked; otherwise the form stops with the terms dialog covered in
        // the refusal test.
        host.tap(host.current().findViewById(R.id.activity_create_checkbox_terms));
        host.tap("Create Account");
        host.current(EmailVerificationActivity.class);
        assertTrue(host.shows(NEW_EMAIL));
        // The new password is stored locally in unreadable form as soon as the account is created.
        assertPasswordNotReadable(NEW_PASSWORD);
        // The server's record shows that the app sent the full name and password and that terms
        // acceptance was recorded, while the address is still unverified.
        JsonObject account = account(NEW_EMAIL);
        assertEquals("New User", account.get("fullName").getAsString());
        assertEquals(NEW_PASSWORD, account.get("password").getAsString());
        assertFalse(account.get("emailVerified").getAsBoolean());
        assertFalse(account.get("acceptedTermsDate").isJsonNull());
    }

    @Test
    public void waitingForVerificationResendsTheMailAndMovesOnOnceVerified() {
        // An unverified account that owns one place named Cabin, so reaching the dashboard shows
        // that name.
        newAccount("{verified: false, places: ['Cabin']}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(EmailVerificationActivity.class);
        // The first id is kept because each send produces a new verificationId; the inequality
        // below proves that Resend asked for another mail.
        String firstId = account(NEW_EMAIL).get("verificationId").getAsString();
        host.tap("Resend email");
        host.await("the mail sent again", () -> host.shows("We sent another verification email to:"));
        // After one resend the button stays disabled.
        assertFalse(host.find("Resend email").isEnabled());
        String secondId = account(NEW_EMAIL).get("verificationId").getAsString();
        assertNotEquals(firstId, secondId);
        // the user opens the new mail's link on another device
        verifyOutside(NEW_EMAIL, secondId);
        // Only the server changed, so the screen has to notice the verification on its own and
        // move on to the dashboard.
        host.current(WallyActivity.class);
        host.await("the account's place", () -> host.shows("Cabin"));
    }

    @Test
    public void theEmailedLinkVerifiesTheAddressAndSignsIn() {
        newAccount("{verified: false, places: ['Cabin']}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(EmailVerificationActivity.class);
        // Delivers the link to the activity in this app that handles it, just as tapping the
        // mail's link would.
        host.start(link(NEW_EMAIL, account(NEW_EMAIL).get("verificationId").getAsString()));
        host.await("the verification", () -> "Email Verified".equals(ShadowToast.getTextOfLatestToast()));
        host.current(WallyActivity.class);
        host.await("the account's place", () -> host.shows("Cabin"));
        assertTrue(account(NEW_EMAIL).get("emailVerified").getAsBoolean());
    }

    @Test
    public void resettingAForgottenPasswordConfirmsTheMailSent() {
        launchAndAcceptEula();
        host.type("Email", DEMO_EMAIL);
        // The address typed here is carried over to the reset screen, which the next assertion
        // checks.
        host.tap("Forgot password?");
        host.current(ResetPasswordActivity.class);
        assertTrue(host.shows(DEMO_EMAIL));
        host.tap(host.current().findViewById(R.id.submitButton));
        host.await("the confirmation", () -> host.shows("we sent you a link to reset your password"));
        // The server-side flag proves that the reset request arrived.
        assertTrue(account(DEMO_EMAIL).get("resetRequested").getAsBoolean());
    }

    @Test
    public void acceptingUpdatedTermsGoesOnToTheDashboard() {
        newAccount("{termsAccepted: false, places: ['Cabin']}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(TermsActivity.class);
        // Continue stays disabled until the acceptance box is ticked.
        assertFalse(host.current().findViewById(R.id.button_continue).isEnabled());
        host.tap("I accept the updated Terms of Use and Privacy Policy");
        host.tap("Continue");
        host.current(WallyActivity.class);
        host.await("the account's place", () -> host.shows("Cabin"));
        // Continuing records the acceptance on the server.
        assertFalse(account(NEW_EMAIL).get("acceptedTermsDate").isJsonNull());
    }

    @Test
    public void firstTimeSetupAddsTheFirstPlaceAndShowsItOnTheDashboard() {
        // With no settings the account owns no place, so sign-in opens the setup screen.
        newAccount("{}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(AccountSetupActivity.class);
        host.tap("Get Started");
        host.type("Place name", "Lake House");
        host.type("ZIP code", "62701");
        host.tap(host.current().findViewById(R.id.fragment_add_place_submit_button));
        host.current(WallyActivity.class);
        host.await("the new place", () -> host.shows("Lake House"));
        // Index 1, because the server's list already holds one place before this test adds the new
        // one.
        JsonObject place = StandIn.state().getAsJsonArray("places").get(1).getAsJsonObject();
        assertEquals("Lake House", place.get("label").getAsString());
        assertEquals("62701", place.getAsJsonObject("fullAddress").get("zip").getAsString());
    }

    @Test
    public void loggingOutFromSettingsClearsTheCredentialsAndShowsTheSignInForm() {
        WallyActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
        openSettings(main);
        // Choosing the log-out item brings up the confirmation whose Log Out button is tapped
        // next.
        host.menu(R.id.action_log_out);
        host.tap("Log Out");
        host.current(SplashActivity.class);
        host.await("the sign-in form", () -> host.shows("Sign In"));
        // Both the stored username and the stored token are removed, and the server keeps no
        // session.
        assertNull(PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "username", null));
        assertNull(PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "token", null));
        assertEquals(0, StandIn.state().getAsJsonObject("tokens").size());
    }

    @Test
    public void anExpiredSessionSignsInAgainFromTheSplashScreen() {
        WallyActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
        StandIn.reset(); // the server forgets every session
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The old token is no longer known to the server, so the app has to sign in again and open
        // a new main activity; comparing with main tells the old and new ones apart.
        host.await("a new sign-in", () -> host.current() instanceof WallyActivity && host.current() != main);
        // The token saved locally must be one that the server issued after the reset.
        String token = PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "token", null);
        assertTrue(StandIn.state().getAsJsonObject("tokens").has(token));
    }

    @Test
    public void learnMoreOpensTheProductPageInABrowser() {
        launchAndAcceptEula();
        host.tap("Learn more about Wally");
        // The Intent that left the app last is the browser launch.
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://product.example/coming-soon/", browser.getDataString());
    }

    // ---- rules and error paths ------------------------------------------------------------------

    @Test
    public void decliningTheEulaEndsTheApp() {
        host.launch();
        host.current(EulaActivity.class);
        // Back on the EULA counts as declining, and afterwards no activity may remain.
        host.back();
        host.await("the app to end", () -> host.current() == null);
    }

    @Test
    public void startUpChecksStopWithoutAConnectionAndForAnAppTooOld() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that connectivity can be restored after its loss is simulated.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Accepting the EULA first makes the relaunch below go straight to the start-up checks.
        launchAndAcceptEula();
        host.finishAll();
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch();
        host.await("the no-connection dialog", () -> host.shows("No Internet Connection"));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Raises the server's minimum version, so the retry gets past the connection check and
        // stops at the version check.
        StandIn.control("POST", "settings", "{minAppVersion: '3.2.1'}");
        host.tap("Try Again");
        host.await("the update dialog", () -> host.shows("Update Required"));
        // The version check runs before sign-in, so the form must not appear.
        assertFalse(host.shows("Sign In"));
        host.tap("OK");
        host.await("the app to end", () -> host.current() == null);
        // OK opens this package's store page, and then the app ends.
        assertEquals("https://play.google.com/store/apps/details?id=com.dalravex.wally",
                host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void signInRefusalsShowTheAppsMessages() {
        // The new account is locked; it is tried last so that it reaches the locked dialog.
        newAccount("{locked: true}");
        launchAndAcceptEula();
        // An address without a dot after the @ is refused by the app itself, so the toast is
        // already there without waiting.
        signInForm("demo@wally", DEMO_PASSWORD);
        assertEquals("Please check username", ShadowToast.getTextOfLatestToast());
        // A password this short is also refused before any request is made.
        signInForm(DEMO_EMAIL, "short");
        assertEquals("Please check password", ShadowToast.getTextOfLatestToast());
        // A wrong password reaches the server, which counts exactly one failed login.
        signInForm(DEMO_EMAIL, "WrongPassword");
        host.await("the refusal", () -> "Incorrect email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account(DEMO_EMAIL).get("failedLogins").getAsInt());
        // Cleared so that the next wait cannot be satisfied by the earlier toast, which has the
        // same text.
        ShadowToast.reset();
        // An unknown address gets the same message as a wrong password.
        signInForm("nobody@wally.example", DEMO_PASSWORD);
        host.await("the refusal", () -> "Incorrect email or password.".equals(ShadowToast.getTextOfLatestToast()));
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.await("the locked dialog", () -> host.shows("Account locked"));
        // The locked dialog offers a reset that carries the address over to the reset screen.
        host.tap("Reset Password");
        host.current(ResetPasswordActivity.class);
        assertTrue(host.shows(NEW_EMAIL));
    }

    @Test
    public void createAccountChecksItsFieldsAndRefusesAKnownAddress() {
        launchAndAcceptEula();
        host.tap("Create Account");
        host.current(CreateAccountActivity.class);
        View create = host.find("Create Account");
        // With every field empty the button is disabled.
        assertFalse(create.isEnabled());
        // Each row holds name, email, password and repeated password, then the dialog text
        // expected; each row breaks one rule, and the last row fails only because the terms box is
        // still unticked.
        String[][] cases = {
                {"New User", "new@wally", NEW_PASSWORD, NEW_PASSWORD, "Invalid email address"},
                {"New User", NEW_EMAIL, "short", "short", "Invalid password"},
                {"New User", NEW_EMAIL, NEW_PASSWORD, "Secret124", "Passwords do not match"},
                {"New User", NEW_EMAIL, NEW_PASSWORD, NEW_PASSWORD, "Terms of Use and Privacy Policy"},
        };
        for (String[] c : cases) {
            fillCreateAccount(c[0], c[1], c[2], c[3]);
            host.tap("Create Account");
            // The expected text doubles as the assertion message, so a failure names its case.
            assertTrue(c[4], host.shows(c[4]));
            // Dismisses the dialog so that the next case starts again from the form.
            host.tap("OK");
        }
        // With the box ticked once, the request for the already-used address goes out.
        host.tap(host.current().findViewById(R.id.activity_create_checkbox_terms));
        fillCreateAccount("Demo Again", DEMO_EMAIL, NEW_PASSWORD, NEW_PASSWORD);
        host.tap("Create Account");
        host.await("the refusal", () -> host.shows("An account already exists with this email address."));
        // The refused request adds nothing, so only the demo account exists.
        assertEquals(1, StandIn.state().getAsJsonArray("accounts").size());
    }

    @Test
    public void verificationScreenNotYouSignsOutAndAUsedLinkSaysSo() {
        newAccount("{verified: false}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(EmailVerificationActivity.class);
        // Not you? signs out, so the stored username is gone.
        host.tap("Not you?");
        host.current(SplashActivity.class);
        host.await("the sign-in form", () -> host.shows("Sign In"));
        assertNull(PreferenceUtil.getInstance().getString(RuntimeEnvironment.getApplication(), "username", null));
        // A link for the demo account, which is already verified, gets the already-verified
        // message and then the sign-in form.
        host.start(link(DEMO_EMAIL, "verify-demo"));
        host.await("the answer", () -> "Email already Verified".equals(ShadowToast.getTextOfLatestToast()));
        host.await("the sign-in form", () -> host.shows("Sign In"));
    }

    @Test
    public void resetPasswordRefusesAnInvalidOrUnknownAddress() {
        launchAndAcceptEula();
        host.tap("Forgot password?");
        host.current(ResetPasswordActivity.class);
        // Without a dot after the @ the app refuses locally with a toast and sends no request.
        host.type("Email", "nobody@wally");
        host.tap(host.current().findViewById(R.id.submitButton));
        assertEquals("Please enter valid email address.", ShadowToast.getTextOfLatestToast());
        // The address is well formed but unknown, so the server refuses and the toast begins with
        // the app's wording.
        host.type((EditText) host.current().findViewById(R.id.email_id), "nobody@wally.example");
        host.tap(host.current().findViewById(R.id.submitButton));
        host.await("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Email Entered Incorrectly."));
        // The screen stays on the reset form.
        assertTrue(host.shows("Enter the email address you use to sign in"));
    }

    @Test
    public void leavingTheTermsUnacceptedReturnsToTheSignInForm() {
        newAccount("{termsAccepted: false}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(TermsActivity.class);
        // Back signs out to the form, and the server's acceptance date stays null.
        host.back();
        host.current(SplashActivity.class);
        host.await("the sign-in form", () -> host.shows("Sign In"));
        assertTrue(account(NEW_EMAIL).get("acceptedTermsDate").isJsonNull());
    }

    @Test
    public void aNoConnectionDialogLeftWithTheBackKeyShowsAgainOnTheNextFailure() {
        newAccount("{termsAccepted: false}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(TermsActivity.class);
        host.tap("I accept the updated Terms of Use and Privacy Policy");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Two rounds, because a dialog dismissed with back must not keep the next failure from
        // showing its own dialog.
        for (int i = 0; i < 2; i++) {
            host.tap("Continue");
            host.await("the no-connection dialog", () -> host.shows("No Internet Connection"));
            // Back is sent to the dialog itself, not to the activity.
            ShadowDialog.getLatestDialog().onBackPressed();
            host.follow();
        }
    }

    @Test
    public void addingTheFirstPlaceChecksNameAndZip() {
        newAccount("{}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(AccountSetupActivity.class);
        host.recreate(); // a rotation: one welcome screen stands
        // Recreating the activity must not add the welcome fragment a second time.
        assertEquals(1, ((ViewGroup) host.current().findViewById(R.id.container)).getChildCount());
        host.tap("Get Started");
        // A name made only of spaces counts as missing.
        host.type("Place name", "  ");
        host.type("ZIP code", "62701");
        host.tap(host.current().findViewById(R.id.fragment_add_place_submit_button));
        assertTrue(host.shows("Property Name is required"));
        host.tap("OK");
        host.type((EditText) host.current().findViewById(R.id.fragment_add_place_name_field), "Lake House");
        // Four digits is not a valid zip code.
        host.type((EditText) host.current().findViewById(R.id.fragment_add_place_zip_field), "6270");
        host.tap(host.current().findViewById(R.id.fragment_add_place_submit_button));
        assertTrue(host.shows("Invalid Zip/Postal Code"));
        // Neither refused submission reached the server, so its list still holds only the place it
        // started with.
        assertEquals(1, StandIn.state().getAsJsonArray("places").size());
    }

    @Test
    public void addingTheFirstPlaceOfflineLetsTheUserSendItAgain() {
        newAccount("{}");
        signInForm(NEW_EMAIL, NEW_PASSWORD);
        host.current(AccountSetupActivity.class);
        host.tap("Get Started");
        host.type("Place name", "Lake House");
        host.type("ZIP code", "62701");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that connectivity can be restored for the second submit.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        host.tap(host.current().findViewById(R.id.fragment_add_place_submit_button));
        // After this dialog the form stays filled, so the same submit can simply be tapped again.
        host.await("the failure", () -> host.shows("There was a problem adding the property. Please try again."));
        host.tap("OK");
        shadowOf(cm).setActiveNetworkInfo(network);
        host.tap(host.current().findViewById(R.id.fragment_add_place_submit_button));
        host.current(WallyActivity.class);
        host.await("the new place", () -> host.shows("Lake House"));
    }

    @Test
    public void backOnTheLogoutConfirmationLeavesLogOutOffered() {
        openSettings(signIn(DEMO_EMAIL, DEMO_PASSWORD));
        // In the settings screen, Log Out asks for confirmation first.
        host.tap("Log Out");
        host.await("the confirmation", () -> host.shows("Confirm Logout"));
        // Back dismisses the dialog without logging out.
        ShadowDialog.getLatestDialog().onBackPressed();
        host.follow();
        // The button still works and asks for confirmation again.
        host.tap("Log Out");
        host.await("the confirmation again", () -> host.shows("Confirm Logout"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** A second account on the server: NEW_EMAIL / NEW_PASSWORD with the given settings. */
    private static void newAccount(String settings) {
        // The settings become the account object, and the fixed address, password and name are
        // added on top, replacing any given.
        JsonObject a = com.google.gson.JsonParser.parseString(settings).getAsJsonObject();
        a.addProperty("email", NEW_EMAIL);
        a.addProperty("password", NEW_PASSWORD);
        a.addProperty("fullName", "New User");
        // Goes through StandIn's control channel, not through the app, so no screen is involved.
        StandIn.control("POST", "accounts", a.toString());
    }

    private static JsonObject account(String email) {
        // Reads the server's current record for one address; callers then check single fields.
        return StandIn.control("GET", "accounts/" + email, null).getAsJsonObject();
    }

    /** Types into the shown sign-in form (after the EULA on a first run) and taps Sign In. */
    private void signInForm(String email, String password) {
        // Launches and accepts the EULA unless the sign-in form is already showing, so the helper
        // works both at the start of a test and between attempts.
        if (!(host.current() instanceof SplashActivity) || !host.shows("Sign In")) {
            launchAndAcceptEula();
        }
        // Fields are found by id rather than by hint, because a field that already holds text no
        // longer shows its hint.
        host.type((EditText) host.current().findViewById(R.id.splash_email_id), email);
        host.type((EditText) host.current().findViewById(R.id.splash_password), password);
        host.tap("Sign In");
    }

    private void fillCreateAccount(String name, String email, String password, String again) {
        // Found by id, so the helper can refill a form that still holds the previous case's text.
        host.type((EditText) host.current().findViewById(R.id.activity_create_account_form_name), name);
        host.type((EditText) host.current().findViewById(R.id.activity_create_account_form_email), email);
        host.type((EditText) host.current().findViewById(R.id.activity_create_account_form_password), password);
        host.type((EditText) host.current().findViewById(R.id.activity_create_account_form_verify_password), again);
    }

    /** The verification link of the e-mail, opened on this phone. */
    private static Intent link(String email, String verificationId) {
        // The address and id are URL-encoded so that characters such as @ or + survive the query
        // string.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.webapp.example/verify?email="
                + Uri.encode(email) + "&verificationId=" + Uri.encode(verificationId)));
        // Resolves this app's handler for the link and targets it directly, so the Intent opens
        // inside the app.
        link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
                .activityInfo.getComponentName());
        return link;
    }

    /** The verification link opened elsewhere: the web page's request to the backend. */
    private static void verifyOutside(String email, String verificationId) {
        try {
            // Calls the backend directly over HTTPS, as the web page would, without going through
            // the app.
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                    new java.net.URL("https://api.backend.example/v3/accounts/verify").openConnection();
            c.setRequestMethod("PUT");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            JsonObject body = new JsonObject();
            body.addProperty("email", email);
            body.addProperty("verificationId", verificationId);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Any status other than 200 fails the test.
            assertEquals(200, c.getResponseCode());
        } catch (java.io.IOException e) {
            // Turning the I/O error into an AssertionError fails the test without a throws clause
            // on the callers.
            throw new AssertionError(e);
        }
    }

    private void openSettings(WallyActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings is opened through the navigation menu's item without opening the drawer; the
        // upper-case title marks the screen.
        host.await("the settings screen", () -> host.shows("SETTINGS"));
    }
}
