/*
 * Fetches the thermostats linked to a place through the Places interface and returns them as an
 * ArrayList.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Thermostat;
import com.dalravex.wally.services.interfaces.Places;

import java.util.ArrayList;

public class GetThermostatsRetrofitRequest extends
        RetrofitSpiceRequest<ArrayList<Thermostat>, Places> {

    private String mPlaceId;

    public GetThermostatsRetrofitRequest(String placeId) {
        super((Class<ArrayList<Thermostat>>) new ArrayList<Thermostat>().getClass(), Places.class);
        mPlaceId = placeId;
        // Clearing the retry policy means a failed call is not retried, and the failure goes
        // straight to the listener.
        setRetryPolicy(null);
    }

    @Override
    public ArrayList<Thermostat> loadDataFromNetwork() throws Exception {
        return getService().getNestThermostats(mPlaceId);
    }
}
