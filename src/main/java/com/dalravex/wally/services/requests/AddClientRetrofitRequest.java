/*
 * Posts a client JSON object through the Clients Retrofit service as a RoboSpice request and
 * returns the raw Response without converting its body.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Clients;

import retrofit.client.Response;

public class AddClientRetrofitRequest extends RetrofitSpiceRequest<Response, Clients> {

    JsonObject mClientJsonObject;

    public AddClientRetrofitRequest(JsonObject clientJsonObject) {
        super(Response.class, Clients.class);
        mClientJsonObject = clientJsonObject;
    }

    /**
     * Runs on RoboSpice's worker thread; the JSON object is sent as given, and the default retry
     * policy stays in place.
     */
    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().addClient(mClientJsonObject);
    }
}
