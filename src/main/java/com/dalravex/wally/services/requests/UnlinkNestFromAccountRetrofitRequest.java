/*
 * Calls unlinkNestFromAccount with no arguments and returns the raw Response. Retries are
 * disabled, so a failure surfaces after one attempt.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class UnlinkNestFromAccountRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    public UnlinkNestFromAccountRetrofitRequest() {
        super(Response.class, Accounts.class);
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().unlinkNestFromAccount();
    }
}
