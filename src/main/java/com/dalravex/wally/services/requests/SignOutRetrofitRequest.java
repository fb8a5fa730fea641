/*
 * Signs out by sending the current authorization token through the SignIn interface.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.WallyRetrofitSpiceService;
import com.dalravex.wally.services.interfaces.SignIn;

import retrofit.client.Response;

public class SignOutRetrofitRequest extends RetrofitSpiceRequest<Response, SignIn> {

    public SignOutRetrofitRequest() {
        super(Response.class, SignIn.class);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // The token is read from WallyRetrofitSpiceService when the request runs, not when it is
        // built.
        return getService().signOut(WallyRetrofitSpiceService.getAuthorizationToken());
    }
}
