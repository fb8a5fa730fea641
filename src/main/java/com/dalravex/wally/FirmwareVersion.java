package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the hub's firmware-version characteristic, a JSON object with one
 * "firmware_version" string.
 */
public class FirmwareVersion {

    @Expose
    @SerializedName("firmware_version")
    private String firmwareVersion;

    /**
     *
     * @return
     * The firmwareVersion
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     *
     * @param firmwareVersion
     * The firmware_version
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
