package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Gson model of one sensor activity (an alarm, a reading out of range, a contact change...).
 * created is a UTC timestamp "yyyy-MM-dd'T'HH:mm:ss...".
 */
public class Activity implements Serializable {

    /**
     * The activity types the app tells apart; each constant's name is the server's type string.
     */
    public enum ActivityType {
        sensor_alarm,
        sensor_humidity_high,
        sensor_humidity_low,
        sensor_temperature_high,
        sensor_temperature_low,
        sensor_dead_sensor,
        sensor_dead_install,
        sensor_mold_risk,
        sensor_button_press_paired,
        sensor_button_press_unpaired,
        sensor_contact_connected,
        sensor_contact_disconnected,
        motion_detected,
        intrusion_alarm,
        alarm_silenced_by_sensor,
        alarm_silenced_by_hub,
        trust_state_active;

        /**
         * True when type is this constant's name, ignoring case. A null type gives false.
         */
        public boolean equalsType(String type) {
            return name().equalsIgnoreCase(type);
        }
    }

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("created")
    @Expose
    private String created;
    /**
     * True while the activity is unresolved; absent counts as closed.
     */
    @SerializedName("open")
    @Expose
    private Boolean open;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCreated() {
        return created;
    }

    public boolean isOpen() {
        return open != null && open;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

}
