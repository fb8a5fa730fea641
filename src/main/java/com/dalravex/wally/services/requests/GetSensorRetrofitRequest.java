/*
 * Fetches one Sensor by the id given at construction, and RoboSpice delivers the parsed Sensor to
 * the caller's listener.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.services.interfaces.Sensors;

public class GetSensorRetrofitRequest extends RetrofitSpiceRequest<Sensor, Sensors> {

    String mSensorId;

    public GetSensorRetrofitRequest(String sensorId) {
        super(Sensor.class, Sensors.class);
        mSensorId = sensorId;
    }

    @Override
    public Sensor loadDataFromNetwork() throws Exception {
        return getService().getSensor(mSensorId);
    }
}
