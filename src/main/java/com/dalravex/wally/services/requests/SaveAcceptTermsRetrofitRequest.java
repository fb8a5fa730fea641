/*
 * Posts the caller's accept-terms JsonObject to the Accounts service and returns the raw Response.
 * The object is not copied, so edits made before the request runs are what gets sent.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class SaveAcceptTermsRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    private JsonObject body;

    public SaveAcceptTermsRetrofitRequest(JsonObject acceptTermsJsonObject) {
        super(Response.class, Accounts.class);
        body = acceptTermsJsonObject;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().saveAcceptTerms(body);
    }
}
