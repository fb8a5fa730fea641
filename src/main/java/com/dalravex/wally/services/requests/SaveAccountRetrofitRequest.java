/*
 * Saves account data by posting the given JsonObject through the Accounts interface. It returns
 * Retrofit's raw Response, and status checks are left to the listener.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Accounts;

import retrofit.client.Response;

public class SaveAccountRetrofitRequest extends RetrofitSpiceRequest<Response, Accounts> {

    private JsonObject mAccount;

    public SaveAccountRetrofitRequest(JsonObject accountJson) {
        super(Response.class, Accounts.class);
        mAccount = accountJson;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().saveAccount(mAccount);
    }
}
