/*
 * Builds the account screen and drives its loading and logout. When the view state is restored, it
 * takes the account from the application or fetches it, to show or hide the Nest entry, and it
 * requests places. Only a successful places response starts the contacts request, and both feed
 * the shared mPlaces and mContacts that showContacts rebuilds the rows from. A PLACE_CHANGED bus
 * event repeats the places-then-contacts chain. Logout runs deleteClient, then signOut on its
 * success, then clears stored credentials and restarts at the splash screen; failures of either
 * request repeat the same call.
 */
package com.dalravex.wally.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.ContactsActivity;
import com.dalravex.wally.NestSettingsActivity;
import com.dalravex.wally.ProfileActivity;
import com.dalravex.wally.PropertyActivity;
import com.dalravex.wally.R;
import com.dalravex.wally.SplashActivity;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;
import com.dalravex.wally.util.BusProvider;
import com.dalravex.wally.util.PreferenceUtil;
import com.dalravex.wally.util.events.Event;
import com.dalravex.wally.util.events.EventType;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import retrofit.client.Response;

/**
 * Account screen listing the user's properties with their contacts, a Nest entry and logout.
 * Places load first and contacts after them, so rows are drawn only once both have arrived or
 * one of them has failed.
 */
public class AccountFragment extends Fragment {
    public static final String TAG = "AccountFragment";

    RelativeLayout mProgressBar;
    NestedScrollView mScrollView;
    LinearLayout container;
    ProgressDialog mDialog;
    /**
     * Refilled in place on each successful places response; read by showContacts to build rows and
     * by each row's click handler when it runs.
     */
    Vector<Place> mPlaces = new Vector<>();
    /**
     * Keyed by place id; putAll merges each response in, so ids missing from a newer response keep
     * their older contact lists.
     */
    HashMap<String, ArrayList<Contact>> mContacts = new HashMap<>();
    Button mAddPropertyButton;
    Account mAccount;
    /**
     * Held so the dialog's cancel paths can enable the item again.
     */
    MenuItem mLogoutMenuItem;
    View mNest;

