/*
 * Gson model carrying the single "pairing_id" string from a JSON response, with a getter and
 * setter.
 */
package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PairingId {

    @Expose
    @SerializedName("pairing_id")
    private String pairingId;

    /**
     *
     * @return
     * The pairingId
     */
    public String getPairingId() {
        return pairingId;
    }

    /**
     *
     * @param pairingId
     * The pairing_id
     */
    public void setPairingId(String pairingId) {
        this.pairingId = pairingId;
    }

}
