/*
 * Sends a command JsonObject to one sensor and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Sensors;

import retrofit.client.Response;

public class PostSensorCommandRetrofitRequest extends RetrofitSpiceRequest<Response, Sensors> {
    private JsonObject jsonObject;

    private String sensorId;

    public PostSensorCommandRetrofitRequest(JsonObject commandJsonObject, String sensorId) {
        super(Response.class, Sensors.class);
        this.sensorId = sensorId;
        jsonObject = commandJsonObject;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        // The service takes the sensor id first and the command second, the reverse of this
        // constructor's parameter order.
        return getService().postCommand(sensorId, jsonObject);
    }
}
