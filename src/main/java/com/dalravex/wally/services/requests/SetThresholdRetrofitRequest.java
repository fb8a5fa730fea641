/*
 * Sends a thresholds JsonObject for one sensor through setThresholds, body first and sensor id
 * second. It returns Retrofit's raw Response so the listener can inspect the status.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Sensors;

import retrofit.client.Response;

public class SetThresholdRetrofitRequest extends RetrofitSpiceRequest<Response, Sensors> {

    private String mSensorId;
    private JsonObject mThresholdJsonObject;

    public SetThresholdRetrofitRequest(JsonObject thresholdsJson, String sensorId) {
        super(Response.class, Sensors.class);
        mThresholdJsonObject = thresholdsJson;
        mSensorId = sensorId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().setThresholds(mThresholdJsonObject, mSensorId);
    }
}
