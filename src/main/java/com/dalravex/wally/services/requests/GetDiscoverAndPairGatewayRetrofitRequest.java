/*
 * Asks the Places service to discover and pair a gateway for a place, sending the place id and a
 * milliseconds value, and returns the result as an SNID.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.services.interfaces.Places;

public class GetDiscoverAndPairGatewayRetrofitRequest extends RetrofitSpiceRequest<SNID, Places> {

    private String mPlaceId;
    /**
     * As an int, this value tops out at 2147483647 ms, about 24.8 days.
     */
    private int mSinceMilliSeconds;

    public GetDiscoverAndPairGatewayRetrofitRequest(String placeId, int sinceMilliSeconds) {
        super(SNID.class, Places.class);
        mPlaceId = placeId;
        mSinceMilliSeconds = sinceMilliSeconds;
        // Retries are disabled, so each execution makes one attempt.
        setRetryPolicy(null);
    }

    @Override
    public SNID loadDataFromNetwork() throws Exception {
        return getService().getDiscoverAndPairGateway(mPlaceId, mSinceMilliSeconds);
    }
}
