/*
 * Adds a new contact to a place by reusing the edit-contact screen and changing only how it is set
 * up and saved. unpackIntentData builds a fresh Contact from the arguments given to newInstance.
 * saveContact sends that contact as JSON, and AddContactRequestListener turns the server's status
 * code into an alert or, on success, posts a change event and goes back.
 */
package com.dalravex.wally.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.R;
import com.dalravex.wally.analytics.AppAnalytics;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.model.Targets;
import com.dalravex.wally.services.ServiceManager;

import java.net.HttpURLConnection;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddContactFragment extends EditContactFragment {

    public static final String TAG = "com.dalravex.wally.fragments.AddContactFragment";
    
    public static AddContactFragment newInstance(String placeId) {
        AddContactFragment fragment = new AddContactFragment();
        Bundle args = new Bundle();
        args.putString("place_id", placeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Prefills name, email and phone; any of them may be null and is passed through into the
     * Contact unchanged.
     */
    public static AddContactFragment newInstance(String placeId, String fullname, String emailAddress, String phoneNumber) {
        AddContactFragment fragment = new AddContactFragment();
        Bundle args = new Bundle();
        args.putString("place_id", placeId);
        args.putString("full_name", fullname);
        args.putString("email_address", emailAddress);
        args.putString("phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public AddContactFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalytics.sendScreenView(this, getString(R.string.account_place_add_contact_screen));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("ADD CONTACT");
    }
    
    @Override
    public void unpackIntentData() {
        String name = null;
        String emailAddress = null;
        String phoneNumber = null;
        if (getArguments() != null) {
            // mPlaceId is only assigned when arguments exist; otherwise it keeps its current
            // value.
            mPlaceId = getArguments().getString("place_id");
            name = getArguments().getString("full_name");
            emailAddress = getArguments().getString("email_address");
            phoneNumber = getArguments().getString("phone_number");
        }

        // A new Contact is built on every call, so earlier edits to mContact are replaced.
        mContact = new Contact();
        mContact.setPlaceId(mPlaceId);
        mContact.setName(name);

        Targets targets = new Targets();
        targets.setEmail(emailAddress);
        targets.setSms(phoneNumber);
        mContact.setTargets(targets);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // INVISIBLE keeps the delete control's space in the layout while hiding it.
        mDeleteContact.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    protected void saveContact() {
        Gson gson = new Gson();

        // The contact is serialized with Gson and parsed back into a JsonObject tree, which is the
        // form addContact takes.
        JsonObject contactJson = new JsonParser().parse(gson.toJson(mContact)).getAsJsonObject();

        ServiceManager.getInstance().addContact(new AddContactRequestListener(), mPlaceId, contactJson);
    }
    
    private class AddContactRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (isAdded()) {
                // Resets the update item's title and enables it again so the user can retry.
                mUpdateMenuItem.setTitle("Update");
                mUpdateMenuItem.setEnabled(true);
                try {
                    // Throws if the cause is not a RetrofitError or has no response; the catch
                    // below then shows the generic message.
                    int statusCode = ((RetrofitError) spiceException.getCause()).getResponse().getStatus();
                    // Example: 400 gives the invalid-email alert, 403 the contact-limit alert, 409
                    // the duplicate-name alert, and any other code the generic failure.
                    if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        showErrorAlertDialog("Invalid Email", "Please enter a valid email address.");
                    } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        showErrorAlertDialog("Too many contacts", "You have exceeded the limit of 10 contacts per property.");
                    } else if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                        showErrorAlertDialog("Failed", "A contact with that name already exists.");
                    } else {
                        showErrorAlertDialog("Failed", "There was a problem updating the contact information.");
                    }
                } catch (Throwable t) {
                    showErrorAlertDialog("Failed", "There was a problem updating the contact information.");

                }
            }
        }

        @Override
        public void onRequestSuccess(Response contact) {
            // A null response is ignored. Otherwise the change event is posted even if the
            // fragment is gone, but going back happens only while it is added.
            if (contact != null) {
                postChangeEvent();
                if (isAdded()) {
                    getActivity().onBackPressed();
                }
            }
        }
    }
}
