/*
 * Gson-mapped, Serializable record of a gateway read from JSON, with a nested Hardware object.
 * Gson fills the fields through their @SerializedName keys, and they change only through plain
 * getters and setters. Nothing here validates or converts them, so created, updated and paired
 * stay raw strings. equals and hashCode both go through the same twenty fields in the same order
 * using commons-lang builders. The hardware field delegates to Hardware's own equals and hashCode,
 * so two gateways are equal only when their nested hardware also matches field by field.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Implements Serializable, and the nested Hardware does too; Java serialization needs that because
 * it also writes the object held in the hardware field.
 */
public class Gateway implements Serializable{

    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("updated")
    private String updated;
    @Expose
    @SerializedName("snid")
    private String snid;
    @Expose
    @SerializedName("version")
    private String version;
    @Expose
    @SerializedName("lastIpAddress")
    private String lastIpAddress;
    @Expose
    @SerializedName("placeId")
    private String placeId;
    @Expose
    @SerializedName("paired")
    private String paired;
    /**
     * noiseDbm is compared through Double.equals inside EqualsBuilder, so 0.0 and -0.0 count as
     * different while NaN equals NaN.
     */
    @Expose
    @SerializedName("noiseDbm")
    private Double noiseDbm;
    /**
     * The boxed Boolean, Double and Integer fields stay null when the JSON lacks the key, so a
     * caller that unboxes one directly, as in if (gateway.getOffline()), throws
     * NullPointerException for a missing value.
     */
    @Expose
    @SerializedName("offline")
    private Boolean offline;
    @Expose
    @SerializedName("group")
    private String group;
    @Expose
    @SerializedName("amFam")
    private Boolean amFam;
    @Expose
    @SerializedName("reservationId")
    private String reservationId;
    @Expose
    @SerializedName("recentSensorCount")
    private Integer recentSensorCount;
    @Expose
    @SerializedName("pjoinStatus")
    private String pjoinStatus;
    @Expose
    @SerializedName("pjoinStatusUpdate")
    private String pjoinStatusUpdate;
    /**
     * Decoded from the "hardware" key; it stays null when that key is missing, and both builders
     * then treat it like any other null.
     */
    @Expose
    @SerializedName("hardware")
    private Hardware hardware;
    @Expose
    @SerializedName("hardwareType")
    private String hardwareType;
    @Expose
    @SerializedName("noisy")
    private Boolean noisy;
    @Expose
    @SerializedName("hasBuzzer")
    private Boolean hasBuzzer;
    @Expose
    @SerializedName("otaPending")
    private Boolean otaPending;
    @Expose
    @SerializedName("id")
    private String id;

    /**
     *
     * @return
     * The created
     */
    public String getCreated() {
        return created;
    }

    /**
     *
     * @param created
     * The created
     */
    public void setCreated(String created) {
        this.created = created;
    }

    /**
     *
     * @return
     * The updated
     */
    public String getUpdated() {
        return updated;
    }

    /**
     *
     * @param updated
     * The updated
     */
    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     *
     * @return
     * The snid
     */
    public String getSnid() {
        return snid;
    }

    /**
     *
     * @param snid
     * The snid
     */
    public void setSnid(String snid) {
        this.snid = snid;
    }

    /**
     *
     * @return
     * The version
     */
    public String getVersion() {
        return version;
    }

    /**
     *
     * @param version
     * The version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     *
     * @return
     * The lastIpAddress
     */
    public String getLastIpAddress() {
        return lastIpAddress;
    }

    /**
     *
     * @param lastIpAddress
     * The lastIpAddress
     */
    public void setLastIpAddress(String lastIpAddress) {
        this.lastIpAddress = lastIpAddress;
    }

    /**
     *
     * @return
     * The placeId
     */
    public String getPlaceId() {
        return placeId;
    }

    /**
     *
     * @param placeId
     * The placeId
     */
    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    /**
     *
     * @return
     * The paired
     */
    public String getPaired() {
        return paired;
    }

    /**
     *
     * @param paired
     * The paired
     */
    public void setPaired(String paired) {
        this.paired = paired;
    }

    /**
     *
     * @return
     * The noiseDbm
     */
    public Double getNoiseDbm() {
        return noiseDbm;
    }

    /**
     *
     * @param noiseDbm
     * The noiseDbm
     */
    public void setNoiseDbm(Double noiseDbm) {
        this.noiseDbm = noiseDbm;
    }

    /**
     *
     * @return
     * The offline
     */
    public Boolean getOffline() {
        return offline;
    }

    /**
     *
     * @param offline
     * The offline
     */
    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    /**
     *
     * @return
     * The group
     */
    public String getGroup() {
        return group;
    }

    /**
     *
     * @param group
     * The group
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     *
     * @return
     * The amFam
     */
    public Boolean getAmFam() {
        return amFam;
    }

    /**
     *
     * @param amFam
     * The amFam
     */
    public void setAmFam(Boolean amFam) {
        this.amFam = amFam;
    }

    /**
     *
     * @return
     * The reservationId
     */
    public String getReservationId() {
        return reservationId;
    }

