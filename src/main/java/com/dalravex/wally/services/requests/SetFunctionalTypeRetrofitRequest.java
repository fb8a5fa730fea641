/*
 * Sets the functional type of a location by sending the given JsonObject through the Locations
 * interface.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Locations;

import retrofit.client.Response;

public class SetFunctionalTypeRetrofitRequest extends RetrofitSpiceRequest<Response, Locations> {

    String mLocationId;
    JsonObject functionalTypeJsonObject;

    public SetFunctionalTypeRetrofitRequest(JsonObject functionalTypeJson, String locationId) {
        super(Response.class, Locations.class);
        // The constructor takes the JSON first and the location id second, and loadDataFromNetwork
        // passes them to setFunctionalType in that same order.
        mLocationId = locationId;
        functionalTypeJsonObject = functionalTypeJson;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().setFunctionalType(functionalTypeJsonObject, mLocationId);
    }
}
