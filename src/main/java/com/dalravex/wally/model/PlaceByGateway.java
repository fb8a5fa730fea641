package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Pairs a place with its paired flag. Unlike Place it is not Serializable, and paired is null when
 * absent.
 */
public class PlaceByGateway {

    @Expose
    @SerializedName("paired")
    private Boolean paired;
    @Expose
    @SerializedName("place")
    private Place place;

    /**
     * @return The paired
     */
    public Boolean getPaired() {
        return paired;
    }

    /**
     * @param paired The paired
     */
    public void setPaired(Boolean paired) {
        this.paired = paired;
    }

    /**
     * @return The place
     */
    public Place getPlace() {
        return place;
    }

    /**
     * @param place The place
     */
    public void setPlace(Place place) {
        this.place = place;
    }
}
