/*
 * Process-wide holder, created eagerly when the class loads, for one Place reference that stays
 * null until setCurrentPlace stores one; access to it is unsynchronized.
 */
package com.dalravex.wally.model;

public class LocalUserState {

    private static LocalUserState ourInstance = new LocalUserState();
    private Place mCurrentPlace = null;

    public static LocalUserState getInstance() {
        return ourInstance;
    }

    public Place getCurrentPlace() {
        return mCurrentPlace;
    }

    public void setCurrentPlace(Place place) {
        mCurrentPlace = place;
    }
}
