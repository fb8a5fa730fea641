/*
 * Holds a sensor's TEMP and RH threshold objects, which Gson maps from those JSON keys into the
 * fields tEMP and rH. Values can be set through setters or through chaining with-methods, and
 * equals, hashCode and toString compare or print both fields by reflection.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Thresholds implements Serializable {

    @SerializedName("TEMP")
    @Expose
    private TEMP_ tEMP;
    @SerializedName("RH")
    @Expose
    private RH_ rH;

    public RH_ getRH() {
        return rH;
    }

    public void setRH(RH_ rH) {
        this.rH = rH;
    }

    /**
     * Changes this instance and returns it rather than a copy, so new
     * Thresholds().withTEMP(t).withRH(r) builds one object with both fields set.
     */
    public Thresholds withRH(RH_ rH) {
        this.rH = rH;
        return this;
    }

    public TEMP_ getTEMP() {
        return tEMP;
    }

    public void setTEMP(TEMP_ tEMP) {
        this.tEMP = tEMP;
    }

    public Thresholds withTEMP(TEMP_ tEMP) {
        this.tEMP = tEMP;
        return this;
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
