/*
 * Loads a sensor's contact activities between the bounds from and to. Both longs are stored as
 * given and passed unchanged, after the sensor id, when the request runs.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.services.interfaces.Sensors;

import java.util.ArrayList;

public class GetSensorContactActivitiesRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Activity>, Sensors> {

    private String mSensorId;
    private long from;
    private long to;

    public GetSensorContactActivitiesRetrofitRequest(String sensorId, long from, long to) {
        // The erased ArrayList class is cast to the generic type the superclass constructor needs.
        super((Class<ArrayList<Activity>>)new ArrayList<Activity>().getClass(), Sensors.class);
        mSensorId = sensorId;
        this.from = from;
        this.to = to;
    }

    @Override
    public ArrayList<Activity> loadDataFromNetwork() throws Exception {
        return getService().getContactActivitiesList(mSensorId, from, to);
    }
}
