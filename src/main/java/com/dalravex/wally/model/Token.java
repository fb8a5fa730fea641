package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a sign-in result: the bearer token and the account's verification and terms
 * state.
 */
public class Token {

    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("emailVerified")
    private Boolean emailVerified;
    /**
     * When the account accepted the terms; null if it has not.
     */
    @Expose
    @SerializedName("acceptedTermsDate")
    private String acceptedTermsDate;

    public String getToken() {
        return token;
    }

    /**
     * False when the key is absent.
     */
    public boolean getEmailVerified() {
        return emailVerified != null && emailVerified;
    }

    public String getAcceptedTermsDate() {
        return acceptedTermsDate;
    }

}
