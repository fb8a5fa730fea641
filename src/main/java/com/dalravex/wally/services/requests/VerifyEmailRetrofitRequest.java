/*
 * Sends an email address and a verification id to verifyEmail, with retries disabled.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class VerifyEmailRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    JsonObject jsonObject;

    public VerifyEmailRetrofitRequest(String email, String verificationId) {
        super(Response.class, Accounts.class);
        setRetryPolicy(null);
        // The body is assembled once in the constructor with the properties "email" and
        // "verificationId", so repeated runs send identical data.
        jsonObject = new JsonObject();
        jsonObject.addProperty("email", email);
        jsonObject.addProperty("verificationId", verificationId);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().verifyEmail(jsonObject);
    }
}
