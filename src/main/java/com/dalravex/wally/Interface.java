/*
 * Gson model that pairs a network interface name with its status, read from the JSON keys
 * "interface" and "status".
 */
package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Interface {

    @SerializedName("interface")
    @Expose
    private String _interface;
    @SerializedName("status")
    @Expose
    private String status;

    /**
     *
     * @return
     * The _interface
     */
    public String getInterface() {
        return _interface;
    }

    /**
     *
     * @param _interface
     * The interface
     */
    public void setInterface(String _interface) {
        this._interface = _interface;
    }

    /**
     *
     * @return
     * The status
     */
    public String getStatus() {
        return status;
    }

    /**
     *
     * @param status
     * The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
