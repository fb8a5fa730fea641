/*
 * Creates a place from a JSON body through Places.createPlace; retries are disabled, so a failed
 * request is not resent.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Places;

import retrofit.client.Response;

public class AddPlaceRetrofitRequest extends RetrofitSpiceRequest<Response, Places> {

    private JsonObject mPlaceJsonObject;

    public AddPlaceRetrofitRequest(JsonObject placeJsonObject) {
        super(Response.class, Places.class);
        mPlaceJsonObject = placeJsonObject;
        setRetryPolicy(null);
    }

    /**
     * Returns the raw Response, which leaves reading the status or body to the caller.
     */
    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().createPlace(mPlaceJsonObject);
    }
}
