/*
 * Shows an invite screen whose button opens an email chooser prefilled with a referral message.
 * The message uses the signed-in account's name and an account-specific referral URL. The account
 * is taken from the application's cached copy, or from the network when none is cached, each time
 * the view state is restored. The button's enabled state follows whether an account is present,
 * and each press and each resume are reported to analytics.
 */
package com.dalravex.wally.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.services.WallyURL;

public class ReferralFragment extends Fragment {

    public static final String TAG = "com.dalravex.wally.fragments.ReferralFragment";

    private Account mAccount;

    /**
     * The bundle is empty because the fragment needs no arguments.
     */
    public static ReferralFragment newInstance() {

        ReferralFragment fragment = new ReferralFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("INVITE FRIENDS");

        View view = inflater.inflate(R.layout.fragment_referral, container, false);
        Button inviteButton = view.findViewById(R.id.referral_button);

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppAnalytics.sendEvent(ReferralFragment.this, getString(R.string.event_category_ui_action), getString(R.string.event_ui_action_button_press), getString(R.string.event_label_refer_a_friend));

                // ACTION_SENDTO with a mailto URI that has no recipient offers only apps that
                // handle mailto, and the user picks the recipients there.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","", null));
                i.putExtra(Intent.EXTRA_SUBJECT, getReferralEmailSubject());
                i.putExtra(Intent.EXTRA_TEXT, getReferralEmailBody());
                startActivity(Intent.createChooser(i, "Invite friends using"));

                // The compose screen view is recorded right after the chooser is launched, whether
                // or not an email is sent.
                AppAnalytics.sendScreenView(ReferralFragment.this, getString(R.string.compose_email_referral_screen));
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.global, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppAnalytics.sendScreenView(this, getString(R.string.referral_screen));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The account is looked up every time the view state is restored.
        getAccount();
    }

    private void getAccount() {

        // A cached account is used at once, and a network fetch is made only when none is cached.
        Account account = WallyApplication.getAccount();

        if (account == null)
            ServiceManager.getInstance().getAccountFromNetwork(new GetAccountRequestListener());
        else
            onAccountLoaded(account);
    }

    /**
     * The button is enabled only for a non-null account. The getView check covers a network reply
     * that arrives after the view has been destroyed.
     */
    private void onAccountLoaded(Account account) {

        mAccount = account;
        if (getView() != null) {
            getView().findViewById(R.id.referral_button).setEnabled(account != null);
        }
    }

    /**
     * Subject and body read mAccount, which onAccountLoaded sets.
     */
    private String getReferralEmailSubject() {
        return mAccount.getFullName() + " Invited You to WallyHome";
    }

    private String getReferralEmailBody() {
        // In String.format, %% produces a literal percent sign and %s takes the referral URL for
        // the account id.
        String body = String.format("Hey there!\n\nI’ve been using WallyHome and I thought you might like it. It monitors your home for water leaks, temperature, and humidity to alert you whenever there’s an issue. Once you buy the sensors, the lifetime monitoring service is free.\n\nSign up with this link to get 10%% off your order: %s\n\n", WallyURL.getURLForReferralWithAccountId(mAccount.getId()));
        return body;
    }


    class GetAccountRequestListener implements RequestListener<Account> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failed fetch is only printed, so mAccount and the button's state stay unchanged.
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Account account) {

            onAccountLoaded(account);
        }
    }

}
