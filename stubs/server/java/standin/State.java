/*
 * Stand-in, not the real backend: the in-memory state of the stand-in backend and hub (accounts,
 * tokens, places, hubs, locations, sensors, activities, contacts, push clients, Nest thermostats,
 * seed catalogue). It is one JSON tree, loaded from stubs/server/state.json at start and on every
 * reset; the routes read and change it, and /_control/state returns it whole.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class State {
    private final Path file;
    JsonObject root;

    State(Path file) throws IOException {
        this.file = file;
        reset();
    }

    void reset() throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---- generic access -------------------------------------------------------------------

    JsonArray list(String name) {
        return root.getAsJsonArray(name);
    }

    JsonObject settings() {
        return root.getAsJsonObject("settings");
    }

    /** Members of list whose key equals value (null matches a JSON null or an absent key). */
    List<JsonObject> all(String list, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(list)) {
            String v = str(e.getAsJsonObject(), key);
            if (value == null ? v == null : value.equalsIgnoreCase(v)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    JsonObject one(String list, String key, String value) {
        List<JsonObject> l = value == null ? new ArrayList<JsonObject>() : all(list, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    void remove(String list, JsonObject o) {
        for (Iterator<JsonElement> it = list(list).iterator(); it.hasNext(); ) {
            if (it.next() == o) {
                it.remove();
            }
        }
    }

    String newId(String prefix) {
        int n = root.get("nextId").getAsInt();
        root.addProperty("nextId", n + 1);
        return prefix + "-" + n;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Hub and sensor ids compare by their letters and digits only, so A1-B2-... matches a1b2.... */
    static String hwId(String id) {
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    // ---- the model --------------------------------------------------------------------------

    JsonObject accountOfToken(String token) {
        String id = token == null ? null : str(root.getAsJsonObject("tokens"), token);
        return one("accounts", "id", id);
    }

    JsonObject gateway(String id) {
        for (JsonElement e : list("gateways")) {
            if (hwId(str(e.getAsJsonObject(), "id")).equals(hwId(id))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject sensor(String snid) {
        return one("sensors", "snid", snid);
    }

    /** The account view the app reads (GET /v2/accounts): no password or verification data. */
    static JsonObject accountView(JsonObject a) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"id", "email", "fullName", "phone", "fullAddress", "tempUnit", "hysteresis", "nestToken"}) {
            v.add(k, a.has(k) ? a.get(k) : JsonNull.INSTANCE);
        }
        return v;
    }

    JsonObject placeView(JsonObject p) {
        JsonObject v = p.deepCopy();
        JsonArray ids = new JsonArray();
        for (JsonObject s : all("sensors", "placeId", str(p, "id"))) {
            ids.add(str(s, "snid"));
        }
        v.add("sensorIds", ids);
        return v;
    }

    /** A sensor with its location and its unresolved activities (newest first) embedded. */
    JsonObject sensorView(JsonObject s) {
        JsonObject v = s.deepCopy();
        JsonObject loc = one("locations", "id", str(s, "locationId"));
        v.add("location", loc == null ? JsonNull.INSTANCE : loc.deepCopy());
        JsonArray acts = new JsonArray();
        boolean alarmed = false;
        for (JsonObject a : activities(str(s, "snid"))) {
            if (!bool(a, "resolved") && acts.size() < 20) {
                acts.add(a.deepCopy());
                alarmed |= isOpenAlarm(a);
            }
        }
        v.add("activities", acts);
        v.addProperty("alarmed", alarmed);
        return v;
    }

    /** SNID as the discovery endpoints answer it. */
    static JsonObject snidView(JsonObject o) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"snid", "offline", "suspended", "updated", "signalStrength", "hardwareType", "functionalType"}) {
            if (o.has(k)) {
                v.add(k, o.get(k));
            }
        }
        return v;
    }

    /** Activities of a sensor, newest first. */
    List<JsonObject> activities(String snid) {
        List<JsonObject> l = all("activities", "snid", snid);
        java.util.Collections.reverse(l);
        return l;
    }

    boolean isOpenAlarm(JsonObject a) {
        return str(settings(), "alarmType").equalsIgnoreCase(str(a, "type")) && bool(a, "open");
    }

    JsonObject addActivity(JsonObject sensor, String type, boolean open) {
        JsonObject a = new JsonObject();
        a.addProperty("id", newId("act"));
        a.addProperty("snid", str(sensor, "snid"));
        a.addProperty("placeId", str(sensor, "placeId"));
        a.addProperty("type", type);
        a.addProperty("created", now());
        a.addProperty("open", open);
        a.addProperty("resolved", false);
        list("activities").add(a);
        return a;
    }

    /** Sets a state value ({"value": v, "at": now}) of a sensor, e.g. LEAK or CONTACT. */
    static void setValue(JsonObject sensor, String key, Number value) {
        JsonObject st = sensor.has("state") && sensor.get("state").isJsonObject() ? sensor.getAsJsonObject("state") : new JsonObject();
        JsonObject v = new JsonObject();
        v.addProperty("value", value);
        v.addProperty("at", now());
        st.add(key, v);
        sensor.add("state", st);
        sensor.addProperty("updated", now());
    }

    /** Default alert limits for a placement: by appliance, else by room, else "Other". */
    JsonObject defaultThresholds(JsonObject location) {
        JsonObject table = root.getAsJsonObject("seed").getAsJsonObject("thresholds");
        String[] names = {str(location, "appliance"), str(location, "room"), "Other"};
        for (int i = 0; i < names.length; i++) {
            for (Map.Entry<String, JsonElement> e : table.entrySet()) {
                if (e.getKey().equalsIgnoreCase(names[i]) && (i == 2 || !names[i].equalsIgnoreCase("Other"))) {
                    return e.getValue().getAsJsonObject().deepCopy();
                }
            }
        }
        return new JsonObject();
    }

    /** A place and all that hangs on it; its hubs become unpaired. */
    void deletePlace(JsonObject place) {
        String id = str(place, "id");
        for (String list : new String[]{"locations", "sensors", "contacts", "activities", "thermostats"}) {
            for (JsonObject o : all(list, "placeId", id)) {
                remove(list, o);
            }
        }
        for (JsonObject g : all("gateways", "placeId", id)) {
            g.add("placeId", JsonNull.INSTANCE);
            g.add("paired", JsonNull.INSTANCE);
        }
        remove("places", place);
    }

    /** Nest unlinked from a place: its thermostats and structure go. */
    void unlinkNest(JsonObject place) {
        for (JsonObject t : all("thermostats", "placeId", str(place, "id"))) {
            remove("thermostats", t);
        }
        place.addProperty("nestEnabled", false);
        place.add("nestStructureId", JsonNull.INSTANCE);
    }
}
