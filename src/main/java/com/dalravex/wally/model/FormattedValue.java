package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a phone number validation: the number formatted for display.
 */
public class FormattedValue {

    @Expose
    @SerializedName("formatted")
    private String formatted;

    public String getFormatted() {
        return formatted;
    }

}
