/*
 * Gson reads this model from the "value" key; getValue hands it out, and equality, hash and string
 * form are built by reflection from that single field, so readings holding the same number compare
 * equal.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Temperature reading of a sensor ("TEMP" key of State), in degrees Celsius; null when absent.
 */
public class TEMP implements Serializable {

    @Expose
    @SerializedName("value")
    private Double value;

    /**
     * A Double, not a double, so a missing temperature stays null and must be checked before
     * arithmetic.
     */
    public Double getValue() {
        return value;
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
