/*
 * Deletes a contact, by id, through Contacts.deleteContact on RoboSpice's worker thread.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Contacts;

import retrofit.client.Response;

public class DeleteContactRetrofitRequest extends RetrofitSpiceRequest<Response, Contacts> {

    private String mContactId;

    public DeleteContactRetrofitRequest(String contactId) {
        super(Response.class, Contacts.class);
        mContactId = contactId;
        // Clearing the retry policy allows only one attempt, so an error reaches the caller
        // instead of being retried.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
            return getService().deleteContact(mContactId);
    }
}
