/*
 * Gson model of a connectivity report holding one numeric status. getNetworkStatus turns that
 * number into a NETWORK_STATUS constant, treating a missing or unknown value as no network. Each
 * constant then supplies the text to show the user through getUSerMessage.
 */
package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetworkStatus {

    @Expose
    @SerializedName("status")
    private Integer status;

    public enum NETWORK_STATUS {
        NETWORK_NONE(0), NETWORK_NO_INTERNET_IP(1), NETWORK_INTERNET_IP(2), NETWORK_CONNECTED(3);
        /**
         * Holds the code each constant is declared with, 0 to 3, the same numbers getNetworkStatus
         * maps from.
         */
        private int statuscode = 0;

        NETWORK_STATUS(int code) {
            statuscode = code;
        }

        /**
         * NETWORK_NONE and the default branch share the starting message, so a constant without
         * its own case still yields "No internet connectivity".
         */
        public String getUSerMessage() {
            String message = "No internet connectivity";
            switch (this) {
                case NETWORK_CONNECTED:
                    message = "Connected to internet";
                    break;
                case NETWORK_INTERNET_IP:
                    message = "Internet available";
                    break;
                case NETWORK_NO_INTERNET_IP:
                    message = "No internet connectivity, ip address allocated";
                    break;
                case NETWORK_NONE:
                default:
                    message = "No internet connectivity";
            }
            return message;
        }


    }

    public NetworkStatus.NETWORK_STATUS getNetworkStatus() {
        // A null status is written back as 0, so after this call getStatus returns 0 rather than
        // null.
        if (status == null) {
            status = 0;
        }

        NetworkStatus.NETWORK_STATUS networkStatus;

        // Values outside 0 to 3, for example 7 or -1, reach the default branch and give
        // NETWORK_NONE.
        switch (status) {
            case 3:
                networkStatus = NetworkStatus.NETWORK_STATUS.NETWORK_CONNECTED;
                break;
            case 2:
                networkStatus = NetworkStatus.NETWORK_STATUS.NETWORK_INTERNET_IP;
                break;
            case 1:
                networkStatus = NetworkStatus.NETWORK_STATUS.NETWORK_NO_INTERNET_IP;
                break;
            case 0:
            default:
                networkStatus = NetworkStatus.NETWORK_STATUS.NETWORK_NONE;
        }
        return networkStatus;
    }

    /**
     * @return The status
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * @param status The status
     */
    public void setStatus(Integer status) {
        this.status = status;
    }
}
