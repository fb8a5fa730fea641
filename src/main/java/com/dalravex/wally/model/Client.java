/*
 * Request body of device and app strings plus a client id, label and token. It has only setters
 * and no getters, so the app builds it and hands it to Gson, and never reads it back.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body that registers this device for push notifications. All fields are strings left
 * null when unset, so default Gson omits them.
 */
public class Client {

    /**
     * Expose only matters when Gson is built with excludeFieldsWithoutExposeAnnotation. Without
     * that setting, every field is serialized anyway.
     */
    @Expose
    @SerializedName("app")
    private String app;
    @Expose
    @SerializedName("appVersion")
    private String appVersion;
    @Expose
    @SerializedName("clientType")
    private String clientType;
    @Expose
    @SerializedName("model")
    private String model;
    @Expose
    @SerializedName("system")
    private String system;
    @Expose
    @SerializedName("hw")
    private String hw;
    @Expose
    @SerializedName("device")
    private String device;
    @Expose
    @SerializedName("clientId")
    private String clientId;
    @Expose
    @SerializedName("label")
    private String label;
    @Expose
    @SerializedName("token")
    private String token;

    /**
     * Nothing in the app reads these fields back; Gson reaches them by reflection when
     * serializing.
     */
    public void setApp(String app) {
        this.app = app;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setHw(String hw) {
        this.hw = hw;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
