/*
 * Holds one sensor placement as floor, room and appliance strings plus ids and timestamps, mapped
 * for Gson through @Expose, and turns it into display names, an animation asset file name and an
 * icon. getSeedObject links the placement to a catalog entry from the Seed singleton and caches
 * it. The animation and icon methods read through that link and fall back to fixed default names
 * when no match or asset exists. Matching only starts once Seed reports both its appliance and
 * room lists loaded; before that nothing is cached and each call tries again.
 */
package com.dalravex.wally.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalravex.wally.util.ResourcesUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Location implements Serializable {

    @Expose
    private String id;
    @Expose
    private String room;
    @Expose
    private String floor;
    @Expose
    private String appliance;
    @Expose
    private String sensorId;
    @Expose
    private String placeId;
    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("updated")
    private String updated;
    @Expose
    @SerializedName("functionalType")
    private String functionalType;

    /**
     * Filled lazily by getSeedObject and reused as-is afterwards. The setters do not clear it, so
     * changing the room or appliance keeps the earlier match. Being transient, it takes no part in
     * equals, hashCode, toString or serialization.
     */
    private transient SeedLocationObject mSeedObject = null;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getFunctionalType() {
        return functionalType;
    }

    public void setFunctionalType(String functionalType) {
        this.functionalType = functionalType;
    }

    /**
     * Checks for the file by opening it from the app's assets folder and closing it at once. A
     * missing file or other I/O error yields false and logs a warning, so callers switch to their
     * default name.
     */
    private static boolean assetExists(Context context, String name) {

        boolean returnval = false;

        try {
            InputStream stream = context.getAssets().open(name);

            returnval = true;
            stream.close();

        } catch (FileNotFoundException e) {
            returnval = false;
            Log.w("IOUtilities", "assetExists failed: " + e.toString());
        } catch (IOException e) {
            returnval = false;
            Log.w("IOUtilities", "assetExists failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Unexpected errors are not treated as a missing asset
            returnval = true;
        }

        return returnval;
    }

    /**
     * @return The id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return The room
     */
    public String getRoom() {
        return room;
    }

    /**
     * @param room The room
     */
    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * @return The appliance
     */
    public String getAppliance() {
        return appliance;
    }

    /**
     * @param appliance The appliance
     */
    public void setAppliance(String appliance) {
        this.appliance = appliance;
    }

    /**
     * @return The floor
     */
    public String getFloor() {
        return floor;
    }

    /**
     * @param floor The floor
     */
    public void setFloor(String floor) {
        this.floor = floor;
    }

    /**
     * @return The sensorId
     */
    public String getSensorId() {
        return sensorId;
    }

    public String getPlaceId() {
        return placeId;
    }

    /**
     * Not trimmed, unlike getRoomAndFloor. A null part counts as empty, and an empty part leaves a
     * doubled space.
     */
    public String fullName() {
        return StringUtils.join(new String[]{floor, room, appliance}, " ");
    }

    public String getShortName() {
        // Prefers a non-empty appliance, otherwise falls back to getRoomAndFloor; for example,
        // appliance "" with floor "Basement" and room "Laundry" gives "Basement Laundry".
        return getAppliance() != null && getAppliance().length() > 0 ? getAppliance() : getRoomAndFloor();
    }

    public String getRoomAndFloor() {
        // StringUtils.join writes a null element as an empty string, and trim drops the leftover
        // space: floor null and room "Kitchen" join to " Kitchen" and come back as "Kitchen",
        // while both null give an empty string.
        String roomAndFloor = StringUtils.join(new String[]{getFloor(), getRoom()}, " ").trim();
        return roomAndFloor;
    }

    /**
     * Uses the default-filling lookup, so an unmatched placement gives the instructions of the
     * "Other" catalog entry.
     */
    public String getAnimationInstruction() {
        return getSeedObject(true).getInstructions();
    }

    /**
     * Returns a file name relative to the assets root, not a URL.
     */
    public String getAnimationAssetURL(Context context) {
        String gifAssetName = null;
        try {
            // Normalizes the seed animation name, so "Sump-Pump Pit" becomes "sump_pump_pit" and
            // the file name "sump_pump_pit_gif.gif". Any exception on the way, such as a null seed
            // object or animation, is caught below and gives the default.
            String locString = getSeedObject(true).getAnimation().toLowerCase().replace(" ", "_").replace("-", "_");
            gifAssetName = String.format("%s_gif.gif", locString);
            if (!assetExists(context, gifAssetName)) {
                gifAssetName = "other_gif.gif";
            }
        } catch (Throwable e) {
            gifAssetName = "other_gif.gif";
        }
        return gifAssetName;
    }

    /**
     * Uses the same normalization as the one-argument overload, but v2 sensors use the
     * "v2_<name>.gif" pattern and default to "v2_other.gif". When the computed file is missing,
     * the asset root is scanned for any name containing the raw appliance text; in v2 mode the
     * name must also contain "v2".
     */
    public String getAnimationAssetURL(Context context, boolean isV2Sensor) {
        String gifAssetName = null;
        try {
            String locString;
            if (getSeedObject(true).getAnimation() != null) {
                locString = getSeedObject(true).getAnimation().toLowerCase().replace(" ", "_").replace("-", "_");
            } else {
                // Falls back to the raw appliance text, not lowercased or underscored, so "Water
                // Heater" looks for "v2_Water Heater.gif" or "Water Heater_gif.gif".
                locString = getAppliance();
            }
            if (isV2Sensor) {
                gifAssetName = String.format("v2_%s.gif", locString);
            } else {
                gifAssetName = String.format("%s_gif.gif", locString);
            }
            if (!assetExists(context, gifAssetName)) {
                if (isV2Sensor) {
                    gifAssetName = "v2_other.gif";
                } else {
                    gifAssetName = "other_gif.gif";
                }
                String placement = getAppliance();
                // Lists only the top level of the assets folder.
                String[] assetList = context.getAssets().list("");
                // The loop never breaks, so the last matching name in listing order wins, and with
                // no match the default set above stays. For example, appliance "sump", non-v2,
                // with an asset "sump_pump_gif.gif" returns that name.
                for (String name : assetList) {
                    // An empty appliance, part of every name, matches none; a null one makes
                    // isEmpty throw, and the catch below returns the default asset.
                    if (!placement.isEmpty() && name.contains(placement)) {
                        if (isV2Sensor) {
                            if (name.contains("v2")) {
                                gifAssetName = name;
                            }
                        } else {
                            gifAssetName = name;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (isV2Sensor) {
                gifAssetName = "v2_other.gif";
            } else {
                gifAssetName = "other_gif.gif";
            }
        }

        return gifAssetName;
    }


    /**
     * Uses getSeedObject(false), so this call fills in no "Other" default. Returns null without a
     * match or with an empty icon; icon "Washing Machine" becomes "ic_washing_machine".
     */
    private String getIconName() {
        String iconName = null;
        SeedLocationObject locationObject = getSeedObject(false);
        if (locationObject != null && locationObject.getIcon() != null && locationObject.getIcon().length() > 0) {
            iconName = TextUtils.concat("ic_", locationObject.getIcon().toLowerCase().replace(" ", "_").replace("-", "_")).toString();
        }
        return iconName;
    }

    /**
     * Tries the catalog icon first and, only if that lookup returns null, picks a fixed icon name
     * by sensor type, with unknown types getting "ic_wally_sensor_v2". Switching on a null
     * sensorType throws NullPointerException, which can only happen when the first lookup returned
     * null.
     */
    public Drawable getIcon(Context context, String sensorType) {
        String iconName = getIconName();
        Drawable drawable = ResourcesUtil.getIconWithName(context, iconName);
        if (drawable == null) {
            switch (sensorType) {
                case "WaterSensor":
                case "WaterSensorDualRadio":
                    iconName = "ic_wally_sensor_v1";
                    break;
                case "FourInOneSensor":
                    iconName = "ic_wally_sensor_v2";
                    break;
                case "GenericWaterSensor":
                    iconName = "ic_generic_sensor_water";
                    break;
                case "GenericContactSensor":
                    iconName = "ic_generic_sensor_contact";
                    break;
                case "PirMotionSensor":
                case "GenericMotionSensor":
                    iconName = "ic_sensor_motion";
                    break;
                case "SmartPlug":
                case "GenericSmartPlug":
                    iconName = "smartplug_on";
                    break;
                case "SmokeDetector":
                    iconName = "ic_sensor_smoke_detector";
                    break;
                default:
                    iconName = "ic_wally_sensor_v2";
                    break;
            }
        }
        return ResourcesUtil.getIconWithName(context, iconName);
    }


    @Override
    public String toString() {
        // Reflection covers every non-static, non-transient field, so not the mSeedObject cache.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The hash changes whenever any field changes, so do not mutate a Location while it is
        // held in a hash-based collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object other) {
        // Compares all non-transient fields reflectively, so the seed object cache does not count.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    /**
     * Compares only appliance, floor and room, case-sensitively, with two nulls counting as equal;
     * ids, sensor, place and timestamps are ignored, unlike equals. other must not be null, since
     * its getters are called.
     */
    public boolean equalsLocation(Location other) {

        boolean applianceEqual = (getAppliance() == null && other.getAppliance() == null) ||
                (getAppliance() != null && other.getAppliance() != null && getAppliance().equals(other.getAppliance()));
        boolean floorEqual = (getFloor() == null && other.getFloor() == null) ||
                (getFloor() != null && other.getFloor() != null && getFloor().equals(other.getFloor()));
        boolean roomEqual = (getRoom() == null && other.getRoom() == null) ||
                (getRoom() != null && other.getRoom() != null && getRoom().equals(other.getRoom()));

        return applianceEqual && floorEqual && roomEqual;
    }

    /**
     * Searches in order: exact appliance name, then exact room name (both case-insensitive through
     * Seed), then a two-way substring match on the appliance, then the "Other" appliance if
     * defaultNeeded. A result is cached and returned on every later call whatever defaultNeeded
     * is, so once a true call stores "Other", getIconName also sees it. A false call that finds
     * nothing caches nothing.
     */
    public SeedLocationObject getSeedObject(boolean defaultNeeded) {
        if (mSeedObject == null && Seed.getInstance().isInitialized()) {
            // A null appliance matches nothing here, since equalsIgnoreCase(null) is false, and
            // the search moves on to the room.
            Appliance appliance = Seed.getInstance().getApplianceWithName(getAppliance());
            if (appliance != null) {
                mSeedObject = appliance;
                return mSeedObject;
            }

            Room room = Seed.getInstance().getRoomWithName(getRoom());
            if (room != null) {
                mSeedObject = room;
                return mSeedObject;
            }

            try {
                if (mSeedObject == null && !getAppliance().isEmpty()) {
                    ArrayList<Appliance> appliances = Seed.getInstance().getAppliances();
                    for (Appliance seedAppliance : appliances) {
                        // "Water Heater Tank" matches a seed "water heater", and "Heater" matches
                        // it too. An empty appliance, part of every name, skips the step; a null
                        // one throws here, and the exception is logged and the step skipped.
                        if (seedAppliance.getName().toLowerCase().contains(getAppliance().toLowerCase()) ||
                                getAppliance().toLowerCase().contains(seedAppliance.getName().toLowerCase())) {

                            mSeedObject = seedAppliance;
                            return mSeedObject;
                        }
                    }
                }
            } catch (Exception e) {
                // The failure is only logged, and the method goes on to the default step.
                Crashlytics.logException(e);
            }

            if (defaultNeeded) {
                // If the catalog has no "Other" entry this stays null, and the next call searches
                // again.
                Appliance defaultAppliance = Seed.getInstance().getApplianceWithName("Other");
                mSeedObject = defaultAppliance;
            }
        }
        return mSeedObject;
    }

}
