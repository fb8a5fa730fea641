/*
 * Sets whether the alerts of one sensor are suspended. It passes the sensor id and the boolean to
 * setAlert and returns the raw Response.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Sensors;

import retrofit.client.Response;

public class SetAlertRetrofitRequest extends RetrofitSpiceRequest<Response, Sensors> {

    private String mSensorId;
    private boolean mIsSuspended;

    public SetAlertRetrofitRequest(String sensorId, boolean suspended) {
        super(Response.class, Sensors.class);
        mIsSuspended = suspended;
        mSensorId = sensorId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().setAlert(mSensorId, mIsSuspended);
    }
}
