/*
 * Holds one sensor record that Gson reads from or writes to JSON, with each field bound to its
 * JSON key and nested objects for location, thresholds, hardware and state. Plain getters and
 * setters expose the fields, and equals, hashCode and toString all work by reflection over those
 * fields. Three helper methods scan the activities list, so whatever Activity entries a caller or
 * Gson puts there decide what they report.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Java serialization of a Sensor also needs every non-null nested object, such as Location,
 * Thresholds and the Activity entries, to be serializable.
 */
public class Sensor implements Serializable {

    /**
     * Each field is bound to the JSON key in its SerializedName, and Expose lets it pass a Gson
     * instance that excludes unannotated fields; a key absent from the JSON leaves the other
     * fields null.
     */
    @SerializedName("snid")
    @Expose
    private String snid;
    @SerializedName("gatewayId")
    @Expose
    private String gatewayId;
    @SerializedName("offline")
    @Expose
    private Boolean offline;
    @SerializedName("location")
    @Expose
    private Location location;
    @SerializedName("paired")
    @Expose
    private String paired;
    @SerializedName("suspended")
    @Expose
    private Boolean suspended;
    @SerializedName("thresholds")
    @Expose
    private Thresholds thresholds;
    @SerializedName("contactThresholds")
    @Expose
    private ContactThresholds contactThresholds;
    /**
     * Starts as an empty list so the scanning methods below return false or null on a fresh Sensor
     * instead of throwing; after setActivities(null) they throw NullPointerException.
     */
    @SerializedName("activities")
    @Expose
    private List<Activity> activities = new ArrayList<Activity>();
    @SerializedName("updated")
    @Expose
    private String updated;
    @SerializedName("alarmed")
    @Expose
    private Boolean alarmed;
    @SerializedName("recentSignalStrength")
    @Expose
    private Double recentSignalStrength;
    @SerializedName("signalStrength")
    @Expose
    private Integer signalStrength;
    @SerializedName("hardware")
    @Expose
    private Hardware hardware;
    @SerializedName("hardwareType")
    @Expose
    private String hardwareType;
    @SerializedName("state")
    @Expose
    private State state;

    public String getSnid() {
        return snid;
    }

    public void setSnid(String snid) {
        this.snid = snid;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public Boolean getOffline() {
        return offline;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getPaired() {
        return paired;
    }

    public void setPaired(String paired) {
        this.paired = paired;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    public Thresholds getThresholds() {
        return thresholds;
    }

    public void setThresholds(Thresholds thresholds) {
        this.thresholds = thresholds;
    }

    public ContactThresholds getContactThresholds() {
        return contactThresholds;
    }

    public void setContactThresholds(ContactThresholds contactThresholds) {
        this.contactThresholds = contactThresholds;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public Boolean getAlarmed() {
        return alarmed;
    }

    public void setAlarmed(Boolean alarmed) {
        this.alarmed = alarmed;
    }

    public Integer getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Double getRecentSignalStrength() {
        return recentSignalStrength;
    }

    public void setRecentSignalStrength(Double recentSignalStrength) {
        this.recentSignalStrength = recentSignalStrength;
    }

    public Hardware getHardware() {
        return hardware;
    }

    public void setHardware(Hardware hardware) {
        this.hardware = hardware;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Hashes the same reflected fields that equals compares, so the two stay consistent; changing
     * any field through a setter changes the hash, so a Sensor held in a hash-based set or map
     * must not be modified there.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Two sensors are equal only when every non-static, non-transient field compares equal,
        // nested objects and the activities list included, so those parts depend on the nested
        // classes' own equals.
        return EqualsBuilder.reflectionEquals(this, other);
    }


    /**
     * Returns true at the first activity whose type matches sensor_temperature_high or
     * sensor_temperature_low; for example, activities of humidity high then temperature low give
     * true on the second entry, and an empty list gives false.
     */
    public boolean getTemperatureOutOfRange() {
        for (Activity activity : activities) {
            if (Activity.ActivityType.sensor_temperature_high.equalsType(activity.getType()) || Activity.ActivityType.sensor_temperature_low.equalsType(activity.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works the same way as getTemperatureOutOfRange but matches sensor_humidity_high or
     * sensor_humidity_low.
     */
    public boolean getHumidityOutOfRange() {
        for (Activity activity : activities) {
            if (Activity.ActivityType.sensor_humidity_high.equalsType(activity.getType()) || Activity.ActivityType.sensor_humidity_low.equalsType(activity.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first activity of type sensor_alarm in list order, ignoring any later ones, or
     * null when none matches, so callers must check for null.
     */
    public Activity getAlarmActivity() {
        for (Activity activity : activities) {
            if (Activity.ActivityType.sensor_alarm.equalsType(activity.getType())) {
                return activity;
            }
        }
        return null;
    }
}
