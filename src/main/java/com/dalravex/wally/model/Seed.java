/*
 * Process-wide singleton holding the appliance and room catalog that Location matches against.
 * initialize sends both requests through ServiceManager; each success listener swaps in the
 * received list, and failures are ignored, leaving the previous list. isInitialized becomes true
 * only when both lists are non-empty, and the name lookups return the first case-insensitive match
 * or null.
 */
package com.dalravex.wally.model;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.dalravex.wally.services.ServiceManager;

import java.util.ArrayList;

public class Seed {

    private ArrayList<Appliance> mAppliances = new ArrayList<>();
    private ArrayList<Room> mRooms = new ArrayList<>();

    private static Seed ourInstance =
            new Seed();

    public static Seed getInstance() {
        return ourInstance;
    }

    public void initialize() {
        updateAppliances();
        updateRooms();
    }

    private void updateAppliances() {
        ServiceManager.getInstance().getAppliances(new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Object appliances) {
                // Replaces the reference rather than filling the list, so a list obtained earlier
                // from getAppliances stays unchanged; the raw cast is unchecked.
                mAppliances = (ArrayList) appliances;
            }
        });
    }

    private void updateRooms() {
        ServiceManager.getInstance().getRooms(new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Object rooms) {
                mRooms = (ArrayList) rooms;
            }
        });
    }

    public void initializeIfNeeded() {
        if(!isInitialized()) {
            initialize();
        }
    }

    public boolean isInitialized() {
        // An empty list from the server counts as not loaded, so initializeIfNeeded requests both
        // lists again.
        return mAppliances.size() > 0 && mRooms.size() > 0;
    }

    public ArrayList<Appliance> getAppliances() {
        return mAppliances;
    }

    public ArrayList<Room> getRooms() {
        return mRooms;
    }

    public Appliance getApplianceWithName(String name) {
        Appliance temp = null;
        for (Appliance appliance : mAppliances) {
            // equalsIgnoreCase(null) is false, so a null name returns null.
            if (appliance.getName().equalsIgnoreCase(name)) {
                temp = appliance;
                break;
            }
        }
        return temp;
    }

    public Room getRoomWithName(String name) {
        Room temp = null;
        for (Room room : mRooms) {
            if (room.getName().equalsIgnoreCase(name)) {
                temp = room;
                break;
            }
        }
        return temp;
    }

}
