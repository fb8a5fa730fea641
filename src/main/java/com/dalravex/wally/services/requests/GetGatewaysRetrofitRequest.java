/*
 * Loads the gateways of a place as a list of Gateway models through Places.getGateways, with
 * retries disabled.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Gateway;
import com.dalravex.wally.services.interfaces.Places;

import java.util.ArrayList;

public class GetGatewaysRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Gateway>, Places> {

    private String mPlaceId;

    @SuppressWarnings("unchecked")
    public GetGatewaysRetrofitRequest(String placeId) {
        // The cast turns the erased ArrayList.class into the Class<ArrayList<Gateway>> type that
        // the superclass constructor demands.
        super((Class<ArrayList<Gateway>>) new ArrayList<Gateway>().getClass(), Places.class);
        mPlaceId = placeId;
        setRetryPolicy(null);
    }

    @Override
    public ArrayList<Gateway> loadDataFromNetwork() throws Exception {
        return getService().getGateways(mPlaceId);
    }
}
