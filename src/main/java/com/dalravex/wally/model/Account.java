/*
 * Maps the account's profile, unit, hysteresis and address fields to JSON through Gson. Every
 * field is boxed or an object, so anything unset stays null. Id has a getter but no setter, so it
 * only arrives from the server. Password has a setter but no getter, so it only goes out.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Gson model of the signed-in account. Every field is a reference type left null when unset, so a
 * fresh Account with one field set serializes (default Gson) to that one key only: the profile
 * screen sends partial updates this way.
 */
public class Account implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("fullName")
    private String fullName;
    @Expose
    @SerializedName("phone")
    private String phone;
    /**
     * There is no getter for this field, so the app only ever writes it for sending.
     */
    @Expose
    @SerializedName("password")
    private String password;
    /**
     * "C" or "F".
     */
    @Expose
    @SerializedName("tempUnit")
    private String tempUnit;
    /**
     * This is boxed so an unset value stays null and is omitted. A primitive boolean would always
     * send false.
     */
    @Expose
    @SerializedName("hysteresis")
    private Boolean hysteresis;
    @Expose
    @SerializedName("nestToken")
    private String nestToken;
    /**
     * This is written as a nested JSON object. FullAddress is Serializable, which Account's own
     * Java serialization needs.
     */
    @Expose
    @SerializedName("fullAddress")
    private FullAddress fullAddress;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public void setTempUnit(String tempUnit) {
        this.tempUnit = tempUnit;
    }

    public Boolean getHysteresis() {
        return hysteresis;
    }

    public void setHysteresis(Boolean hysteresis) {
        this.hysteresis = hysteresis;
    }

    public String getNestToken() {
        return nestToken;
    }

    public void setNestToken(String nestToken) {
        this.nestToken = nestToken;
    }

    public FullAddress getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(FullAddress fullAddress) {
        this.fullAddress = fullAddress;
    }

    @Override
    public String toString() {
        // Reflection prints every declared field with its value, including password and nestToken.
        return ToStringBuilder.reflectionToString(this);
    }

}
