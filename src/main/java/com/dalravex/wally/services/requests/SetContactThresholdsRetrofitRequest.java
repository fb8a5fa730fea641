/*
 * Sends contact thresholds for one sensor and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Sensors;

import retrofit.client.Response;

public class SetContactThresholdsRetrofitRequest extends RetrofitSpiceRequest<Response, Sensors> {

    private String mSensorId;
    private JsonObject mThresholdJsonObject;

    public SetContactThresholdsRetrofitRequest(JsonObject contactThresholdsJson, String sensorId) {
        super(Response.class, Sensors.class);
        mThresholdJsonObject = contactThresholdsJson;
        mSensorId = sensorId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // setContactThresholds takes the JSON body first and the sensor id second, matching the
        // constructor's order.
        return getService().setContactThresholds(mThresholdJsonObject, mSensorId);
    }
}
