/*
 * Sends a request to acknowledge one activity, by its id, through the Activities Retrofit service
 * and hands back the raw HTTP Response without converting its body.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Activities;

import retrofit.client.Response;

public class AcknowledgeActivityRetrofitRequest extends RetrofitSpiceRequest<Response, Activities> {

    private String mActivityId;

    public AcknowledgeActivityRetrofitRequest(String activityId) {
        super(Response.class, Activities.class);
        mActivityId = activityId;
    }

    /**
     * The id from the constructor is passed on unchanged; no retry policy is cleared here, so
     * RoboSpice's default policy applies.
     */
    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().acknowledgeActivity(mActivityId);
    }
}
