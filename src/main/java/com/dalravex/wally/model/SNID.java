package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a sensor status. Every boxed field is null when absent from the JSON, so check
 * before unboxing offline, suspended, alarmed or signalStrength.
 */
public class SNID {

    @Expose
    @SerializedName("snid")
    private String snid;
    @Expose
    @SerializedName("offline")
    private Boolean offline;
    @Expose
    @SerializedName("suspended")
    private Boolean suspended;
    /**
     * Kept as the raw JSON string and never parsed here.
     */
    @Expose
    @SerializedName("updated")
    private String updated;
    @Expose
    @SerializedName("alarmed")
    private Boolean alarmed;
    /**
     * An Integer, while recentSignalStrength is a Double, so the two cannot be compared without
     * conversion.
     */
    @Expose
    @SerializedName("signalStrength")
    private Integer signalStrength;
    @Expose
    @SerializedName("recentSignalStrength")
    private Double recentSignalStrength;
    @Expose
    @SerializedName("hardware")
    private Hardware hardware;
    @Expose
    @SerializedName("functionalType")
    private String functionalType;
    @Expose
    @SerializedName("hardwareType")
    private String hardwareType;

    /**
     * @return The snid
     */
    public String getSnid() {
        return snid;
    }

    /**
     * @param snid The snid
     */
    public void setSnid(String snid) {
        this.snid = snid;
    }

    /**
     * @return The offline
     */
    public Boolean getOffline() {
        return offline;
    }

    /**
     * @param offline The offline
     */
    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    /**
     * @return The suspended
     */
    public Boolean getSuspended() {
        return suspended;
    }

    /**
     * @param suspended The suspended
     */
    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * @return The updated
     */
    public String getUpdated() {
        return updated;
    }

    /**
     * @param updated The updated
     */
    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * @return The alarmed
     */
    public Boolean getAlarmed() {
        return alarmed;
    }

    /**
     * @param alarmed The alarmed
     */
    public void setAlarmed(Boolean alarmed) {
        this.alarmed = alarmed;
    }

    /**
     * @return The signalStrength
     */
    public Integer getSignalStrength() {
        return signalStrength;
    }

    /**
     * @param signalStrength The signalStrength
     */
    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * @return The recentSignalStrength
     */
    public Double getRecentSignalStrength() {
        return recentSignalStrength;
    }

    /**
     * @param recentSignalStrength The recentSignalStrength
     */
    public void setRecentSignalStrength(Double recentSignalStrength) {
        this.recentSignalStrength = recentSignalStrength;
    }

    /**
     * @return The hardware
     */
    public Hardware getHardware() {
        return hardware;
    }

    /**
     * @param hardware The hardware
     */
    public void setHardware(Hardware hardware) {
        this.hardware = hardware;
    }

    /**
     * @return The functionalType
     */
    public String getFunctionalType() {
        return functionalType;
    }

    /**
     * @param functionalType The functionalType
     */
    public void setFunctionalType(String functionalType) {
        this.functionalType = functionalType;
    }

    /**
     * @return The hardwareType
     */
    public String getHardwareType() {
        return hardwareType;
    }

    /**
     * @param hardwareType The hardwareType
     */
    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

}
