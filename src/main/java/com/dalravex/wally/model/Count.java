package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an activity count, e.g. the number of alarmed activities shown as a badge.
 */
public class Count {

    @Expose
    @SerializedName("count")
    private Integer count;

    public Integer getCount() {
        return count;
    }

}
