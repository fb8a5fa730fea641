/*
 * Wraps a single permitted flag read by Gson; it stays null when the JSON lacks the key, and
 * withPermitted sets it on this instance and returns that same instance for chaining.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Version implements Serializable {

    @Expose
    private Boolean permitted;

    public Boolean getPermitted() {
        return permitted;
    }

    public void setPermitted(Boolean permitted) {
        this.permitted = permitted;
    }

    public Version withPermitted(Boolean permitted) {
        this.permitted = permitted;
        return this;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