    /**
     *
     * @param reservationId
     * The reservationId
     */
    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    /**
     *
     * @return
     * The recentSensorCount
     */
    public Integer getRecentSensorCount() {
        return recentSensorCount;
    }

    /**
     *
     * @param recentSensorCount
     * The recentSensorCount
     */
    public void setRecentSensorCount(Integer recentSensorCount) {
        this.recentSensorCount = recentSensorCount;
    }

    /**
     *
     * @return
     * The pjoinStatus
     */
    public String getPjoinStatus() {
        return pjoinStatus;
    }

    /**
     *
     * @param pjoinStatus
     * The pjoinStatus
     */
    public void setPjoinStatus(String pjoinStatus) {
        this.pjoinStatus = pjoinStatus;
    }

    /**
     *
     * @return
     * The pjoinStatusUpdate
     */
    public String getPjoinStatusUpdate() {
        return pjoinStatusUpdate;
    }

    /**
     *
     * @param pjoinStatusUpdate
     * The pjoinStatusUpdate
     */
    public void setPjoinStatusUpdate(String pjoinStatusUpdate) {
        this.pjoinStatusUpdate = pjoinStatusUpdate;
    }

    /**
     *
     * @return
     * The hardware
     */
    public Hardware getHardware() {
        // Returns the stored object itself, so changing it also changes this gateway's equality
        // and hash.
        return hardware;
    }

    /**
     *
     * @param hardware
     * The hardware
     */
    public void setHardware(Hardware hardware) {
        // Stores the given reference as is; later changes to that Hardware show up in this
        // gateway's hash.
        this.hardware = hardware;
    }

    /**
     *
     * @return
     * The hardwareType
     */
    public String getHardwareType() {
        return hardwareType;
    }

    /**
     *
     * @param hardwareType
     * The hardwareType
     */
    public void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    /**
     *
     * @return
     * The noisy
     */
    public Boolean getNoisy() {
        return noisy;
    }

    /**
     *
     * @param noisy
     * The noisy
     */
    public void setNoisy(Boolean noisy) {
        this.noisy = noisy;
    }

    /**
     *
     * @return
     * The hasBuzzer
     */
    public Boolean getHasBuzzer() {
        return hasBuzzer;
    }

    /**
     *
     * @param hasBuzzer
     * The hasBuzzer
     */
    public void setHasBuzzer(Boolean hasBuzzer) {
        this.hasBuzzer = hasBuzzer;
    }

    /**
     *
     * @return
     * The id
     */
    public String getId() {
        return id;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     *
     * @return
     * The otaPending
     */
    public Boolean getOtaPending() {
        return otaPending;
    }

    /**
     *
     * @param otaPending
     * The otaPending
     */
    public void setOtaPending(Boolean otaPending) {
        this.otaPending = otaPending;
    }

    /**
     * HashCodeBuilder starts at 17 and, on each append, multiplies the running total by 37 and
     * adds the value's hash, with null adding 0. A gateway with a null created therefore stands at
     * 17 * 37 = 629 after the first append. Any field appended here must also be compared in
     * equals, or two equal gateways could get different hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(created)
                .append(updated)
                .append(snid)
                .append(version)
                .append(lastIpAddress)
                .append(placeId)
                .append(paired)
                .append(noiseDbm)
                .append(offline)
                .append(group)
                .append(amFam)
                .append(reservationId)
                .append(recentSensorCount)
                .append(pjoinStatus)
                .append(pjoinStatusUpdate)
                .append(hardware)
                .append(hardwareType)
                .append(noisy)
                .append(hasBuzzer)
                .append(id)
                .toHashCode();
    }

    /**
     * Returns true at once for the same reference and false for anything that is not a Gateway;
     * otherwise it compares the fields pair by pair.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so this check also covers equals(null).
        if (!(other instanceof Gateway)) {
            return false;
        }
        Gateway rhs = ((Gateway) other);
        // EqualsBuilder stops comparing after the first pair that differs. It treats two nulls as
        // equal and a null against a value as different.
        return new EqualsBuilder()
                .append(created, rhs.created)
                .append(updated, rhs.updated)
                .append(snid, rhs.snid)
                .append(version, rhs.version)
                .append(lastIpAddress, rhs.lastIpAddress)
                .append(placeId, rhs.placeId)
                .append(paired, rhs.paired)
                .append(noiseDbm, rhs.noiseDbm)
                .append(offline, rhs.offline)
                .append(group, rhs.group)
                .append(amFam, rhs.amFam)
                .append(reservationId, rhs.reservationId)
                .append(recentSensorCount, rhs.recentSensorCount)
                .append(pjoinStatus, rhs.pjoinStatus)
                .append(pjoinStatusUpdate, rhs.pjoinStatusUpdate)
                .append(hardware, rhs.hardware)
                .append(hardwareType, rhs.hardwareType)
                .append(noisy, rhs.noisy)
                .append(hasBuzzer, rhs.hasBuzzer)
                .append(id, rhs.id)
                .isEquals();
    }
}
