/*
 * Gson reads this model from the "value" key; the value is exposed through getValue, and equality,
 * hash and string form come from reflection over that one field, so two readings with the same
 * value are equal.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Relative humidity reading of a sensor ("RH" key of State), in percent; null when absent.
 */
public class RH implements Serializable {

    @Expose
    @SerializedName("value")
    private Double value;

    /**
     * Boxed, so a caller must check for null before unboxing it into a double.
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
