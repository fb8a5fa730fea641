/*
 * Fetches one place, by id, from Places.getPlace and returns it as a Place model.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.services.interfaces.Places;

public class GetPlaceRetrofitRequest extends RetrofitSpiceRequest<Place, Places> {

    private String mPlaceId;

    public GetPlaceRetrofitRequest(String placeID) {
        super(Place.class, Places.class);
        mPlaceId = placeID;
    }

    /**
     * The default retry policy applies, since none is cleared.
     */
    @Override
    public Place loadDataFromNetwork() throws Exception {
        return getService().getPlace(mPlaceId);
    }
}
