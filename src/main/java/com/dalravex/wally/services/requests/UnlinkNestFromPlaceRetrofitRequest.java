/*
 * Calls unlinkNestFromPlace for the place id given at construction and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Places;

import retrofit.client.Response;

public class UnlinkNestFromPlaceRetrofitRequest extends RetrofitSpiceRequest<Response, Places> {

    private String mPlaceId;

    public UnlinkNestFromPlaceRetrofitRequest(String placeId) {
        super(Response.class, Places.class);
        mPlaceId = placeId;
        // Retries are switched off, so the unlink is sent at most once per run.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().unlinkNestFromPlace(mPlaceId);
    }
}
