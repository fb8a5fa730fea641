/*
 * Fetches the alarmed activity count for one place by passing its id to
 * Places.getAlarmedActivityCount, and returns a Count.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Count;
import com.dalravex.wally.services.interfaces.Places;

public class GetAlarmedActivityCountForPlaceRetrofitRequest extends RetrofitSpiceRequest<Count, Places> {

    private String mPlaceId;

    public GetAlarmedActivityCountForPlaceRetrofitRequest(String placeId) {
        super(Count.class, Places.class);
        mPlaceId = placeId;
    }

    /**
     * Runs with the default retry policy, since the constructor does not clear it.
     */
    @Override
    public Count loadDataFromNetwork() throws Exception {
        return getService().getAlarmedActivityCount(mPlaceId);
    }
}
