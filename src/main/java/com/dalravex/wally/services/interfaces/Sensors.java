/*
 * Declares Retrofit sensor endpoints for reading and deleting a sensor, listing its activities,
 * setting thresholds, toggling alert suspension and posting a command with a JSON body.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.model.Sensor;

import java.util.ArrayList;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Sensors {

    @DELETE("/v2/sensors/{id}")
    public Response deleteSensor(@Path("id") String id);

    @GET("/v2/sensors/{id}")
    public Sensor getSensor(@Path("id") String id);

    @GET("/v2/sensors/{id}/activityList")
    public ArrayList<Activity> getActivities(@Path("id") String id);

    /**
     * from and to are longs sent as query values, as in
     * /v2/sensors/s1/contactActivityList?from=100&to=200.
     */
    @GET("/v2/sensors/{id}/contactActivityList")
    public ArrayList<Activity> getContactActivitiesList(@Path("id") String sensorId, @Query("from") long from, @Query("to") long to);

    /**
     * The body comes first in the signature, but the id still fills the path.
     */
    @PUT("/v2/sensors/{id}/thresholds")
    public Response setThresholds(@Body JsonObject body, @Path("id") String id);

    @PUT("/v2/sensors/{id}/contactThresholds")
    public Response setContactThresholds(@Body JsonObject body, @Path("id") String id);

    /**
     * Sends no body; the suspend flag travels only as a query parameter on the PUT.
     */
    @PUT("/v2/sensors/{id}")
    public Response setAlert(@Path("id") String id, @Query("suspend") boolean suspend);

    @POST("/v2/sensors/{sensorId}/command")
    Response postCommand(@Path("sensorId") String sensorId, @Body JsonObject body);
}
