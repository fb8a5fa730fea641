/*
 * Loads the list of places from Places.getPlaces, which takes no arguments, with retries turned
 * off.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.interfaces.Places;

import java.util.ArrayList;

public class GetPlacesRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Place>, Places> {

    @SuppressWarnings("unchecked")
    public GetPlacesRetrofitRequest() {
        // Erasure makes this ArrayList.class; the unchecked cast gives it the
        // Class<ArrayList<Place>> type the superclass expects.
        super((Class<ArrayList<Place>>) new ArrayList<Place>().getClass(), Places.class);
        setRetryPolicy(null);
    }

    @Override
    public ArrayList<Place> loadDataFromNetwork() throws Exception {
        return getService().getPlaces();
    }
}
