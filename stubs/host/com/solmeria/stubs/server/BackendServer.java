/*
 * Answers the app's API calls from state held only in memory, loaded from a seed JSON file when
 * the object is built, so every change is lost when the process stops. It listens only on the
 * loopback address, over plain HTTP. Codes and links that a person would receive are not delivered
 * anywhere: they are printed and kept for lastCode and lastLink. It also answers, at paths of its
 * own host, a directions service and a link shortener, each in a simplified form.
 */
package com.solmeria.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's HTTP backend, the server behind SCKVolleyFacade.getApiDomain() that the facade
 * (SCKFacade, the models in com.solmeria.solmeria.facade.models), the managers, the fragments and the SDK
 * managers call through Volley. The real server can't be had. This one keeps users, locks (peripherals),
 * keys (privileges), their codes, groups, accessories, badges, usages and coupons in memory, seeded from a
 * small JSON file, and answers in the JSON that the app's Gson models read. Plain JDK HTTP server and Gson.
 *
 * Pointing the app at it: every call goes to getApiDomain() + path, and every path starts with "/".
 * getApiDomain() returns SCKFacade.getInstance().customApiDomain when that is non-empty. SCKApplicationController
 * copies it at start from Prefs (SharedPreferences file "SolmeriaPrefs", key "CUSTOM_API_URL",
 * Prefs.CUSTOM_API_URL), and DeveloperOptionsFragment sets both the field and that preference. Set either to
 * baseUrl(), which has the form "http://127.0.0.1:PORT": scheme, host and port, no trailing slash and no path
 * prefix (a trailing slash would give "//users" paths).
 *
 * What the app expects, and this server does: each JSON answer is HTTP 200 carrying "error_code" (0 is success)
 * and "error_message"; the codes are the app's ServerError (1 auth required, 2 invalid token, 5 wrong
 * credentials, 6 no privilege, 490 two-factor code needed, ...). An unknown path is HTTP 404, which Volley
 * reports as a failure. The token from GET /auth_tokens comes back in the header "AUTHORIZATION: token <t>".
 * Times are Unix seconds, as the facade's DateTime adapters read them. Volley sends no body with GET and
 * DELETE, so their parameters come from the query string; bodies may be lenient JSON ("{privilege_id: 5}").
 *
 * Codes a real server would mail or text (two-factor, email activation, password and operative-code resets,
 * key invitations) go to an outbox: printed on stdout and readable with lastCode(address); the password and
 * operative-code reset mails also carry the app's link for that action (lastLink(address)). A store purchase is
 * never validated as paid (billing stand-in: unpaid). Seed format: see stubs/host/seed.json and load().
 *
 * It also stands in for two outside services that the app calls at fixed addresses, each its own setting: the
 * directions web service (LockDirectionsFragment.directionsUrl, baseUrl() + "/maps/api/directions/"), which answers a
 * walking route computed from the origin and destination it is asked for, and the link shortener
 * (PrivilegeActivationLinkManager.shortenerUrl, baseUrl() + "/api-create.php?url="), which keeps the long link and
 * redirects its short link there (region OUTSIDE SERVICES).
 *
 * Start: main(seedFile [port]) prints the base URL; README.md, "Backend stand-in", has the command.
 */
public class BackendServer {

    public static final String DEFAULT_SEED = "stubs/host/seed.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int PAGE_SIZE = 20;

    /** Actions each role may take, as the app's PrivilegeAction values, and the roles it may grant. */
    private static final Map<String, List<String>> ROLE_ACTIONS = new HashMap<>();
    private static final Map<String, List<String>> ROLE_GRANTS = new HashMap<>();
    static {
        List<String> admin = Arrays.asList("get_peripheral", "use_peripheral", "edit_peripheral", "create_user",
                "add_privilege", "manage_groups", "manage_pin_codes", "purchase_keys", "purchase_guest_packs",
                "pair_peripheral", "otau_peripheral", "produce_solmeria_tags");
        ROLE_ACTIONS.put("guest", Arrays.asList("get_peripheral", "use_peripheral"));
        ROLE_ACTIONS.put("owner", Arrays.asList("get_peripheral", "use_peripheral", "create_user", "add_privilege",
                "manage_pin_codes", "purchase_guest_packs"));
        ROLE_ACTIONS.put("admin", admin);
        List<String> superAdmin = new ArrayList<>(admin);
        superAdmin.add("add_peripheral");
        ROLE_ACTIONS.put("super_admin", superAdmin);
        ROLE_ACTIONS.put("installer", Arrays.asList("get_peripheral", "use_peripheral", "edit_peripheral",
                "test_peripheral", "pair_peripheral", "otau_peripheral", "manage_pin_codes", "add_privilege"));
        ROLE_GRANTS.put("owner", Arrays.asList("guest"));
        ROLE_GRANTS.put("admin", Arrays.asList("admin", "owner", "guest"));
        ROLE_GRANTS.put("super_admin", Arrays.asList("admin", "owner", "guest"));
        ROLE_GRANTS.put("installer", Arrays.asList("admin"));
    }

    /** Fields stored as numbers whatever form the request gives them in. */
    private static final Set<String> INTS = new HashSet<>(Arrays.asList("status", "one_time", "expire_time",
            "disable_push", "check_only", "written", "enabled", "auto_open", "shake_and_open", "twist_and_open",
            "knock_knock", "auto_open_proximity", "two_factor_enabled", "log_access_enabled", "otau_beta_enabled",
            "percentage", "low_voltage", "residual_capacity", "count_open", "standby_voltage", "fw_position",
            "fw_delete", "fw_updated", "usage_type", "access_type", "peripheral_id"));

    /** A user's own settings on their key of a lock, kept per user (the peripheral's "_own", by user id). */
    private static final String[] OWN_SETTINGS = {"auto_open", "shake_and_open", "twist_and_open", "knock_knock",
            "auto_open_proximity", "color_tag"};

