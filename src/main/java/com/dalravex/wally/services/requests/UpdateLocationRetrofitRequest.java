/*
 * Updates a location by sending its JsonObject and id to updateLocation, then returns the raw
 * Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Locations;

import retrofit.client.Response;

public class UpdateLocationRetrofitRequest extends RetrofitSpiceRequest<Response, Locations> {

    String mLocationId;
    JsonObject mLocationJsonObject;

    public UpdateLocationRetrofitRequest(JsonObject locationJsonObject, String locationId) {
        super(Response.class, Locations.class);
        // The constructor takes the JSON before the id, the same order updateLocation receives
        // them. The object is kept by reference, not copied.
        mLocationId = locationId;
        mLocationJsonObject = locationJsonObject;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().updateLocation(mLocationJsonObject, mLocationId);
    }
}
