package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of an alert contact of a place. It is also the request body of the add and edit
 * calls, so unset fields stay null and are left out.
 */
public class Contact implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("placeId")
    private String placeId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("targets")
    private Targets targets;

    public String getId() {
        return id;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Targets getTargets() {
        return targets;
    }

    public void setTargets(Targets targets) {
        this.targets = targets;
    }

}
