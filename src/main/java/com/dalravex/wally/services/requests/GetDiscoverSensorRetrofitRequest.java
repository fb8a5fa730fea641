/*
 * Asks Places.getDiscoverSensor about a sensor at a place, passing the place id, a milliseconds
 * value and a force flag, and returns an SNID.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.services.interfaces.Places;

public class GetDiscoverSensorRetrofitRequest extends RetrofitSpiceRequest<SNID, Places> {

    private String mPlaceId;
    private int mSinceMilliSeconds;
    /**
     * Stored as given and forwarded unchanged as the third argument.
     */
    private boolean mForce;

    public GetDiscoverSensorRetrofitRequest(String placeId, int sinceMilliSeconds, boolean force) {
        super(SNID.class, Places.class);
        mPlaceId = placeId;
        mSinceMilliSeconds = sinceMilliSeconds;
        mForce = force;
        // Retries are disabled, so each execution makes one discovery attempt.
        setRetryPolicy(null);
    }

    @Override
    public SNID loadDataFromNetwork() throws Exception {
        return getService().getDiscoverSensor(mPlaceId, mSinceMilliSeconds, mForce);
    }
}
