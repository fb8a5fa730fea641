/*
 * Gson model of one Wi-Fi network as reported by JSON, with its ssid, signal level and list of
 * security types, and Serializable so it can travel in a Bundle. Equality and hashing use only
 * ssid and the security list, so the same network seen at two signal levels compares equal.
 */
package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Network implements Serializable {

    @Expose
    @SerializedName("ssid")
    private String ssid;

    @Expose
    @SerializedName("signal_level")
    private String signalLevel;

    /**
     * Starts as an empty list; setSecurity can still replace it with null.
     */
    @Expose
    @SerializedName("security")
    private List<String> security = new ArrayList<String>();

    /**
     *
     * @return
     * The ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     *
     * @param ssid
     * The ssid
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     *
     * @return
     * The signalLevel
     */
    public String getSignalLevel() {
        return signalLevel;
    }

    /**
     *
     * @param signalLevel
     * The signal_level
     */
    public void setSignalLevel(String signalLevel) {
        this.signalLevel = signalLevel;
    }

    /**
     *
     * @return
     * The security
     */
    public List<String> getSecurity() {
        return security;
    }

    /**
     *
     * @param security
     * The security
     */
    public void setSecurity(List<String> security) {
        this.security = security;
    }


    @Override
    public boolean equals(Object o) {
        // The ssid comparison below dereferences this object's ssid, so it must be non-null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Network network = (Network) o;

        if (!ssid.equals(network.ssid)) return false;
        // Compares the security entries in order, so ["WPA2", "WEP"] and ["WEP", "WPA2"] differ;
        // when this list is null the other must also be null to match.
        return !(security != null ? !Arrays.equals(security.toArray(), network.security.toArray()) : network.security != null);

    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, and List.hashCode is order-sensitive like the
        // array comparison, so equal networks hash alike.
        int result = ssid.hashCode();
        result = 31 * result + (security != null ? security.hashCode() : 0);
        return result;
    }
}
