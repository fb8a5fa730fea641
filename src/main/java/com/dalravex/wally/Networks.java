package com.dalravex.wally;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one page of the hub's Wi-Fi access-point list: the networks, the page number and
 * the last page number. Missing keys read as an empty list and page 0.
 */
public class Networks {

    @Expose
    @SerializedName("networks")
    private List<Network> networks = new ArrayList<Network>();

    @Expose
    @SerializedName("page")
    private Integer page;

    @Expose
    @SerializedName("page_max")
    private Integer pageMax;

    /**
     *
     * @return
     * The networks, never null
     */
    public List<Network> getNetworks() {
        return networks != null ? networks : new ArrayList<Network>();
    }

    /**
     *
     * @return
     * The page
     */
    public int getPage() {
        return page != null ? page : 0;
    }

    /**
     *
     * @return
     * The page_max
     */
    public int getPageMax() {
        return pageMax != null ? pageMax : 0;
    }
}
