/*
 * Catalog room: withName sets the inherited name and returns this for chaining; equals compares
 * names ignoring case.
 */
package com.dalravex.wally.model;

public class Room extends SeedLocationObject {

    @Override
    public Room withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Room && ((Room) o).name.equalsIgnoreCase(name);
    }
}
