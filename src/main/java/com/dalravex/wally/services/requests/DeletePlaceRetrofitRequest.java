/*
 * Deletes a place, by id, through Places.deletePlace and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Places;

import retrofit.client.Response;

public class DeletePlaceRetrofitRequest extends RetrofitSpiceRequest<Response, Places> {

    private String mPlaceId;

    public DeletePlaceRetrofitRequest(String placeId) {
        super(Response.class, Places.class);
        mPlaceId = placeId;
        // Retries are off, so a failure is reported after a single attempt.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().deletePlace(mPlaceId);
    }
}
