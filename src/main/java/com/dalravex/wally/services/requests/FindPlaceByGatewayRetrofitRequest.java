/*
 * Looks up the place a gateway belongs to by passing the gateway id to Gateway.findPlaceByGateway,
 * and converts the reply into a PlaceByGateway model.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.PlaceByGateway;
import com.dalravex.wally.services.interfaces.Gateway;

public class FindPlaceByGatewayRetrofitRequest extends RetrofitSpiceRequest<PlaceByGateway, Gateway> {
    private String gatewayId;

    /**
     * No retry policy is cleared, so the default one applies.
     */
    public FindPlaceByGatewayRetrofitRequest(String gatewayId) {
        super(PlaceByGateway.class, Gateway.class);
        this.gatewayId = gatewayId;
    }

    @Override
    public PlaceByGateway loadDataFromNetwork() throws Exception {
        return getService().findPlaceByGateway(gatewayId);
    }
}
