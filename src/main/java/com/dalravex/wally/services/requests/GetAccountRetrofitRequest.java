/*
 * Fetches the account from Accounts.getAccount and, when one comes back, stores it in
 * WallyApplication before returning it.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.WallyApplication;
import com.dalravex.wally.model.Account;
import com.dalravex.wally.services.interfaces.Accounts;

public class GetAccountRetrofitRequest extends RetrofitSpiceRequest<Account, Accounts> {

    public GetAccountRetrofitRequest() {
        super(Account.class, Accounts.class);
        setRetryPolicy(null);
    }

    @Override
    public Account loadDataFromNetwork() throws Exception {
        Account account = getService().getAccount();
        // The null check keeps an empty response from overwriting the account already stored; the
        // null is still returned to the caller.
        if (account != null)
            WallyApplication.setAccount(account);
        return account;
    }
}
