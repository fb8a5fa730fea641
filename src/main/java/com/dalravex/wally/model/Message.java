/*
 * Gson-mapped message pairing a msgType string with a Value payload; both fields carry @Expose and
 * explicit JSON names, and the accessors only store and return them.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Message implements Serializable {

    @Expose
    @SerializedName("msgType")
    private String msgType;
    @Expose
    @SerializedName("value")
    private Value value;

    /**
     * @return The msgType
     */
    public String getMsgType() {
        return msgType;
    }

    /**
     * @param msgType The msgType
     */
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * @return The value
     */
    public Value getValue() {
        return value;
    }

    /**
     * @param value The value
     */
    public void setValue(Value value) {
        this.value = value;
    }

}
