package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Payload of a websocket Message: the sensor the change concerns.
 */
public class Value implements Serializable {

    @Expose
    @SerializedName("snid")
    private String snid;

    public String getSnid() {
        return snid;
    }

}
