/*
 * Stand-in for the shop server's API (and the two legacy registration/OTP hosts), used by ShopServer.
 * Not the real server: it answers each endpoint the app calls with the keys the app reads, doing
 * the work on in-memory data seeded from shop-data.json (users, shops, products, carts, orders,
 * khata, recharges, visits, service requests, OTPs). Every reply carries "success" as the text
 * "true" or "false"; a failure carries its message in "msg" and in data.msg.
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ShopApi {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-uuuu");
    private static final DateTimeFormatter DAY_IN = DateTimeFormatter.ofPattern("d-M-uuuu");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm");
    private static final DateTimeFormatter RECHARGE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    private static final int PAGE = 10;
    private static final String[] USER_KEYS = {"uid", "xtag", "mail", "mobile", "name", "door_no", "appartment_name", "address1",
            "address2", "landmark", "locality", "city", "pin", "state", "country", "lat", "lng", "reg_date", "rating"};
    /** Endpoints whose callers read "data" as an array, also on failure. */
    private static final Set<String> LISTS = Set.of("visits-details", "service-request-details", "buyer-orders", "search-buyer-orders",
            "order-history", "phone-order-history", "buyer-khata-shops", "buyer-khata-transaction", "get-state-accroding-country",
            "show-khata-recharge-history", "show-khata-recharge-autosuggestion-shopname-itag");

    private final Random random = new Random();
    private final List<JsonObject> users, shops, products, shopProducts, orders, khata, recharges, visits, serviceRequests;
    private final Map<String, List<String>> regularLists = new HashMap<>();
    private final JsonObject geography;
    private final Map<String, JsonObject> temps = new HashMap<>();
    private final Map<String, String> lastOtp = new ConcurrentHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    /** A request that cannot be answered; its message goes back with success "false". */
    private static final class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Bad(String message) {
            super(message);
        }
    }

    ShopApi(Reader seed) {
        JsonObject root = GSON.fromJson(seed, JsonObject.class);
        users = list(root, "users");
        shops = list(root, "shops");
        products = list(root, "products");
        shopProducts = list(root, "shop_products");
        orders = list(root, "orders");
        khata = list(root, "khata");
        recharges = list(root, "recharges");
        visits = table(root.getAsJsonObject("visits"));
        serviceRequests = table(root.getAsJsonObject("service_requests"));
        geography = root.getAsJsonObject("geography");
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("regular_lists").entrySet()) {
            List<String> nids = new ArrayList<>();
            e.getValue().getAsJsonArray().forEach(n -> nids.add(n.getAsString()));
            regularLists.put(e.getKey(), nids);
        }
        LocalDate today = LocalDate.now();
        for (JsonObject o : orders) {
            if (o.has("days_ago")) {
                o.addProperty("order_date", STAMP.format(today.minusDays(o.get("days_ago").getAsInt()).atTime(10, 30)));
            }
            if (o.has("delivered_days_ago")) {
                o.addProperty("delivered_date", STAMP.format(today.minusDays(o.get("delivered_days_ago").getAsInt()).atTime(17, 0)));
            }
            if (!isCart(o)) {
                placeTotals(o, s(o, "pickup").equalsIgnoreCase("Shop Pickup") ? 0 : num(s(shop(s(o, "shop_id")), "delivery_charge")));
            }
        }
        for (JsonObject k : khata) {
            k.addProperty("date", DAY.format(today.minusDays(k.get("days_ago").getAsInt())));
        }
        for (JsonObject r : recharges) {
            r.addProperty("datetime", RECHARGE_TIME.format(today.minusDays(r.get("days_ago").getAsInt()).atTime(11, 0)));
        }
        counters.put("uid", maxId(users, "uid") + 1);
        counters.put("order", maxId(orders, "order_id") + 1);
        int line = 0;
        for (JsonObject o : orders) {
            line = Math.max(line, maxId(lines(o), "line_item_id"));
        }
        counters.put("line", line + 1);
        counters.put("recharge", maxId(recharges, "r_k_id") + 1);
        counters.put("temp", 7001);
    }

    String lastOtp(String mobile) {
        return lastOtp.get(mobile);
    }

    static String failText(String message) {
        return GSON.toJson(fail(message, false));
    }

    /**
     * Answers one request target (path, or proxy-style absolute URL) with its form-encoded body (the
     * passwords and OTPs that the app posts); base is the server's own root URL.
     */
    synchronized String handle(String target, String body, String base) {
        String path = target;
        if (path.regionMatches(true, 0, "http://", 0, 7) || path.regionMatches(true, 0, "https://", 0, 8)) {
            int slash = path.indexOf('/', path.indexOf("://") + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        Map<String, String> query = new HashMap<>();
        int q = path.indexOf('?');
        if (q >= 0 && path.substring(0, q).endsWith(".php")) {
            form(path.substring(q + 1), query);
            path = path.substring(0, q);
        }
        form(body, query);
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        String[] parts = path.substring(start).split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = decode(parts[i]);
        }
        boolean api = parts.length > 1 && parts[0].equals("api");
        String name = api ? parts[1] : parts[parts.length - 1];
        String[] args = api ? Arrays.copyOfRange(parts, 2, parts.length) : new String[0];
        try {
            return GSON.toJson(route(name, args, query, base));
        } catch (Bad e) {
            return GSON.toJson(fail(e.getMessage(), LISTS.contains(name)));
        } catch (RuntimeException e) {
            return GSON.toJson(fail("Bad request: " + e.getMessage(), LISTS.contains(name)));
        }
    }

    /** Adds the fields of a form-encoded text (a query string or a posted body) to the map. */
    private static void form(String text, Map<String, String> fields) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), decode(pair.substring(eq + 1).replace('+', ' ')));
            }
        }
    }

    private JsonObject route(String name, String[] a, Map<String, String> q, String base) {
        switch (name) {
            case "otp_android.php": return sendOtp(q.getOrDefault("mobile", ""));
            case "insert_user_data.php": return insertUser(q);
            case "user-login": return login(a, q, base);
            case "user-forgot-password": return forgotPassword(a);
            case "user-forgot-password-now-changed": return passwordChanged(a, q);
            case "user-registration-resend-otp": return resendOtp(a);
            case "user-registration-step1": return registrationStep1(a, q);
            case "user-registration-step2": return registrationStep2(a);
            case "user-registration-step3": return registrationStep3(a, base);
            case "user-geography-data": return geographyData();
            case "get-state-accroding-country": return statesOf(a);
            case "shop-search-details": return shopDetails(a, base);
            case "shop-product-search": return productSearch(a, base);
            case "add-to-cart-item": return addToCart(a);
            case "add-to-regular-list": return addToRegularList(a);
            case "regular-list": return regularList(a, base);
            case "shopping-cart": return shoppingCart(a, base);
            case "shopping-cart-update": return cartUpdate(a);
            case "get-shop-wallet-detail": return walletDetail(a);
            case "order-checkout": return checkout(a, base);
            case "order-completion": return completeOrder(a, base);
            case "order-sms-mail": return orderSmsMail(a);
            case "buyer-orders": return orderList(a, false, 1);
            case "search-buyer-orders": return orderList(a, false, 1);
            case "order-history": return orderList(a, false, 1);
            case "phone-order-history": return orderList(a, true, 2);
            case "order-details": return orderDetails(a, false, base);
            case "phone-order-details": return orderDetails(a, true, base);
            case "buyer-khata-shops": return khataShops(a);
            case "buyer-khata-transaction": return khataTransactions(a);
            case "show-khata-recharge-autosuggestion-shopname-itag": return rechargeSuggestions(a);
            case "khata-recharge-load-payment-mode-selected-shop": return rechargePaymentModes(a);
            case "khata-recharge-processing": return rechargeProcessing(a);
            case "show-khata-recharge-history": return rechargeHistory(a);
            case "visits-details": return visitsDetails(a);
            case "service-request-details": return serviceRequestDetails(a);
            default: throw new Bad("Unknown endpoint " + name);
        }
    }

    // ---- users, OTPs and registration ----

    private JsonObject sendOtp(String mobile) {
        return otpReply(newTemp("otp", mobile(mobile), ""), "OTP sent to " + mobile);
    }

    private JsonObject login(String[] a, Map<String, String> q, String base) {
        JsonObject u = userByXtag(arg(a, 0));
        if (u == null || !s(u, "password").equals(q.getOrDefault("password", ""))) {
            throw new Bad("Invalid !Tag or password");
        }
        return ok("data", obj("msg", "Welcome " + s(u, "name"), "user_data", userData(u, base)));
    }

    private JsonObject forgotPassword(String[] a) {
        JsonObject u = userByXtag(arg(a, 0));
        if (u == null) {
            throw new Bad("No user with !Tag " + arg(a, 0));
        }
        return otpReply(newTemp("forgot", s(u, "mobile"), s(u, "xtag")), "OTP sent to " + s(u, "mobile"));
    }

    private JsonObject passwordChanged(String[] a, Map<String, String> q) {
        JsonObject t = temps.get(arg(a, 0));
        if (t == null || !s(t, "kind").equals("forgot") || !s(t, "xtag").equalsIgnoreCase(arg(a, 1))) {
            throw new Bad("Password reset request not found");
        }
        checkOtp(t, q);
        userByXtag(s(t, "xtag")).addProperty("password", required(q.getOrDefault("password", ""), "Password"));
        temps.remove(arg(a, 0));
        return ok("data", obj("msg", "Your password has been changed"));
    }

    private JsonObject resendOtp(String[] a) {
        JsonObject t = temps.get(arg(a, 0));
        if (t == null || !s(t, "mobile").equals(arg(a, 1))) {
            throw new Bad("OTP request not found");
        }
        issueOtp(t);
        return otpReply(t, "New OTP sent to " + arg(a, 1));
    }

    /** Makes (or updates) the user once the OTP sent for temp_id is given back. */
    private JsonObject insertUser(Map<String, String> q) {
        JsonObject t = temps.get(q.getOrDefault("temp_id", ""));
        if (t == null || !s(t, "kind").equals("otp")) {
            throw new Bad("OTP request not found");
        }
        checkOtp(t, q);
        String xtag = required(q.getOrDefault("arg4", ""), "!Tag");
        String mobile = mobile(q.getOrDefault("arg5", ""));
        required(q.getOrDefault("arg2", ""), "Name");
        required(q.getOrDefault("arg6", ""), "Password");
        if (!s(t, "mobile").equals(mobile)) {
            throw new Bad("OTP was sent to another mobile number");
        }
        JsonObject u = claim(xtag, mobile);
        temps.remove(s(t, "temp_id"));
        String[] keys = {"sal", "name", "mail", null, null, "password", "door_no", "address1", "city", "pin", "state", "country", "lat", "lng", "gender"};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                u.addProperty(keys[i], q.getOrDefault("arg" + (i + 1), ""));
            }
        }
        return ok("data", obj("uid", s(u, "uid"), "msg", "User registered"));
    }

    /** Step 1 follows the OTP-checked insert, which made the user of this !Tag and mobile. */
    private JsonObject registrationStep1(String[] a, Map<String, String> q) {
        need(a, 6);
        String mobile = mobile(a[3]);
        String xtag = required(a[5], "!Tag");
        JsonObject owner = userByXtag(xtag);
        if (owner == null) {
            throw new Bad("Mobile number not verified");
        }
        if (!s(owner, "mobile").equals(mobile)) {
            throw new Bad("!Tag " + xtag + " is already taken");
        }
        JsonObject t = newTemp("register", mobile, xtag);
        t.addProperty("sal", a[0]);
        t.addProperty("name", required(a[1], "Name"));
        t.addProperty("mail", a[4]);
        t.addProperty("password", required(q.getOrDefault("password", ""), "Password"));
        return otpReply(t, "Registration started");
    }

    private JsonObject registrationStep2(String[] a) {
        JsonObject t = temps.get(arg(a, 0));
        if (t == null || !s(t, "kind").equals("register")) {
            throw new Bad("Registration not found");
        }
        JsonObject u = claim(s(t, "xtag"), s(t, "mobile"));
        for (String key : new String[]{"sal", "name", "mail", "password"}) {
            u.addProperty(key, s(t, key));
        }
        u.addProperty("ip", arg(a, 1));
        temps.remove(arg(a, 0));
        return ok("data", obj("uid", s(u, "uid"), "msg", "User created"));
    }

    private JsonObject registrationStep3(String[] a, String base) {
        need(a, 13);
        JsonObject u = user(a[0]);
        String[] keys = {null, "door_no", "appartment_name", "address1", "address2", "landmark", "locality", "city", "pin", "state", "country", "lat", "lng"};
        for (int i = 1; i < keys.length; i++) {
            u.addProperty(keys[i], a[i]);
        }
        return ok("data", obj("msg", "Welcome " + s(u, "name") + ", your registration is complete", "user_data", userData(u, base)));
    }

    /** The user owning this !Tag and mobile, created when the !Tag is free. */
    private JsonObject claim(String xtag, String mobile) {
        JsonObject u = userByXtag(xtag);
        if (u != null && !s(u, "mobile").equals(mobile)) {
            throw new Bad("!Tag " + xtag + " is already taken");
        }
        if (u == null) {
            u = obj("uid", String.valueOf(next("uid")), "xtag", xtag, "mobile", mobile, "reg_date", DAY.format(LocalDate.now()),
                    "rating", "0", "profile_img", "default_user.png");
            users.add(u);
        }
        return u;
    }

    private JsonObject userData(JsonObject u, String base) {
        JsonObject d = new JsonObject();
        for (String key : USER_KEYS) {
            d.addProperty(key, s(u, key));
        }
        d.addProperty("profile_img_url", base + "sites/default/files/pictures/" + s(u, "profile_img"));
        return d;
    }

    private JsonObject newTemp(String kind, String mobile, String xtag) {
        JsonObject t = obj("temp_id", String.valueOf(next("temp")), "kind", kind, "mobile", mobile, "xtag", xtag);
        temps.put(s(t, "temp_id"), t);
        issueOtp(t);
        return t;
    }

    private void issueOtp(JsonObject t) {
        String otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        t.addProperty("otp", otp);
        lastOtp.put(s(t, "mobile"), otp);
    }

    /** The code the user typed (posted as "otp") must be the one sent for this request. */
    private static void checkOtp(JsonObject t, Map<String, String> q) {
        if (!s(t, "otp").equals(q.getOrDefault("otp", ""))) {
            throw new Bad("OTP is incorrect");
        }
    }

    /** The code itself goes only to the phone (lastOtp), never back to the app. */
    private static JsonObject otpReply(JsonObject t, String msg) {
        return ok("data", obj("temp_id", s(t, "temp_id"), "mobile_no", s(t, "mobile"), "msg", msg));
    }

    private JsonObject geographyData() {
        JsonArray countries = new JsonArray(), states = new JsonArray(), pairs = new JsonArray(), cities = new JsonArray();
        for (JsonElement c : geography.getAsJsonArray("countries")) {
            String country = s(c.getAsJsonObject(), "country_name");
            countries.add(obj("country_name", country));
            for (JsonElement st : c.getAsJsonObject().getAsJsonArray("states")) {
                states.add(obj("state_name", st.getAsString()));
                pairs.add(obj("state_name", st.getAsString(), "country_name", country));
            }
        }
        geography.getAsJsonArray("cities").forEach(c -> cities.add(obj("city_name", c.getAsString())));
        return ok("country", countries, "state", states, "state_android_mod_03nov2020", pairs, "city", cities,
                "locality", geography.getAsJsonArray("localities").deepCopy());
    }

    private JsonObject statesOf(String[] a) {
        for (JsonElement c : geography.getAsJsonArray("countries")) {
            if (s(c.getAsJsonObject(), "country_name").equalsIgnoreCase(arg(a, 0))) {
                return ok("data", c.getAsJsonObject().getAsJsonArray("states").deepCopy());
            }
        }
        throw new Bad("Unknown country " + arg(a, 0));
    }

    // ---- shops, products, regular list ----

    private JsonObject shopDetails(String[] a, String base) {
        JsonObject sh = shop(arg(a, 0));
        return ok("data", obj("shop_id", s(sh, "shop_id"), "shop_name", s(sh, "name"), "xtag", s(sh, "xtag"), "address", s(sh, "address"),
                "phone", s(sh, "mobile"), "landline", s(sh, "landline"), "email", s(sh, "email"), "rating", s(sh, "rating"),
                "currency", s(sh, "currency"), "shop_image", base + "sites/default/files/shop_images/" + s(sh, "image")));
    }

    private JsonObject productSearch(String[] a, String base) {
        need(a, 4);
        JsonObject sh = shop(a[1]);
        String text = a[2].trim().toLowerCase(Locale.ROOT);
        int offset = integer(a[3], "offset");
        JsonArray found = new JsonArray();
        for (JsonObject sp : shopProducts) {
            JsonObject p = product(s(sp, "nid"));
            String words = String.join(" ", s(p, "product_name"), s(p, "brand"), s(p, "product_category"), s(p, "sub_category"),
                    s(p, "keyword1"), s(p, "keyword2")).toLowerCase(Locale.ROOT);
            if (s(sp, "shop_id").equals(s(sh, "shop_id")) && words.contains(text)) {
                // A product without a video comes without "_product_video" (a null member is left out).
                found.add(obj("product_name", s(p, "product_name"), "brand", s(p, "brand"), "packing", s(p, "packing"), "unit", s(p, "unit"),
                        "product_category", s(p, "product_category"), "sub_category", s(p, "sub_category"), "msp", s(sp, "msp"),
                        "mrp", s(sp, "mrp"), "hide_price", s(sp, "hide_price"), "_product_video", p.has("video") ? s(p, "video") : JsonNull.INSTANCE, "product_img", image(base, p),
                        "nid", s(p, "nid"), "shop_product_id", s(sp, "shop_product_id"), "seller_product_id", s(sp, "seller_product_id"),
                        "product_desc", s(p, "product_desc"), "keyword1", s(p, "keyword1"), "keyword2", s(p, "keyword2"),
                        "product_schemes", s(sp, "product_schemes")));
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
            page.add(found.get(i));
        }
        return ok("data", obj("shop_id", s(sh, "shop_id"), "shop_name", s(sh, "name"), "shop_currency", s(sh, "currency"),
                "total", found.size(), "shop_products", page));
    }

    private JsonObject addToRegularList(String[] a) {
        user(arg(a, 0));
        JsonObject p = product(arg(a, 1));
        List<String> nids = regularLists.computeIfAbsent(arg(a, 0), k -> new ArrayList<>());
        if (nids.contains(s(p, "nid"))) {
            return ok("data", obj("msg", s(p, "product_name") + " is already in your regular list"));
        }
        nids.add(s(p, "nid"));
        return ok("data", obj("msg", s(p, "product_name") + " added to your regular list"));
    }

    private JsonObject regularList(String[] a, String base) {
        JsonObject u = user(arg(a, 0));
        double lat = coordinate(arg(a, 1), s(u, "lat")), lng = coordinate(arg(a, 2), s(u, "lng"));
        JsonArray masters = new JsonArray(), offers = new JsonArray();
        for (String nid : regularLists.getOrDefault(s(u, "uid"), new ArrayList<>())) {
            JsonObject p = product(nid);
            masters.add(obj("master_id", nid, "product_name", s(p, "product_name"), "brand", s(p, "brand"), "packing", s(p, "packing"),
                    "master_pro_desc", s(p, "product_desc"), "master_pro_video", "", "img_path", image(base, p), "mVideo", ""));
            for (JsonObject sp : shopProducts) {
                if (s(sp, "nid").equals(nid)) {
                    JsonObject sh = shop(s(sp, "shop_id"));
                    offers.add(obj("msp", s(sp, "msp"), "shop_name", s(sh, "name"), "shop_id", s(sh, "shop_id"), "master_id", nid,
                            "nid", nid, "product_id", s(sp, "shop_product_id"), "rating", s(sh, "rating"),
                            "shop_distance", distance(lat, lng, sh), "currency", s(sh, "currency"), "product_schemes", s(sp, "product_schemes")));
                }
            }
        }
        return ok("master_wise_content", masters, "shop_wise_content", offers);
    }

    // ---- cart and orders ----

    private JsonObject addToCart(String[] a) {
        need(a, 4);
        JsonObject u = user(a[0]);
        JsonObject sp = shopProduct(a[1]);
        JsonObject sh = shop(a[3]);
        if (!s(sp, "shop_id").equals(s(sh, "shop_id"))) {
            throw new Bad("Product " + a[1] + " is not sold by " + s(sh, "name"));
        }
        int qty = integer(a[2], "quantity");
        if (qty < 1) {
            throw new Bad("Quantity must be at least 1");
        }
        JsonObject cart = null;
        for (JsonObject o : orders) {
            if (isCart(o) && s(o, "uid").equals(s(u, "uid")) && s(o, "shop_id").equals(s(sh, "shop_id"))) {
                cart = o;
            }
        }
        if (cart == null) {
            cart = obj("order_id", String.valueOf(next("order")), "uid", s(u, "uid"), "shop_id", s(sh, "shop_id"), "order_status", "cart",
                    "lines", new JsonArray());
            orders.add(cart);
        }
        JsonObject line = null;
        for (JsonObject l : lines(cart)) {
            if (s(l, "shop_product_id").equals(s(sp, "shop_product_id"))) {
                line = l;
            }
        }
        if (line == null) {
            line = obj("line_item_id", String.valueOf(next("line")), "shop_product_id", s(sp, "shop_product_id"), "qty", 0);
            cart.getAsJsonArray("lines").add(line);
        }
        line.addProperty("qty", line.get("qty").getAsInt() + qty);
        return ok("data", obj("msg", s(product(s(sp, "nid")), "product_name") + " added to cart", "order_id", s(cart, "order_id"),
                "line_item_id", s(line, "line_item_id")));
    }

    private JsonObject shoppingCart(String[] a, String base) {
        JsonObject u = user(arg(a, 0));
        JsonArray details = new JsonArray(), items = new JsonArray();
        for (JsonObject o : orders) {
            if (isCart(o) && s(o, "uid").equals(s(u, "uid"))) {
                JsonObject sh = shop(s(o, "shop_id"));
                details.add(obj("order_id", s(o, "order_id"), "shop_id", s(sh, "shop_id"), "shop_name", s(sh, "name"),
                        "shop_fav", base + "sites/default/files/shop_images/" + s(sh, "image"),
                        "distance", distance(num(s(u, "lat")), num(s(u, "lng")), sh), "rating", s(sh, "rating"), "currency", s(sh, "currency"),
                        "total_amt", money(subtotal(o)), "delivery_charge", s(sh, "delivery_charge"), "discount", "0.00"));
                for (JsonObject l : lines(o)) {
                    items.add(lineJson(o, l, base));
                }
            }
        }
        return ok("data", obj("order_details", details, "line_item", items));
    }

    private JsonObject cartUpdate(String[] a) {
        need(a, 4);
        JsonObject cart = cartOrder(a[0], a[1]);
        int qty = integer(a[3], "quantity");
        if (qty < 0) {
            throw new Bad("Quantity cannot be negative");
        }
        for (Iterator<JsonElement> it = cart.getAsJsonArray("lines").iterator(); it.hasNext(); ) {
            JsonObject l = it.next().getAsJsonObject();
            if (s(l, "line_item_id").equals(a[2])) {
                if (qty == 0) {
                    it.remove();
                } else {
                    l.addProperty("qty", qty);
                }
                if (cart.getAsJsonArray("lines").size() == 0) {
                    orders.remove(cart);
                }
                return ok("data", obj("msg", qty == 0 ? "Product removed from cart" : "Cart updated"));
            }
        }
        throw new Bad("Line item " + a[2] + " is not in order " + a[1]);
    }

    private JsonObject walletDetail(String[] a) {
        JsonObject sh = shop(arg(a, 0));
        JsonArray names = strings("Select wallet"), mobiles = strings(""), packages = strings(""), logos = strings("");
        for (JsonElement w : sh.getAsJsonArray("wallets")) {
            names.add(s(w.getAsJsonObject(), "wallet_name"));
            mobiles.add(s(w.getAsJsonObject(), "mobile_number"));
            packages.add(s(w.getAsJsonObject(), "package_name"));
            logos.add(s(w.getAsJsonObject(), "logo"));
        }
        return ok("data", obj("wallet_list", names, "wallet_mobile", mobiles, "wallet_package_name", packages, "wallet_logo_name", logos));
    }

    private JsonObject checkout(String[] a, String base) {
        need(a, 2);
        JsonObject cart = cartOrder(a[0], a[1]);
        JsonObject sh = shop(s(cart, "shop_id"));
        JsonObject bank = sh.getAsJsonObject("bank").deepCopy();
        bank.addProperty("qr_code", s(bank, "qr_code").isEmpty() ? "" : base + "sites/default/files/qrcode_images/" + s(bank, "qr_code"));
        JsonArray banks = new JsonArray();
        banks.add(bank);
        double total = subtotal(cart), delivery = num(s(sh, "delivery_charge"));
        JsonArray details = new JsonArray(), items = new JsonArray();
        details.add(obj("order_id", s(cart, "order_id"), "shop_id", s(sh, "shop_id"), "shop_name", s(sh, "name"), "currency", s(sh, "currency"),
                "delivery_type", sh.getAsJsonArray("delivery_type").deepCopy(), "pay_type", sh.getAsJsonArray("pay_type").deepCopy(),
                "shop_bank_detail", banks, "total_amt", money(total), "discount", "0.00", "delivery_charge", money(delivery),
                "net_amount", money(total + delivery)));
        for (JsonObject l : lines(cart)) {
            items.add(lineJson(cart, l, base));
        }
        return ok("data", obj("order_details", details, "line_items", items));
    }

    /** order-completion: 25 fields, then the line items' JSON (which may itself hold '/'). */
    private JsonObject completeOrder(String[] a, String base) {
        need(a, 26);
        JsonObject u = user(a[0]);
        JsonObject cart = cartOrder(a[0], a[1]);
        JsonObject sh = shop(s(cart, "shop_id"));
        String delivery = a[2], payMode = a[4];
        if (!contains(sh.getAsJsonArray("delivery_type"), delivery)) {
            throw new Bad("Choose a delivery type of " + s(sh, "name"));
        }
        if (!contains(sh.getAsJsonArray("pay_type"), payMode) && !payMode.equals("Request For Price")) {
            throw new Bad("Choose a payment method of " + s(sh, "name"));
        }
        try {
            LocalDate.parse(a[6], DAY_IN);
            GSON.fromJson(String.join("/", Arrays.copyOfRange(a, 25, a.length)), JsonArray.class).size();
        } catch (DateTimeParseException | JsonParseException | NullPointerException e) {
            throw new Bad("Invalid delivery date or line items");
        }
        for (JsonObject l : lines(cart)) {
            JsonObject sp = shopProduct(s(l, "shop_product_id"));
            if (sp.get("allow_negative").getAsInt() == 0 && l.get("qty").getAsInt() > sp.get("stock").getAsInt()) {
                throw new Bad("Only " + sp.get("stock").getAsInt() + " of " + s(product(s(sp, "nid")), "product_name") + " in stock");
            }
        }
        double charge = delivery.equalsIgnoreCase("Shop Pickup") ? 0 : num(s(sh, "delivery_charge"));
        if (payMode.equals("Payment Gateway")) {
            return ok("data", obj("msg", "Continue to the payment gateway", "payment_gateway_data", gatewayData(u, sh, cart, subtotal(cart) + charge, base)));
        }
        String[] keys = {"call_status", "pay_mode", "special_instruction", "delivery_date", "from_time", "to_time", null, "shipping_lat", "shipping_lng",
                "shipping_country", "shipping_state", "shipping_city", "shipping_pin", "shipping_locality", "shipping_landmark", "shipping_address1",
                "shipping_address2", "shipping_apartment", "shipping_door_no", "trans_id", "wallet_id"};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                cart.addProperty(keys[i], a[i + 3]);
            }
        }
        cart.addProperty("special_instruction", a[5].replace('+', ' '));
        cart.addProperty("pickup", delivery);
        cart.addProperty("order_status", "Pending");
        cart.addProperty("order_code", "ORD-" + s(cart, "order_id"));
        cart.addProperty("order_date", STAMP.format(LocalDateTime.now()));
        for (JsonObject l : lines(cart)) {
            JsonObject sp = shopProduct(s(l, "shop_product_id"));
            sp.addProperty("stock", sp.get("stock").getAsInt() - l.get("qty").getAsInt());
        }
        placeTotals(cart, charge);
        if (payMode.startsWith("Khata")) {
            khata.add(obj("uid", s(u, "uid"), "shop_id", s(sh, "shop_id"), "date", DAY.format(LocalDate.now()), "code", s(cart, "order_code"),
                    "type", "Purchase", "purchase", s(cart, "net_amount"), "payment", "0.00"));
        }
        return ok("data", obj("order_code", s(cart, "order_code"), "order_id", s(cart, "order_id"),
                "msg", "Your order " + s(cart, "order_code") + " has been placed with " + s(sh, "name") + "."));
    }

    private JsonObject gatewayData(JsonObject u, JsonObject sh, JsonObject cart, double total, String base) {
        String txnid = "TXN" + s(cart, "order_id") + System.currentTimeMillis();
        JsonObject d = obj("tot", money(total), "txnid", txnid, "phone", s(u, "mobile"), "product_info", "Order " + s(cart, "order_id"),
                "name_user", s(u, "name"), "name_user_email", s(u, "mail"), "order_id", s(cart, "order_id"), "tag_id", s(u, "xtag"),
                "shop_id", s(sh, "shop_id"), "surl", base + "payment/success", "furl", base + "payment/failure",
                "merchant_Key", "STANDINKEY", "merchant_ID", "0000000");
        String plain = String.join("|", "STANDINKEY", txnid, money(total), s(d, "product_info"), s(u, "name"), s(u, "mail"),
                s(cart, "order_id"), s(u, "xtag"), s(sh, "shop_id"), "", "", "", "", "", "", "", "", "STANDINSALT");
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            d.addProperty("hash", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return d;
    }

    private JsonObject orderSmsMail(String[] a) {
        JsonObject u = user(arg(a, 0));
        JsonObject o = placedOrder(u, arg(a, 1), false);
        return ok("data", obj("msg", "Order " + s(o, "order_code") + " confirmation sent to " + s(u, "mobile") + " and " + s(u, "mail")));
    }

    /** buyer-orders, search-buyer-orders, order-history, phone-order-history; a search adds text, from and to. */
    private JsonObject orderList(String[] a, boolean phone, int fixed) {
        JsonObject u = user(arg(a, 0));
        String mobile = phone ? arg(a, 1) : "";
        if (phone && !mobile.equals(s(u, "mobile"))) {
            throw new Bad("Mobile number does not belong to this user");
        }
        boolean search = a.length >= fixed + 3;
        String text = search ? a[fixed].trim().toLowerCase(Locale.ROOT) : "";
        LocalDate from = search ? day(a[fixed + 1]) : LocalDate.MIN, to = search ? day(a[fixed + 2]) : LocalDate.MAX;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : orders) {
            boolean mine = phone ? o.has("phone") && s(o, "mobile").equals(mobile) : !o.has("phone") && s(o, "uid").equals(s(u, "uid"));
            LocalDate date = isCart(o) ? null : LocalDate.parse(s(o, "order_date").substring(0, 10), DAY);
            String words = (s(o, "order_code") + " " + s(shop(s(o, "shop_id")), "name") + " " + s(o, "order_status")).toLowerCase(Locale.ROOT);
            if (mine && date != null && !date.isBefore(from) && !date.isAfter(to) && words.contains(text)) {
                found.add(o);
            }
        }
        found.sort(Comparator.comparing((JsonObject o) -> LocalDateTime.parse(s(o, "order_date"), STAMP)).reversed());
        JsonArray data = new JsonArray();
        for (JsonObject o : found) {
            data.add(obj("shop_id", s(o, "shop_id"), "shop_name", s(shop(s(o, "shop_id")), "name"), "order_status", s(o, "order_status"),
                    "order_date", s(o, "order_date"), "order_id", s(o, "order_id"), "order_code", s(o, "order_code"),
                    "total_amount", s(o, "net_amount"), "no_of_items", String.valueOf(lines(o).size())));
        }
        return ok("data", data);
    }

    private JsonObject orderDetails(String[] a, boolean phone, String base) {
        JsonObject u = user(arg(a, 0));
        JsonObject o = placedOrder(u, arg(a, 1), phone);
        JsonObject sh = shop(s(o, "shop_id"));
        int qty = 0;
        JsonArray items = new JsonArray();
        for (JsonObject l : lines(o)) {
            qty += l.get("qty").getAsInt();
            items.add(lineJson(o, l, base));
        }
        boolean delivered = s(o, "order_status").equals("Delivered");
        JsonArray details = new JsonArray();
        details.add(obj("shop_id", s(sh, "shop_id"), "shop_name", s(sh, "name"), "order_status", s(o, "order_status"),
                "order_date", s(o, "order_date"), "order_id", s(o, "order_id"), "order_code", s(o, "order_code"),
                "sub_total", money(subtotal(o)), "currency", s(sh, "currency"), "qty_ordered", String.valueOf(qty),
                "qty_supplied", String.valueOf(delivered ? qty : 0), "delivered_date", s(o, "delivered_date"), "pay_mode", s(o, "pay_mode"),
                "pickup", s(o, "pickup"), "del_boy_name", s(o, "del_boy_name"), "del_boy_contact", s(o, "del_boy_contact"),
                "special_instruction", s(o, "special_instruction"), "shop_remarks", s(o, "shop_remarks"), "discount", s(o, "discount"),
                "delivery_charge", s(o, "delivery_charge"), "net_amount", s(o, "net_amount")));
        return ok("data", obj("order_details", details, "line_item", items));
    }

    private JsonObject placedOrder(JsonObject u, String id, boolean phone) {
        for (JsonObject o : orders) {
            boolean mine = phone ? o.has("phone") && s(o, "mobile").equals(s(u, "mobile")) : !o.has("phone") && s(o, "uid").equals(s(u, "uid"));
            if (mine && !isCart(o) && (s(o, "order_id").equals(id) || s(o, "order_code").equalsIgnoreCase(id))) {
                return o;
            }
        }
        throw new Bad("Order " + id + " not found");
    }

    private JsonObject cartOrder(String uid, String orderId) {
        user(uid);
        for (JsonObject o : orders) {
            if (isCart(o) && s(o, "uid").equals(uid) && s(o, "order_id").equals(orderId)) {
                return o;
            }
        }
        throw new Bad("Order " + orderId + " is not in the cart");
    }

    private JsonObject lineJson(JsonObject order, JsonObject line, String base) {
        JsonObject sp = shopProduct(s(line, "shop_product_id"));
        JsonObject p = product(s(sp, "nid"));
        int qty = line.get("qty").getAsInt();
        double amount = lineAmount(line);
        return obj("line_item_id", s(line, "line_item_id"), "order_id", s(order, "order_id"), "shop_id", s(order, "shop_id"),
                "product_id", s(sp, "shop_product_id"), "product_name", s(p, "product_name"), "qty", String.valueOf(qty),
                "line_item_amt", money(amount), "line_item_total", money(amount * qty), "unit", s(p, "unit"), "packing", s(p, "packing"),
                "brand", s(p, "brand"), "product_image", image(base, p), "hide_price", s(sp, "hide_price"),
                "allow_negative", sp.get("allow_negative").getAsInt(), "current_stock", sp.get("stock").getAsInt());
    }

    /** Freezes line prices and stores the totals of an order that is placed. */
    private void placeTotals(JsonObject o, double charge) {
        for (JsonObject l : lines(o)) {
            l.addProperty("amt", money(lineAmount(l)));
        }
        o.addProperty("delivery_charge", money(charge));
        o.addProperty("discount", "0.00");
        o.addProperty("net_amount", money(subtotal(o) + charge));
    }

    private double lineAmount(JsonObject line) {
        return line.has("amt") ? num(s(line, "amt")) : num(s(shopProduct(s(line, "shop_product_id")), "msp"));
    }

    private double subtotal(JsonObject o) {
        double total = 0;
        for (JsonObject l : lines(o)) {
            total += lineAmount(l) * l.get("qty").getAsInt();
        }
        return total;
    }

    private static boolean isCart(JsonObject o) {
        return s(o, "order_status").equals("cart");
    }

    // ---- khata and recharges ----

    private JsonObject khataShops(String[] a) {
        JsonObject u = user(arg(a, 0));
        Map<String, JsonObject> found = new LinkedHashMap<>();
        for (JsonObject k : khata) {
            if (s(k, "uid").equals(s(u, "uid"))) {
                found.putIfAbsent(s(k, "shop_id"), obj("shop_id", s(k, "shop_id"), "title", s(shop(s(k, "shop_id")), "name")));
            }
        }
        JsonArray data = new JsonArray();
        found.values().forEach(data::add);
        return ok("data", data);
    }

    private JsonObject khataTransactions(String[] a) {
        need(a, 3);
        JsonObject u = user(a[0]);
        LocalDate from = day(a[1]), to = day(a[2]);
        String shopId = arg(a, 3).isEmpty() ? "" : s(shop(a[3]), "shop_id");
        List<JsonObject> rows = new ArrayList<>();
        double purchase = 0, payment = 0;
        for (JsonObject k : khata) {
            LocalDate date = LocalDate.parse(s(k, "date"), DAY);
            if (s(k, "uid").equals(s(u, "uid")) && (shopId.isEmpty() || s(k, "shop_id").equals(shopId)) && !date.isBefore(from) && !date.isAfter(to)) {
                rows.add(obj("date", s(k, "date"), "code", s(k, "code"), "type", s(k, "type"), "purchase", s(k, "purchase"),
                        "payment", s(k, "payment"), "shop_id", s(k, "shop_id"), "shop_name", s(shop(s(k, "shop_id")), "name")));
                purchase += num(s(k, "purchase"));
                payment += num(s(k, "payment"));
            }
        }
        rows.sort(Comparator.comparing((JsonObject r) -> LocalDate.parse(s(r, "date"), DAY)));
        JsonArray data = new JsonArray();
        rows.forEach(data::add);
        return ok("data", data, "total", obj("purchase", money(purchase), "payment", money(payment), "balance", money(purchase - payment)));
    }

    private double khataBalance(String uid, String shopId) {
        double balance = 0;
        for (JsonObject k : khata) {
            if (s(k, "uid").equals(uid) && s(k, "shop_id").equals(shopId)) {
                balance += num(s(k, "purchase")) - num(s(k, "payment"));
            }
        }
        return balance;
    }

    private JsonObject rechargeSuggestions(String[] a) {
        String text = required(arg(a, 0).trim(), "Shop name or !Tag").toLowerCase(Locale.ROOT);
        JsonArray data = new JsonArray();
        for (JsonObject sh : shops) {
            if (s(sh, "name").toLowerCase(Locale.ROOT).contains(text)) {
                data.add(s(sh, "name"));
            }
            if (s(sh, "xtag").toLowerCase(Locale.ROOT).contains(text)) {
                data.add(s(sh, "xtag"));
            }
        }
        return ok("r_type", "kh_autosuggestion", "data", data);
    }

    private List<String> rechargeModes(JsonObject sh) {
        List<String> modes = new ArrayList<>(List.of("Select Mode of Payment", "Bank Transfer"));
        if (sh.getAsJsonArray("wallets").size() > 0) {
            modes.add("Wallet");
        }
        if (sh.getAsJsonArray("payment_gateways").size() > 0) {
            modes.add("Payment Gateway");
        }
        return modes;
    }

    private JsonObject rechargePaymentModes(String[] a) {
        JsonObject sh = shop(arg(a, 0));
        JsonObject u = user(arg(a, 1));
        JsonArray walletOptions = strings("Choose Wallet Option"), wallets = new JsonArray();
        for (JsonElement e : sh.getAsJsonArray("wallets")) {
            JsonObject w = e.getAsJsonObject();
            walletOptions.add(s(w, "wallet_name"));
            wallets.add(obj("wallet_name", s(w, "wallet_name"), "mobile_number", s(w, "mobile_number"),
                    "qr_code", s(w, "qr_code").isEmpty() ? "null" : "public://wallet_qrcode_images/" + s(w, "qr_code")));
        }
        JsonArray gatewayOptions = strings("Choose Payment Gateway Option"), gateways = new JsonArray();
        for (JsonElement g : sh.getAsJsonArray("payment_gateways")) {
            gatewayOptions.add(g.getAsString());
            gateways.add(obj("name", g.getAsString()));
        }
        JsonObject bank = sh.getAsJsonObject("bank").deepCopy();
        bank.addProperty("qr_code", s(bank, "qr_code").isEmpty() ? "" : "public://qrcode_images/" + s(bank, "qr_code"));
        JsonArray banks = new JsonArray(), images = new JsonArray();
        banks.add(bank);
        images.add(obj("shop_url", "public://shop_images/" + s(sh, "image")));
        JsonArray modes = new JsonArray();
        rechargeModes(sh).forEach(modes::add);
        return ok("r_type", "kh_pmt_methods", "mode_of_payment", modes, "wallet_options", walletOptions, "wallet_details", wallets,
                "payment_gateway_options", gatewayOptions, "payment_gateway_details", gateways, "bank_detail", banks, "shp_img", images,
                "shp_addr", s(sh, "address"), "shp_email", s(sh, "email"), "shp_landline", s(sh, "landline"), "shp_mobile_no", s(sh, "mobile"),
                "curr_kh_bal", money(khataBalance(s(u, "uid"), s(sh, "shop_id"))));
    }

    /** {shop}/{buyer}/{mode}/{transId}/{paymentBy}/{amount}/{status}/{pid}/{datetime}/{mobile}/{name}/{email} */
    private JsonObject rechargeProcessing(String[] a) {
        need(a, 9);
        JsonObject sh = shop(a[0]);
        JsonObject u = user(a[1]);
        String mode = a[2];
        boolean gateway = mode.equals("Payment Gateway");
        if (!rechargeModes(sh).subList(1, rechargeModes(sh).size()).contains(mode)) {
            throw new Bad("Choose a mode of payment of " + s(sh, "name"));
        }
        double amount;
        try {
            amount = Double.parseDouble(a[5]);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            throw new Bad("Enter a valid amount");
        }
        String transId = gateway ? "TXN" + System.currentTimeMillis() : required(a[3], "Trans. ID");
        JsonObject r = obj("r_k_id", String.valueOf(next("recharge")), "uid", s(u, "uid"), "shop_id", s(sh, "shop_id"), "trans_id", transId,
                "mode_of_payment", mode, "payment_by", a[4], "amount", a[5], "status", a[6].isEmpty() ? "0" : a[6], "pid", a[7],
                "datetime", a[8].isEmpty() ? RECHARGE_TIME.format(LocalDateTime.now()) : a[8]);
        recharges.add(r);
        JsonObject reply = ok("r_type", "kh_rchrg_processing", "data", "Recharge " + s(r, "r_k_id") + " recorded, waiting for approval by " + s(sh, "name"),
                "amount", a[5], "shop_name", s(sh, "name"), "p_g_status", gateway);
        if (gateway) {
            reply.add("p_g_pu_dt", obj("txnid", transId, "amount", a[5], "productinfo", "Khata recharge " + s(r, "r_k_id"),
                    "firstname", s(u, "name"), "email", s(u, "mail"), "phone", s(u, "mobile")));
        }
        return reply;
    }

    private JsonObject rechargeHistory(String[] a) {
        JsonObject u = user(arg(a, 0));
        JsonArray data = new JsonArray();
        for (int i = recharges.size() - 1; i >= 0; i--) {
            JsonObject r = recharges.get(i);
            if (s(r, "uid").equals(s(u, "uid"))) {
                JsonObject sh = shop(s(r, "shop_id"));
                data.add(obj("r_k_id", s(r, "r_k_id"), "title", s(sh, "name"), "field_shop_mobile_number_value", s(sh, "mobile"),
                        "trans_id", s(r, "trans_id"), "mode_of_payment", s(r, "mode_of_payment"), "payment_by", s(r, "payment_by"),
                        "amount", s(r, "amount"), "datetime", s(r, "datetime"), "status", s(r, "status")));
            }
        }
        return ok("r_type", "kh_history", "data", data);
    }

    // ---- visits and service requests (pages are page indexes) ----

    private JsonObject visitsDetails(String[] a) {
        need(a, 4);
        String mobile = userMobile(a[0], a[1]);
        boolean own = a[3].equals("visits");
        if (!own && !a[3].equals("visitors")) {
            throw new Bad("Type must be visits or visitors");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : visits) {
            if (s(v, own ? "visitor_mobile" : "host_mobile_no").equals(mobile)) {
                JsonObject row = v.deepCopy();
                row.remove("visitor_mobile");
                row.addProperty("title", s(v, own ? "host_name" : "visitor_name"));
                row.addProperty("sequence_id", "SEQ-" + s(v, "id"));
                rows.add(row);
            }
        }
        return ok("data", page(rows, integer(a[2], "page")));
    }

    private JsonObject serviceRequestDetails(String[] a) {
        need(a, 3);
        String mobile = userMobile(a[0], a[1]);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : serviceRequests) {
            if (s(r, "mobile").equals(mobile)) {
                JsonObject row = r.deepCopy();
                row.remove("mobile");
                row.addProperty("shop_name", s(shop(s(r, "shop_id")), "name"));
                rows.add(row);
            }
        }
        return ok("data", page(rows, integer(a[2], "page")));
    }

    private String userMobile(String uid, String mobile) {
        if (!s(user(uid), "mobile").equals(mobile)) {
            throw new Bad("Mobile number does not belong to this user");
        }
        return mobile;
    }

    private static JsonArray page(List<JsonObject> rows, int page) {
        JsonArray data = new JsonArray();
        for (int i = Math.max(0, page) * PAGE; i < Math.min(rows.size(), (Math.max(0, page) + 1) * PAGE); i++) {
            data.add(rows.get(i));
        }
        return data;
    }

    // ---- lookups ----

    private JsonObject user(String uid) {
        for (JsonObject u : users) {
            if (s(u, "uid").equals(uid)) {
                return u;
            }
        }
        throw new Bad("Unknown user " + uid);
    }

    private JsonObject userByXtag(String xtag) {
        for (JsonObject u : users) {
            if (s(u, "xtag").equalsIgnoreCase(xtag.trim())) {
                return u;
            }
        }
        return null;
    }

    /** A shop by id, !Tag or name. */
    private JsonObject shop(String text) {
        String t = text.trim();
        for (JsonObject sh : shops) {
            if (s(sh, "shop_id").equals(t) || s(sh, "xtag").equalsIgnoreCase(t) || s(sh, "name").equalsIgnoreCase(t)) {
                return sh;
            }
        }
        throw new Bad("No shop found for " + text);
    }

    private JsonObject product(String nid) {
        for (JsonObject p : products) {
            if (s(p, "nid").equals(nid)) {
                return p;
            }
        }
        throw new Bad("Unknown product " + nid);
    }

    private JsonObject shopProduct(String id) {
        for (JsonObject sp : shopProducts) {
            if (s(sp, "shop_product_id").equals(id)) {
                return sp;
            }
        }
        throw new Bad("Unknown shop product " + id);
    }

    // ---- helpers ----

    private int next(String counter) {
        int value = counters.get(counter);
        counters.put(counter, value + 1);
        return value;
    }

    private static String image(String base, JsonObject product) {
        return base + "sites/default/files/product_images/" + s(product, "image");
    }

    private static String distance(double lat, double lng, JsonObject sh) {
        double dLat = Math.toRadians(num(s(sh, "lat")) - lat), dLng = Math.toRadians(num(s(sh, "lng")) - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(s(sh, "lat")))) * Math.pow(Math.sin(dLng / 2), 2);
        return String.format(Locale.ROOT, "%.1f", 2 * 6371 * Math.asin(Math.sqrt(h)));
    }

    private static double coordinate(String text, String fallback) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return num(fallback);
        }
    }

    private static LocalDate day(String text) {
        try {
            return LocalDate.parse(text.trim(), DAY_IN);
        } catch (DateTimeParseException e) {
            throw new Bad("Invalid date " + text + ", use dd-MM-yyyy");
        }
    }

    private static int integer(String text, String what) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new Bad("Invalid " + what + " " + text);
        }
    }

    private static String mobile(String text) {
        if (!text.trim().matches("\\+?[0-9]{6,15}")) {
            throw new Bad("Invalid mobile number " + text);
        }
        return text.trim();
    }

    private static String required(String value, String what) {
        if (value.trim().isEmpty()) {
            throw new Bad(what + " is required");
        }
        return value;
    }

    private static void need(String[] a, int count) {
        if (a.length < count) {
            throw new Bad("Expected " + count + " path parts, got " + a.length);
        }
    }

    private static String arg(String[] a, int i) {
        return i < a.length ? a[i] : "";
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement e : values) {
            if (e.getAsString().replace("/", "-").equals(value.replace("/", "-"))) {
                return true;
            }
        }
        return false;
    }

    private static double num(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<JsonObject> list(JsonObject root, String key) {
        List<JsonObject> items = new ArrayList<>();
        root.getAsJsonArray(key).forEach(e -> items.add(e.getAsJsonObject()));
        return items;
    }

    private static List<JsonObject> lines(JsonObject order) {
        return list(order, "lines");
    }

    /** Rows of a {"columns": [...], "rows": [[...], ...]} table as objects. */
    private static List<JsonObject> table(JsonObject t) {
        List<JsonObject> rows = new ArrayList<>();
        JsonArray columns = t.getAsJsonArray("columns");
        for (JsonElement r : t.getAsJsonArray("rows")) {
            JsonObject row = new JsonObject();
            for (int i = 0; i < columns.size(); i++) {
                row.add(columns.get(i).getAsString(), r.getAsJsonArray().get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static int maxId(List<JsonObject> items, String key) {
        int max = 0;
        for (JsonObject o : items) {
            max = Math.max(max, Integer.parseInt(s(o, key)));
        }
        return max;
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject o = obj("success", "true");
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static JsonObject fail(String message, boolean list) {
        return obj("success", "false", "msg", message, "data", list ? new JsonArray() : obj("msg", message));
    }

    /** Percent-decodes one path segment or query value; a '%' not followed by two hex digits stays as it is. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                int cp = s.codePointAt(i);
                out.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
