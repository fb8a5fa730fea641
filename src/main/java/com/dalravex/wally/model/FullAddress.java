/*
 * Holds five address strings with getters and setters. Its equals and hashCode are built over
 * exactly those same five fields, so any two equal addresses always produce the same hash.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Postal address of a place or an account. Unset fields stay null and are left out of request
 * bodies. Equality is by value: Place, which is used as a Hashtable key, compares its address.
 */
public class FullAddress implements Serializable {

    @Expose
    @SerializedName("line1")
    private String line1;
    @Expose
    @SerializedName("line2")
    private String line2;
    @Expose
    @SerializedName("city")
    private String city;
    /**
     * Two-letter state or province code.
     */
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("zip")
    private String zip;

    public String getLine1() {
        return line1;
    }

    /**
     * Each setter changes the hash. An address must not be changed while its Place is a key in a
     * Hashtable, or lookups of that Place fail.
     */
    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // This must use the same fields as equals. If a field is added to one but not the other,
        // equal addresses can hash differently.
        return new HashCodeBuilder().append(line1).append(line2).append(city).append(state).append(zip).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The instanceof check also rejects null, so equals(null) returns false.
        if ((other instanceof FullAddress) == false) {
            return false;
        }
        FullAddress rhs = ((FullAddress) other);
        // EqualsBuilder compares each pair with equals and counts two nulls as equal. For example,
        // two addresses with only city "Paris" set are equal.
        return new EqualsBuilder().append(line1, rhs.line1).append(line2, rhs.line2).append(city, rhs.city).append(state, rhs.state).append(zip, rhs.zip).isEquals();
    }

}
