/*
 * Loads the contacts of one place as a list of Contact from Contacts.getContactsByPlace, with
 * retries disabled.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.services.interfaces.Contacts;

import java.util.ArrayList;

public class GetContactsByPlaceRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Contact>, Contacts> {

    private String mPlaceId;

    @SuppressWarnings("unchecked")
    public GetContactsByPlaceRetrofitRequest(String placeId) {
        // The erased ArrayList class is cast to Class<ArrayList<Contact>> to satisfy the
        // constructor; at run time it is just ArrayList.class.
        super((Class<ArrayList<Contact>>) new ArrayList<Contact>().getClass(), Contacts.class);
        mPlaceId = placeId;
        setRetryPolicy(null);
    }

    @Override
    public ArrayList<Contact> loadDataFromNetwork() throws Exception {
        return getService().getContactsByPlace(mPlaceId);
    }
}
