/*
 * Deletes one client, by id, through Clients.deleteClient and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Clients;

import retrofit.client.Response;

public class DeleteClientRetrofitRequest extends RetrofitSpiceRequest<Response, Clients> {

    String mClientId;

    public DeleteClientRetrofitRequest(String clientId) {
        super(Response.class, Clients.class);
        mClientId = clientId;
    }

    /**
     * No retry policy is cleared here, so RoboSpice's default policy may repeat the delete after a
     * failure.
     */
    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().deleteClient(mClientId);
    }
}
