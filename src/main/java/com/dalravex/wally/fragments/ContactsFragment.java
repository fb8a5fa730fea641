/*
 * Shows the contacts for one place, split into a section for contacts with an email and a section
 * for those without. Three loads run independently: contacts by place, the account (from
 * WallyApplication's cache or the network) and the place. Each callback stores its data, sets its
 * flag and calls showContacts, which renders only once all three flags are set and an activity is
 * present. Loads start in onViewStateRestored, so they run every time the view is created,
 * including on return from the add and edit screens. The add buttons and row edit buttons replace
 * this fragment in R.id.container and add the transaction to the back stack.
 */
package com.dalravex.wally.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * Fragment class to display and manage contacts for a property
 */
public class ContactsFragment extends Fragment {
    private LinearLayout mContactsContainer;
    private ProgressBar mProgressBar;
    private LinearLayout mEmergencyContactsContainer;
    private LinearLayout mPrimaryContactsContainer;
    private TextView mPrimaryContactsContainerHeader;
    private TextView mEmergencyContactsContainerHeader;
    private LinearLayout mAddMeContainer;
    private TextView mAddMeTextView;
    private Button mAddMeButton;
    private Account mAccount;
    private Place mPlace;
    private String mPlaceId;
    /**
     * Refilled in place on every contacts load. Its size drives the 10-contact limit and whether
     * the add-yourself prompt shows.
     */
    private Vector<Contact> mContacts = new Vector<>();
    /**
     * The three flags are set by the loads and never cleared. On a later reload, each callback
     * therefore re-renders immediately with whatever the other two fields still hold.
     */
    private boolean accountIsLoaded = false;
    private boolean placeIsLoaded = false;
    private boolean contactsIsLoaded = false;

    public ContactsFragment() {
        // Required empty public constructor
    }

