/*
 * Declares Retrofit gateway calls: reading GatewayInfo from /cgi/info.cgi with a JSON content
 * type, finding the place for a gateway id passed as a query parameter, and force-deleting a
 * gateway by id.
 */
package com.dalravex.wally.services.interfaces;

import com.dalravex.wally.model.GatewayInfo;
import com.dalravex.wally.model.PlaceByGateway;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Gateway {

    @Headers({"Content-type: application/json"})
    @GET("/cgi/info.cgi")
    GatewayInfo getInfo();

    @GET("/v2/gateways/findPlace")
    PlaceByGateway findPlaceByGateway(@Query("gatewayId") String gatewayId);

    @DELETE("/v2/gateways/{gatewayId}/force")
    Response unPairGateway(@Path("gatewayId") String gatewayId);
}
