/*
 * Subclass of SeedLocationObject that adds four Gson-exposed fields, order, default room, default
 * floor and wizard, which are only read here. withName sets the inherited name and returns this
 * Appliance for chaining. equals matches any Appliance whose name is the same ignoring case, so
 * "Oven" equals "OVEN".
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;

public class Appliance extends SeedLocationObject{

    @Expose
    private Integer order;
    @Expose
    private String defaultRoom;
    @Expose
    private String defaultFloor;
    @Expose
    private String wizard;

    public Integer getOrder() {
        return order;
    }

    public String getDefaultRoom() {
        return defaultRoom;
    }

    public String getDefaultFloor() {
        return defaultFloor;
    }

    public String getWizard() {
        return wizard;
    }
    @Override
    public Appliance withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Appliance) && ((Appliance)o).name.equalsIgnoreCase(name);
    }
}
