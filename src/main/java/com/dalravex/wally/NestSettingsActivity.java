/*
 * Shows whether the signed-in account is linked to a Nest account and lets the user unlink it.
 * Every start fetches the account; GetAccountRequestListener stores it in mAccount and calls
 * updateView, which shows the unlink button only while the account holds a Nest token. The button
 * opens a confirmation dialog, and confirming sends the unlink request and disables the button. A
 * successful unlink clears the token on the stored account and runs updateView again, which hides
 * the button.
 */
package com.dalravex.wally;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;

import retrofit.client.Response;

public class NestSettingsActivity extends AuthenticatedActivity {

    /**
     * Account from the most recent successful fetch, null until then; updateView reads it without
     * a null check, so it may only run once this is set.
     */
    Account mAccount;

    TextView mLabel;
    Button mUnlinkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nest_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is used unchecked and relies on the toolbar installed just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("NEST SETTINGS");

        mUnlinkButton = findViewById(R.id.activity_nest_settings_unlink_button);
        mLabel = findViewById(R.id.activity_nest_settings_label);

        // A click only opens the confirmation dialog; the unlink request itself is sent from the
        // dialog's button.
        mUnlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnlinkNestConfirmationDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The toolbar's up arrow is routed to onBackPressed so it leaves the screen the same way
        // the back key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches on every start, not just on create, so coming back to this screen reflects the
        // current link state.
        ServiceManager.getInstance().getAccountFromNetwork(new GetAccountRequestListener());
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppAnalytics.sendScreenView(this, getString(R.string.account_nest_screen));
    }

    private void showUnlinkNestConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Unlink Nest Account?");
        builder.setMessage("Wally will no longer work with Nest.");

        // The positive button carries the label "No" and only dismisses; the unlink is wired to
        // the negative button labelled "Yes" below.
        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlinkNest();
                // Disabled at once so further taps do nothing while the request runs; it is
                // re-enabled only when updateView later finds a token.
                mUnlinkButton.setEnabled(false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void unlinkNest() {
        ServiceManager.getInstance().unlinkNestFromAccount(new UnlinkNestFromAccountRequestListener());

        // The analytics event goes out when the request is issued, whether or not the unlink later
        // succeeds.
        AppAnalytics.sendEvent(this, getString(R.string.event_category_ui_action), getString(R.string.event_ui_action_button_press), getString(R.string.event_label_unlink_nest_account));
    }

    /**
     * A non-null token shows and re-enables the button; a null token hides it (GONE) without
     * touching its enabled state.
     */
    private void updateView() {

        if (mAccount.getNestToken() != null) {
            mUnlinkButton.setEnabled(true);
            mUnlinkButton.setVisibility(View.VISIBLE);

            mLabel.setText("Your account is linked to a Nest account.");
        } else {
            mUnlinkButton.setVisibility(View.GONE);

            mLabel.setText("Your account is not linked to a Nest account.");
        }
    }

    class GetAccountRequestListener implements RequestListener<Account> {

        /**
         * On a failed fetch, mAccount and the screen are left as they were.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Account account) {
            mAccount = account;

            updateView();
        }
    }

    class UnlinkNestFromAccountRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();

            // Only no-network failures are posted to the BusProvider bus; other failures are just
            // printed, and in both cases the button stays disabled.
            if (spiceException instanceof NoNetworkException) {
                BusProvider.getInstance().post(spiceException);
            }
        }

        @Override
        public void onRequestSuccess(Response response) {
            // A null response is ignored: no toast, the token is kept and the view is not
            // refreshed.
            if (response != null) {

                Toast.makeText(NestSettingsActivity.this, "Unlinked.", Toast.LENGTH_SHORT).show();

                // The token is cleared locally rather than refetched, which is enough for
                // updateView to hide the button.
                mAccount.setNestToken(null);

                updateView();
            }
        }
    }
}
