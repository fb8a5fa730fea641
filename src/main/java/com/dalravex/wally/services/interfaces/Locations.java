/*
 * Declares Retrofit calls that create a location under a place and delete or update one by id.
 * setFunctionalType and updateLocation send the same PUT to the same path, so only the body
 * decides what changes.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface Locations {

    @POST("/v2/places/{id}/locations")
    Response createLocation(@Body JsonObject json, @Path("id") String placeId);

    @DELETE("/v2/locations/{id}")
    public Response deleteLocation(@Path("id") String id);

    @PUT("/v2/locations/{id}")
    public Response setFunctionalType(@Body JsonObject body, @Path("id") String id);

    @PUT("/v2/locations/{id}")
    public Response updateLocation(@Body JsonObject body, @Path("id") String id);
}
