/*
 * Declares the Retrofit place endpoints: listing, reading, creating, saving and deleting places,
 * reading a place's sensors, planned locations, gateways, Nest thermostats and activities, the
 * discovery and pairing calls for gateways and sensors, and unlinking Nest from a place. Calls
 * with a model return type are parsed by Gson; the others return the raw Response.
 */
package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.Activity;
import com.dalravex.wally.model.Count;
import com.dalravex.wally.model.Location;
import com.dalravex.wally.model.Place;
import com.dalravex.wally.model.SNID;
import com.dalravex.wally.model.Sensor;
import com.dalravex.wally.model.Thermostat;

import java.util.ArrayList;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface Places {

    @GET("/v2/places")
    public ArrayList<Place> getPlaces();

    @POST("/v2/places")
    public Response createPlace(@Body JsonObject json);

    @PUT("/v2/places/{id}")
    public Response savePlace(@Path("id") String id, @Body JsonObject json);

    @DELETE("/v2/places/{id}")
    public Response deletePlace(@Path("id") String id);

    @GET("/v2/places/{id}")
    public Place getPlace(@Path("id") String id);

    @GET("/v2/places/{id}/nest/thermostats")
    public ArrayList<Thermostat> getNestThermostats(@Path("id") String id);

    @GET("/v2/places/{id}/sensors")
    public ArrayList<Sensor> getActiveSensors(@Path("id") String id);

    @GET("/v2/places/{id}/locations/planned")
    public ArrayList<Location> getPlannedLocations(@Path("id") String placeId);

    /**
     * The model Gateway is fully qualified because the Gateway interface in this package has the
     * same simple name.
     */
    @GET("/v2/places/{id}/gateways")
    public ArrayList<com.dalravex.wally.model.Gateway> getGateways(@Path("id") String id);

    @GET("/v2/places/{id}/activityList")
    public ArrayList<Activity> getActivities(@Path("id") String id);

    @GET("/v2/places/{id}/activityCount/alarmed")
    public Count getAlarmedActivityCount(@Path("id") String id);

    @GET("/v2/places/{id}/activityCount/unresolved")
    public Count getUnresolvedActivityCount(@Path("id") String id);

    /**
     * since is sent as an int query parameter, so id p1 with since 30 requests
     * /v2/places/p1/gateways/pair?since=30.
     */
    @GET("/v2/places/{id}/gateways/pair")
    public SNID getDiscoverAndPairGateway(@Path("id") String id, @Query("since") int since);

    /**
     * Query values follow parameter order and booleans are sent as text, giving
     * ?since=0&force=true for since 0 and force true.
     */
    @GET("/v2/places/{id}/sensors/discover")
    public SNID getDiscoverSensor(@Path("id") String id, @Query("since") int since, @Query("force") boolean force);

    @POST("/v2/places/{id}/gateways/{gatewayId}/pair")
    public Response pairGateway(@Path("id") String id, @Path("gatewayId") String gatewayId);

    /**
     * Three path values fill the URL in order, and the Java parameter forceDelete is sent under
     * the query key force.
     */
    @POST("/v2/places/{id}/sensors/{sensorId}/pair/{locationId}")
    public Response pairSensorToLocation(@Path("id") String id, @Path("sensorId") String sensorId, @Path("locationId") String locationId,
                                         @Query("force") boolean forceDelete);

    /**
     * Targets a single place, unlike the account-wide unlink in Accounts.
     */
    @POST("/v2/places/{id}/nest/unlink")
    Response unlinkNestFromPlace(@Path("id") String placeId);
}
