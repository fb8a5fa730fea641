package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Locale;

/**
 * An entry of the seed catalogue (an appliance, room or floor a sensor can be placed at). The
 * subclasses compare by name, ignoring case; the hash here matches that.
 */
public class SeedLocationObject implements Serializable {

    @Expose
    protected String name;
    /**
     * Icon name, e.g. "Sump Pump" for the drawable ic_sump_pump.
     */
    @Expose
    private String icon;
    /**
     * Install animation name, e.g. "Water Heater" for the asset water_heater_gif.gif.
     */
    @Expose
    private String animation;
    @Expose
    private String instructions;

    public String getName() {
        return name;
    }

    /**
     * Sets the name and returns this for chaining.
     */
    public SeedLocationObject withName(String name) {
        this.name = name;
        return this;
    }

    public String getIcon() {
        return icon;
    }

    public String getAnimation() {
        return animation;
    }

    public String getInstructions() {
        return instructions;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase(Locale.US).hashCode();
    }

}
