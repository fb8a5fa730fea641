/*
 * Unpairs a gateway by its id through the Gateway interface and returns the raw Response. Unlike
 * several other requests here, it does not clear the retry policy.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.services.interfaces.Gateway;

import retrofit.client.Response;

public class UnpairGatewayRetrofitRequest extends RetrofitSpiceRequest<Response, Gateway> {
    private String gatewayId;

    public UnpairGatewayRetrofitRequest(String gatewayId) {
        super(Response.class, Gateway.class);
        this.gatewayId = gatewayId;
    }

    @Override
    public Response loadDataFromNetwork() throws Exception {
        return getService().unPairGateway(gatewayId);
    }
}
