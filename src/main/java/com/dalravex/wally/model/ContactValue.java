package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Contact reading of a sensor ("CONTACT" key of State): 0 is closed (or off), anything else open.
 */
public class ContactValue implements Serializable {

    @Expose
    @SerializedName("value")
    private Integer value;
    /**
     * UTC time of the reading, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     */
    @Expose
    @SerializedName("at")
    private String at;

    public Integer getValue() {
        return value;
    }

    public String getAt() {
        return at;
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
