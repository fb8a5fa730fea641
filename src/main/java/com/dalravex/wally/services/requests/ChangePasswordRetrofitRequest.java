/*
 * Sends a password-change body to Accounts.changePassword with retries off and returns the raw
 * Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class ChangePasswordRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    /**
     * Package-private field that holds the body exactly as the caller built it; nothing here
     * checks its contents.
     */
    JsonObject mBody;

    public ChangePasswordRetrofitRequest(JsonObject body) {
        super(Response.class, Accounts.class);
        mBody = body;
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().changePassword(mBody);
    }
}
