/*
 * Asks the Seed service for Thresholds and sends the caller's location JsonObject as is. The
 * object is kept by reference, not copied, so changes made to it before the request runs are what
 * gets sent.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Thresholds;
import com.dalravex.wally.services.interfaces.Seed;

public class GetThresholdsRetrofitRequest extends RetrofitSpiceRequest<Thresholds, Seed> {

    private JsonObject mLocationJsonObject;

    public GetThresholdsRetrofitRequest(JsonObject locationJsonObject) {
        super(Thresholds.class, Seed.class);
        mLocationJsonObject = locationJsonObject;
    }

    @Override
    public Thresholds loadDataFromNetwork() throws Exception {
        return getService().getThresholds(mLocationJsonObject);
    }
}
