/*
 * Checks how a Location picks its install animation file and instructions from Seed's appliance
 * and room lists. setSeed replaces those lists by reflection with Gson-parsed JSON before each
 * test and empties them afterwards. location builds Locations that differ only in their appliance.
 * The cases are an exact seed name, part of a name, a seed entry without its own file, a
 * hand-typed appliance and an empty one, plus a check that the lookup does not break HashSet
 * membership.
 */
package com.dalravex.wally.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The install animation and instructions a location takes from the seed catalogue. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void seed() throws ReflectiveOperationException {
        // Water Heater has its own animation file and Freezer is expected to lack one, while Other
        // supplies the fallback instructions. Basement is the only seed room.
        setSeed("[{\"name\":\"Water Heater\",\"animation\":\"Water Heater\",\"instructions\":\"Next to the heater.\"},"
                + "{\"name\":\"Freezer\",\"animation\":\"Freezer\",\"instructions\":\"Inside the freezer.\"},"
                + "{\"name\":\"Other\",\"animation\":\"Other\",\"instructions\":\"Where water collects.\"}]",
                "[{\"name\":\"Basement\"}]");
    }

    @After
    public void unseed() throws ReflectiveOperationException {
        // Seed is reached through getInstance, so its lists are emptied to keep these entries out
        // of later tests.
        setSeed("[]", "[]");
    }

    @Test
    public void animationAndInstructionsFollowTheSeedPlacementElseOther() {
        Location heater = location("Water Heater");
        // The boolean picks between two file names: true gives the v2_ prefixed file, false the
        // one with the _gif suffix.
        assertEquals("v2_water_heater.gif", heater.getAnimationAssetURL(context, true));
        assertEquals("water_heater_gif.gif", heater.getAnimationAssetURL(context, false));
        assertEquals("Next to the heater.", heater.getAnimationInstruction());
        // part of a seed name finds it
        assertEquals("v2_water_heater.gif", location("heater").getAnimationAssetURL(context, true));
        // a seed placement without its own animation file shows the "other" one
        assertEquals("v2_other.gif", location("Freezer").getAnimationAssetURL(context, true));
        assertEquals("other_gif.gif", location("Freezer").getAnimationAssetURL(context, false));
        // a placement typed by hand takes Other's animation and instructions
        Location typed = location("Aquarium");
        assertEquals("v2_other.gif", typed.getAnimationAssetURL(context, true));
        assertEquals("Where water collects.", typed.getAnimationInstruction());
        // no placement is part of no seed name: Other, or for a seed room the "other" animation
        assertEquals("Where water collects.", location("").getAnimationInstruction());
        Location basement = location("");
        // The room changes from Attic, which location() sets, to the seed's Basement; the expected
        // file is still v2_other.gif.
        basement.setRoom("Basement");
        assertEquals("v2_other.gif", basement.getAnimationAssetURL(context, true));
    }

    @Test
    public void aLocationStaysInItsSetOnceItsSeedIsLookedUp() {
        Location heater = location("Water Heater");
        Set<Location> set = new HashSet<>(Collections.singleton(heater));
        // The lookup runs after the Location has entered the set. If it changed a field that
        // equals or hashCode uses, remove would search the wrong bucket and return false.
        heater.getAnimationInstruction();
        assertTrue(set.remove(heater));
    }

    private static Location location(String appliance) {
        Location l = new Location();
        l.setAppliance(appliance);
        l.setRoom("Attic");
        l.setFloor("Main Floor");
        return l;
    }

    /**
     * The anonymous TypeToken subclasses keep the generic element type, which Gson needs in order
     * to build Appliance and Room objects.
     */
    private static void setSeed(String appliances, String rooms) throws ReflectiveOperationException {
        set("mAppliances", new Gson().fromJson(appliances, new TypeToken<ArrayList<Appliance>>() { }.getType()));
        set("mRooms", new Gson().fromJson(rooms, new TypeToken<ArrayList<Room>>() { }.getType()));
    }

    private static void set(String field, Object value) throws ReflectiveOperationException {
        // Both fields are private to Seed, hence getDeclaredField and setAccessible; a rename
        // makes this fail with NoSuchFieldException.
        Field f = Seed.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(Seed.getInstance(), value);
    }
}
