/*
 * Holds one thermostat record filled by Gson, whose snake_case field names serve directly as the
 * JSON keys because no SerializedName is given. There are no setters, so values come only from
 * deserialization, and with no equals override two instances are equal only when they are the same
 * object.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Thermostat implements Serializable {

    @Expose
    private String name;
    @Expose
    private String device_id;
    @Expose
    private String structure_id;
    @Expose
    private Double ambient_temperature_c;
    @Expose
    private Double humidity;

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getStructureId() {
        return structure_id;
    }

    public Double getAmbientTemperature() {
        return ambient_temperature_c;
    }

    public Double getHumidity() {
        return humidity;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
