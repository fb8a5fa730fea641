/*
 * Deletes a sensor, by id, through Sensors.deleteSensor and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Sensors;

import retrofit.client.Response;

public class DeleteSensorRetrofitRequest extends RetrofitSpiceRequest<Response, Sensors> {

    String mSensorId;

    public DeleteSensorRetrofitRequest(String sensorId) {
        super(Response.class, Sensors.class);
        mSensorId = sensorId;
    }

    /**
     * Keeps the default retry policy, unlike the contact and place deletes, which clear theirs.
     */
    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().deleteSensor(mSensorId);
    }
}
