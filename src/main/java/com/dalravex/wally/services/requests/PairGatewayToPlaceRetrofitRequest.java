/*
 * Pairs a gateway with a place and returns Retrofit's raw Response, leaving status and body
 * handling to the caller.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Places;

import retrofit.client.Response;

public class PairGatewayToPlaceRetrofitRequest extends RetrofitSpiceRequest<Response, Places> {

    private String mGatewayId;
    private String mPlaceId;

    /**
     * The place comes first and the gateway second, the same order passed to pairGateway.
     */
    public PairGatewayToPlaceRetrofitRequest(String placeId, String gatewayId) {
        super(Response.class, Places.class);
        mPlaceId = placeId;
        mGatewayId = gatewayId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().pairGateway(mPlaceId, mGatewayId);
    }
}