    /**
     * @param placeId - The id of the place these contacts belong to
     * @return a fragment instance
     */
    public static ContactsFragment newInstance(String placeId) {

        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString("place_id", placeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments mPlaceId stays null, and that null is passed to every request and
            // new fragment.
            mPlaceId = getArguments().getString("place_id");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu is requested here, after the activity exists, together with the up
        // arrow on the support action bar.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.global, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        mProgressBar = view.findViewById(R.id.fragment_contacts_progress);
        // Spinner shown and content hidden until showContacts has all three results.
        mProgressBar.setVisibility(View.VISIBLE);

        mContactsContainer = view.findViewById(R.id.fragment_contacts_container);
        mContactsContainer.setVisibility(View.GONE);

        mEmergencyContactsContainer = view.findViewById(R.id.fragment_contacts_emergency_container);
        mPrimaryContactsContainer = view.findViewById(R.id.fragment_contacts_primary_container);

        mPrimaryContactsContainerHeader = view.findViewById(R.id.fragment_contacts_primary_container_header);
        mEmergencyContactsContainerHeader = view.findViewById(R.id.fragment_contacts_emergency_container_header);

        mAddMeContainer = view.findViewById(R.id.fragment_contacts_add_self_container);
        mAddMeTextView = view.findViewById(R.id.fragment_contacts_add_me_textview);
        mAddMeButton = view.findViewById(R.id.fragment_contacts_add_me_button);
        // The add-yourself shortcut opens AddContactFragment prefilled with the account's name,
        // email and phone, which are read from mAccount at tap time.
        mAddMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, AddContactFragment.newInstance(
                        mPlaceId,
                        mAccount.getFullName(),
                        mAccount.getEmail(),
                        mAccount.getPhone()
                ), "com.dalravex.wally.fragments.AddContactFragment"
                );
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        view.findViewById(R.id.fragment_contacts_button_add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 10 or more contacts a toast blocks adding. Example: with 9 contacts the add
                // screen opens; with 10 it does not.
                if (mContacts.size() >= 10) {
                    Toast.makeText(getActivity(), "Too many contacts. Please remove one before adding another.", Toast.LENGTH_SHORT).show();
                } else {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, AddContactFragment.newInstance(
                            mPlaceId
                    ), "com.dalravex.wally.fragments.AddContactFragment"
                    );
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("CONTACTS");
        AppAnalytics.sendScreenView(this, getString(R.string.account_place_contacts_screen));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs on each view creation with or without saved state, so all three loads restart
        // every time. A cached account renders synchronously from within getAccount.
        getContacts();
        getAccount();
        getPlace();
    }

    /**
     * Display contact data
     */
    private void showContacts() {

        final Activity activity = getActivity();

        if (accountIsLoaded && placeIsLoaded && contactsIsLoaded && activity != null) {
            // Both sections are emptied and their headers hidden first, so a re-render never
            // duplicates rows. A header reappears only when a row is added under it.
            mPrimaryContactsContainer.removeAllViews();
            mEmergencyContactsContainer.removeAllViews();
            mPrimaryContactsContainerHeader.setVisibility(View.INVISIBLE);
            mEmergencyContactsContainerHeader.setVisibility(View.INVISIBLE);

            // With no contacts, the prompt names the place using mPlace's label inside HTML bold
            // tags.
            if (mContacts.size() > 0) {
                mAddMeContainer.setVisibility(View.GONE);
            } else {
                mAddMeTextView.setText(Html.fromHtml("Add a contact to <b>" + mPlace.getLabel() + "</b> to begin receiving text or email alerts."));
                mAddMeContainer.setVisibility(View.VISIBLE);
            }

            if (null != mContacts) {
                for (final Contact contact : mContacts) {
                    // Row text is the name, then the email line if present, then SMS with
                    // "(text)", then phone with "(voice)" on its own line. Empty values and the
                    // literal string "null" count as absent. Example: name "Ann", no email, SMS
                    // "555", tel "" gives "Ann\n555 (text)".
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(contact.getName());
                    buffer.append("\n");

                    if (contact.getTargets().getEmail() != null) {
                        buffer.append(contact.getTargets().getEmail());
                        buffer.append("\n");
                    }

                    String smsValue = contact.getTargets().getSms();

                    if (smsValue != null && smsValue.length() > 0 && !smsValue.equals("null")) {
                        buffer.append(
                                contact.getTargets().getSms() + " (text)"
                        );
                    }

                    String telValue = contact.getTargets().getTel();

                    if (telValue != null && telValue.length() > 0 && !telValue.equals("null")) {
                        buffer.append("\n");
                        buffer.append(
                                contact.getTargets().getTel() + " (voice)"
                        );
                    }

                    // A non-empty rapid-response target marks the contact as not editable here;
                    // its edit button is hidden below.
                    String rapidResponseValue = contact.getTargets().getRapidResponse();
                    boolean isRapidResponseContact = false;
                    if (rapidResponseValue != null && rapidResponseValue.length() > 0 && !rapidResponseValue.equals("null")) {
                        isRapidResponseContact = true;
                    }

                    View rowView = activity.getLayoutInflater().inflate(R.layout.item_contact, null);

                    TextView contactTextView = rowView.findViewById(R.id.item_contact_textview_contact);
                    contactTextView.setText(buffer.toString());

                    rowView.findViewById(R.id.item_contact_button_edit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.container, EditContactFragment.newInstance(contact, mPlaceId), "EditContactFragment");
                            ft.addToBackStack(null);
                            ft.commit();

                        }
                    });

                    rowView.findViewById(R.id.item_contact_button_edit).setVisibility(isRapidResponseContact ? View.GONE : View.VISIBLE);

                    // Having an email is what places a row in the primary section; rows without an
                    // email go to the emergency section.
                    if (contact.getTargets().getEmail() != null) {
                        mPrimaryContactsContainer.addView(rowView);
                        mPrimaryContactsContainerHeader.setVisibility(View.VISIBLE);
                    } else {
                        mEmergencyContactsContainer.addView(rowView);
                        mEmergencyContactsContainerHeader.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Reached only after the full render, so the spinner stays up while any load is
            // missing.
            mProgressBar.setVisibility(View.GONE);
            mContactsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void getContacts() {
        ServiceManager.getInstance().getContactsByPlace(new GetContactsRequestListener(), mPlaceId);
    }

    private void getAccount() {

        // A cached account skips the network and calls onAccountDataLoaded at once.
        Account account = WallyApplication.getAccount();
        if (account == null) {
            ServiceManager.getInstance().getAccountFromNetwork(new GetAccountRequestListener());
        } else {
            onAccountDataLoaded(account);
        }
    }

    private void onAccountDataLoaded(Account account) {
        mAccount = account;
        accountIsLoaded = true;
        showContacts();
    }

    private void getPlace() {
        ServiceManager.getInstance().getPlace(new GetPlaceRequestListener(), mPlaceId);
    }

    class GetPlaceRequestListener implements RequestListener<Place> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Place place) {

            // Failure only logs, so placeIsLoaded keeps its previous value and a first load stays
            // on the spinner. Results are ignored once the fragment is detached.
            if (place != null && !isDetached()) {
                mPlace = place;
                placeIsLoaded = true;
                showContacts();
            }
        }
    }

    class GetAccountRequestListener implements RequestListener<Account> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            spiceException.printStackTrace();
        }

        @Override
        public void onRequestSuccess(Account account) {

            if (account != null && !isDetached()) {
                onAccountDataLoaded(account);
            }
        }
    }

    private class GetContactsRequestListener implements RequestListener<ArrayList<Contact>> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

            spiceException.printStackTrace();

            // A failed contacts load shows a toast and leaves the screen when still attached.
            if (ContactsFragment.this.isAdded()) {
                Toast.makeText(getActivity(), "Error getting contacts, Please try again.", Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }

        @Override
        public void onRequestSuccess(ArrayList<Contact> contacts) {

            // Collections.copy requires the destination to be at least as long as the source,
            // hence the clear and then setSize. Example: 3 results, so setSize(3) gives three null
            // slots, and the copy overwrites them. A null or empty result leaves the list empty.
            mContacts.clear();

            if (null != contacts && contacts.size() > 0) {
                mContacts.setSize(contacts.size());
                Collections.copy(mContacts, contacts);
            }

            // The flag is set even when detached; only the render needs the fragment to be added.
            contactsIsLoaded = true;

            if (isAdded()) {
                showContacts();
            }
        }
    }

}
