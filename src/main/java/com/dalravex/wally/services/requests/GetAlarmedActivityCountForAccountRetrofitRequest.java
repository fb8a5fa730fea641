/*
 * Fetches the count of alarmed activities across the account from Accounts.getAlarmedActivityCount
 * and returns it as a Count model.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Count;
import com.dalravex.wally.services.interfaces.Accounts;

public class GetAlarmedActivityCountForAccountRetrofitRequest extends RetrofitSpiceRequest<Count, Accounts> {

    public GetAlarmedActivityCountForAccountRetrofitRequest() {
        super(Count.class, Accounts.class);
    }

    /**
     * No argument is sent, unlike the per-place variant, which passes a place id.
     */
    @Override
    public Count loadDataFromNetwork() throws Exception {
        return getService().getAlarmedActivityCount();
    }
}
