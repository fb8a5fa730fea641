/*
 * Creates a location for a place by passing the location JSON and the place id to
 * Locations.createLocation on RoboSpice's background thread, then returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Locations;

import retrofit.client.Response;

public class AddLocationRetrofitRequest extends RetrofitSpiceRequest<Response, Locations> {

    private JsonObject mLocationJsonObject;
    private String mPlaceId;

    public AddLocationRetrofitRequest(String placeId, JsonObject locationJsonObject) {
        super(Response.class, Locations.class);
        mLocationJsonObject = locationJsonObject;
        mPlaceId = placeId;
        // Retries are disabled, so each execution attempts the create only once.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // The service takes the body first and the place id second, the reverse of the
        // constructor's order.
        return getService().createLocation(mLocationJsonObject, mPlaceId);
    }
}
