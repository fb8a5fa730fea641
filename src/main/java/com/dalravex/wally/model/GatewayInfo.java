package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Gson model of the hub's local info page. isWallyGateway is true only when the phone is on the
 * hub's own Wi-Fi, which sends the app to the hub's Wi-Fi setup.
 */
public class GatewayInfo {

    @Expose
    @SerializedName("isWallyGateway")
    private Boolean isWallyGateway;

    /**
     * False when the key is absent.
     */
    public boolean getIsWallyGateway() {
        return isWallyGateway != null && isWallyGateway;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
