/*
 * Stand-in, not the real backend: the routes of the stand-in backend (REST under
 * https://api.backend.example, paths as the app's services/interfaces declare them, plus the Seed
 * catalogue under /v2/seed/), of the hub's LAN host (https://gateway.webapp.example: /cgi/info.cgi
 * and its Wi-Fi page), of the mobile web host (a placeholder page), and the control endpoints
 * under https://api.backend.example/_control/ through which a test plays the outside world
 * (a sensor heard, a leak, a valve turned, a hub going offline, ...). Every answer is computed
 * from State.
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static standin.State.bool;
import static standin.State.now;
import static standin.State.str;

final class Routes {
    private final State st;
    private final StandInServer server;

    Routes(State st, StandInServer server) {
        this.st = st;
        this.server = server;
    }

    /** An answer other than 2xx, thrown from anywhere in a route. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request being routed: method and decoded path segments, with the segments matched by "*". */
    static final class Call {
        final StandInServer.Request r;
        final String[] seg;
        final List<String> args = new ArrayList<>();

        Call(StandInServer.Request r) {
            this.r = r;
            seg = r.path.split("/", -1);
            for (int i = 0; i < seg.length; i++) {
                seg[i] = StandInServer.decode(seg[i].replace("+", "%2B"));
            }
        }

        boolean is(String spec) {
            String[] s = spec.split(" ");
            String[] p = s[1].split("/", -1);
            if (!s[0].equals(r.method) || p.length != seg.length) {
                return false;
            }
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    args.add(seg[i]);
                } else if (!p[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String a(int i) {
            return args.get(i);
        }

        JsonObject body() {
            try {
                JsonElement e = r.body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(r.body);
                if (!e.isJsonObject()) {
                    throw new Fail(400, "JSON object expected");
                }
                return e.getAsJsonObject();
            } catch (com.google.gson.JsonParseException e) {
                throw new Fail(400, "Invalid JSON");
            }
        }

        boolean q(String name) {
            return Boolean.parseBoolean(r.query.get(name));
        }

        long qLong(String name, long dflt) {
            try {
                return Long.parseLong(r.query.get(name));
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    static StandInServer.Response json(int status, JsonElement e) {
        return new StandInServer.Response(status, "application/json", new GsonBuilder().serializeNulls().create().toJson(e));
    }

    static StandInServer.Response json(JsonElement e) {
        return json(200, e);
    }

    static StandInServer.Response ok() {
        return json(new JsonObject());
    }

    static StandInServer.Response noContent() {
        return new StandInServer.Response(204, "application/json", null);
    }

    static StandInServer.Response html(int status, String body) {
        return new StandInServer.Response(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    StandInServer.Response handle(StandInServer.Request r) {
        Call c = new Call(r);
        synchronized (st) {
            try {
                if (r.host.equals("gateway.webapp.example")) {
                    return hub(c);
                } else if (r.host.equals("mobile.webapp.example")) {
                    return c.is("GET /mobile.html") ? html(200, "<p>Wally web app stand-in: no pages are served here.</p>") : html(404, "Not found");
                } else if (r.path.startsWith("/_control/")) {
                    return control(c);
                }
                return backend(c);
            } catch (Fail f) {
                return new StandInServer.Response(f.status, "text/plain; charset=utf-8", f.getMessage());
            } catch (RuntimeException e) {
                return new StandInServer.Response(400, "text/plain; charset=utf-8", "Bad request: " + e);
            }
        }
    }

    // ---- hub LAN host -----------------------------------------------------------------------

    private StandInServer.Response hub(Call c) {
        JsonObject lan = st.root.getAsJsonObject("hubLan");
        if (c.is("GET /cgi/info.cgi")) {
            JsonObject info = new JsonObject();
            info.addProperty("isWallyGateway", bool(lan, "isWallyGateway"));
            return json(info);
        } else if (c.is("POST /wifi")) {
            for (String kv : c.r.body.split("&")) {
                if (kv.startsWith("ssid=")) {
                    lan.addProperty("ssid", StandInServer.decode(kv.substring(5)));
                }
            }
            return html(200, "<p>Saved. The hub joins " + str(lan, "ssid") + ".</p>");
        } else if (c.r.method.equals("GET")) {
            return html(200, "<h1>Hub Wi-Fi setup</h1><p>Network: " + str(lan, "ssid") + "</p><form method=post action=/wifi>"
                    + "<input name=ssid><input name=password type=password><button>Join</button></form>");
        }
        throw new Fail(404, "Not found");
    }

    /** The account of a websocket's token, or null (GET /stream/user?token=...). */
    String webSocketAccount(StandInServer.Request r) {
        synchronized (st) {
            JsonObject a = r.path.equals("/stream/user") ? st.accountOfToken(r.query.get("token")) : null;
            return a == null ? null : str(a, "id");
        }
    }

    /** Tells the account's open websockets that a sensor changed (model/Message.java). */
    private void notify(JsonObject sensor, JsonObject activity) {
        JsonObject place = st.one("places", "id", str(sensor, "placeId"));
        if (place == null) {
            return;
        }
        JsonObject value = activity == null ? new JsonObject() : activity.deepCopy();
        value.addProperty("snid", str(sensor, "snid"));
        value.addProperty("placeId", str(place, "id"));
        JsonObject m = new JsonObject();
        m.addProperty("msgType", "ACTIVITY");
        m.add("value", value);
        server.push(str(place, "accountId"), m.toString());
    }

    // ---- backend: public endpoints, then those that need the bearer token -------------------

    private StandInServer.Response backend(Call c) {
        JsonObject b;
        if (c.is("POST /v3/token")) {
            return signIn(c.body());
        } else if (c.is("DELETE /v2/token/*")) {
            st.root.getAsJsonObject("tokens").remove(c.a(0));
            return ok();
        } else if (c.is("GET /info/checkVersion")) {
            JsonObject v = new JsonObject();
            v.addProperty("permitted", str(st.settings(), "appId").equals(c.r.query.get("appId"))
                    && compareVersions(c.r.query.get("version"), str(st.settings(), "minAppVersion")) >= 0);
            return json(v);
        } else if (c.is("POST /v3/validate/phone")) {
            String digits = String.valueOf(str(c.body(), "number")).replaceAll("\\D", "");
            digits = digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
            if (digits.length() != 10) {
                throw new Fail(400, "Invalid phone number");
            }
            JsonObject v = new JsonObject();
            v.addProperty("number", digits);
            v.addProperty("formatted", "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6));
            return json(v);
        } else if (c.is("GET /v2/validate/email")) {
            if (!validEmail(c.r.query.get("address"))) {
                throw new Fail(400, "Invalid email address");
            }
            return ok();
        } else if (c.is("POST /v3/accounts")) {
            b = c.body();
            if (!validEmail(str(b, "email"))) {
                throw new Fail(400, "Invalid email address");
            }
            addAccount(str(b, "email"), str(b, "password"), str(b, "fullName"), false, bool(b, "acceptedTerms"));
            return ok();
        } else if (c.is("PUT /v3/accounts/password/resetRequest")) {
            accountByEmail(str(c.body(), "email")).addProperty("resetRequested", true);
            return ok();
        } else if (c.is("PUT /v3/accounts/verify")) {
            b = c.body();
            JsonObject a = accountByEmail(str(b, "email"));
            if (bool(a, "emailVerified")) {
                throw new Fail(400, "Email already verified");
            } else if (!str(a, "verificationId").equals(str(b, "verificationId"))) {
                throw new Fail(403, "Invalid verification link");
            }
            a.addProperty("emailVerified", true);
            return ok();
        } else if (c.is("POST /v3/accounts/verify/resend")) {
            JsonObject a = accountByEmail(str(c.body(), "email"));
            if (bool(a, "emailVerified")) {
                throw new Fail(400, "Email already verified");
            }
            a.addProperty("verificationId", UUID.randomUUID().toString());
            return ok();
        } else if (c.is("DELETE /v2/accounts/clients/*")) {
            for (JsonObject cl : st.all("clients", "clientId", c.a(0))) {
                st.remove("clients", cl);
            }
            return ok();
        } else if (c.is("GET /v2/seed/appliances") || c.is("GET /v2/seed/rooms") || c.is("GET /v2/seed/floors")) {
            return json(st.root.getAsJsonObject("seed").get(c.seg[3]));
        } else if (c.is("POST /v2/seed/thresholds")) {
            return json(st.defaultThresholds(c.body()));
        }
        JsonObject me = st.accountOfToken(c.r.token);
        if (me == null) {
            throw new Fail(401, "Unauthorized");
        }
        StandInServer.Response res = accounts(c, me);
        if (res == null) {
            res = places(c, me);
        }
        if (res == null) {
            res = sensors(c, me);
        }
        if (res == null) {
            throw new Fail(404, "Not found");
        }
        return res;
    }

    private StandInServer.Response signIn(JsonObject b) {
        JsonObject a = accountByEmail(str(b, "accountId"));
        int max = st.settings().get("maxFailedLogins").getAsInt();
        if (bool(a, "locked")) {
            throw new Fail(423, "Account locked");
        } else if (!str(a, "password").equals(str(b, "password"))) {
            int failed = a.get("failedLogins").getAsInt() + 1;
            a.addProperty("failedLogins", failed);
            a.addProperty("locked", failed >= max);
            throw failed >= max ? new Fail(423, "Account locked") : new Fail(401, "Wrong password");
        }
        a.addProperty("failedLogins", 0);
        String token = UUID.randomUUID().toString();
        st.root.getAsJsonObject("tokens").addProperty(token, str(a, "id"));
        JsonObject t = new JsonObject();
        t.addProperty("token", token);
        t.addProperty("emailVerified", bool(a, "emailVerified"));
        t.add("acceptedTermsDate", a.get("acceptedTermsDate"));
        return json(t);
    }

    private StandInServer.Response accounts(Call c, JsonObject me) {
        String myId = str(me, "id");
        if (c.is("GET /v2/accounts")) {
            return json(State.accountView(me));
        } else if (c.is("PUT /v3/accounts")) {
            JsonObject b = c.body();
            String email = str(b, "email");
            if (email != null && !email.equalsIgnoreCase(str(me, "email")) && st.one("accounts", "email", email) != null) {
                throw new Fail(409, "Account already exists");
            }
            for (String k : new String[]{"fullName", "email", "phone", "fullAddress", "tempUnit", "hysteresis"}) {
                if (b.has(k) && (!b.get(k).isJsonNull() || k.equals("phone"))) {
                    me.add(k, b.get(k));
                }
            }
            return ok();
        } else if (c.is("PUT /v3/accounts/acceptTerms")) {
            me.add("acceptedTermsDate", c.body().get("acceptedTermsDate"));
            return ok();
        } else if (c.is("PUT /v2/accounts/password/change")) {
            JsonObject b = c.body();
            if (!str(me, "password").equals(str(b, "oldPassword")) || str(b, "newPassword") == null) {
                throw new Fail(403, "Old password does not match");
            }
            me.addProperty("password", str(b, "newPassword"));
            return ok();
        } else if (c.is("GET /v2/accounts/activityCount/alarmed") || c.is("GET /v2/accounts/activityCount/unresolved")) {
            int n = 0;
            for (JsonObject p : st.all("places", "accountId", myId)) {
                n += count(p, c.seg[4]);
            }
            return countOf(n);
        } else if (c.is("POST /v2/accounts/nest/unlink")) {
            me.add("nestToken", JsonNull.INSTANCE);
            for (JsonObject p : st.all("places", "accountId", myId)) {
                st.unlinkNest(p);
            }
            return ok();
        } else if (c.is("POST /v2/clients")) {
            JsonObject b = c.body();
            for (JsonObject cl : st.all("clients", "clientId", str(b, "clientId"))) {
                st.remove("clients", cl);
            }
            b.addProperty("accountId", myId);
            st.list("clients").add(b);
            return ok();
        } else if (c.is("POST /v2/activities/*/acknowledge")) {
            JsonObject a = st.one("activities", "id", c.a(0));
            if (a == null || place(me, str(a, "placeId")) == null) {
                throw new Fail(404, "No such activity");
            }
            a.addProperty("open", false);
            notify(st.sensor(str(a, "snid")), a);
            return ok();
        } else if (c.is("GET /v2/contacts")) {
            JsonObject map = new JsonObject();
            for (JsonObject p : st.all("places", "accountId", myId)) {
                map.add(str(p, "id"), copies(st.all("contacts", "placeId", str(p, "id"))));
            }
            return json(map);
        } else if (c.is("PUT /v2/contacts/*") || c.is("DELETE /v2/contacts/*")) {
            JsonObject ct = st.one("contacts", "id", c.a(0));
            if (ct == null || place(me, str(ct, "placeId")) == null) {
                throw new Fail(404, "No such contact");
            }
            if (c.r.method.equals("DELETE")) {
                st.remove("contacts", ct);
            } else {
                JsonObject b = c.body();
                checkContact(b, str(ct, "placeId"), ct);
                ct.addProperty("name", str(b, "name"));
                ct.add("targets", b.has("targets") && b.get("targets").isJsonObject() ? b.get("targets") : new JsonObject());
            }
            return ok();
        }
        return null;
    }

    private StandInServer.Response places(Call c, JsonObject me) {
        String myId = str(me, "id");
        if (c.is("GET /v2/places")) {
            JsonArray l = new JsonArray();
            for (JsonObject p : st.all("places", "accountId", myId)) {
                l.add(st.placeView(p));
            }
            return json(l);
        } else if (c.is("POST /v2/places")) {
            JsonObject b = c.body();
            checkLabel(me, str(b, "label"), null);
            JsonObject p = new JsonObject();
            p.addProperty("id", st.newId("place"));
            p.addProperty("accountId", myId);
            p.addProperty("label", str(b, "label"));
            p.add("fullAddress", b.has("fullAddress") && b.get("fullAddress").isJsonObject() ? b.get("fullAddress") : new JsonObject());
            p.add("address", b.has("address") ? b.get("address") : JsonNull.INSTANCE);
            for (String k : new String[]{"suspended", "buzzerEnabled", "armedEnabled", "nestEnabled"}) {
                p.addProperty(k, bool(b, k));
            }
            p.add("sensorIds", new JsonArray());
            p.add("nestAdjustments", new JsonObject());
            p.add("nestStructureId", JsonNull.INSTANCE);
            st.list("places").add(p);
            return ok();
        }
        if (c.seg.length < 4 || !c.seg[2].equals("places")) {
            return null;
        }
        JsonObject p = place(me, c.seg[3]);
        if (p == null) {
            throw new Fail(404, "No such place");
        }
        String pid = str(p, "id");
        if (c.is("GET /v2/places/*")) {
            return json(st.placeView(p));
        } else if (c.is("PUT /v2/places/*")) {
            JsonObject b = c.body();
            if (b.has("label")) {
                checkLabel(me, str(b, "label"), p);
            }
            for (String k : new String[]{"label", "fullAddress", "address", "suspended", "buzzerEnabled", "armedEnabled", "nestEnabled"}) {
                if (b.has(k) && !b.get(k).isJsonNull()) {
                    p.add(k, b.get(k));
                }
            }
            return ok();
        } else if (c.is("DELETE /v2/places/*")) {
            st.deletePlace(p);
            return ok();
        } else if (c.is("GET /v2/places/*/activityCount/alarmed") || c.is("GET /v2/places/*/activityCount/unresolved")) {
            return countOf(count(p, c.seg[5]));
        } else if (c.is("GET /v2/places/*/activityList")) {
            List<JsonObject> l = st.all("activities", "placeId", pid);
            java.util.Collections.reverse(l);
            return json(copies(l));
        } else if (c.is("GET /v2/places/*/gateways")) {
            return json(copies(st.all("gateways", "placeId", pid)));
        } else if (c.is("GET /v2/places/*/gateways/pair")) {
            for (JsonObject g : st.all("gateways", "discoverable", "true")) {
                pairGateway(me, p, g);
                g.addProperty("discoverable", false);
                return json(State.snidView(g));
            }
            throw giveUp(c, "No hub found yet");
        } else if (c.is("POST /v2/places/*/gateways/*/pair")) {
            JsonObject g = st.gateway(c.a(1));
            if (g == null) {
                throw new Fail(404, "Hub not found");
            }
            pairGateway(me, p, g);
            return ok();
        } else if (c.is("GET /v2/places/*/locations/planned")) {
            JsonArray l = new JsonArray();
            for (JsonObject loc : st.all("locations", "placeId", pid)) {
                if (str(loc, "sensorId") == null) {
                    l.add(loc.deepCopy());
                }
            }
            return json(l);
        } else if (c.is("POST /v2/places/*/locations")) {
            JsonObject b = c.body();
            JsonObject loc = samePlacement(pid, b, null);
            if (loc != null && str(loc, "sensorId") != null) {
                throw new Fail(409, "A sensor is already assigned to this location");
            } else if (loc == null) {
                loc = new JsonObject();
                loc.addProperty("id", st.newId("loc"));
                loc.addProperty("placeId", pid);
                for (String k : new String[]{"appliance", "room", "floor"}) {
                    loc.addProperty(k, str(b, k) == null ? "" : str(b, k));
                }
                loc.add("sensorId", JsonNull.INSTANCE);
                loc.add("functionalType", b.has("functionalType") ? b.get("functionalType") : JsonNull.INSTANCE);
                loc.addProperty("created", now());
                loc.addProperty("updated", now());
                st.list("locations").add(loc);
            }
            JsonObject id = new JsonObject();
            id.addProperty("id", str(loc, "id"));
            return json(id);
        } else if (c.is("GET /v2/places/*/sensors")) {
            JsonArray l = new JsonArray();
            for (JsonObject s : st.all("sensors", "placeId", pid)) {
                l.add(st.sensorView(s));
            }
            return json(l);
        } else if (c.is("GET /v2/places/*/sensors/discover")) {
            boolean online = false;
            for (JsonObject g : st.all("gateways", "placeId", pid)) {
                online |= !bool(g, "offline");
            }
            if (!online && c.qLong("since", 0) >= st.settings().get("hubCheckMs").getAsLong()) {
                throw new Fail(409, "The hub is not online");
            }
            for (JsonElement e : st.list("discoverableSensors")) {
                String heardAt = str(e.getAsJsonObject(), "placeId");
                if (online && (heardAt == null || heardAt.equals(pid))) {
                    return json(State.snidView(e.getAsJsonObject()));
                }
            }
            throw giveUp(c, "No sensor heard yet");
        } else if (c.is("POST /v2/places/*/sensors/*/pair/*")) {
            return json(pairSensor(p, c.a(1), c.a(2), c.q("force")));
        } else if (c.is("GET /v2/places/*/contacts")) {
            return json(copies(st.all("contacts", "placeId", pid)));
        } else if (c.is("POST /v2/places/*/contacts")) {
            JsonObject b = c.body();
            if (st.all("contacts", "placeId", pid).size() >= st.settings().get("maxContactsPerPlace").getAsInt()) {
                throw new Fail(403, "Too many contacts");
            }
            checkContact(b, pid, null);
            JsonObject ct = new JsonObject();
            ct.addProperty("id", st.newId("contact"));
            ct.addProperty("placeId", pid);
            ct.addProperty("name", str(b, "name"));
            ct.add("targets", b.has("targets") && b.get("targets").isJsonObject() ? b.get("targets") : new JsonObject());
            st.list("contacts").add(ct);
            return ok();
        } else if (c.is("GET /v2/places/*/nest/thermostats")) {
            return json(copies(st.all("thermostats", "placeId", pid)));
        } else if (c.is("POST /v2/places/*/nest/unlink")) {
            st.unlinkNest(p);
            return ok();
        }
        return null;
    }

    private StandInServer.Response sensors(Call c, JsonObject me) {
        if (c.is("GET /v2/gateways/findPlace")) {
            JsonObject g = st.gateway(c.r.query.get("gatewayId"));
            JsonObject p = g == null ? null : st.one("places", "id", str(g, "placeId"));
            JsonObject r = new JsonObject();
            r.addProperty("paired", p != null);
            r.add("place", p == null ? JsonNull.INSTANCE : st.placeView(p));
            return json(r);
        } else if (c.is("DELETE /v2/gateways/*/force")) {
            JsonObject g = st.gateway(c.a(0));
            if (g != null) {
                g.add("placeId", JsonNull.INSTANCE);
                g.add("paired", JsonNull.INSTANCE);
            }
            return ok();
        } else if (c.is("PUT /v2/locations/*") || c.is("DELETE /v2/locations/*")) {
            JsonObject loc = st.one("locations", "id", c.a(0));
            if (loc == null || place(me, str(loc, "placeId")) == null) {
                throw new Fail(404, "No such location");
            }
            if (c.r.method.equals("DELETE")) {
                if (str(loc, "sensorId") != null) {
                    throw new Fail(409, "A sensor is installed at this location");
                }
                st.remove("locations", loc);
                return ok();
            }
            JsonObject b = c.body();
            JsonObject other = samePlacement(str(loc, "placeId"), b, loc);
            if (other != null && other != loc && str(other, "sensorId") != null) {
                throw new Fail(409, "A sensor is already assigned to this location");
            }
            for (String k : new String[]{"appliance", "room", "floor", "functionalType"}) {
                if (b.has(k)) {
                    loc.add(k, b.get(k));
                }
            }
            loc.addProperty("updated", now());
            return noContent();
        }
        if (c.seg.length < 4 || !c.seg[2].equals("sensors")) {
            return null;
        }
        JsonObject s = st.sensor(c.seg[3]);
        if (s == null || place(me, str(s, "placeId")) == null) {
            throw new Fail(404, "No such sensor");
        }
        if (c.is("GET /v2/sensors/*")) {
            return json(st.sensorView(s));
        } else if (c.is("DELETE /v2/sensors/*")) {
            JsonObject loc = st.one("locations", "id", str(s, "locationId"));
            if (loc != null) {
                loc.add("sensorId", JsonNull.INSTANCE);
            }
            st.remove("sensors", s);
            return ok();
        } else if (c.is("PUT /v2/sensors/*")) {
            s.addProperty("suspended", c.q("suspend"));
            return ok();
        } else if (c.is("PUT /v2/sensors/*/thresholds") || c.is("PUT /v2/sensors/*/contactThresholds")) {
            s.add(c.seg[4], c.body());
            return noContent();
        } else if (c.is("POST /v2/sensors/*/command")) {
            JsonObject b = c.body();
            if (!"ONOFF".equalsIgnoreCase(str(b, "command")) || !b.has("params")) {
                throw new Fail(400, "Unknown command");
            }
            notify(s, switchSensor(s, "on".equalsIgnoreCase(str(b.getAsJsonObject("params"), "state"))));
            return ok();
        } else if (c.is("GET /v2/sensors/*/activityList")) {
            return json(copies(st.activities(str(s, "snid"))));
        } else if (c.is("GET /v2/sensors/*/contactActivityList")) {
            long from = c.qLong("from", 0), to = c.qLong("to", Long.MAX_VALUE);
            JsonArray l = new JsonArray();
            for (JsonObject a : st.activities(str(s, "snid"))) {
                long at = millis(str(a, "created"));
                if (str(a, "type").startsWith("sensor_contact_") && at >= from && at <= to) {
                    l.add(a.deepCopy());
                }
            }
            return json(l);
        }
        return null;
    }

    // ---- rules the routes share ---------------------------------------------------------------

    /** A place of this account, or null. */
    private JsonObject place(JsonObject me, String placeId) {
        JsonObject p = st.one("places", "id", placeId);
        return p != null && str(p, "accountId").equals(str(me, "id")) ? p : null;
    }

    private JsonObject accountByEmail(String email) {
        JsonObject a = st.one("accounts", "email", email);
        if (a == null) {
            throw new Fail(404, "No account with this email address");
        }
        return a;
    }

    private JsonObject addAccount(String email, String password, String fullName, boolean verified, boolean terms) {
        if (st.one("accounts", "email", email) != null) {
            throw new Fail(409, "Account already exists");
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", st.newId("acct"));
        a.addProperty("email", email);
        a.addProperty("password", password);
        a.addProperty("fullName", fullName);
        a.add("phone", JsonNull.INSTANCE);
        a.add("fullAddress", new JsonObject());
        a.addProperty("tempUnit", "F");
        a.addProperty("hysteresis", false);
        a.add("nestToken", JsonNull.INSTANCE);
        a.addProperty("emailVerified", verified);
        a.addProperty("verificationId", UUID.randomUUID().toString());
        if (terms) {
            a.addProperty("acceptedTermsDate", System.currentTimeMillis());
        } else {
            a.add("acceptedTermsDate", JsonNull.INSTANCE);
        }
        a.addProperty("failedLogins", 0);
        a.addProperty("locked", false);
        a.addProperty("resetRequested", false);
        st.list("accounts").add(a);
        return a;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D.*", "0")) : 0,
                    i < y.length ? Integer.parseInt(y[i].replaceAll("\\D.*", "0")) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void checkLabel(JsonObject me, String label, JsonObject self) {
        if (label == null || label.trim().isEmpty()) {
            throw new Fail(400, "A name is required");
        }
        for (JsonObject p : st.all("places", "accountId", str(me, "id"))) {
            if (p != self && label.trim().equalsIgnoreCase(str(p, "label"))) {
                throw new Fail(409, "Place with given name already exists");
            }
        }
    }

    private void checkContact(JsonObject b, String placeId, JsonObject self) {
        String name = str(b, "name");
        JsonObject t = b.has("targets") && b.get("targets").isJsonObject() ? b.getAsJsonObject("targets") : null;
        if (name == null || name.trim().isEmpty()) {
            throw new Fail(400, "A name is required");
        } else if (str(t, "email") != null && !validEmail(str(t, "email"))) {
            throw new Fail(400, "Invalid email");
        }
        for (JsonObject ct : st.all("contacts", "placeId", placeId)) {
            if (ct != self && name.trim().equalsIgnoreCase(str(ct, "name"))) {
                throw new Fail(409, "A contact with that name already exists");
            }
        }
    }

    /** Alarmed = open alarms; unresolved = activities not yet resolved. */
    private int count(JsonObject place, String which) {
        int n = 0;
        for (JsonObject a : st.all("activities", "placeId", str(place, "id"))) {
            n += (which.equals("alarmed") ? st.isOpenAlarm(a) : !bool(a, "resolved")) ? 1 : 0;
        }
        return n;
    }

    private static StandInServer.Response countOf(int n) {
        JsonObject o = new JsonObject();
        o.addProperty("count", n);
        return json(o);
    }

    private static JsonArray copies(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) {
            a.add(o.deepCopy());
        }
        return a;
    }

    /** "Nothing yet" while a discovery runs; 429 ("not detected") once it has run too long. */
    private Fail giveUp(Call c, String message) {
        boolean tooLong = c.qLong("since", 0) >= st.settings().get("discoveryGiveUpMs").getAsLong();
        return new Fail(tooLong ? 429 : 404, tooLong ? "Not detected" : message);
    }

    /** Another location of the place with the same appliance, room and floor. */
    private JsonObject samePlacement(String placeId, JsonObject b, JsonObject loc) {
        for (JsonObject o : st.all("locations", "placeId", placeId)) {
            boolean same = true;
            for (String k : new String[]{"appliance", "room", "floor"}) {
                String want = b.has(k) ? str(b, k) : str(loc, k);
                same &= String.valueOf(want == null ? "" : want).equalsIgnoreCase(String.valueOf(str(o, k) == null ? "" : str(o, k)));
            }
            if (same && o != loc) {
                return o;
            }
        }
        return null;
    }

    private void pairGateway(JsonObject me, JsonObject place, JsonObject g) {
        JsonObject now = st.one("places", "id", str(g, "placeId"));
        if (now != null && !str(now, "accountId").equals(str(me, "id"))) {
            throw new Fail(409, "Hub is paired with another account");
        }
        g.addProperty("placeId", str(place, "id"));
        g.addProperty("paired", now());
        g.addProperty("updated", now());
        g.addProperty("offline", false);
        for (JsonObject s : st.all("sensors", "gatewayId", str(g, "id"))) {
            s.addProperty("placeId", str(place, "id"));
        }
    }

    /** E38: a heard (or already known) sensor put at a location of the place. */
    private JsonObject pairSensor(JsonObject p, String snid, String locationId, boolean force) {
        JsonObject loc = st.one("locations", "id", locationId);
        if (loc == null || !str(p, "id").equals(str(loc, "placeId"))) {
            throw new Fail(404, "No such location");
        }
        JsonObject s = st.sensor(snid), heard = null;
        for (JsonElement e : st.list("discoverableSensors")) {
            heard = snid.equalsIgnoreCase(str(e.getAsJsonObject(), "snid")) ? e.getAsJsonObject() : heard;
        }
        if (s == null && heard == null) {
            throw new Fail(404, "Sensor not heard");
        }
        String there = str(loc, "sensorId");
        if (there != null && !there.equalsIgnoreCase(snid)) {
            if (!force) {
                throw new Fail(409, "A sensor is already assigned to this location");
            }
            st.remove("sensors", st.sensor(there));
        }
        if (s == null) {
            // what a newly heard sensor reports, then whatever the declaration gave (e.g. "state")
            s = new JsonObject();
            s.addProperty("signalStrength", 4);
            s.addProperty("recentSignalStrength", -60.0);
            s.addProperty("suspended", false);
            String hw = str(heard, "hardwareType");
            for (String k : hw.matches(".*(Water|FourInOne).*") && !hw.contains("Valve") ? new String[]{"LEAK", "TEMP", "RH"} : new String[]{"CONTACT"}) {
                State.setValue(s, k, k.equals("TEMP") ? 20.0 : k.equals("RH") ? 45.0 : 0);
            }
            merge(s, heard);
            st.list("sensors").add(s);
        } else {
            JsonObject old = st.one("locations", "id", str(s, "locationId"));
            if (old != null && old != loc) {
                old.add("sensorId", JsonNull.INSTANCE);
            }
        }
        List<JsonObject> hubs = st.all("gateways", "placeId", str(p, "id"));
        s.addProperty("placeId", str(p, "id"));
        s.add("gatewayId", hubs.isEmpty() ? JsonNull.INSTANCE : hubs.get(0).get("id"));
        s.addProperty("locationId", str(loc, "id"));
        st.remove("discoverableSensors", heard);
        s.addProperty("offline", false);
        offline(s, true);
        s.addProperty("paired", now());
        s.addProperty("updated", now());
        if (!s.has("thresholds")) {
            s.add("thresholds", st.defaultThresholds(loc));
        }
        loc.addProperty("sensorId", str(s, "snid"));
        loc.addProperty("updated", now());
        return State.snidView(s);
    }

    /** A sensor gone offline gets an open dead-sensor activity; one back online has those resolved. */
    private JsonObject offline(JsonObject s, boolean wasOffline) {
        if (bool(s, "offline")) {
            return wasOffline ? null : st.addActivity(s, "sensor_dead_sensor", true);
        }
        for (JsonObject a : st.activities(str(s, "snid"))) {
            if ("sensor_dead_sensor".equalsIgnoreCase(str(a, "type"))) {
                a.addProperty("resolved", true);
                a.addProperty("open", false);
            }
        }
        return null;
    }

    /** A valve (open/closed), smart plug (on/off) or contact sensor (open/closed) changes state. */
    private JsonObject switchSensor(JsonObject s, boolean on) {
        State.setValue(s, "CONTACT", on ? 1 : 0);
        boolean contact = String.valueOf(str(s, "hardwareType")).contains("Contact");
        return contact ? st.addActivity(s, on ? "sensor_contact_disconnected" : "sensor_contact_connected", false) : null;
    }

    private static long millis(String iso) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (java.text.ParseException | RuntimeException e) {
            return 0;
        }
    }

    // ---- control: the outside world, for the run that starts the stand-in ----------------------

    private StandInServer.Response control(Call c) {
        JsonObject b = c.r.method.equals("GET") ? new JsonObject() : c.body();
        if (c.is("POST /_control/reset")) {
            try {
                st.reset();
            } catch (java.io.IOException e) {
                throw new Fail(500, "Cannot read the state file: " + e);
            }
            return ok();
        } else if (c.is("GET /_control/state")) {
            return json(st.root);
        } else if (c.is("POST /_control/accounts")) {
            JsonObject a = addAccount(str(b, "email"), str(b, "password"), str(b, "fullName"),
                    !b.has("verified") || bool(b, "verified"), !b.has("termsAccepted") || bool(b, "termsAccepted"));
            a.addProperty("locked", bool(b, "locked"));
            JsonArray labels = b.has("places") ? b.getAsJsonArray("places") : new JsonArray();
            for (JsonElement label : labels) {
                JsonObject p = new JsonObject();
                p.addProperty("label", label.getAsString());
                p.add("fullAddress", new JsonObject());
                places(new Call(fake("POST", "/v2/places", p)), a);
            }
            JsonObject out = a.deepCopy();
            out.add("places", copies(st.all("places", "accountId", str(a, "id"))));
            return json(out);
        } else if (c.is("GET /_control/accounts/*")) {
            return json(accountByEmail(c.a(0)));
        } else if (c.is("POST /_control/discoverable/sensor")) {
            if (str(b, "snid") == null || str(b, "hardwareType") == null) {
                throw new Fail(400, "snid and hardwareType are required");
            }
            st.list("discoverableSensors").add(b);
            return json(b);
        } else if (c.is("POST /_control/discoverable/hub")) {
            JsonObject g = st.gateway(str(b, "id"));
            if (g == null) {
                g = new JsonObject();
                g.addProperty("id", str(b, "id"));
                g.addProperty("snid", str(b, "id"));
                g.addProperty("hardwareType", str(b, "hardwareType") == null ? "V2Gateway" : str(b, "hardwareType"));
                g.addProperty("created", now());
                g.addProperty("updated", now());
                g.addProperty("version", "2.1.0");
                for (String k : new String[]{"offline", "noisy", "otaPending"}) {
                    g.addProperty(k, false);
                }
                g.addProperty("hasBuzzer", true);
                g.addProperty("recentSensorCount", 0);
                g.add("placeId", JsonNull.INSTANCE);
                g.add("paired", JsonNull.INSTANCE);
                st.list("gateways").add(g);
            }
            g.addProperty("discoverable", !b.has("discoverable") || bool(b, "discoverable"));
            if (b.has("placeId")) {
                g.add("placeId", b.get("placeId"));
                g.addProperty("paired", now());
            }
            return json(g);
        } else if (c.is("POST /_control/hubs/*")) {
            JsonObject g = st.gateway(c.a(0));
            if (g == null) {
                throw new Fail(404, "No such hub");
            }
            merge(g, b);
            for (JsonObject s : st.all("sensors", "gatewayId", str(g, "id"))) {
                notify(s, null);
            }
            return json(g);
        } else if (c.is("POST /_control/sensors/*") || c.is("POST /_control/sensors/*/leak")) {
            JsonObject s = st.sensor(c.a(0));
            if (s == null) {
                throw new Fail(404, "No such sensor");
            }
            if (c.seg.length == 4) {
                b = b.deepCopy();
                JsonObject a = b.has("on") ? switchSensor(s, bool(b, "on")) : null;
                b.remove("on");
                boolean wasOffline = bool(s, "offline");
                merge(s, b);
                JsonObject dead = offline(s, wasOffline);
                notify(s, a != null ? a : dead);
            } else if (bool(b, "leak")) {
                State.setValue(s, "LEAK", 1);
                notify(s, st.addActivity(s, str(st.settings(), "alarmType"), true));
            } else {
                State.setValue(s, "LEAK", 0);
                for (JsonObject a : st.activities(str(s, "snid"))) {
                    if (str(a, "type").equalsIgnoreCase(str(st.settings(), "alarmType"))) {
                        a.addProperty("resolved", true);
                        a.addProperty("open", false);
                    }
                }
                notify(s, null);
            }
            return json(st.sensorView(s));
        } else if (c.is("POST /_control/places/*")) {
            JsonObject p = st.one("places", "id", c.a(0));
            if (p == null) {
                throw new Fail(404, "No such place");
            }
            merge(p, b);
            return json(p);
        } else if (c.is("POST /_control/settings")) {
            merge(st.settings(), b);
            return json(st.settings());
        } else if (c.is("POST /_control/hub-lan")) {
            merge(st.root.getAsJsonObject("hubLan"), b);
            return json(st.root.getAsJsonObject("hubLan"));
        } else if (c.is("POST /_control/sockets/drop")) {
            server.drop();
            return ok();
        } else if (c.is("POST /_control/nest")) {
            JsonObject a = accountByEmail(str(b, "email"));
            JsonObject p = place(a, str(b, "placeId"));
            if (p == null) {
                throw new Fail(404, "No such place of this account");
            }
            a.addProperty("nestToken", "nest-" + UUID.randomUUID());
            p.addProperty("nestEnabled", true);
            p.addProperty("nestStructureId", "structure-" + str(p, "id"));
            for (JsonElement e : b.has("thermostats") ? b.getAsJsonArray("thermostats") : new JsonArray()) {
                JsonObject t = e.getAsJsonObject().deepCopy();
                t.addProperty("placeId", str(p, "id"));
                t.addProperty("structure_id", str(p, "nestStructureId"));
                if (!t.has("device_id")) {
                    t.addProperty("device_id", st.newId("thermostat"));
                }
                st.list("thermostats").add(t);
            }
            return json(p);
        }
        throw new Fail(404, "Unknown control " + c.r.method + " " + c.r.path);
    }

    /** Sets the given keys; objects are merged one level deep (e.g. a sensor's state). */
    private static void merge(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
                    old.getAsJsonObject().add(f.getKey(), f.getValue());
                }
            } else {
                target.add(e.getKey(), e.getValue());
            }
        }
    }

    private static StandInServer.Request fake(String method, String path, JsonObject body) {
        StandInServer.Request r = new StandInServer.Request();
        r.method = method;
        r.path = path;
        r.host = "api.backend.example";
        r.body = body.toString();
        return r;
    }
}
