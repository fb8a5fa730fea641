/*
 * Saves a place. The place id and its JsonObject are stored at construction and passed, id first,
 * to savePlace when RoboSpice runs the request.
 */
package com.dalravex.wally.services.requests;

import com.google.gson.JsonObject;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Places;

import retrofit.client.Response;

public class SavePlaceRetrofitRequest extends RetrofitSpiceRequest<Response, Places> {

    String mPlaceId;
    JsonObject mPlaceJsonObject;

    public SavePlaceRetrofitRequest(String placeId, JsonObject placeJsonObject) {
        super(Response.class, Places.class);

        mPlaceId = placeId;
        mPlaceJsonObject = placeJsonObject;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().savePlace(mPlaceId, mPlaceJsonObject);
    }
}
