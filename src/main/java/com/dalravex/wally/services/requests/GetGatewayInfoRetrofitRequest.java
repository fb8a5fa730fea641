/*
 * Reads gateway information from Gateway.getInfo, which takes no arguments, and returns it as a
 * GatewayInfo model under the default retry policy.
 */
package com.dalravex.wally.services.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.dalravex.wally.model.GatewayInfo;
import com.dalravex.wally.services.interfaces.Gateway;

public class GetGatewayInfoRetrofitRequest extends RetrofitSpiceRequest<GatewayInfo, Gateway> {

    public GetGatewayInfoRetrofitRequest() {
        super(GatewayInfo.class, Gateway.class);
    }

    @Override
    public GatewayInfo loadDataFromNetwork() throws Exception {
            return getService().getInfo();
    }
}
