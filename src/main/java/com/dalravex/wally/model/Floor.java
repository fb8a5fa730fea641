/*
 * Subclass of SeedLocationObject whose withName returns the Floor for chaining and whose equals
 * compares names ignoring case.
 */
package com.dalravex.wally.model;

public class Floor extends SeedLocationObject {

    @Override
    public Floor withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Floor) && ((Floor)o).name.equalsIgnoreCase(name);
    }
}
