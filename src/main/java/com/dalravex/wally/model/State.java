/*
 * Holds a sensor's current readings as Gson-mapped nested objects, one per upper-case JSON key
 * (LEAK, CONTACT, TEMP, RH, SENSOR, COND). Only getters, setters and reflection-based equals,
 * hashCode and toString are defined, and any key missing from the JSON leaves its field null.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class State implements Serializable {

    /**
     * Most fields share their name with their type; Java keeps field and type names apart, so a
     * declaration such as LEAK LEAK compiles, and the name resolves to the type wherever a type is
     * expected.
     */
    @SerializedName("LEAK")
    @Expose
    private LEAK LEAK;
    @SerializedName("CONTACT")
    @Expose
    private ContactValue CONTACT;
    @SerializedName("TEMP")
    @Expose
    private TEMP TEMP;
    @SerializedName("RH")
    @Expose
    private RH RH;
    @SerializedName("SENSOR")
    @Expose
    private SensorValue SENSOR;
    @SerializedName("COND")
    @Expose
    private COND COND;

    public LEAK getLEAK() {
        return LEAK;
    }

    public void setLEAK(LEAK LEAK) {
        this.LEAK = LEAK;
    }

    public ContactValue getCONTACT() {
        return CONTACT;
    }

    public void setCONTACT(ContactValue CONTACT) {
        this.CONTACT = CONTACT;
    }

    public TEMP getTEMP() {
        return TEMP;
    }

    public void setTEMP(TEMP TEMP) {
        this.TEMP = TEMP;
    }

    public RH getRH() {
        return RH;
    }

    public void setRH(RH RH) {
        this.RH = RH;
    }

    public SensorValue getSENSOR() {
        return SENSOR;
    }

    public void setSENSOR(SensorValue SENSOR) {
        this.SENSOR = SENSOR;
    }

    public COND getCOND() {
        return COND;
    }

    public void setCOND(COND COND) {
        this.COND = COND;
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
