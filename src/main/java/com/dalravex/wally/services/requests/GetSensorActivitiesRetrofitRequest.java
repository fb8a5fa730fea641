/*
 * Loads the activity list of one sensor, whose id is stored at construction, through the Sensors
 * interface.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.services.interfaces.Sensors;

import java.util.ArrayList;

public class GetSensorActivitiesRetrofitRequest extends RetrofitSpiceRequest<ArrayList<Activity>, Sensors> {

    private String mSensorId;

    public GetSensorActivitiesRetrofitRequest(String sensorId) {
        // new ArrayList<Activity>().getClass() yields the erased ArrayList class, and the
        // unchecked cast makes it fit the generic result type the superclass expects.
        super((Class<ArrayList<Activity>>) new ArrayList<Activity>().getClass(), Sensors.class);
        mSensorId = sensorId;
    }

    @Override
    public ArrayList<Activity> loadDataFromNetwork() throws Exception {
        return getService().getActivities(mSensorId);
    }
}
