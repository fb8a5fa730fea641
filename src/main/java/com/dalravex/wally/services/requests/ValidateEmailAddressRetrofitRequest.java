package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Validation;

import retrofit.client.Response;

/**
 * The result type is retrofit.client.Response, like the other requests, so callers receive the
 * raw answer.
 */
public class ValidateEmailAddressRetrofitRequest extends RetrofitSpiceRequest<Response, Validation> {

    private String emailAddress;

    public ValidateEmailAddressRetrofitRequest(String emailAddress) {
        super(Response.class, Validation.class);
        // A null retry policy reports a failed validation once, without retries.
        setRetryPolicy(null);
        this.emailAddress = emailAddress;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().validateEmail(emailAddress);
    }
}
