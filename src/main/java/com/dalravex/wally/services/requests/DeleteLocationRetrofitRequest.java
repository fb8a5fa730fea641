/*
 * Deletes a location, by id, through Locations.deleteLocation and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Locations;

import retrofit.client.Response;

public class DeleteLocationRetrofitRequest extends RetrofitSpiceRequest<Response, Locations> {

    /**
     * Package-private id, set once in the constructor and read only when the request runs.
     */
    String mLocationId;

    public DeleteLocationRetrofitRequest(String locationId) {
        super(Response.class, Locations.class);
        mLocationId = locationId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().deleteLocation(mLocationId);
    }
}
