/*
 * Loads the planned locations of a place as a list of Location through Places.getPlannedLocations,
 * using the default retry policy.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.services.interfaces.Places;

import java.util.ArrayList;

public class GetPlannedLocationsRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Location>, Places> {

    private String mPlaceId;

    @SuppressWarnings("unchecked")
    public GetPlannedLocationsRetrofitRequest(String placeId) {
        // The erased ArrayList.class is cast to Class<ArrayList<Location>> only to satisfy the
        // superclass constructor's parameter type.
        super((Class<ArrayList<Location>>) new ArrayList<Location>().getClass(), Places.class);
        mPlaceId = placeId;
    }

    @Override
    public ArrayList<Location> loadDataFromNetwork() throws Exception {
        return getService().getPlannedLocations(mPlaceId);
    }
}
