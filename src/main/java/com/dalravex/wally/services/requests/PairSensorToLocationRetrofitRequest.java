/*
 * Assigns a sensor to a location within a place and returns the raw Response. The force flag is
 * passed unchanged to pairSensorToLocation.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Places;

import retrofit.client.Response;

public class PairSensorToLocationRetrofitRequest extends RetrofitSpiceRequest<Response, Places> {

    private String mPlaceId;
    private String mSensorId;
    private String mLocationId;
    private boolean mForce;

    public PairSensorToLocationRetrofitRequest(String placeId, String sensorId, String locationId,
                                               boolean force) {
        super(Response.class, Places.class);
        mPlaceId = placeId;
        mSensorId = sensorId;
        mLocationId = locationId;
        mForce = force;
        // With no retry policy, a failed attempt is reported at once and the pairing is not sent
        // again.
        setRetryPolicy(null);
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().pairSensorToLocation(mPlaceId, mSensorId, mLocationId, mForce);
    }
}
