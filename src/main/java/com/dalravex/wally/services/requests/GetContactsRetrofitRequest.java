/*
 * Loads all contacts as a map from string keys to lists of Contact through Contacts.getContacts,
 * using the default retry policy.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Contact;
import com.dalravex.wally.services.interfaces.Contacts;

import java.util.ArrayList;
import java.util.HashMap;

public class GetContactsRetrofitRequest extends RetrofitSpiceRequest<HashMap<String, ArrayList<Contact>>, Contacts> {

    @SuppressWarnings("unchecked")
    public GetContactsRetrofitRequest() {
        // Erasure makes this HashMap.class; the unchecked cast gives it the generic type the
        // superclass requires.
        super((Class<HashMap<String, ArrayList<Contact>>>) new HashMap<String, ArrayList<Contact>>().getClass(), Contacts.class);
    }

    @Override
    public HashMap<String, ArrayList<Contact>> loadDataFromNetwork() throws Exception {
        return getService().getContacts();
    }
}
