/*
 * Gson-mapped record of a place: ids, a label, a structured and a plain-text address, Boolean
 * flags, the list of sensor ids, and the nestAdjustments, nestEnabled and nestStructureId
 * settings. The accessors only store and return fields. equals and hashCode are written out over
 * the same ten fields in the same order, which keeps them consistent with each other.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Place implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("accountId")
    private String accountId;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("fullAddress")
    private FullAddress fullAddress;
    @Expose
    @SerializedName("address")
    private String address;
    /**
     * These Boolean wrappers, like the other flags here, are null when never set, and unboxing a
     * null one in a condition throws NullPointerException.
     */
    @Expose
    @SerializedName("suspended")
    private Boolean suspended;
    @Expose
    @SerializedName("buzzerEnabled")
    private Boolean buzzerEnabled;
    /**
     * Starts as an empty list, so a Place with no value set returns an empty list rather than
     * null, though setSensorIds can still store null. Elements are typed Object, so their concrete
     * type depends on whatever filled the list.
     */
    @Expose
    @SerializedName("sensorIds")
    private List<Object> sensorIds = new ArrayList<Object>();
    @Expose
    @SerializedName("nestAdjustments")
    private NestAdjustments nestAdjustments;
    @Expose
    @SerializedName("nestEnabled")
    private Boolean nestEnabled;
    @Expose
    @SerializedName("armedEnabled")
    private Boolean armedEnabled;
    @Expose
    @SerializedName("nestStructureId")
    private String nestStructureId;

    /**
     * nestStructureId and armedEnabled take no part in equals or hashCode, so places that differ
     * only there compare equal and hash the same.
     */
    public String getNestStructureId() {
        return nestStructureId;
    }

    public void setNestStructureId(String nestStructureId) {
        this.nestStructureId = nestStructureId;
    }

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return The accountId
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @param accountId The accountId
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return The label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label The label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return The fullAddress
     */
    public FullAddress getFullAddress() {
        return fullAddress;
    }

    /**
     * @param fullAddress The fullAddress
     */
    public void setFullAddress(FullAddress fullAddress) {
        this.fullAddress = fullAddress;
    }

    /**
     * @return The address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address The address
     */
    public void setAddress(String address) {
        this.address = address;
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
     * @return The buzzerEnabled
     */
    public Boolean getBuzzerEnabled() {
        return buzzerEnabled;
    }

    /**
     * @param buzzerEnabled The buzzerEnabled
     */
    public void setBuzzerEnabled(Boolean buzzerEnabled) {
        this.buzzerEnabled = buzzerEnabled;
    }

    /**
     * @return The sensorIds
     */
    public List<Object> getSensorIds() {
        return sensorIds;
    }

    /**
     * @param sensorIds The sensorIds
     */
    public void setSensorIds(List<Object> sensorIds) {
        this.sensorIds = sensorIds;
    }

    /**
     * @return The nestAdjustments
     */
    public NestAdjustments getNestAdjustments() {
        return nestAdjustments;
    }

    /**
     * @param nestAdjustments The nestAdjustments
     */
    public void setNestAdjustments(NestAdjustments nestAdjustments) {
        this.nestAdjustments = nestAdjustments;
    }

    /**
     * @return The nestEnabled
     */
    public Boolean getNestEnabled() {
        return nestEnabled;
    }

    /**
     * @param nestEnabled The nestEnabled
     */
    public void setNestEnabled(Boolean nestEnabled) {
        this.nestEnabled = nestEnabled;
    }

    @Override
    public int hashCode() {
        // NestAdjustments defines no hashCode, so a non-null nestAdjustments adds an identity
        // hash. Two separately built places with the same data but distinct non-null
        // nestAdjustments therefore hash and compare differently.
        return new HashCodeBuilder().append(id).append(accountId).append(label).append(fullAddress).append(address).append(suspended).append(buzzerEnabled).append(sensorIds).append(nestAdjustments).append(nestEnabled).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // The same reference short-circuits; null fails the instanceof test below and returns
        // false.
        if (other == this) {
            return true;
        }
        if ((other instanceof Place) == false) {
            return false;
        }
        Place rhs = ((Place) other);
        // sensorIds is compared with List.equals, so the same ids in another order make the places
        // unequal.
        return new EqualsBuilder().append(id, rhs.id).append(accountId, rhs.accountId).append(label, rhs.label).append(fullAddress, rhs.fullAddress).append(address, rhs.address).append(suspended, rhs.suspended).append(buzzerEnabled, rhs.buzzerEnabled).append(sensorIds, rhs.sensorIds).append(nestAdjustments, rhs.nestAdjustments).append(nestEnabled, rhs.nestEnabled).isEquals();
    }

    public Boolean getArmedEnabled() {
        return armedEnabled;
    }

    public void setArmedEnabled(Boolean armedEnabled) {
        this.armedEnabled = armedEnabled;
    }

}