    // state; ids are unique over all kinds
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> peripherals = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> privileges = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> pinCodes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> pukCodes = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> badges = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> accessories = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> usages = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> replacements = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> firmwares = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> requests = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> listings = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> reservations = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    private final Map<String, JsonObject> scanToOpen = new LinkedHashMap<>();
    private final Map<String, JsonObject> projects = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> webLogins = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    /** The app's link host, on which the mails' links (forgotten password, operative code reset) open the app. */
    private static final String APP_LINK = "https://app.vendor.example/";
    private final JsonArray bluetoothLogs = new JsonArray();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(new File(args.length > 0 ? args[0] : DEFAULT_SEED));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Backend stand-in listening at " + server.baseUrl());
    }

    public BackendServer(File seed) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
            load(JsonParser.parseReader(reader).getAsJsonObject());
        }
        routes();
        outsideServices();
    }

    public synchronized BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** The value for the app's custom API domain, e.g. "http://127.0.0.1:38211". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Base64 of what the Entrematic lock's operator last answered, as the app's sync uploaded it (entrematic/type2), or null. */
    public synchronized String entrematicReply(String btcode) {
        return s(peripheralByCode(btcode), "_entr_in");
    }

    /** The last link mailed to an email address or phone number, with its code, or null. */
    public synchronized String lastLink(String address) {
        return lastSent(address, 3);
    }

    /** The last code sent to an email address or phone number, or null. */
    public synchronized String lastCode(String address) {
        return lastSent(address, 2);
    }

    /** The given field (2 the code, 3 the link) of the last message sent to the address, or null. */
    private String lastSent(String address, int field) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[0].equalsIgnoreCase(address)) {
                return outbox.get(i)[field];
            }
        }
        return null;
    }

    // ==================================
    // region SEED
    // ==================================

    /**
     * users: email, password, name, surname, phone_number, opcode_hash, two_factor_enabled.
     * peripherals: btcode (12 hex), type (peripheral type code), version, firmware (installed version), name, desc, address, secret
     * (32 or 144 hex), activation_code (a coupon that makes its redeemer admin), time_zone, color_tag, settings (peripheral settings
     * by key), accessories (the accessory types it pairs), entrematic_telegram (an Entrematic lock's: base64 of the telegram
     * the backend has for its operator, which the app's sync fetches from entrematic/type1).
     * privileges: email, btcode, group_tag (default guest), status (default active).
     * Optional: coupons (code, type, group_tag, btcode), scan_to_open (code, btcode, group_tag, email),
     * firmwares (version, peripheral_type_code, content), projects (api_key, api_secret, name),
     * airbnb_listings (email of the host, then SCKAirbnbListing fields), airbnb_reservations (email, listing
     * name, then SCKAirbnbReservation fields).
     */
    private void load(JsonObject seed) {
        for (JsonElement e : arr(seed, "users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject user = newUser(s(u, "email"), s(u, "phone_number"), s(u, "password"), s(u, "name"), s(u, "surname"), 1);
            user.addProperty("opcode_hash", s(u, "opcode_hash"));
            user.addProperty("two_factor_enabled", i(u, "two_factor_enabled", 0));
        }
        for (JsonElement e : arr(seed, "peripherals")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject per = newPeripheral(s(p, "btcode"), s(p, "type"), s(p, "version"), i(p, "status", 9));
            copy(p, per, "name", "desc", "address", "latitude", "longitude", "time_zone", "color_tag");
            per.addProperty("_secret", s(p, "secret"));
            if (s(p, "entrematic_telegram") != null) {
                per.addProperty("_entr_out", s(p, "entrematic_telegram"));
            }
            if (p.has("settings")) {
                for (Map.Entry<String, JsonElement> setting : p.getAsJsonObject("settings").entrySet()) {
                    setSetting(per, setting.getKey(), setting.getValue().getAsString());
                }
            }
            if (s(p, "firmware") != null) {
                per.add("peripheral_firmware", obj("version", s(p, "firmware"), "support_pin", 1));
            }
            if (p.has("accessories")) {
                per.getAsJsonObject("peripheral_type").add("supported_accessories", arr(p, "accessories"));
            }
            if (s(p, "activation_code") != null) {
                newCoupon(s(p, "activation_code"), "peripheral", "admin", per, null);
            }
        }
        for (JsonElement e : arr(seed, "privileges")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject user = findUser(s(g, "email"));
            JsonObject p = peripheralByCode(s(g, "btcode"));
            JsonObject pr = newPrivilege(p, str(g, "group_tag", "guest"), user, null);
            pr.addProperty("status", i(g, "status", 2));
        }
        for (JsonElement e : arr(seed, "coupons")) {
            JsonObject c = e.getAsJsonObject();
            newCoupon(s(c, "code"), str(c, "type", "privilege"), s(c, "group_tag"), peripheralByCode(s(c, "btcode")), null);
        }
        for (JsonElement e : arr(seed, "scan_to_open")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject s2o = obj("id", nextId++, "code", s(c, "code"), "qrcode", s(c, "code"), "type", str(c, "type", "auto"),
                    "purchase_type", str(c, "purchase_type", "sender"), "force_scan", i(c, "force_scan", 0),
                    "group_tag", str(c, "group_tag", "guest"), "user_id", num(findUser(s(c, "email")), "id"));
            s2o.addProperty("_peripheral", num(peripheralByCode(s(c, "btcode")), "id"));
            scanToOpen.put(s(c, "code"), s2o);
        }
        for (JsonElement e : arr(seed, "firmwares")) {
            JsonObject f = e.getAsJsonObject();
            byte[] content = str(f, "content", "").getBytes(StandardCharsets.UTF_8);
            JsonObject fw = obj("id", nextId++, "version", s(f, "version"), "peripheral_type_code", s(f, "peripheral_type_code"),
                    "notes", s(f, "notes"), "support_pin", i(f, "support_pin", 1), "support_upgrade", 1,
                    "checksum", md5(content), "insert_time", now(), "_content", Base64.getEncoder().encodeToString(content));
            firmwares.put(num(fw, "id"), fw);
        }
        for (JsonElement e : arr(seed, "airbnb_listings")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("id", nextId++);
            l.addProperty("airbnb_listing_id", num(l, "id"));
            l.addProperty("_user", num(findUser(s(l, "email")), "id"));
            l.remove("email");
            listings.put(num(l, "id"), l);
        }
        for (JsonElement e : arr(seed, "airbnb_reservations")) {
            JsonObject res = e.getAsJsonObject().deepCopy();
            res.addProperty("id", nextId++);
            res.addProperty("_user", num(findUser(s(res, "email")), "id"));
            for (JsonObject l : listings.values()) {
                if (l.get("name").equals(res.get("listing"))) {
                    res.addProperty("_listing", num(l, "id"));
                }
            }
            res.remove("email");
            res.remove("listing");
            reservations.put(num(res, "id"), res);
        }
        for (JsonElement e : arr(seed, "projects")) {
            JsonObject p = e.getAsJsonObject();
            projects.put(s(p, "api_key"), obj("id", nextId++, "name", s(p, "name"), "api_key", s(p, "api_key"),
                    "insert_time", now(), "_secret", s(p, "api_secret")));
        }
    }

    // endregion

    // ==================================
    // region ROUTES
    // ==================================

    private void routes() {
        // account
        open("GET", "auth_tokens", this::authToken);
        open("PUT", "users/register", this::register);
        open("PUT", "users/generate_reset_password_code", r -> {
            JsonObject u = need(findUser(login(r.in)), 5);
            String code = digits(4);
            u.addProperty("_reset_code", send(login(r.in), "password reset", code, "forgot_password?email=" + login(r.in) + "&code=" + code));
            return ok();
        });
        open("PUT", "users/reset_password", r -> {
            JsonObject u = need(findUser(login(r.in)), 5);
            if (s(u, "_reset_code") == null || !s(u, "_reset_code").equals(s(r.in, "reset_code"))) {
                throw fail(16, "Invalid reset code");
            }
            u.remove("_reset_code");
            u.addProperty("_password", required(r.in, "password"));
            return ok();
        });
        on("PUT", "users/change_password", r -> {
            checkPassword(r.me, s(r.in, "old_password"));
            r.me.addProperty("_password", required(r.in, "new_password"));
            return ok();
        });
        on("GET", "users/*", r -> userView(self(r)));
        on("PUT", "users/*", r -> {
            JsonObject u = self(r);
            copy(r.in, u, "name", "surname", "phone_number", "opcode_hash", "two_factor_enabled", "log_access_enabled",
                    "otau_beta_enabled");
            return userView(u);
        });
        on("POST", "users/check_operative_code_sha", r -> {
            if (s(r.me, "opcode_hash") == null || !s(r.me, "opcode_hash").equalsIgnoreCase(s(r.in, "opcode_hash"))) {
                throw fail(17, "Invalid operative code");
            }
            return ok();
        });
        on("POST", "users/request_reset_operative_code", r -> {
            String to = str(r.in, "email", primaryEmail(r.me));
            String code = digits(4);
            r.me.addProperty("_opcode_reset", send(to, "operative code reset", code, "reset_opcode?code=" + code));
            r.me.addProperty("_opcode_new", required(r.in, "opcode_hash"));
            return ok();
        });
        on("POST", "users/reset_operative_code", r -> {
            if (s(r.me, "_opcode_reset") == null || !s(r.me, "_opcode_reset").equals(s(r.in, "opcode_reset_code"))) {
                throw fail(16, "Invalid reset code");
            }
            r.me.addProperty("opcode_hash", str(r.in, "opcode_hash", s(r.me, "_opcode_new")));
            r.me.remove("_opcode_reset");
            return ok();
        });
        on("POST", "users_emails", r -> addEmail(r.me, required(r.in, "email")));
        on("PUT", "users_emails", r -> {
            JsonObject old = need(email(r.me, s(r.in, "current_email")), 4);
            JsonObject added = addEmail(r.me, required(r.in, "email"));
            r.me.getAsJsonArray("emails").remove(old);
            return added;
        });
        on("PUT", "users_emails/send_activation_code", r -> {
            JsonObject e = need(email(r.me, s(r.in, "email")), 4);
            e.addProperty("_code", send(s(e, "email"), "email activation", digits(4)));
            return ok();
        });
        on("PUT", "users_emails/activate", r -> {
            JsonObject e = need(email(r.me, s(r.in, "email")), 4);
            if (s(e, "_code") == null || !s(e, "_code").equals(s(r.in, "activation_code"))) {
                throw fail(13, "Invalid activation code");
            }
            e.addProperty("status", 1);
            e.remove("_code");
            return ok();
        });
        on("DELETE", "users_emails", r -> {
            JsonObject e = need(email(r.me, required(r.in, "email")), 4);
            if (r.me.getAsJsonArray("emails").size() < 2) {
                throw fail(15, "Cannot delete the last email");
            }
            r.me.getAsJsonArray("emails").remove(e);
            return ok();
        });
        on("GET", "devices", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject d : devices.values()) {
                if (eq(num(d, "_user"), num(r.me, "id"))) {
                    list.add(pub(d));
                }
            }
            return obj("list", list);
        });
        on("PUT", "devices/*", r -> {
            JsonObject d = devices.get(r.arg(0));
            if (d == null || !eq(num(d, "_user"), num(r.me, "id"))) {
                throw fail(29, "Invalid device");
            }
            copy(r.in, d, "enabled", "push_token");
            return pub(d);
        });
        on("POST", "users_devices/logout", r -> {
            String udid = str(r.in, "device_unique_id", r.udid);
            for (Iterator<Map.Entry<String, Integer>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getKey().startsWith(udid + ":")) {
                    it.remove();
                }
            }
            if (devices.containsKey(udid)) {
                devices.get(udid).addProperty("signed_out", 1);
            }
            return ok();
        });
        on("PUT", "qrlogin", r -> {
            // the web session shown as a QR code is signed in as the caller (5 would log the app out)
            if (findUser(s(r.in, "username")) != r.me) {
                throw fail(4, "Invalid user");
            }
            checkPassword(r.me, s(r.in, "password"));
            webLogins.put(required(r.in, "token"), num(r.me, "id"));
            return ok();
        });
        open("GET", "projects/*/provide", r -> {
            JsonObject p = projects.get(r.arg(0));
            if (p == null || !s(p, "_secret").equals(s(r.in, "api_secret"))) {
                throw fail(24, "Unknown project");
            }
            return pub(p);
        });

        // peripherals
        on("GET", "peripherals", this::listPeripherals);
        on("POST", "peripherals", r -> {
            String btcode = required(r.in, "btcode");
            if (peripheralByCode(btcode) != null) {
                throw fail(20, "Btcode already used");
            }
            JsonObject p = newPeripheral(btcode, s(r.in, "peripheral_type_code"), s(r.in, "peripheral_version_code"), 3);
            newPrivilege(p, "installer", r.me, r.me).addProperty("status", 2);
            return obj("peripheral", perView(p, r.me));
        });
        on("GET", "peripherals/details", r -> {
            String keyword = str(r.in, "keyword", "").toLowerCase();
            JsonObject res = listPeripherals(r);
            JsonArray found = new JsonArray();
            for (JsonElement e : res.getAsJsonArray("list")) {
                JsonObject p = e.getAsJsonObject();
                if ((str(p, "name", "") + " " + str(p, "btcode", "") + " " + str(p, "address", "")).toLowerCase().contains(keyword)) {
                    found.add(p);
                }
            }
            return obj("list", found);
        });
        on("POST", "peripherals/log_usages", r -> {
            for (JsonElement e : arr(r.in, "usages")) {
                JsonObject u = e.getAsJsonObject();
                logUsage(r.me, peripheral(s(u, "btcode")), u);
            }
            return ok();
        });
        on("POST", "peripherals/pin_settings", r -> {
            JsonObject p = peripheral(s(r.in, "btcode"));
            checkPassword(r.me, s(r.in, "password"));
            need(r.me, p, "manage_pin_codes");
            setSetting(p, "pin_code_digits", s(r.in, "pin_code_digits"));
            setSetting(p, "preloaded_pins", s(r.in, "preloaded_pins"));
            // the lock's keypad gets that many PINs: new slots to sync, which the app's PIN sync
            // writes with codes of its own (ciphered with the PUK, which the server does not hold)
            for (int k = pinSync(p).get("total").getAsInt(); k < i(r.in, "preloaded_pins", 0); k++) {
                newPin(p, null, null).addProperty("fw_delete", 1);
            }
            return ok();
        });
        on("GET", "peripherals/*", r -> {
            JsonObject p = peripheral(r.arg(0));
            // an uninstalled lock is shown to anyone, as the lists of nearby locks to install or to replace with read it
            if (privs(r.me, p).isEmpty() && i(p, "status", 0) != 3) {
                throw fail(6, "No privilege for this peripheral");
            }
            return perView(p, r.me);
        });
        on("PUT", "peripherals/*", r -> {
            JsonObject p = peripheral(r.arg(0));
            // auto-open, the gestures and the colour tag are the user's own settings on their key: a holder who may
            // use the lock saves them; the lock's other fields need edit_peripheral
            need(r.me, p, "use_peripheral");
            JsonObject own = p.has("_own") ? p.getAsJsonObject("_own") : new JsonObject();
            JsonObject mine = own.has(s(r.me, "id")) ? own.getAsJsonObject(s(r.me, "id")) : new JsonObject();
            copy(r.in, mine, OWN_SETTINGS);
            own.add(s(r.me, "id"), mine);
            p.add("_own", own);
            p.addProperty("_edit_time", now());
            if (!canAny(r.me, p, "edit_peripheral")) {
                return perView(p, r.me);
            }
            copy(r.in, p, "name", "desc", "address", "latitude", "longitude", "time_zone", "status",
                    "enabled", "memory_setting", "hex_code");
            // the settings the app sends are set one by one: the lock's others (its supports) stay
            for (JsonElement e : arr(r.in, "peripheral_settings")) {
                setSetting(p, s(e.getAsJsonObject(), "setting"), s(e.getAsJsonObject(), "value"));
            }
            if (s(r.in, "peripheral_firmware_version") != null) {
                p.add("peripheral_firmware", obj("version", s(r.in, "peripheral_firmware_version"), "support_pin", 1));
            }
            return perView(p, r.me);
        });
        on("PUT", "peripherals/*/activate", r -> {
            JsonObject p = peripheral(r.arg(0));
            JsonObject c = coupons.get(str(r.in, "activation_code", ""));
            if (c == null || !"peripheral".equals(s(c, "type")) || !eq(num(c, "_peripheral"), num(p, "id"))) {
                throw fail(21, "Invalid activation code");
            }
            for (JsonObject pr : privileges.values()) {
                if (targets(pr, p) && i(pr, "status", 0) == 2 && !"installer".equals(s(pr, "group_tag"))
                        && !"guest".equals(s(pr, "group_tag"))) {
                    throw fail(22, "Peripheral already active");
                }
            }
            JsonObject pr = newPrivilege(p, str(c, "group_tag", "admin"), r.me, null);
            pr.addProperty("status", 2);
            c.addProperty("used", "1");
            p.addProperty("status", 9);
            p.addProperty("activation_time", String.valueOf(now()));
            return obj("peripheral", perView(p, r.me), "coupon", couponView(c));
        });
        on("PUT", "peripherals/*/reset", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "edit_peripheral");
            privileges.values().removeIf(pr -> eq(num(pr, "_peripheral"), num(p, "id")));
            pinCodes.values().removeIf(c -> eq(num(c, "peripheral_id"), num(p, "id")));
            pukCodes.values().removeIf(c -> eq(num(c, "peripheral_id"), num(p, "id")));
            for (JsonObject c : coupons.values()) {
                if (eq(num(c, "_peripheral"), num(p, "id")) && "peripheral".equals(s(c, "type"))) {
                    c.addProperty("used", "0");
                }
            }
            p.addProperty("status", 3);
            return ok();
        });
        on("GET", "peripherals/*/usages", r -> {
            JsonObject p = peripheral(r.arg(0));
            boolean all = canAny(r.me, p, "edit_peripheral") || canAny(r.me, p, "add_privilege");
            if (privs(r.me, p).isEmpty()) {
                throw fail(6, "No privilege for this peripheral");
            }
            Integer only = all ? (s(r.in, "user_id") == null ? null : i(r.in, "user_id", 0)) : num(r.me, "id");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject u : usages.values()) {
                if (eq(num(u, "_peripheral"), num(p, "id")) && (only == null || only.equals(num(u, "_user")))) {
                    rows.add(u);
                }
            }
            Collections.sort(rows, (a, b) -> Long.compare(b.get("insert_time").getAsLong(), a.get("insert_time").getAsLong()));
            int page = Math.max(1, i(r.in, "page", 1));
            JsonArray list = new JsonArray();
            for (int k = (page - 1) * PAGE_SIZE; k < Math.min(rows.size(), page * PAGE_SIZE); k++) {
                JsonObject u = pub(rows.get(k));
                JsonObject who = users.get(num(rows.get(k), "_user"));
                if (who != null && !u.get("anonymous").getAsBoolean()) {
                    u.add("user", pub(obj("id", s(who, "id"), "name", s(who, "name"), "surname", s(who, "surname"),
                            "emails", who.get("emails"), "phone_number", s(who, "phone_number"))));
                }
                list.add(u);
            }
            return obj("list", list, "next_page", rows.size() > page * PAGE_SIZE ? page + 1 : 0);
        });
        on("POST", "peripherals/*/log_usage", r -> {
            JsonObject p = peripheral(r.arg(0));
            logUsage(r.me, p, r.in);
            return perView(p, r.me);
        });
        on("GET", "peripherals/*/get_secret_code", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "use_peripheral");
            return obj("secret_code", s(p, "_secret"));
        });
        on("GET", "peripherals/*/battery", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "get_peripheral");
            if (!p.has("_battery")) {
                throw fail(24, "No battery status");
            }
            return p.getAsJsonObject("_battery").deepCopy();
        });
        on("POST", "peripherals/*/battery", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "use_peripheral");
            JsonObject b = new JsonObject();
            copy(r.in, b, "percentage", "low_voltage", "residual_capacity", "count_open", "standby_voltage");
            p.add("_battery", b);
            return ok();
        });
        on("PUT", "peripherals/*/replace_with/*", r -> {
            JsonObject old = peripheral(r.arg(0));
            JsonObject neu = peripheral(r.arg(1));
            need(r.me, old, "edit_peripheral");
            JsonObject rep = replacementOf(old, true);
            for (JsonObject pr : privileges.values()) {
                if (eq(num(pr, "_peripheral"), num(old, "id"))) {
                    pr.addProperty("_peripheral", num(neu, "id"));
                }
            }
            for (JsonObject c : pinCodes.values()) {
                if (eq(num(c, "peripheral_id"), num(old, "id"))) {
                    c.addProperty("peripheral_id", num(neu, "id"));
                    c.addProperty("btcode", s(neu, "btcode"));
                    c.addProperty("fw_updated", 0);
                }
            }
            rep.addProperty("replacement_peripheral_id", num(neu, "id"));
            neu.addProperty("status", 9);
            old.addProperty("status", 3);
            return pub(rep);
        });
        on("PUT", "replacements/*/*", r -> {
            JsonObject p = peripheral(r.arg(1));
            need(r.me, p, "edit_peripheral");
            // an admin or owner may accept (start) a replacement that no one requested
            JsonObject rep = replacementOf(p, "request".equals(r.arg(0)) || "accept".equals(r.arg(0)));
            switch (r.arg(0)) {
                case "request":
                    rep.addProperty("status", 0);
                    rep.addProperty("begin_time", now());
                    break;
                case "accept":
                    rep.addProperty("status", 1);
                    rep.addProperty("accept_time", now());
                    rep.addProperty("installer_id", num(r.me, "id"));
                    break;
                case "completed":
                    rep.addProperty("status", 2);
                    rep.addProperty("done_time", now());
                    break;
                case "cancel":
                    replacements.remove(num(rep, "id"));
                    rep.addProperty("status", -1);
                    break;
                default:
                    throw fail(24, "Unknown replacement step");
            }
            return pub(rep);
        });

        // pin, puk and backup codes
        on("GET", "peripherals/*/available_pin_code", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "use_peripheral");
            JsonObject c = availablePin(p);
            if (c == null) {
                throw fail(24, "No pin code available");
            }
            return pub(c);
        });
        on("GET", "peripherals/*/pin_codes_count", r -> pinSync(peripheral(r.arg(0))));
        on("GET", "peripherals/*/pin_codes", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "manage_pin_codes");
            return pins(c -> eq(num(c, "peripheral_id"), num(p, "id")));
        });
        on("GET", "peripherals/*/sync_pin_codes", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "use_peripheral");
            return pins(c -> eq(num(c, "peripheral_id"), num(p, "id")) && i(c, "fw_updated", 0) == 0);
        });
        on("POST", "pin_codes", r -> {
            JsonObject p = peripheralById(i(r.in, "peripheral_id", -1));
            need(r.me, p, "manage_pin_codes");
            JsonArray list = new JsonArray();
            for (String code : list(r.in, "codes")) {
                JsonObject c = newPin(p, code, null);
                copy(r.in, c, "flags", "command");
                list.add(pub(c));
            }
            return obj("list", list);
        });
        on("PUT", "pin_codes/batch", r -> {
            for (String id : list(r.in, "pin_code_ids")) {
                JsonObject c = pinCodes.get(toInt(id));
                if (c != null) {
                    need(r.me, peripheralById(num(c, "peripheral_id")), "use_peripheral");
                    c.addProperty("fw_updated", i(r.in, "fw_updated", 1));
                    if (i(c, "fw_delete", 0) == 1 && i(c, "fw_updated", 0) == 1) {
                        pinCodes.remove(num(c, "id"));
                    }
                }
            }
            return ok();
        });
        on("GET", "pin_codes/*", r -> pub(pin(r, "use_peripheral")));
        on("PUT", "pin_codes/*", r -> {
            JsonObject c = pin(r, "manage_pin_codes");
            copy(r.in, c, "code", "clear_code", "command", "flags", "privilege_id", "fw_position", "fw_updated", "fw_delete");
            c.addProperty("edit_time", now());
            return ok();
        });
        on("DELETE", "pin_codes/*", r -> {
            JsonObject c = pin(r, "manage_pin_codes");
            c.addProperty("fw_delete", 1);
            c.addProperty("fw_updated", 0);
            c.remove("privilege_id");
            c.addProperty("edit_time", now());
            return ok();
        });
        on("GET", "user_pin_codes", r -> {
            List<String> btcodes = list(r.in, "btcodes");
            return pins(c -> {
                JsonObject pr = privileges.get(toInt(s(c, "privilege_id")));
                return pr != null && eq(num(pr, "user_id"), num(r.me, "id")) && (btcodes.isEmpty() || btcodes.contains(s(c, "btcode")));
            });
        });
        on("POST", "user_pin_codes", r -> {
            JsonObject pr = privilege(s(r.in, "privilege_id"));
            manage(r.me, pr, true);
            JsonObject p = peripheralById(num(pr, "_peripheral"));
            JsonArray list = new JsonArray();
            for (String code : list(r.in, "codes")) {
                list.add(pub(newPin(p, code, s(pr, "id"))));
            }
            return obj("list", list);
        });
        on("PUT", "privileges/*/pin_code", r -> {
            JsonObject pr = privilege(r.arg(0));
            JsonObject c = pinCodes.get(toInt(s(r.in, "pin_code_id")));
            if (c == null) {
                throw fail(24, "Unknown pin code");
            }
            manage(r.me, pr, true);
            holdPin(pr, c);
            return ok();
        });
        on("GET", "puk_codes", r -> {
            List<String> btcodes = list(r.in, "btcodes");
            JsonArray list = new JsonArray();
            for (JsonObject c : pukCodes.values()) {
                if (eq(num(c, "user_id"), num(r.me, "id")) && (btcodes.isEmpty() || btcodes.contains(s(c, "btcode")))) {
                    list.add(pub(c));
                }
            }
            return obj("list", list);
        });
        on("POST", "puk_codes", r -> {
            JsonObject p = peripheralById(i(r.in, "peripheral_id", -1));
            need(r.me, p, "manage_pin_codes");
            JsonObject c = obj("id", nextId++, "code", required(r.in, "clear_code"), "peripheral_id", num(p, "id"),
                    "btcode", s(p, "btcode"), "user_id", num(r.me, "id"));
            pukCodes.put(num(c, "id"), c);
            return ok();
        });
        on("DELETE", "puk_codes/*", r -> {
            JsonObject c = pukCodes.get(toInt(r.arg(0)));
            if (c == null || !eq(num(c, "user_id"), num(r.me, "id"))) {
                throw fail(24, "Unknown puk code");
            }
            pukCodes.remove(num(c, "id"));
            return ok();
        });
        on("POST", "codes_backup", r -> {
            JsonArray backup = r.me.has("_codes_backup") ? r.me.getAsJsonArray("_codes_backup") : new JsonArray();
            backup.addAll(arr(r.in, "codes"));
            r.me.add("_codes_backup", backup);
            return ok();
        });

        // privileges
        on("POST", "privileges", this::createPrivilege);
        on("GET", "privileges/sent", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject pr : privileges.values()) {
                if (eq(num(pr, "sender_id"), num(r.me, "id")) && (s(r.in, "status") == null || i(pr, "status", -1) == i(r.in, "status", -1))
                        && (s(r.in, "btcode") == null || s(r.in, "btcode").equals(s(target(pr), "btcode")))) {
                    list.add(privView(pr));
                }
            }
            return obj("list", list);
        });
        on("GET", "privileges/*", r -> privView(visiblePrivilege(r)));
        on("PUT", "privileges/*", this::updatePrivilege);
        on("DELETE", "privileges/*", r -> {
            JsonObject pr = privilege(r.arg(0));
            manage(r.me, pr, true);
            privileges.remove(num(pr, "id"));
            return ok();
        });
        on("PUT", "privileges/*/activate", r -> {
            JsonObject pr = privilege(r.arg(0));
            JsonObject c = coupons.get(str(r.in, "activation_code", ""));
            if (c == null || !s(pr, "id").equals(s(c, "privilege_id"))) {
                throw fail(26, "Invalid privilege activation code");
            }
            if ("1".equals(s(c, "used")) && !eq(num(pr, "user_id"), num(r.me, "id"))) {
                throw fail(23, "Privilege already activated");
            }
            pr.addProperty("user_id", num(r.me, "id"));
            if (s(pr, "user_email") == null) {
                pr.addProperty("user_email", primaryEmail(r.me));
            }
            pr.addProperty("status", 2);
            c.addProperty("used", "1");
            JsonObject t = target(pr);
            JsonArray list = new JsonArray();
            for (JsonObject p : peripherals.values()) {
                if (targets(pr, p)) {
                    list.add(perView(p, r.me));
                }
            }
            JsonObject res = obj("privilege", privView(pr), "group_tag", s(pr, "group_tag"), "list", list);
            if (pr.has("_group")) {
                res.add("peripheral_group", groupView(t, r.me, false));
                res.addProperty("peripheral_group_tag", s(t, "tag"));
            } else {
                res.addProperty("peripheral_id", s(t, "id"));
                res.addProperty("btcode", s(t, "btcode"));
            }
            return res;
        });
        on("PUT", "privileges/*/disable", r -> {
            JsonObject pr = privilege(r.arg(0));
            manage(r.me, pr, false);
            pr.addProperty("status", 0);
            return ok();
        });
        on("GET", "privileges/*/require_confirm", r -> {
            JsonObject pr = privilege(r.arg(0));
            if (!eq(num(pr, "user_id"), num(r.me, "id"))) {
                throw fail(23, "Invalid privilege");
            }
            pr.addProperty("last_request_time", now());
            pr.addProperty("_confirmed", 0);
            return ok();
        });
        on("PUT", "privileges/*/confirm", r -> confirm(r, 1));
        on("PUT", "privileges/*/deny", r -> confirm(r, -1));
        on("PUT", "privileges/*/set_invite_expire_time", r -> {
            JsonObject pr = privilege(r.arg(0));
            manage(r.me, pr, false);
            pr.addProperty("invite_expire_time", now() + 7 * 86400);
            return ok();
        });
        on("PUT", "privileges/*/invitation_time", r -> {
            JsonObject pr = privilege(r.arg(0));
            manage(r.me, pr, false);
            pr.addProperty("_invitation_time", now());
            return ok();
        });
        on("POST", "privilege_request/create_request", r -> {
            JsonObject s2o = scanToOpen.get(required(r.in, "scan_to_open_code"));
            if (s2o == null) {
                throw fail(30, "Invalid code");
            }
            JsonObject p = peripheralById(num(s2o, "_peripheral"));
            JsonObject req = obj("id", nextId++, "status", 0, "peripheral_qrcode_id", num(s2o, "id"), "requester_id", num(r.me, "id"));
            requests.put(num(req, "id"), req);
            JsonObject res = pub(req);
            res.add("peripheral", perView(p, r.me));
            return res;
        });
        // the app asks without its token: a code on a door is read by anyone
        open("GET", "scan_to_open/*", r -> {
            JsonObject s2o = scanToOpen.get(r.arg(0));
            if (s2o == null) {
                throw fail(30, "Invalid code");
            }
            JsonObject p = peripheralById(num(s2o, "_peripheral"));
            JsonObject res = pub(s2o);
            res.addProperty("target_type", "peripheral");
            res.addProperty("target_field", "id");
            res.addProperty("target_value", s(p, "id"));
            res.add("peripheral", perView(p, r.me));
            return res;
        });

        // coupons and purchases
        on("GET", "coupons/*", r -> {
            JsonObject c = coupons.get(r.arg(0));
            if (c == null) {
                throw fail(30, "Invalid coupon code");
            }
            JsonObject res = couponView(c);
            JsonObject pr = privileges.get(toInt(s(c, "privilege_id")));
            if (pr != null) {
                res.add("privilege", privView(pr));
            }
            JsonObject t = pr != null ? target(pr) : peripheralById(num(c, "_peripheral"));
            if (t != null && "group".equals(s(t, "_kind"))) {
                res.add("peripheral_group", groupView(t, r.me, false));
            } else if (t != null) {
                res.add("peripheral", perView(t, r.me));
            }
            return res;
        });
        on("POST", "coupons", r -> {
            String type = required(r.in, "type");
            if (!"privilege".equals(type) && !"peripheral".equals(type)) {
                throw fail(28, "Invalid coupon type");
            }
            // a bare code, of no key, lock or prepaid pack: nothing redeems it
            JsonObject c = newCoupon(code(), type, "guest", null, null);
            c.addProperty("_owner", num(r.me, "id"));
            return couponView(c);
        });
        on("POST", "purchases", r -> {
            if (s(r.in, "purchase_token") != null) {
                // billing stand-in: no store purchase is ever confirmed as paid
                throw fail(300, "Purchase not paid");
            }
            // only a prepaid pack's coupon, paid for outside the app, gives a pack: none is sold here, nor made by
            // POST coupons, a seed or a lock's activation; test code alone puts one in (marked _prepaid)
            JsonObject c = coupons.get(str(r.in, "coupon_code", ""));
            if (c == null || "1".equals(s(c, "used")) || !c.has("_prepaid")) {
                throw fail(30, "Invalid coupon code");
            }
            JsonObject p = peripheral(required(r.in, "btcode"));
            need(r.me, p, "purchase_guest_packs");
            JsonArray features = p.has("_features") ? p.getAsJsonArray("_features") : new JsonArray();
            // a coupon's pack does not expire (expire_time 0)
            features.add(obj("purchase_id", num(c, "id"), "group_tag", str(c, "group_tag", "guest"), "availability", 1,
                    "quantity", 1, "expire_time", 0, "btcode", s(p, "btcode")));
            p.add("_features", features);
            c.addProperty("used", "1");
            return obj("coupon_type", s(c, "type"));
        });

        // groups
        on("GET", "peripherals_groups", r -> {
            long since = i(r.in, "edit_time", 0);
            JsonArray list = new JsonArray();
            for (JsonObject g : groups.values()) {
                if (!privs(r.me, g).isEmpty() && i(g, "_edit_time", 0) >= since) {
                    list.add(groupView(g, r.me, true));
                }
            }
            return obj("list", list);
        });
        on("POST", "peripherals_groups", r -> {
            checkPassword(r.me, s(r.in, "password"));
            JsonObject g = obj("id", nextId++, "name", required(r.in, "name"), "user_id", num(r.me, "id"), "status", 1,
                    "_kind", "group", "_edit_time", now());
            g.addProperty("tag", s(g, "name").toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + s(g, "id"));
            g.add("_peripherals", groupMembers(r.me, r.in));
            groups.put(num(g, "id"), g);
            newPrivilege(g, "admin", r.me, null).addProperty("status", 2);
            return groupView(g, r.me, true);
        });
        on("GET", "peripherals_groups/*", r -> groupView(group(r), r.me, true));
        on("PUT", "peripherals_groups/*", r -> {
            JsonObject g = group(r);
            need(r.me, g, "manage_groups");
            copy(r.in, g, "name");
            if (r.in.has("btcodes")) {
                g.add("_peripherals", groupMembers(r.me, r.in));
            }
            g.addProperty("_edit_time", now());
            return groupView(g, r.me, true);
        });
        on("DELETE", "peripherals_groups/*", r -> {
            JsonObject g = group(r);
            need(r.me, g, "manage_groups");
            JsonObject view = groupView(g, r.me, false);
            groups.remove(num(g, "id"));
            privileges.values().removeIf(pr -> eq(num(pr, "_group"), num(g, "id")));
            return view;
        });

        // accessories and badges
        on("GET", "accessories", r -> {
            String btcode = required(r.in, "btcode");
            JsonArray list = new JsonArray();
            for (JsonObject a : accessories.values()) {
                if (btcode.equals(s(a, "btcode")) || arr(a, "paired_peripherals_btcodes").contains(new JsonPrimitive(btcode))) {
                    list.add(accessoryView(a, r.me));
                }
            }
            return obj("list", list);
        });
        on("POST", "accessories", r -> {
            String btcode = required(r.in, "btcode");
            // an accessory is registered once: again to its owner (161, with its record), to no one else (162)
            for (JsonObject old : accessories.values()) {
                if (btcode.equalsIgnoreCase(s(old, "btcode"))) {
                    if (!eq(num(old, "owner_id"), num(r.me, "id"))) {
                        throw fail(162, "Accessory owned by another user");
                    }
                    JsonObject again = accessoryView(old, r.me);
                    again.addProperty("error_code", 161);
                    return again;
                }
            }
            JsonObject a = obj("id", nextId++, "btcode", btcode, "owner_id", num(r.me, "id"), "insert_time", now(),
                    "edit_time", now(), "paired_peripherals_btcodes", new JsonArray());
            accessories.put(num(a, "id"), a);
            return accessoryView(a, r.me);
        });
        on("PUT", "accessories/*", r -> {
            JsonObject a = accessory(r);
            JsonObject pr = privileges.get(toInt(s(r.in, "user_id")));
            JsonObject holder = users.get(pr != null ? num(pr, "user_id") : toInt(s(r.in, "user_id")));
            if (holder == null) {
                throw fail(12, "Invalid user id");
            }
            a.addProperty("user_id", s(holder, "id"));
            a.addProperty("user_name", s(holder, "name"));
            a.addProperty("user_surname", s(holder, "surname"));
            a.addProperty("edit_time", now());
            JsonArray list = new JsonArray();
            list.add(accessoryView(a, r.me));
            return obj("list", list);
        });
        on("PUT", "accessories/*/pair", r -> {
            JsonObject a = accessory(r);
            JsonArray paired = new JsonArray();
            for (String b : list(r.in, r.in.has("paired_peripheral_btcodes") ? "paired_peripheral_btcodes" : "paired_peripherals_btcodes")) {
                paired.add(s(peripheral(b), "btcode"));
            }
            a.add("paired_peripherals_btcodes", paired);
            a.addProperty("bluetooth_in_sync", s(r.in, "bluetooth_in_sync"));
            a.addProperty("edit_time", now());
            return accessoryView(a, r.me);
        });
        on("GET", "badges", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject b : badges.values()) {
                if (eq(num(b, "_owner"), num(r.me, "id")) && (s(r.in, "written") == null || i(b, "written", 0) == i(r.in, "written", 0))) {
                    list.add(badgeView(b, r.me));
                }
            }
            return obj("list", list);
        });
        on("POST", "badges", r -> {
            JsonObject b = obj("id", nextId++, "_owner", num(r.me, "id"), "insert_time", now());
            updateBadge(b, r);
            badges.put(num(b, "id"), b);
            return badgeView(b, r.me);
        });
        on("GET", "badges/*", r -> badgeView(badge(r, r.arg(0)), r.me));
        on("PUT", "badges/*", r -> badgeView(updateBadge(badge(r, r.arg(0)), r), r.me));
        on("DELETE", "badges/*", r -> {
            badges.remove(num(badge(r, r.arg(0)), "id"));
            return ok();
        });
        on("PUT", "badges/*/reset", r -> {
            JsonObject b = badge(r, r.arg(0));
            b.addProperty("_previous_privilege", s(b, "privilege_id"));
            b.remove("privilege_id");
            b.addProperty("written", 0);
            b.addProperty("edit_time", now());
            return badgeView(b, r.me);
        });
        on("GET", "badges_production/*", r -> badgeView(badge(r, r.arg(0)), r.me));
        on("POST", "badges_production/activate", r -> {
            checkPassword(r.me, s(r.in, "password"));
            JsonObject b = null;
            for (JsonObject x : badges.values()) {
                if (required(r.in, "qr_code").equals(s(x, "qr_code"))) {
                    b = x;
                }
            }
            if (b == null) {
                b = obj("id", nextId++, "qr_code", s(r.in, "qr_code"), "unique_id", s(r.in, "qr_code"), "written", 0,
                        "_owner", num(r.me, "id"), "insert_time", now());
                badges.put(num(b, "id"), b);
            } else if (s(b, "privilege_id") != null && i(r.in, "overwrite", 0) != 1) {
                throw fail(31, "Badge already assigned");
            }
            JsonObject pr = privilege(s(r.in, "privilege_id"));
            manage(r.me, pr, false);
            b.addProperty("privilege_id", s(pr, "id"));
            b.addProperty("_owner", num(r.me, "id"));
            return badgeView(b, r.me);
        });

        // installation, firmware, logs
        on("POST", "installations", r -> {
            JsonObject admin = users.get(toInt(s(r.in, "admin_id")));
            if (admin == null) {
                admin = findUser(s(r.in, "admin_email") != null ? s(r.in, "admin_email") : s(r.in, "admin_phone"));
            }
            for (String btcode : list(r.in, "btcodes")) {
                JsonObject p = peripheral(btcode);
                // its installer, or its admin (who activated it with its code and may grant admin keys)
                if (!canAny(r.me, p, "test_peripheral") && !canAny(r.me, p, "add_privilege", "admin")) {
                    throw fail(6, "No privilege for action");
                }
                JsonObject pr = newPrivilege(p, "admin", admin, r.me);
                if (admin == null) {
                    pr.addProperty("user_email", s(r.in, "admin_email"));
                    pr.addProperty("user_phone_number", s(r.in, "admin_phone"));
                }
                invite(pr);
                p.addProperty("status", 9);
                p.addProperty("activation_time", String.valueOf(now()));
            }
            return ok();
        });
        on("GET", "firmwares", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject f : firmwares.values()) {
                if (s(r.in, "peripheral_type_code") == null || s(r.in, "peripheral_type_code").equals(s(f, "peripheral_type_code"))) {
                    list.add(pub(f));
                }
            }
            return obj("list", list);
        });
        on("GET", "firmwares/*", r -> {
            // binary answers: an unknown firmware is a 404, not a JSON body the app would store as the file
            JsonObject f = firmwares.get(toInt(r.arg(0)));
            return f == null ? null : Base64.getDecoder().decode(s(f, "_content"));
        });
        on("GET", "firmwares/last_version_for_peripheral_type/*", r -> latestFirmware(r.arg(0)));
        on("GET", "firmwares/last_version_for_peripheral/*", r -> {
            JsonObject p = peripheral(r.arg(0));
            need(r.me, p, "get_peripheral");
            return latestFirmware(s(p, "peripheral_type_code"));
        });
        on("PUT", "bluetooth_logs", r -> {
            bluetoothLogs.add(r.in);
            return ok();
        });
        on("GET", "entrematic/type1/check", r -> {
            JsonObject p = peripheral(required(r.in, "btcode"));
            need(r.me, p, "use_peripheral");
            if (s(p, "_entr_out") == null) {
                throw fail(24, "Nothing to send");
            }
            return ok();
        });
        on("GET", "entrematic/type1", r -> {
            JsonObject p = peripheral(required(r.in, "btcode"));
            need(r.me, p, "use_peripheral");
            if (s(p, "_entr_out") == null) {
                return null;
            }
            byte[] data = Base64.getDecoder().decode(s(p, "_entr_out"));
            p.remove("_entr_out");
            return data;
        });
        on("POST", "entrematic/type2", r -> {
            JsonObject p = peripheral(required(r.in, "btcode"));
            need(r.me, p, "use_peripheral");
            p.addProperty("_entr_in", required(r.in, "data"));
            return ok();
        });

        // invitation texts
        on("GET", "templates/languages", r -> obj("list", GSON.toJsonTree(Arrays.asList("en", "it"))));
        on("GET", "templates", r -> {
            boolean it = "it".equals(s(r.in, "language"));
            boolean group = str(r.in, "name", "").contains("group");
            StringBuilder t = new StringBuilder(it ? "Ciao {receiver}, {sender} ti ha inviato una chiave per " : "Hi {receiver}, {sender} sent you a key for ");
            t.append(group ? "{group_name}." : "{solmeria_name} ({solmeria_desc}, {solmeria_address}).");
            if (i(r.in, "section_app", 0) == 1) {
                t.append(it ? "\nApri: {invitation_smartphone_link}" : "\nOpen: {invitation_smartphone_link}");
            }
            t.append(it ? "\nCodice manuale: {invitation_sms_manual_link}" : "\nManual code: {invitation_sms_manual_link}");
            if (i(r.in, "section_keyboard", 0) == 1 || i(r.in, "section_keyboard_hidden", 0) == 1) {
                t.append("\nPIN: {invitation_keyboard_pin}");
            }
            return t.toString();
        });

        // partner listings: reached only after the user has authorized the link
        on("GET", "airbnb/authorizations", r -> {
            airbnb(r);
            return ok();
        });
        on("POST", "airbnb/authorizations", r -> {
            // the partner's grant: a refused login comes back with error=access_denied and no code
            required(r.in, "code");
            r.me.addProperty("_airbnb", 1);
            return ok();
        });
        on("GET", "airbnb/user", r -> obj("firstName", s(airbnb(r), "name"), "lastName", s(r.me, "surname"), "pictureUrl", ""));
        on("GET", "airbnb/listings", r -> ownList(listings, airbnb(r)));
        on("GET", "airbnb/reservations", r -> {
            JsonObject res = ownList(reservations, airbnb(r));
            for (JsonElement e : res.getAsJsonArray("list")) {
                JsonObject listing = listings.get(num(reservations.get(num(e.getAsJsonObject(), "id")), "_listing"));
                if (listing != null) {
                    e.getAsJsonObject().add("listing", pub(listing));
                }
            }
            return res;
        });
        on("PUT", "airbnb/listings/*", r -> {
            JsonObject l = own(listings, r);
            JsonObject key = new JsonObject();
            copy(r.in, key, "target_type", "target_field", "target_value");
            l.add("solmeria_listing", key);
            return pub(l);
        });
        on("DELETE", "airbnb/listings/*", r -> {
            JsonObject l = own(listings, r);
            l.remove("solmeria_listing");
            return pub(l);
        });
        on("PUT", "airbnb/reservations/*", r -> {
            JsonObject res = own(reservations, r);
            res.addProperty("privilege_id", num(privilege(s(r.in, "privilege_id")), "id"));
            return pub(res);
        });
        on("DELETE", "airbnb/reservations/*", r -> {
            own(reservations, r).remove("privilege_id");
            return ok();
        });
    }

    // endregion

    // ==================================
    // region HANDLERS
    // ==================================

    private Object authToken(Req r) {
        String udid = str(r.in, "device_unique_id", r.udid);
        if (udid == null) {
            throw fail(3, "Invalid device unique id");
        }
        JsonObject u;
        if (s(r.in, "username") != null) {
            u = findUser(s(r.in, "username"));
            if (u == null || !s(u, "_password").equals(s(r.in, "password"))) {
                throw fail(5, "Invalid user or password");
            }
            if (i(u, "two_factor_enabled", 0) == 1) {
                if (s(r.in, "two_factor_code") == null || !s(r.in, "two_factor_code").equals(s(u, "_two_factor"))) {
                    u.addProperty("_two_factor", send(primaryEmail(u) != null ? primaryEmail(u) : s(u, "phone_number"), "two-factor", digits(6)));
                    throw fail(490, "Two-factor code required");
                }
                u.remove("_two_factor");
            }
            JsonObject ghost = users.get(tokens.get(bearer(r)));
            if (ghost != null && i(ghost, "ghost", 0) == 1) {
                users.remove(num(ghost, "id"));
            }
        } else {
            u = null;
            for (JsonObject x : users.values()) {
                if (i(x, "ghost", 0) == 1 && udid.equals(s(x, "_udid"))) {
                    u = x;
                }
            }
            if (u == null) {
                u = newUser(null, null, null, null, null, 1);
                u.addProperty("ghost", 1);
                u.addProperty("_udid", udid);
            }
        }
        JsonObject d = devices.get(udid);
        if (d == null) {
            d = obj("id", nextId++, "unique_id", udid, "enabled", 1, "user_device_id", nextId++);
            devices.put(udid, d);
        }
        copy(r.in, d, "device_brand", "device_model", "device_name", "device_os", "device_os_version", "device_language");
        for (String k : new String[]{"brand", "model", "name", "os", "os_version", "language"}) {
            if (d.has("device_" + k)) {
                d.add(k, d.remove("device_" + k));
            }
        }
        d.addProperty("_user", num(u, "id"));
        d.addProperty("signed_out", 0);
        d.addProperty("last_get_token_time", now());
        String token = udid + ":" + code() + code() + code();
        tokens.put(token, num(u, "id"));
        long created = now();
        return obj("token", token, "user_id", num(u, "id"), "token_duration", 30 * 86400, "creation_date", created,
                "expiry_date", created + 30 * 86400, "user", userView(u));
    }

    private Object register(Req r) {
        String email = s(r.in, "email") == null || s(r.in, "email").isEmpty() ? null : s(r.in, "email");
        String phone = s(r.in, "phone_number") == null || s(r.in, "phone_number").isEmpty() ? null : s(r.in, "phone_number");
        if (email == null && phone == null) {
            throw fail(7, "Email or phone number required");
        }
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw fail(4, "Invalid email");
        }
        if (findUser(email) != null || findUser(phone) != null) {
            throw fail(14, "Email already used");
        }
        String password = required(r.in, "password");
        JsonObject ghost = users.get(tokens.get(bearer(r)));
        JsonObject u;
        if (ghost != null && i(ghost, "ghost", 0) == 1) {
            // a device's ghost account becomes the registered user
            u = ghost;
            u.addProperty("ghost", 0);
            u.addProperty("_password", password);
            u.addProperty("name", s(r.in, "name"));
            u.addProperty("surname", s(r.in, "surname"));
            u.addProperty("phone_number", phone);
            if (email != null) {
                u.getAsJsonArray("emails").add(obj("id", nextId++, "email", email, "status", 0));
            }
        } else {
            u = newUser(email, phone, password, s(r.in, "name"), s(r.in, "surname"), 0);
        }
        if (email != null) {
            email(u, email).addProperty("_code", send(email, "email activation", digits(4)));
        }
        if (s(r.in, "activation_code") != null && coupons.containsKey(s(r.in, "activation_code"))) {
            JsonObject pr = privileges.get(toInt(s(coupons.get(s(r.in, "activation_code")), "privilege_id")));
            if (pr != null && !pr.has("user_id")) {
                pr.addProperty("user_id", num(u, "id"));
            }
        }
        return ok();
    }

    private JsonObject listPeripherals(Req r) {
        List<String> tags = list(r.in, "group_tags");
        long since = i(r.in, "edit_time", 0);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : peripherals.values()) {
            boolean match = false;
            for (JsonObject pr : privs(r.me, p)) {
                match |= tags.isEmpty() || tags.contains(s(pr, "group_tag"));
            }
            long changed = i(p, "_edit_time", 0);
            for (JsonObject pr : privileges.values()) {
                changed = targets(pr, p) ? Math.max(changed, Math.max(i(pr, "insert_time", 0), i(pr, "modified_time", 0))) : changed;
            }
            if (match && changed >= since) {
                rows.add(p);
            }
        }
        int size = i(r.in, "page_size", 1000);
        int page = Math.max(0, i(r.in, "page_number", 0));
        JsonArray list = new JsonArray();
        for (int k = page * size; k < Math.min(rows.size(), (page + 1) * size); k++) {
            list.add(perView(rows.get(k), r.me));
        }
        return obj("list", list);
    }

    private Object createPrivilege(Req r) {
        JsonObject t;
        if (s(r.in, "target_value") != null) {
            boolean group = "group".equals(s(r.in, "target_type"));
            String field = str(r.in, "target_field", "id");
            String value = required(r.in, "target_value");
            t = null;
            for (JsonObject x : (group ? groups : peripherals).values()) {
                if (value.equals(s(x, field))) {
                    t = x;
                }
            }
            if (t == null) {
                throw fail(group ? 10 : 19, group ? "Invalid group" : "Invalid peripheral");
            }
        } else if (s(r.in, "btcode") != null) {
            t = peripheral(s(r.in, "btcode"));
        } else {
            t = peripheralById(i(r.in, "peripheral_id", -1));
        }
        String tag = str(r.in, "group_tag", "guest");
        if (!ROLE_ACTIONS.containsKey(tag)) {
            throw fail(18, "Invalid group tag");
        }
        JsonObject holder = null;
        JsonObject sender = r.me;
        if (s(r.in, "scan_to_open_code") != null) {
            JsonObject s2o = scanToOpen.get(s(r.in, "scan_to_open_code"));
            if (s2o == null || !eq(num(s2o, "_peripheral"), num(t, "id"))) {
                throw fail(30, "Invalid code");
            }
            tag = s(s2o, "group_tag");
            holder = r.me;
            sender = users.get(num(s2o, "user_id"));
        } else {
            if (s(r.in, "user_id") != null) {
                // "0" is the caller, as in the app's /users/0
                holder = "0".equals(s(r.in, "user_id")) ? r.me : need(users.get(toInt(s(r.in, "user_id"))), 12);
            } else {
                holder = findUser(s(r.in, "user_email"));
                if (holder == null) {
                    holder = findUser(s(r.in, "user_phone_number"));
                }
            }
            boolean selfInstall = "installer".equals(tag) && holder == r.me && noManager(t);
            if (!selfInstall && !canAny(r.me, t, "add_privilege", tag)) {
                throw fail(6, "No privilege for action");
            }
        }
        for (JsonObject pr : privileges.values()) {
            boolean same = holder != null ? eq(num(pr, "user_id"), num(holder, "id"))
                    : s(r.in, "user_email") != null && s(r.in, "user_email").equalsIgnoreCase(s(pr, "user_email"));
            if (same && targets(pr, t) && tag.equals(s(pr, "group_tag")) && i(pr, "status", 0) != 0 && sameTarget(pr, t)) {
                if (holder == r.me && i(pr, "status", 0) == 2) {
                    return privView(pr);
                }
                throw fail(31, "Privilege exists");
            }
        }
        // the keypad PIN is found before the key is made, so that a refusal makes none
        JsonObject pin = i(r.in, "generate_keypad_pin", 0) == 1 ? keypadPin(t) : null;
        JsonObject pr = newPrivilege(t, tag, holder, sender);
        if ("guest".equals(tag)) {
            // a guest key uses one of the lock's guest packs (the app checks them before it invites)
            for (JsonElement e : t.has("_features") ? t.getAsJsonArray("_features") : new JsonArray()) {
                JsonObject pack = e.getAsJsonObject();
                if ("guest".equals(s(pack, "group_tag")) && i(pack, "availability", 0) > 0) {
                    pack.addProperty("availability", i(pack, "availability", 0) - 1);
                    break;
                }
            }
        }
        copy(r.in, pr, "status", "user_email", "user_phone_number", "user_name", "user_surname", "time_constraints",
                "one_time", "expire_time", "confirm_required", "disable_push", "purchase_type", "privilege_option");
        if (holder != null) {
            pr.addProperty("user_email", str(pr, "user_email", primaryEmail(holder)));
            pr.addProperty("user_name", str(pr, "user_name", s(holder, "name")));
            pr.addProperty("user_surname", str(pr, "user_surname", s(holder, "surname")));
        }
        if (s(r.in, "scan_to_open_code") != null || holder == r.me) {
            pr.addProperty("status", 2);
        } else {
            pr.addProperty("status", i(pr, "status", 1));
            invite(pr);
        }
        if (pin != null) {
            holdPin(pr, pin);
        }
        JsonObject res = privView(pr);
        if (i(r.in, "generate_coupon", 0) == 1) {
            // the coupon with which the app then activates the new privilege, linked to it as invite() links its own
            JsonObject c = newCoupon(code(), "privilege", s(pr, "group_tag"), null, s(pr, "id"));
            pr.addProperty("_coupon", s(c, "code"));
            res.add("coupon", couponView(c));
        }
        return res;
    }

    private Object updatePrivilege(Req r) {
        JsonObject pr = privilege(r.arg(0));
        boolean own = eq(num(pr, "user_id"), num(r.me, "id"));
        if (!canGrant(r.me, pr) && !(own && r.in.entrySet().size() == 1 && i(r.in, "generate_keypad_pin", 0) == 1)) {
            throw fail(6, "No privilege for action");
        }
        copy(r.in, pr, "status", "user_name", "user_surname", "time_constraints", "one_time", "expire_time",
                "confirm_required", "disable_push", "privilege_option", "pin_code_id");
        pr.addProperty("modified_time", now());
        if (i(r.in, "generate_keypad_pin", 0) == 1) {
            holdPin(pr, keypadPin(target(pr)));
        }
        return privView(pr);
    }

    private Object confirm(Req r, int value) {
        JsonObject pr = privilege(r.arg(0));
        manage(r.me, pr, false);
        pr.addProperty("_confirmed", value);
        return ok();
    }

    private JsonObject updateBadge(JsonObject b, Req r) {
        copy(r.in, b, "unique_id", "serial_code", "written", "products_lot_tag", "qr_code", "pin_code_id");
        if (s(r.in, "privilege_id") != null) {
            JsonObject pr = privilege(s(r.in, "privilege_id"));
            manage(r.me, pr, true);
            b.addProperty("privilege_id", s(pr, "id"));
        }
        b.addProperty("edit_time", now());
        return b;
    }

    private void logUsage(JsonObject me, JsonObject p, JsonObject in) {
        need(me, p, "use_peripheral");
        long time = str(in, "log_time", "").isEmpty() ? now() : (long) Double.parseDouble(s(in, "log_time"));
        JsonObject u = obj("id", nextId++, "insert_time", time > 100000000000L ? time / 1000 : time,
                "usage_type", i(in, "usage_type", 0), "anonymous", i(in, "anonymous", 0) == 1, "_user", num(me, "id"),
                "_peripheral", num(p, "id"));
        copy(in, u, "access_type", "pin_code");
        usages.put(num(u, "id"), u);
        for (JsonObject pr : privs(me, p)) {
            pr.addProperty("last_usage_time", u.get("insert_time").getAsLong());
        }
    }

    private JsonObject latestFirmware(String type) {
        JsonObject best = null;
        for (JsonObject f : firmwares.values()) {
            if (type != null && type.equals(s(f, "peripheral_type_code"))
                    && (best == null || compareVersions(s(f, "version"), s(best, "version")) > 0)) {
                best = f;
            }
        }
        if (best == null) {
            throw fail(24, "No firmware for this peripheral type");
        }
        return pub(best);
    }

    // endregion

    // ==================================
    // region VIEWS (the JSON the app's models read)
    // ==================================

    private JsonObject userView(JsonObject u) {
        JsonObject v = pub(u);
        v.addProperty("id", s(u, "id"));
        v.addProperty("opcode_setted", s(u, "opcode_hash") != null ? "1" : "0");
        return v;
    }

    private JsonObject perView(JsonObject p, JsonObject me) {
        JsonObject v = pub(p);
        v.addProperty("color_tag", str(p, "color_tag", ""));
        if (me != null && p.has("_own") && p.getAsJsonObject("_own").has(s(me, "id"))) {
            copy(p.getAsJsonObject("_own").getAsJsonObject(s(me, "id")), v, OWN_SETTINGS);
        }
        JsonArray mine = new JsonArray();
        JsonArray tags = new JsonArray();
        boolean active = false;
        for (JsonObject pr : privs(me, p)) {
            mine.add(privView(pr));
            if (!tags.contains(pr.get("group_tag"))) {
                tags.add(pr.get("group_tag"));
            }
            active |= i(pr, "status", 0) == 2;
        }
        v.add("privileges", mine);
        v.add("group_tags", tags);
        JsonArray sent = new JsonArray();
        JsonObject counters = obj("owner", obj("active", 0, "pending", 0), "guest", obj("active", 0, "pending", 0));
        for (JsonObject pr : privileges.values()) {
            if (!eq(num(pr, "_peripheral"), num(p, "id"))) {
                continue;
            }
            if (me != null && eq(num(pr, "sender_id"), num(me, "id"))) {
                sent.add(privView(pr));
            }
            if (counters.has(s(pr, "group_tag")) && (i(pr, "status", 0) == 1 || i(pr, "status", 0) == 2)) {
                JsonObject c = counters.getAsJsonObject(s(pr, "group_tag"));
                String k = i(pr, "status", 0) == 2 ? "active" : "pending";
                c.addProperty(k, c.get(k).getAsInt() + 1);
            }
            if (!v.has("admin") && "admin".equals(s(pr, "group_tag")) && i(pr, "status", 0) == 2) {
                v.add("admin", privView(pr));
            }
            if (!v.has("installer") && "installer".equals(s(pr, "group_tag"))) {
                v.add("installer", privView(pr));
            }
        }
        v.add("sent_privileges", sent);
        v.add("peripheral_statistics", obj("counters", counters));
        if (active) {
            v.addProperty("secret_code", s(p, "_secret"));
        }
        JsonObject sync = pinSync(p);
        v.add("pin_sync", sync);
        v.addProperty("pin_sync_needed", sync.get("pin_sync_needed").getAsInt());
        v.addProperty("pin_codes_count", sync.get("total").getAsInt());
        if (p.has("_battery")) {
            v.add("battery", p.get("_battery").deepCopy());
        }
        v.add("features", obj("privileges", p.has("_features") ? p.get("_features").deepCopy() : new JsonArray()));
        for (JsonObject rep : replacements.values()) {
            if (eq(num(rep, "replaced_peripheral_id"), num(p, "id"))) {
                v.add("peripheral_replacement", pub(rep));
            }
        }
        JsonArray acc = new JsonArray();
        for (JsonObject a : accessories.values()) {
            if (arr(a, "paired_peripherals_btcodes").contains(p.get("btcode"))) {
                acc.add(accessoryView(a, me));
            }
        }
        v.add("accessories", acc);
        JsonArray inGroups = new JsonArray();
        for (JsonObject g : groups.values()) {
            if (arr(g, "_peripherals").contains(p.get("id"))) {
                inGroups.add(obj("id", num(g, "id"), "name", s(g, "name"), "tag", s(g, "tag")));
            }
        }
        v.add("peripheral_groups", inGroups);
        return v;
    }

    private JsonObject groupView(JsonObject g, JsonObject me, boolean withPeripherals) {
        JsonObject v = pub(g);
        JsonArray mine = new JsonArray();
        JsonArray tags = new JsonArray();
        JsonArray sent = new JsonArray();
        for (JsonObject pr : privileges.values()) {
            if (eq(num(pr, "_group"), num(g, "id")) && me != null && eq(num(pr, "user_id"), num(me, "id")) && i(pr, "status", 0) != 0) {
                mine.add(privView(pr));
                if (!tags.contains(pr.get("group_tag"))) {
                    tags.add(pr.get("group_tag"));
                }
            }
            if (eq(num(pr, "_group"), num(g, "id")) && me != null && eq(num(pr, "sender_id"), num(me, "id"))) {
                sent.add(privView(pr));
            }
        }
        v.add("privileges", mine);
        v.add("group_tags", tags);
        v.add("sent_privileges", sent);
        if (withPeripherals) {
            JsonArray list = new JsonArray();
            for (JsonElement id : arr(g, "_peripherals")) {
                list.add(perView(peripherals.get(id.getAsInt()), me));
            }
            v.add("peripherals", list);
        }
        return v;
    }

    private JsonObject privView(JsonObject pr) {
        JsonObject v = pub(pr);
        v.addProperty("id", s(pr, "id"));
        if (pr.has("user_id")) {
            v.addProperty("user_id", s(pr, "user_id"));
        }
        boolean group = pr.has("_group");
        v.addProperty("target_type", group ? "group" : "peripheral");
        v.addProperty("target_field", "id");
        v.addProperty("target_value", s(pr, group ? "_group" : "_peripheral"));
        JsonArray actions = new JsonArray();
        for (String a : ROLE_ACTIONS.get(s(pr, "group_tag"))) {
            JsonArray constraints = new JsonArray();
            if ("add_privilege".equals(a)) {
                constraints.add(obj("field", "group_tag", "values", GSON.toJsonTree(ROLE_GRANTS.get(s(pr, "group_tag")))));
            }
            actions.add(obj("action", a, "constraints", constraints));
        }
        v.add("actions", actions);
        JsonObject sender = users.get(num(pr, "sender_id"));
        if (sender != null) {
            JsonObject email = arr(sender, "emails").size() > 0 ? pub(arr(sender, "emails").get(0).getAsJsonObject()) : null;
            v.add("sender", obj("id", s(sender, "id"), "name", s(sender, "name"), "surname", s(sender, "surname"),
                    "phone_number", s(sender, "phone_number"), "email", email));
        }
        JsonObject coupon = coupons.get(str(pr, "_coupon", ""));
        if (coupon != null) {
            v.add("coupon", couponView(coupon));
            v.addProperty("coupon_id", num(coupon, "id"));
        }
        JsonObject pin = pinCodes.get(toInt(s(pr, "pin_code_id")));
        if (pin != null) {
            v.add("keypad_pin_code", pub(pin));
            v.addProperty("pin_code", s(pin, "code"));
        }
        return v;
    }

    private JsonObject couponView(JsonObject c) {
        JsonObject v = pub(c);
        v.addProperty("id", s(c, "id"));
        return v;
    }

    private JsonObject accessoryView(JsonObject a, JsonObject me) {
        JsonObject v = pub(a);
        JsonObject own = peripheralByCode(s(a, "btcode"));
        if (own != null) {
            v.add("peripheral_type", own.get("peripheral_type"));
            v.addProperty("peripheral_id", s(own, "id"));
            // the accessory itself, with its secret for its owner, who connects to it
            JsonObject device = pub(own);
            if (eq(num(a, "owner_id"), num(me, "id"))) {
                device.addProperty("secret_code", s(own, "_secret"));
            }
            v.add("peripheral", device);
        }
        JsonArray paired = new JsonArray();
        for (JsonElement b : arr(a, "paired_peripherals_btcodes")) {
            paired.add(pub(peripheralByCode(b.getAsString())));
        }
        v.add("paired_peripherals", paired);
        return v;
    }

    private JsonObject badgeView(JsonObject b, JsonObject me) {
        JsonObject v = pub(b);
        v.addProperty("id", s(b, "id"));
        JsonObject pr = privileges.get(toInt(s(b, "privilege_id")));
        if (pr != null) {
            v.add("privilege", privView(pr));
            JsonObject t = target(pr);
            v.add(pr.has("_group") ? "peripheral_group" : "peripheral", pr.has("_group") ? groupView(t, me, false) : perView(t, me));
        }
        JsonObject previous = privileges.get(toInt(s(b, "_previous_privilege")));
        if (previous != null) {
            v.add("previous_privilege", privView(previous));
        }
        return v;
    }

    private JsonObject pinSync(JsonObject p) {
        int total = 0;
        int available = 0;
        int pending = 0;
        for (JsonObject c : pinCodes.values()) {
            if (eq(num(c, "peripheral_id"), num(p, "id"))) {
                total++;
                available += s(c, "privilege_id") == null && i(c, "fw_delete", 0) == 0 ? 1 : 0;
                pending += i(c, "fw_updated", 0) == 0 ? 1 : 0;
            }
        }
        return obj("total", total, "available", available, "pin_sync_needed", pending > 0 ? 1 : 0, "pin_sync_mandatory", 0);
    }

    // endregion

    // ==================================
    // region STATE HELPERS
    // ==================================

    private JsonObject newUser(String email, String phone, String password, String name, String surname, int emailStatus) {
        JsonObject u = obj("id", nextId++, "name", name, "surname", surname, "phone_number", phone, "ghost", 0,
                "random_password", 0, "two_factor_enabled", 0, "log_access_enabled", 1, "otau_beta_enabled", 0,
                "actions", new JsonArray(), "_password", password);
        JsonArray emails = new JsonArray();
        if (email != null) {
            emails.add(obj("id", nextId++, "email", email, "status", emailStatus));
        }
        u.add("emails", emails);
        users.put(num(u, "id"), u);
        return u;
    }

    private JsonObject newPeripheral(String btcode, String type, String version, int status) {
        if (btcode == null || !btcode.matches("[0-9A-Fa-f]{12}")) {
            throw fail(19, "Invalid btcode " + btcode);
        }
        String code = type == null ? "solmeria" : type;
        String ver = version == null ? "home" : version;
        JsonObject p = obj("id", nextId++, "btcode", btcode.toUpperCase(), "name", btcode.toUpperCase(), "status", status,
                "enabled", "1", "insert_time", String.valueOf(now()), "time_zone", "UTC", "auto_open", 0,
                "shake_and_open", 0, "twist_and_open", 0, "knock_knock", 0,
                "peripheral_type", obj("id", code, "name", code, "code", code, "pairable", 0, "has_battery", 1,
                        "supported_accessories", new JsonArray(), "fw_code", code),
                "peripheral_version", obj("id", ver, "code", ver, "in_app_purchase", 1),
                "peripheral_type_code", code, "peripheral_version_code", ver, "peripheral_settings", new JsonArray(),
                "_kind", "peripheral", "_edit_time", now());
        peripherals.put(num(p, "id"), p);
        return p;
    }

    private JsonObject newPrivilege(JsonObject target, String tag, JsonObject holder, JsonObject sender) {
        if (target == null) {
            throw fail(19, "Invalid peripheral");
        }
        JsonObject pr = obj("id", nextId++, "group_tag", tag, "status", 1, "insert_time", now(), "modified_time", 0,
                "one_time", 0, "purchase_type", "user", "sender_id", num(sender, "id"), "last_usage_time", 0,
                // no limits: the app's permission checks read the lists of an empty time_constraints
                "time_constraints", obj("days", new JsonArray(), "months", new JsonArray(), "years", new JsonArray(),
                        "weekdays", new JsonArray(), "periods", new JsonArray()));
        pr.addProperty("group".equals(s(target, "_kind")) ? "_group" : "_peripheral", num(target, "id"));
        // no time limits: the app reads the lists of an empty time_constraints
        pr.add("time_constraints", obj("days", new JsonArray(), "months", new JsonArray(), "years", new JsonArray(),
                "weekdays", new JsonArray(), "periods", new JsonArray()));
        if (holder != null) {
            pr.addProperty("user_id", num(holder, "id"));
            pr.addProperty("user_email", primaryEmail(holder));
            pr.addProperty("user_phone_number", s(holder, "phone_number"));
            pr.addProperty("user_name", s(holder, "name"));
            pr.addProperty("user_surname", s(holder, "surname"));
        }
        privileges.put(num(pr, "id"), pr);
        return pr;
    }

    private JsonObject newCoupon(String code, String type, String tag, JsonObject peripheral, String privilegeId) {
        JsonObject c = obj("id", nextId++, "type", type, "code", code, "used", "0", "group_tag", tag,
                "privilege_id", privilegeId, "_peripheral", num(peripheral, "id"));
        coupons.put(code, c);
        return c;
    }

    private JsonObject newPin(JsonObject p, String code, String privilegeId) {
        int position = 0;
        for (JsonObject c : pinCodes.values()) {
            position = eq(num(c, "peripheral_id"), num(p, "id")) ? Math.max(position, i(c, "fw_position", 0) + 1) : position;
        }
        JsonObject c = obj("id", nextId++, "code", code, "clear_code", code, "privilege_id", privilegeId,
                "peripheral_id", num(p, "id"), "btcode", s(p, "btcode"), "fw_position", position, "fw_delete", 0,
                "fw_updated", 0, "edit_time", now());
        pinCodes.put(num(c, "id"), c);
        return c;
    }

    /** The coupon whose code the invited person redeems, sent to them. */
    private void invite(JsonObject pr) {
        JsonObject c = newCoupon(code(), "privilege", s(pr, "group_tag"), null, s(pr, "id"));
        pr.addProperty("_coupon", s(c, "code"));
        String to = s(pr, "user_email") != null ? s(pr, "user_email") : s(pr, "user_phone_number");
        if (to != null) {
            send(to, "key invitation", s(c, "code"));
        }
    }

    /**
     * The keypad PIN for a key of the target: an available PIN of its lock's pool (ciphered with the lock's PUK,
     * as the app posts them); refused with the app's error 71 when none is left.
     */
    private JsonObject keypadPin(JsonObject t) {
        if (!"peripheral".equals(s(t, "_kind"))) {
            throw fail(24, "Keypad PIN needs a peripheral");
        }
        JsonObject c = availablePin(t);
        if (c == null) {
            throw fail(71, "No pin code available");
        }
        return c;
    }

    /** The privilege holds the PIN. */
    private void holdPin(JsonObject pr, JsonObject c) {
        c.addProperty("privilege_id", s(pr, "id"));
        pr.addProperty("pin_code_id", s(c, "id"));
    }

    /** A PIN of the lock's pool that no privilege holds, or null. */
    private JsonObject availablePin(JsonObject p) {
        for (JsonObject c : pinCodes.values()) {
            if (eq(num(c, "peripheral_id"), num(p, "id")) && s(c, "privilege_id") == null && i(c, "fw_delete", 0) == 0) {
                return c;
            }
        }
        return null;
    }

    private JsonObject replacementOf(JsonObject p, boolean create) {
        for (JsonObject rep : replacements.values()) {
            if (eq(num(rep, "replaced_peripheral_id"), num(p, "id"))) {
                return rep;
            }
        }
        if (!create) {
            throw fail(24, "No replacement for this peripheral");
        }
        JsonObject rep = obj("id", nextId++, "replaced_peripheral_id", num(p, "id"), "status", 0, "begin_time", now());
        replacements.put(num(rep, "id"), rep);
        return rep;
    }

    private JsonObject addEmail(JsonObject u, String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw fail(4, "Invalid email");
        }
        if (findUser(email) != null) {
            throw fail(14, "Email already used");
        }
        JsonObject e = obj("id", nextId++, "email", email, "status", 0);
        u.getAsJsonArray("emails").add(e);
        e.addProperty("_code", send(email, "email activation", digits(4)));
        return pub(e);
    }

    private JsonArray groupMembers(JsonObject me, JsonObject in) {
        JsonArray ids = new JsonArray();
        for (String btcode : list(in, "btcodes")) {
            JsonObject p = peripheral(btcode);
            need(me, p, "manage_groups");
            ids.add(num(p, "id"));
        }
        return ids;
    }

    private void setSetting(JsonObject p, String key, String value) {
        if (value == null) {
            return;
        }
        JsonArray settings = arr(p, "peripheral_settings");
        for (JsonElement e : settings) {
            if (key.equals(s(e.getAsJsonObject(), "setting"))) {
                e.getAsJsonObject().addProperty("value", value);
                return;
            }
        }
        settings.add(obj("setting", key, "value", value));
        p.add("peripheral_settings", settings);
    }

    private String send(String to, String what, String code) {
        return send(to, what, code, null);
    }

    /** Sends the code, and with it the app's link for the action (APP_LINK + action) when one is given. */
    private String send(String to, String what, String code, String action) {
        if (to == null) {
            throw fail(7, "No address to send the " + what + " code to");
        }
        String link = action == null ? null : APP_LINK + action;
        outbox.add(new String[]{to, what, code, link});
        System.out.println("[backend stand-in] " + what + " code for " + to + ": " + code + (link == null ? "" : ", link " + link));
        return code;
    }

    // endregion

    // ==================================
    // region LOOKUPS AND CHECKS
    // ==================================

    private JsonObject findUser(String login) {
        if (login == null || login.isEmpty()) {
            return null;
        }
        for (JsonObject u : users.values()) {
            if (login.equals(s(u, "phone_number")) || email(u, login) != null) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject email(JsonObject u, String email) {
        for (JsonElement e : arr(u, "emails")) {
            if (email != null && email.equalsIgnoreCase(s(e.getAsJsonObject(), "email"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String primaryEmail(JsonObject u) {
        return arr(u, "emails").size() == 0 ? null : s(arr(u, "emails").get(0).getAsJsonObject(), "email");
    }

    private static String login(JsonObject in) {
        return s(in, "email") != null && !s(in, "email").isEmpty() ? s(in, "email") : s(in, "phone_number");
    }

    private JsonObject self(Req r) {
        if (!"0".equals(r.arg(0)) && !r.arg(0).equals(s(r.me, "id"))) {
            throw fail(12, "Invalid user id");
        }
        return r.me;
    }

    private static void checkPassword(JsonObject u, String password) {
        if (password == null || !password.equals(s(u, "_password"))) {
            throw fail(17, "Invalid password");
        }
    }

    private JsonObject peripheralByCode(String btcode) {
        for (JsonObject p : peripherals.values()) {
            if (s(p, "btcode").equalsIgnoreCase(btcode)) {
                return p;
            }
        }
        return null;
    }

    private JsonObject peripheralById(Integer id) {
        JsonObject p = id == null ? null : peripherals.get(id);
        if (p == null) {
            throw fail(19, "Invalid peripheral");
        }
        return p;
    }

    /** By btcode or, where the app passes one, by id. */
    private JsonObject peripheral(String key) {
        JsonObject p = peripheralByCode(key);
        if (p == null && key != null && key.matches("\\d+")) {
            p = peripherals.get(Integer.parseInt(key));
        }
        if (p == null) {
            throw fail(19, "Invalid peripheral");
        }
        return p;
    }

    private JsonObject privilege(String id) {
        JsonObject pr = privileges.get(toInt(id));
        if (pr == null) {
            throw fail(23, "Invalid privilege");
        }
        return pr;
    }

    private JsonObject visiblePrivilege(Req r) {
        JsonObject pr = privilege(r.arg(0));
        if (!eq(num(pr, "user_id"), num(r.me, "id")) && !eq(num(pr, "sender_id"), num(r.me, "id")) && !canGrant(r.me, pr)) {
            throw fail(6, "No privilege for action");
        }
        return pr;
    }

    private JsonObject group(Req r) {
        for (JsonObject g : groups.values()) {
            if ((r.arg(0).equals(s(g, "tag")) || r.arg(0).equals(s(g, "id"))) && !privs(r.me, g).isEmpty()) {
                return g;
            }
        }
        throw fail(10, "Invalid group");
    }

    private JsonObject accessory(Req r) {
        JsonObject a = accessories.get(toInt(r.arg(0)));
        if (a == null || !eq(num(a, "owner_id"), num(r.me, "id"))) {
            throw fail(24, "Unknown accessory");
        }
        return a;
    }

    private JsonObject badge(Req r, String id) {
        JsonObject b = badges.get(toInt(id));
        if (b == null) {
            for (JsonObject x : badges.values()) {
                b = id.equals(s(x, "qr_code")) || id.equals(s(x, "unique_id")) ? x : b;
            }
        }
        if (b == null || !eq(num(b, "_owner"), num(r.me, "id"))) {
            throw fail(24, "Unknown badge");
        }
        return b;
    }

    private JsonObject pin(Req r, String action) {
        JsonObject c = pinCodes.get(toInt(r.arg(0)));
        if (c == null) {
            throw fail(24, "Unknown pin code");
        }
        JsonObject pr = privileges.get(toInt(s(c, "privilege_id")));
        if (pr == null || !eq(num(pr, "user_id"), num(r.me, "id"))) {
            need(r.me, peripheralById(num(c, "peripheral_id")), action);
        }
        return c;
    }

    private JsonObject pins(java.util.function.Predicate<JsonObject> filter) {
        JsonArray list = new JsonArray();
        for (JsonObject c : pinCodes.values()) {
            if (filter.test(c)) {
                list.add(pub(c));
            }
        }
        return obj("list", list);
    }

    private JsonObject airbnb(Req r) {
        if (i(r.me, "_airbnb", 0) != 1) {
            throw fail(24, "Airbnb account not linked");
        }
        return r.me;
    }

    private JsonObject ownList(Map<Integer, JsonObject> all, JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonObject x : all.values()) {
            if (eq(num(x, "_user"), num(me, "id"))) {
                list.add(pub(x));
            }
        }
        return obj("list", list);
    }

    private JsonObject own(Map<Integer, JsonObject> all, Req r) {
        airbnb(r);
        JsonObject x = all.get(toInt(r.arg(0)));
        if (x == null || !eq(num(x, "_user"), num(r.me, "id"))) {
            throw fail(24, "Unknown listing or reservation");
        }
        return x;
    }

    private JsonObject target(JsonObject pr) {
        return pr.has("_group") ? groups.get(num(pr, "_group")) : peripherals.get(num(pr, "_peripheral"));
    }

    /** Whether the privilege covers this peripheral or group, directly or through a group that holds it. */
    private boolean targets(JsonObject pr, JsonObject t) {
        if ("group".equals(s(t, "_kind"))) {
            return eq(num(pr, "_group"), num(t, "id"));
        }
        if (pr.has("_peripheral")) {
            return eq(num(pr, "_peripheral"), num(t, "id"));
        }
        JsonObject g = groups.get(num(pr, "_group"));
        return g != null && arr(g, "_peripherals").contains(t.get("id"));
    }

    private boolean sameTarget(JsonObject pr, JsonObject t) {
        return "group".equals(s(t, "_kind")) ? pr.has("_group") : pr.has("_peripheral");
    }

    /** The user's privileges on a peripheral or group, disabled ones left out. */
    private List<JsonObject> privs(JsonObject me, JsonObject t) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject pr : privileges.values()) {
            if (me != null && eq(num(pr, "user_id"), num(me, "id")) && i(pr, "status", 0) != 0 && targets(pr, t)) {
                list.add(pr);
            }
        }
        return list;
    }

    private boolean canAny(JsonObject me, JsonObject t, String action) {
        return canAny(me, t, action, null);
    }

    private boolean canAny(JsonObject me, JsonObject t, String action, String grantTag) {
        for (JsonObject pr : privs(me, t)) {
            String tag = s(pr, "group_tag");
            if (i(pr, "status", 0) == 2 && ROLE_ACTIONS.get(tag).contains(action)
                    && (grantTag == null || ROLE_GRANTS.getOrDefault(tag, Collections.<String>emptyList()).contains(grantTag))) {
                return true;
            }
        }
        return false;
    }

    private void need(JsonObject me, JsonObject t, String action) {
        if (!canAny(me, t, action)) {
            throw fail(6, "No privilege for action");
        }
    }

    private static JsonObject need(JsonObject found, int errorCode) {
        if (found == null) {
            throw fail(errorCode, "Not found");
        }
        return found;
    }

    /** Whether the user may manage a privilege: its sender, or a holder who may grant its role on its target. */
    private boolean canGrant(JsonObject me, JsonObject pr) {
        return eq(num(pr, "sender_id"), num(me, "id")) || canAny(me, target(pr), "add_privilege", s(pr, "group_tag"));
    }

    /** Refuses unless the user may manage the privilege, or holds it when holder is true. */
    private void manage(JsonObject me, JsonObject pr, boolean holder) {
        if (!canGrant(me, pr) && !(holder && eq(num(pr, "user_id"), num(me, "id")))) {
            throw fail(6, "No privilege for action");
        }
    }

    private boolean noManager(JsonObject t) {
        for (JsonObject pr : privileges.values()) {
            if (targets(pr, t) && i(pr, "status", 0) == 2 && !"guest".equals(s(pr, "group_tag"))) {
                return false;
            }
        }
        return true;
    }

    private String bearer(Req r) {
        return r.token == null ? "" : r.token;
    }

    // endregion

    // ==================================
    // region OUTSIDE SERVICES (directions, link shortener)
    // ==================================

    /** Long links by the id of their short link. */
    private final Map<String, String> shortLinks = new LinkedHashMap<>();

    private void outsideServices() {
        // the directions web service: json?origin=LAT,LNG&destination=LAT,LNG(&mode=walking)
        open("GET", "maps/api/directions/json", r -> {
            // A missing origin or destination gives this server's own JSON with error_code 7 and
            // no "status" field, where the public service answers with status INVALID_REQUEST.
            double[] from = latLng(required(r.in, "origin"));
            double[] to = latLng(required(r.in, "destination"));
            // walking the meridian of the origin to the destination's parallel, then that parallel
            double[] corner = {to[0], from[1]};
            // The leg carries only its end points, distance.value and the two steps. The public
            // service's distance text, duration, start and end addresses are absent, and so are
            // the route's bounds and summary.
            JsonObject leg = obj("start_location", point(from), "end_location", point(to),
                    "distance", obj("value", Math.round(meters(from, corner) + meters(corner, to))),
                    "steps", Arrays.asList(step(from, corner), step(corner, to)));
            // The status is always OK, with exactly one route of one leg. The public service can
            // answer ZERO_RESULTS or NOT_FOUND and, when alternatives are asked for, several
            // routes.
            return obj("status", "OK", "routes", Collections.singletonList(obj("legs", Collections.singletonList(leg),
                    "overview_polyline", obj("points", encodePolyline(from, corner, to)))));
        });
        // the link shortener: api-create.php?url=LONG answers the short link as text, which redirects to LONG
        open("GET", "api-create.php", r -> {
            // Unlike the public shortener, whose short links live on its own host, the short link
            // points back at this server under /s/. Its id is the count of links made so far, in
            // base 36: the first is "1" and the thirty-sixth is "10".
            String id = Integer.toString(shortLinks.size() + 1, 36);
            shortLinks.put(id, required(r.in, "url"));
            return baseUrl() + "/s/" + id;
        });
        open("GET", "s/*", r -> shortLinks.containsKey(r.arg(0)) ? URI.create(shortLinks.get(r.arg(0))) : null);
    }

    private static double[] latLng(String value) {
        String[] parts = value.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static JsonObject point(double[] p) {
        return obj("lat", p[0], "lng", p[1]);
    }

    /**
     * Each step holds only its end points, distance.value and polyline, without the
     * html_instructions, travel_mode and duration that the public service's steps carry.
     */
    private static JsonObject step(double[] from, double[] to) {
        return obj("start_location", point(from), "end_location", point(to), "distance", obj("value", Math.round(meters(from, to))),
                "polyline", obj("points", encodePolyline(from, to)));
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The encoded polyline format: each coordinate's difference from the one before, in 1e-5 degrees. */
    private static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // endregion

    // ==================================
    // region HTTP
    // ==================================

    private interface Handler {
        Object handle(Req r);
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }
    }

    private static final class Req {
        final JsonObject in;
        final List<String> args = new ArrayList<>();
        JsonObject me;
        String token;
        String udid;

        Req(JsonObject in) {
            this.in = in;
        }

        String arg(int index) {
            return args.get(index);
        }
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static ApiError fail(int code, String message) {
        return new ApiError(code, message);
    }

    /** Needs a logged-in token. */
    private void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** Answers without a token. */
    private void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object res;
            synchronized (this) {
                res = dispatch(ex);
            }
            if (res == null) {
                status = 404;
                out = GSON.toJson(obj("error_code", 24, "error_message", "No such endpoint")).getBytes(StandardCharsets.UTF_8);
            } else if (res instanceof byte[]) {
                type = "application/octet-stream";
                out = (byte[]) res;
            } else if (res instanceof URI) {
                status = 302;
                ex.getResponseHeaders().set("Location", res.toString());
                out = new byte[0];
            } else if (res instanceof String) {
                type = "text/plain; charset=utf-8";
                out = ((String) res).getBytes(StandardCharsets.UTF_8);
            } else {
                JsonObject json = (JsonObject) res;
                if (!json.has("error_code")) {
                    json.addProperty("error_code", 0);
                }
                out = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            out = GSON.toJson(obj("error_code", e.code, "error_message", e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = GSON.toJson(obj("error_code", 300, "error_message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath().replaceAll("^/+|/+$", "");
        String[] seg = path.split("/");
        JsonObject in = new JsonObject();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    in.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (!body.isEmpty()) {
            try {
                JsonElement json = JsonParser.parseString(body);
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                        in.add(e.getKey(), e.getValue());
                    }
                }
            } catch (JsonParseException ignored) {
                // not JSON: no parameters
            }
        }
        for (Route route : routes) {
            if (!route.method.equals(ex.getRequestMethod()) || route.pattern.length != seg.length) {
                continue;
            }
            Req r = new Req(in);
            boolean match = true;
            for (int k = 0; k < seg.length && match; k++) {
                if ("*".equals(route.pattern[k])) {
                    r.args.add(URLDecoder.decode(seg[k], "UTF-8"));
                } else {
                    match = route.pattern[k].equals(seg[k]);
                }
            }
            if (!match) {
                continue;
            }
            String auth = ex.getRequestHeaders().getFirst("AUTHORIZATION");
            r.token = auth != null && auth.startsWith("token ") ? auth.substring(6).trim() : null;
            r.udid = ex.getRequestHeaders().getFirst("DEVICE-UNIQUE-ID");
            Integer uid = r.token == null ? null : tokens.get(r.token);
            r.me = uid == null ? null : users.get(uid);
            if (!route.open && r.me == null) {
                throw fail(r.token == null ? 1 : 2, r.token == null ? "Authentication required" : "Invalid token");
            }
            return route.handler.handle(r);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // endregion

    // ==================================
    // region JSON HELPERS
    // ==================================

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String str(JsonObject o, String key, String fallback) {
        String v = s(o, key);
        return v == null ? fallback : v;
    }

    private static String required(JsonObject o, String key) {
        String v = s(o, key);
        if (v == null || v.isEmpty()) {
            throw fail(7, "Missing parameter " + key);
        }
        return v;
    }

    private static int i(JsonObject o, String key, int fallback) {
        Integer v = toInt(s(o, key));
        return v == null ? fallback : v;
    }

    /** An id or other whole number, or null for an object that is missing or has none. */
    private static Integer num(JsonObject o, String key) {
        return o == null ? null : toInt(s(o, key));
    }

    private static Integer toInt(String v) {
        try {
            return v == null || v.isEmpty() ? null : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A JSON array, a comma list or a "[a,b]" string, as strings. */
    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
            }
        } else if (s(o, key) != null) {
            for (String x : s(o, key).replaceAll("^\\[|]$", "").split(",")) {
                if (!x.trim().isEmpty()) {
                    out.add(x.trim());
                }
            }
        }
        return out;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < pairs.length; k += 2) {
            if (pairs[k + 1] != null) {
                o.add((String) pairs[k], pairs[k + 1] instanceof JsonElement ? (JsonElement) pairs[k + 1] : GSON.toJsonTree(pairs[k + 1]));
            }
        }
        return o;
    }

    private static JsonObject ok() {
        return obj("error_code", 0);
    }

    /** Copies the given keys that the source holds; numbers of INTS are stored as numbers. */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            JsonElement e = from.get(key);
            if (e == null) {
                continue;
            }
            Integer n = INTS.contains(key) && !e.isJsonNull() && e.isJsonPrimitive() ? toInt(e.getAsString()) : null;
            to.add(key, n != null ? new JsonPrimitive(n) : e.isJsonNull() ? JsonNull.INSTANCE : e.deepCopy());
        }
    }

    /** A deep copy without the server's own keys (those starting with "_"). */
    private static JsonObject pub(JsonObject o) {
        JsonObject v = new JsonObject();
        if (o == null) {
            return v;
        }
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                JsonElement x = e.getValue();
                if (x.isJsonObject()) {
                    v.add(e.getKey(), pub(x.getAsJsonObject()));
                } else if (x.isJsonArray()) {
                    JsonArray a = new JsonArray();
                    for (JsonElement y : x.getAsJsonArray()) {
                        a.add(y.isJsonObject() ? pub(y.getAsJsonObject()) : y.deepCopy());
                    }
                    v.add(e.getKey(), a);
                } else {
                    v.add(e.getKey(), x.deepCopy());
                }
            }
        }
        return v;
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) {
            b.append(random.nextInt(10));
        }
        return b.toString();
    }

    /** A coupon code as the app's activation screen takes it: 12 digits (3 fields of 4). */
    private String code() {
        return digits(12);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int c = Integer.compare(versionPart(x, k), versionPart(y, k));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int k) {
        Integer n = k < parts.length ? toInt(parts[k].replaceAll("\\D", "")) : null;
        return n == null ? 0 : n;
    }

    private static boolean eq(Integer a, Integer b) {
        return a != null && a.equals(b);
    }

    // endregion
}
