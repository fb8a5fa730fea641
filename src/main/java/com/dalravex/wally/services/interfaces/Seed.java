package com.dalravex.wally.services.interfaces;

import com.google.gson.JsonObject;
import com.dalravex.wally.model.Appliance;
import com.dalravex.wally.model.Floor;
import com.dalravex.wally.model.Room;
import com.dalravex.wally.model.Thresholds;

import java.util.ArrayList;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * The seed catalogue of places a sensor can be put (appliances, rooms, floors) and the default
 * alert thresholds for a placement. Not to be confused with the model.Seed singleton that caches
 * the catalogue.
 */
public interface Seed {

    /**
     * Concrete list types, so the cached requests have a result class and Gson still sees the
     * element type.
     */
    class ApplianceArrayList extends ArrayList<Appliance> {
    }

    class FloorArrayList extends ArrayList<Floor> {
    }

    class RoomArrayList extends ArrayList<Room> {
    }

    @GET("/v2/seed/appliances")
    public ApplianceArrayList getAppliances();

    @GET("/v2/seed/rooms")
    public RoomArrayList getRooms();

    @GET("/v2/seed/floors")
    public FloorArrayList getFloors();

    /**
     * The body is the sensor's Location as JSON; the answer is the default thresholds for it.
     */
    @POST("/v2/seed/thresholds")
    public Thresholds getThresholds(@Body JsonObject location);
}
