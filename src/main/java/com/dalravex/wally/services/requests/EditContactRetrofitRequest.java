/*
 * Updates an existing contact: the contact id and the replacement JSON are stored, then passed, id
 * first, to Contacts.editContact, with retries disabled.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Contacts;

import retrofit.client.Response;

public class EditContactRetrofitRequest extends RetrofitSpiceRequest<Response, Contacts> {

    private JsonObject mContactJsonObject;
    private String mContactId;

    public EditContactRetrofitRequest(String contactId, JsonObject contactJsonObject) {
        super(Response.class, Contacts.class);
        mContactJsonObject = contactJsonObject;
        mContactId = contactId;
        setRetryPolicy(null);
    }

    /**
     * The raw Response is returned so the caller can check the outcome itself.
     */
    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().editContact(mContactId, mContactJsonObject);
    }
}