    /**
     * The argument bundle is empty; nothing in this class reads arguments.
     */
    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.account, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_log_out) {
            // Disabled so repeated taps cannot open several confirmations; only cancelling the
            // confirmation (Cancel, Back or a tap outside) enables it again.
            mLogoutMenuItem = item;
            mLogoutMenuItem.setEnabled(false);
            showLogoutConfirmationDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, so PLACE_CHANGED is received even while another
        // screen is on top.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.account_screen));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so mNest and the row container exist before the loaders use
        // them, including the synchronous cached-account path.
        getAccount();
        getPlaces();
    }

    @Subscribe
    public void onPlaceChanged(Event event) {
        // Other event types posted on the bus are ignored.
        if (event.eventType.equals(EventType.PLACE_CHANGED)) {
            getPlaces();
        }
    }

    /**
     * Rebuilds every row from scratch: clears the container, then inflates one row per place. A
     * place with no entry in mContacts shows "None". Without an activity nothing is drawn and the
     * spinner keeps its state.
     */
    private void showContacts() {
        try {
            if (getActivity() != null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                container.removeAllViews();
                for (Place place : mPlaces) {
                    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_property_account, null);
                    setProperty(view, place);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Top margin of 30dp per row, for example 60 px at density 2.0 or 45 px at
                    // density 1.5.
                    params.setMargins(convertDpToPixel(0), convertDpToPixel(30), convertDpToPixel(0), convertDpToPixel(0));
                    container.addView(view, params);
                }

                mProgressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cached account avoids the network; otherwise the listener applies the fetched one later.
     */
    private void getAccount() {
            Account account = WallyApplication.getAccount();
            if (account == null) {
                ServiceManager.getInstance().getAccountFromNetwork(new GetAccountRequestListener());
            } else {
                onAccountDataLoaded(account);
            }
    }
	
	private void getPlaces()
	{
		ServiceManager.getInstance().getPlaces(new GetPlacesRequestListener());
	}
	
	private void getContacts()
	{
		ServiceManager.getInstance().getContacts(new GetContactsRequestListener());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called and the logout item to appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        mScrollView = view.findViewById(R.id.fragment_account_body);
        mProgressBar = view.findViewById(R.id.progressbar_loading);
        // Stays visible until showContacts completes.
        mProgressBar.setVisibility(View.VISIBLE);
        this.container = view.findViewById(R.id.fragment_account_properties_container);
        mNest = view.findViewById(R.id.fragment_account_nest);
        view.findViewById(R.id.item_nest_front).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nestSettingsIntent = new Intent(getActivity(), NestSettingsActivity.class);
                startActivity(nestSettingsIntent);
            }
        });
        ((TextView) view.findViewById(R.id.item_nest_text_label)).setText("Nest");
        mAddPropertyButton = view.findViewById(R.id.fragment_account_button_add_property);
        mAddPropertyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent propertyIntent = new Intent(getActivity(), PropertyActivity.class);
                startActivity(propertyIntent);
            }
        });
        view.findViewById(R.id.fragment_account_textview_header_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

	private void showLogoutConfirmationDialog() {
        try {
            // With no activity these calls throw, which reaches the catch below.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
            builder.setView(view);
            ((TextView) view.findViewById(R.id.dialog_alert_textview_title)).setText("Confirm Logout");
            ((TextView) view.findViewById(R.id.dialog_alert_textview_message)).setText("You will no longer receive push alerts on this device.");
            final AlertDialog dialog = builder.create();
            // Covers Back and taps outside; the Cancel button sets the flag itself because dismiss
            // does not trigger the cancel listener.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mLogoutMenuItem.setEnabled(true);
                }
            });
            ((Button) view.findViewById(R.id.left)).setText("Cancel");
            view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    mLogoutMenuItem.setEnabled(true);
                }
            });
            ((Button) view.findViewById(R.id.right)).setText("Log Out");
            view.findViewById(R.id.right).setVisibility(View.VISIBLE);
            view.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu item stays disabled on this path, since logout ends by restarting
                    // at the splash screen.
                    dialog.dismiss();
                    AppAnalytics.sendEvent(AccountFragment.this, getString(R.string.event_category_ui_action), getString(R.string.event_ui_action_button_press), getString(R.string.event_label_log_out));
                    deleteClient();
                }
            });
            dialog.show();
        } catch(Exception e) {
            // The dialog could not be shown; log out directly instead.
            if (isAdded()) {
                deleteClient();
            }
        }
    }

    private void signOut() {
        ServiceManager.getInstance().signOut(new SignOutRequestListener());
    }

    /**
     * Fills one property row: title, contact summary, suspension icon, and two click targets that
     * open the property editor and the contact list for this place's id. Any exception is printed
     * and leaves the row partly filled.
     */
    private void setProperty(LinearLayout view, final Place place) {
        try {
            ((TextView) view.findViewById(R.id.item_property_account_textview_property_title)).setText(place.getLabel());
            view.findViewById(R.id.item_property_account_property_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent propertyIntent = new Intent(getActivity(), PropertyActivity.class);
                    Bundle args = new Bundle();
                    args.putString("place_id", place.getId());
                    // Evaluated at click time from the current list, so it is false when this is
                    // the only property.
                    args.putBoolean("show_delete", (mPlaces.size() > 1));
                    propertyIntent.putExtras(args);
                    startActivity(propertyIntent);
                }
            });
            StringBuffer buffer = new StringBuffer();

            List<Contact> contacts = mContacts.get(place.getId());
            if (contacts != null && contacts.size() > 0) {
                // Lists at most two contacts, then summarizes the rest.
                for (int i = 0; i < contacts.size() && i <= 3; i++) {
                    // With exactly 3 contacts all three are listed, because this check needs more
                    // than 3; with 5, two names are listed and then "3 more...".
                    if (i == 2 && contacts.size() > 3) {

                        buffer.append(String.format("%d more...", contacts.size() - 2));
                        break;
                    }
                    buffer.append(contacts.get(i).getName());
                    // A non-empty email target marks the contact Primary; a null or empty email
                    // gives Emergency.
                    if (contacts.get(i).getTargets().getEmail() != null && contacts.get(i).getTargets().getEmail().length() > 0)
                        buffer.append("(Primary)");
                    else
                        buffer.append("(Emergency)");
                    buffer.append("\n");
                }
            } else {
                buffer.append("None");
            }

            ((TextView) view.findViewById(R.id.item_property_account_textview_contacts)).setText(buffer.toString());
            view.findViewById(R.id.item_property_contacts_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ContactsActivity.class);
                    intent.putExtra("place_id", place.getId());
                    startActivity(intent);
                }
            });
            // Boolean.TRUE.equals treats a null suspended flag as not suspended.
            view.findViewById(R.id.item_property_account_imageview_alert_status).setVisibility(Boolean.TRUE.equals(place.getSuspended()) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds dp times screen density to the nearest pixel; 30dp at density 1.33 gives 40.
     */
    private int convertDpToPixel(int dp) {
        float density = getActivity().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The places response is the first step; contacts are requested only from its success.
     */
    class GetPlacesRequestListener implements RequestListener<ArrayList<Place>> {
        @Override
        public void onRequestFailure(SpiceException e) {
            e.printStackTrace();

            // Only no-network failures are posted for others to show. Either way the rows loaded
            // before, if any, are drawn again and the spinner ends.
            if (e instanceof NoNetworkException) {
                BusProvider.getInstance().post(e);
            }
            showContacts();
        }

        @Override
        public void onRequestSuccess(ArrayList<Place> places) {
            if (places != null) {
                mPlaces.clear();
                // Collections.copy needs the destination to be at least as long as the source, so
                // setSize first pads with nulls; for example, 4 places give 4 nulls, which the
                // copy then overwrites at indexes 0 to 3.
                mPlaces.setSize(places.size());
                Collections.copy(mPlaces, places);
                // Rows are not drawn here; they wait for the contacts response so each row can
                // show its contacts.
                getContacts();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then removes this device's push client, identified
     * as "gcm:" followed by the device's ANDROID_ID. Each call creates a new dialog in mDialog.
     */
    private void deleteClient() {
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage("Logging out...");
        mDialog.setCancelable(false);
        mDialog.show();
        ServiceManager.getInstance().deleteClient(new DeleteClientRequestListener(),"gcm:"+Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    class GetContactsRequestListener implements RequestListener<HashMap<String, ArrayList<Contact>>> {
        @Override
        public void onRequestFailure(SpiceException e) {
            e.printStackTrace();
            showContacts();
        }

        @Override
        public void onRequestSuccess(HashMap<String, ArrayList<Contact>> map) {
            // A null or empty map, or a detached fragment, draws nothing.
            if (map != null && map.size() > 0 && !isDetached()) {
                mContacts.putAll(map);
                showContacts();
            }
        }
    }

    private void onAccountDataLoaded(Account account) {
        mAccount = account;
        // The Nest entry is visible only when the account holds a Nest token.
        mNest.setVisibility(mAccount.getNestToken() != null ? View.VISIBLE : View.GONE);
    }

    class DeleteClientRequestListener implements RequestListener<Response> {
        @Override
        public void onRequestFailure(SpiceException e) {
            Crashlytics.logException(e);
            // Dismissed first because the retried deleteClient shows a new dialog and replaces
            // mDialog.
            mDialog.dismiss();
            deleteClient();
        }

        @Override
        public void onRequestSuccess(Response response) {
            // Sign-out runs only after the push client is removed; a null response stops the chain
            // with the dialog still showing.
            if (response != null) {
                signOut();
            }
        }
    }

    class SignOutRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException e) {
            e.printStackTrace();
            // Repeated on every failure while the progress dialog keeps showing.
            signOut();
        }

        @Override
        public void onRequestSuccess(Response response) {
            if (response != null) {
                if (mDialog.isShowing())
                    mDialog.dismiss();

                // Nulls the stored username, password, token and push registration id.
                PreferenceUtil.getInstance().saveString(getActivity(), "username", null);
                PreferenceUtil.getInstance().saveString(getActivity(), "password", null);
                PreferenceUtil.getInstance().saveString(getActivity(), "token", null);
                PreferenceUtil.getInstance().saveString(getActivity(), "gcm_property_registration_id", null);

                Intent intent = new Intent(getActivity(), SplashActivity.class);
                // NEW_TASK with CLEAR_TASK starts the splash screen in a fresh task, removing this
                // screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }
    }

    class GetAccountRequestListener implements RequestListener<Account> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the Nest entry keeps the visibility it already has.
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Account account) {
            onAccountDataLoaded(account);
        }
    }
}
