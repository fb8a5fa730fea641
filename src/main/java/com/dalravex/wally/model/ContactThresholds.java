/*
 * Gson-mapped, Serializable pair of nested threshold objects read from the JSON keys "DISCONN" and
 * "CONN". Each field shares its type's name, and a field stays null when its key is absent.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactThresholds implements Serializable {
    @Expose
    @SerializedName("DISCONN")
    private DISCONN DISCONN;
    @Expose
    @SerializedName("CONN")
    private CONN CONN;

    public DISCONN getDISCONN() {
        return DISCONN;
    }

    public void setDISCONN(DISCONN DISCONN) {
        this.DISCONN = DISCONN;
    }

    public CONN getCONN() {
        return CONN;
    }

    public void setCONN(CONN CONN) {
        this.CONN = CONN;
    }
}
