/*
 * Creates a contact under a place: the place id and the contact JSON are kept until RoboSpice
 * calls loadDataFromNetwork, which passes both to Contacts.addContact.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Contacts;

import retrofit.client.Response;

public class AddContactRetrofitRequest extends RetrofitSpiceRequest<Response, Contacts> {

    private JsonObject mContactJsonObject;
    private String mPlaceId;

    public AddContactRetrofitRequest(String placeId, JsonObject contactJsonObject) {
        super(Response.class, Contacts.class);
        mContactJsonObject = contactJsonObject;
        mPlaceId = placeId;
        // A null retry policy turns off retries, so a failed create is reported once rather than
        // being sent again.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().addContact(mPlaceId, mContactJsonObject);
    }
}
