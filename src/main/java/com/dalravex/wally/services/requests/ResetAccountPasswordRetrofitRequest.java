/*
 * Requests a password reset for an email address, with retries disabled in the constructor.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class ResetAccountPasswordRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    private String mEmailId;

    public ResetAccountPasswordRetrofitRequest(String emailId) {
        super(Response.class, Accounts.class);
        setRetryPolicy(null);
        mEmailId = emailId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // The body is rebuilt from the stored address on each run, as a JsonObject whose only
        // property is "email".
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", mEmailId);
        return getService().resetPassword(jsonObject);
    }
}
