/*
 * Loads the active sensors of a place as a list of Sensor from Places.getActiveSensors, using the
 * default retry policy.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.interfaces.Places;

import java.util.ArrayList;

public class GetActiveSensorsRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Sensor>, Places> {

    private String mPlaceId;

    @SuppressWarnings("unchecked")
    public GetActiveSensorsRetrofitRequest(String placeId) {
        // Generics are erased, so this yields plain ArrayList.class; the unchecked cast only
        // satisfies the constructor's Class<ArrayList<Sensor>> parameter.
        super((Class<ArrayList<Sensor>>) new ArrayList<Sensor>().getClass(), Places.class);
        mPlaceId = placeId;
    }

    @Override
    public ArrayList<Sensor> loadDataFromNetwork() throws Exception {
        return getService().getActiveSensors(mPlaceId);
    }
}
