/*
 * Registers a new account by posting a JSON body through Accounts.createAccount and returns the
 * raw Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class CreateAccountRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    JsonObject mAccountJsonObject;

    public CreateAccountRetrofitRequest(JsonObject accountJsonObject) {
        super(Response.class, Accounts.class);
        mAccountJsonObject = accountJsonObject;
        // With a null retry policy the call is tried only once, so a network failure does not
        // cause the same account body to be sent again.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().createAccount(mAccountJsonObject);
    }
}
