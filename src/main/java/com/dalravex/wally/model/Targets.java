package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where a contact's alerts go. A contact with an email is a primary contact; one with
 * rapidResponse cannot be edited in the app. A null target is left out of request bodies.
 */
public class Targets implements Serializable {

    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("sms")
    private String sms;
    @Expose
    @SerializedName("tel")
    private String tel;
    @Expose
    @SerializedName("rapidResponse")
    private String rapidResponse;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getRapidResponse() {
        return rapidResponse;
    }

}
