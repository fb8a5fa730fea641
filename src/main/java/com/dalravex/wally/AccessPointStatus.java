/*
 * Gson fills the two fields from an access point's JSON wifi status, using only members marked
 * @Expose, under the keys in @SerializedName. getWifiStatus turns the numeric status into a
 * WIFI_STATUS constant. That constant's getUSerMessage gives the text to show the user. The
 * setters let code fill the object by hand with the same result.
 */
package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This class is used to convert the JSON wifi status of an access point.
 * <p/>
 * {
 * "status": 3,
 * "ssid": "ExampleNetwork"
 * }
 */
public class AccessPointStatus {
    @Expose
    @SerializedName("ssid")
    private String ssid;

    /**
     * Boxed Integer, so a status key missing from the JSON leaves this null rather than 0.
     */
    @Expose
    @SerializedName("status")
    private Integer status;

    public WIFI_STATUS getWifiStatus(){
        // A null status is written back as 0, so after this call getStatus returns 0 instead of
        // null.
        if(status == null){
            status = 0;
        }

        WIFI_STATUS wifi_status;
        // Codes 1 to 4 map to their constants; anything else falls to WIFI_NONE. For example, 3
        // gives WIFI_ERROR_PASSWORD, while 0, 7 or -1 give WIFI_NONE.
        switch(status){
            case 1:
                wifi_status = WIFI_STATUS.WIFI_CONNECTED;
                break;
            case 2:
                wifi_status = WIFI_STATUS.WIFI_CONNECTING;
                break;
            case 3:
                wifi_status = WIFI_STATUS.WIFI_ERROR_PASSWORD;
                break;
            case 4:
                wifi_status = WIFI_STATUS.WIFI_ERROR_BAD_SSID;
                break;
            default:
                wifi_status = WIFI_STATUS.WIFI_NONE;
        }

        return wifi_status;
    }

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
     * The status
     */
    public Integer getStatus() {
        return status;
    }

    /**
     *
     * @param status
     * The status
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Each constant carries the same numeric code that getWifiStatus maps to it.
     */
    public enum WIFI_STATUS{
        WIFI_NONE(0),
        WIFI_CONNECTED(1),
        WIFI_CONNECTING(2),
        WIFI_ERROR_PASSWORD(3),
        WIFI_ERROR_BAD_SSID(4);

        private int statuscode = 0;

        private WIFI_STATUS(int statuscode){
            this.statuscode = statuscode;
        }

        public String getUSerMessage(){
            String message;
            // WIFI_NONE has no case of its own and gets the default "No wifi connection" text.
            switch (this){
                case WIFI_CONNECTED:
                    message = "Connected to wifi ";
                    break;
                case WIFI_CONNECTING:
                    message = "Connecting to wifi ";
                    break;
                case WIFI_ERROR_BAD_SSID:
                    message = "Bad wifi SSID ";
                    break;
                case WIFI_ERROR_PASSWORD:
                    message = "Bad wifi password ";
                    break;
                default:
                    message = "No wifi connection ";
                    break;
            }

            return message;
        }
    }
}
