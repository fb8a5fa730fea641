/*
 * Asks the Accounts service to resend a verification email, with retries disabled.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class ResendVerificationEmailRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    private JsonObject jsonObject;

    public ResendVerificationEmailRetrofitRequest(String emailId) {
        super(Response.class, Accounts.class);
        // The body is built here as an object with a single "email" property, so every run of this
        // instance sends the same payload.
        jsonObject = new JsonObject();
        jsonObject.addProperty("email", emailId);
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().resendVerificationEmail(jsonObject);
    }
}
