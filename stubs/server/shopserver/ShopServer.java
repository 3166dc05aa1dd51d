// A small working replacement of the shop's API server (the real one can't be had), for the tests and
// the start: it answers the calls the app makes, keeps users, their address, cart and orders in memory
// and reads its catalogue from catalogue.json beside this file. Every answer is computed.
package shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ShopServer {
    private static final String API = "/Admin/api/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] ADDRESS_FIELDS = {"address", "known_name", "flat", "landmark", "city",
            "state", "country", "pincode", "longitude", "lattitude"};

    private static final class User {
        String id, authId, countryCode, mobileNo, name = "", email = "";
        final JsonObject address = new JsonObject();
        final Map<String, Line> cart = new LinkedHashMap<>(); // pro_id -> line, in the order added
        final List<JsonObject> orders = new ArrayList<>();
    }

    private static final class Line {
        final String cartId, createdOn;
        int qty;

        Line(String cartId, String createdOn) {
            this.cartId = cartId;
            this.createdOn = createdOn;
        }
    }

    private final HttpServer server;
    private final List<JsonObject> categories = new ArrayList<>(), subCategories = new ArrayList<>(),
            products = new ArrayList<>();
    private final Map<String, JsonObject> productById = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>(), usersById = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId, lastAddressId, lastCartId, lastOrderId;

    private ShopServer() throws IOException {
        JsonObject catalogue;
        try (Reader in = new InputStreamReader(ShopServer.class.getResourceAsStream("catalogue.json"), UTF_8)) {
            catalogue = JsonParser.parseReader(in).getAsJsonObject();
        }
        addAll(catalogue.getAsJsonArray("categories"), categories);
        addAll(catalogue.getAsJsonArray("subcategories"), subCategories);
        addAll(catalogue.getAsJsonArray("products"), products);
        for (JsonObject p : products) productById.put(str(p, "pro_id"), p);
        // Binds only to the loopback address with port 0, so the system picks a free port on each
        // start. The port is read back in origin(), which means callers must take every URL from
        // baseUrl() instead of using a fixed address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static ShopServer start() {
        try {
            ShopServer shop = new ShopServer();
            shop.server.start();
            return shop;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return origin() + API;
    }

    /**
     * The shop's side moving an order along: 2 confirmed, 3 out for delivery, 4 delivered, 5 cancelled
     * (after going out for delivery); each step up to the new status gets its time if it has none.
     */
    public synchronized void setOrderStatus(int orderId, int status) {
        String[] steps = {"status_order_confirm", "status_out_for_delivery", status == 5 ? "status_cancel" : "status_delivered"};
        for (User u : usersById.values())
            for (JsonObject o : u.orders)
                if (o.get("order_id").getAsInt() == orderId) {
                    o.addProperty("order_status", status);
                    for (int i = 0; i < Math.min(status, 4) - 1; i++) if (str(o, steps[i]).isEmpty()) o.addProperty(steps[i], now());
                    o.addProperty("updated_on", now());
                }
    }

    private String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/images/")) {
                // Every path under /images/ answers 200 with a generated one-colour PNG, whatever
                // the name. An image request therefore never gives 404, even for a name the
                // catalogue does not hold.
                send(ex, 200, "image/png", png(path.substring("/images/".length())));
                return;
            }
            JsonObject answer = null;
            if (path.startsWith(API)) {
                String[] seg = path.substring(API.length()).split("/");
                for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i].replace("+", "%2B"));
                Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                int page = Math.max(1, toInt(parse(ex.getRequestURI().getRawQuery()).get("page"), 1));
                synchronized (this) {
                    answer = route(seg, form, page, origin() + path);
                }
            }
            if (answer == null) send(ex, 404, "application/json; charset=UTF-8", bytes(answer(false, "Not found")));
            else send(ex, 200, "application/json; charset=UTF-8", bytes(answer));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=UTF-8", bytes(answer(false, e.toString())));
        } finally {
            ex.close();
        }
    }

    /** Answers one API call; null for an unknown call. pageUrl is the call's absolute URL without its query. */
    private JsonObject route(String[] s, Map<String, String> form, int page, String pageUrl) {
        String op = s[0];
        if (op.equals("user_login")) return login(form);
        int need = switch (op) {
            case "all_products", "get_products_by_sub_cat_id", "search_product" -> 5;
            case "get_sub_category_by_cat_id", "add_to_cart", "remove_from_cart", "user_order_details" -> 4;
            default -> 3;
        };
        if (s.length < need) return null;
        User u = usersById.get(s[1]);
        if (u == null || !u.authId.equals(s[2])) return answer(false, "Invalid user, please log in again");
        switch (op) {
            case "user_update_profile": {
                String name = form.getOrDefault("name", "").trim(), email = form.getOrDefault("email", "").trim();
                if (name.isEmpty() || email.isEmpty()) return answer(false, "Name and email are required");
                u.name = name;
                u.email = email;
                return with(answer(true, "Profile updated"), "user", userJson(u));
            }
            case "user_update_address": {
                String id = form.get("address_id");
                if (id != null && !id.equals(str(u.address, "address_id"))) return answer(false, "Address not found");
                for (String key : ADDRESS_FIELDS) if (form.containsKey(key)) u.address.addProperty(key, form.get(key));
                return with(answer(true, "Address saved"), "user_address", u.address.deepCopy());
            }
            case "all_category": {
                JsonArray list = new JsonArray();
                for (JsonObject c : categories) list.add(categoryJson(c));
                return with(answer(true, "All categories"), "category", list);
            }
            case "all_products":
                return pageAnswer("All Products", products, s[3], page, pageUrl);
            case "get_sub_category_by_cat_id": {
                JsonArray list = new JsonArray();
                for (JsonObject sc : subCategories) if (str(sc, "main_cat_id").equals(s[3])) list.add(subCategoryJson(sc));
                if (list.size() == 0) return answer(false, "No sub category found");
                return with(answer(true, "Sub categories"), "Sub Category", list);
            }
            case "get_products_by_sub_cat_id":
                return pageAnswer("Sub Category", select(p -> str(p, "sub_cat_id").equals(s[3])), s[4], page, pageUrl);
            case "search_product":
                return search(s[3].trim().toLowerCase(Locale.ROOT), s[4], page, pageUrl);
            case "add_to_cart":
                return changeCart(u, s[3], true);
            case "remove_from_cart":
                return changeCart(u, s[3], false);
            case "get_cart_list":
                return cartAnswer(u, true, u.cart.isEmpty() ? "Cart is empty" : "Cart list");
            case "make_order":
                return makeOrder(u, form);
            case "user_all_order_list": {
                if (u.orders.isEmpty()) return answer(false, "No orders found");
                JsonArray list = new JsonArray();
                for (int i = u.orders.size() - 1; i >= 0; i--) list.add(withoutProducts(u.orders.get(i)));
                return with(answer(true, "All orders"), "all_orders", list);
            }
            case "user_order_details":
                for (JsonObject o : u.orders)
                    if (str(o, "order_id").equals(s[3])) return with(answer(true, "Order details"), "order_detail", o.deepCopy());
                return answer(false, "Order not found");
            default:
                return null;
        }
    }

    /**
     * Any non-empty country code and mobile number sign in, with no check that the phone belongs
     * to the caller. The first sign-in creates the user with an empty address, and later sign-ins
     * with the same pair return that same user, id and auth_id for as long as this server object
     * lives.
     */
    private JsonObject login(Map<String, String> form) {
        String cc = form.getOrDefault("country_code", "").trim(), mobile = form.getOrDefault("mobile_no", "").trim();
        if (cc.isEmpty() || mobile.isEmpty()) return answer(false, "country_code and mobile_no are required");
        User u = usersByPhone.get(cc + " " + mobile);
        if (u == null) {
            u = new User();
            u.id = String.valueOf(++lastUserId);
            // The auth_id is 128 random bits written as 32 hex digits and is made once per user.
            // route only compares it for equality, so it never expires within this server's run.
            u.authId = String.format("%032x", new java.math.BigInteger(128, random));
            u.countryCode = cc;
            u.mobileNo = mobile;
            u.address.addProperty("address_id", String.valueOf(++lastAddressId));
            u.address.addProperty("user_id", u.id);
            for (String key : ADDRESS_FIELDS) u.address.addProperty(key, "");
            usersByPhone.put(cc + " " + mobile, u);
            usersById.put(u.id, u);
        }
        return with(answer(true, "Login successful"), "user", userJson(u));
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("country_code", u.countryCode);
        o.addProperty("mobile_no", u.mobileNo);
        o.addProperty("auth_id", u.authId);
        o.addProperty("name", u.name);
        o.addProperty("email", u.email);
        o.addProperty("default_picture_url", "");
        o.add("cart_list", cartJson(u));
        JsonArray addresses = new JsonArray();
        addresses.add(u.address.deepCopy());
        o.add("address_list", addresses);
        o.addProperty("pending_balance", 0);
        o.addProperty("delivery_status", 1);
        o.addProperty("delivery_reason", "");
        return o;
    }

    /** A category is named by its whole name or by one of its "&"-separated parts, case ignored. */
    private JsonObject search(String text, String perPage, int page, String pageUrl) {
        if (text.isEmpty()) return answer(false, "No products found");
        for (JsonObject c : categories)
            if (names(str(c, "cat_name"), text))
                return pageAnswer("Category Based", select(p -> str(p, "cat_id").equals(str(c, "cat_id"))), perPage, page, pageUrl);
        for (JsonObject sc : subCategories)
            if (names(str(sc, "sub_cat_name"), text))
                return pageAnswer("Sub Category Based", select(p -> str(p, "sub_cat_id").equals(str(sc, "sub_cat_id"))), perPage, page, pageUrl);
        return pageAnswer("All Products", select(p -> str(p, "title").toLowerCase(Locale.ROOT).contains(text)
                || str(p, "pro_comp").toLowerCase(Locale.ROOT).contains(text)), perPage, page, pageUrl);
    }

    private static boolean names(String name, String text) {
        name = name.toLowerCase(Locale.ROOT);
        if (name.equals(text)) return true;
        for (String part : name.split("&")) if (part.trim().equals(text)) return true;
        return false;
    }

    private List<JsonObject> select(Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : products) if (test.test(p)) list.add(p);
        return list;
    }

    /** A Laravel-style page of products under key; status false when there are none at all. */
    private JsonObject pageAnswer(String key, List<JsonObject> items, String perPageText, int page, String pageUrl) {
        if (items.isEmpty()) return answer(false, "No products found");
        int perPage = Math.max(1, toInt(perPageText, 10)), total = items.size();
        int last = (total + perPage - 1) / perPage, from = (page - 1) * perPage, to = Math.min(total, from + perPage);
        JsonArray data = new JsonArray();
        for (int i = from; i < to; i++) data.add(productJson(items.get(i)));
        JsonObject p = new JsonObject();
        p.addProperty("current_page", page);
        p.add("data", data);
        p.addProperty("first_page_url", pageUrl + "?page=1");
        p.addProperty("from", data.size() == 0 ? null : from + 1);
        p.addProperty("last_page", last);
        p.addProperty("last_page_url", pageUrl + "?page=" + last);
        p.addProperty("next_page_url", page < last ? pageUrl + "?page=" + (page + 1) : null);
        p.addProperty("path", pageUrl);
        p.addProperty("per_page", String.valueOf(perPage));
        p.addProperty("prev_page_url", page > 1 ? pageUrl + "?page=" + (page - 1) : null);
        p.addProperty("to", data.size() == 0 ? null : to);
        p.addProperty("total", total);
        return with(answer(true, "Products"), key, p);
    }

    private JsonObject changeCart(User u, String proId, boolean add) {
        JsonObject p = productById.get(proId);
        if (p == null) return cartAnswer(u, false, "Product not found");
        Line line = u.cart.get(proId);
        if (add) {
            int stock = p.get("quantity").getAsInt();
            if (stock == 0) return cartAnswer(u, false, str(p, "title") + " is out of stock");
            if (line != null && line.qty >= stock)
                return cartAnswer(u, false, "You can't add more than " + stock + " " + str(p, "title") + " in a cart");
            if (line == null) u.cart.put(proId, line = new Line(String.valueOf(++lastCartId), now()));
            line.qty++;
            return cartAnswer(u, true, "Added to cart");
        }
        if (line == null) return cartAnswer(u, false, str(p, "title") + " is not in the cart");
        if (--line.qty == 0) u.cart.remove(proId);
        return cartAnswer(u, true, "Removed from cart");
    }

    private JsonObject cartAnswer(User u, boolean status, String message) {
        return with(answer(status, message), "cart_list", cartJson(u));
    }

    private JsonArray cartJson(User u) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Line> e : u.cart.entrySet()) {
            JsonObject o = productJson(productById.get(e.getKey()));
            o.addProperty("cart_id", e.getValue().cartId);
            o.addProperty("cart_qty", e.getValue().qty);
            o.addProperty("user_id", u.id);
            o.addProperty("created_on", e.getValue().createdOn);
            list.add(o);
        }
        return list;
    }

    /**
     * Stores the order from the posted product ids and quantities ("1, 5" and "2, 1"); the posted
     * totals are kept as sent, the catalogue's figures fill in any that are missing.
     */
    private JsonObject makeOrder(User u, Map<String, String> form) {
        if (u.cart.isEmpty()) return answer(false, "Your cart is empty");
        String[] ids = form.getOrDefault("product_id", "").split(",\\s*"), qtys = form.getOrDefault("cart_qty", "").split(",\\s*");
        if (ids.length != qtys.length) return answer(false, "product_id and cart_qty don't match");
        int orderId = lastOrderId + 1;
        String now = now();
        BigDecimal itemsTotal = BigDecimal.ZERO;
        JsonArray lines = new JsonArray();
        for (int i = 0; i < ids.length; i++) {
            JsonObject p = productById.get(ids[i].trim());
            int qty = toInt(qtys[i].trim(), 0);
            if (p == null || qty < 1) return answer(false, "Invalid product or quantity in the order");
            JsonObject line = productJson(p);
            line.addProperty("id", String.valueOf(i + 1));
            line.addProperty("order_id", String.valueOf(orderId));
            line.addProperty("cart_quantity", qty);
            lines.add(line);
            itemsTotal = itemsTotal.add(new BigDecimal(str(p, "pro_price")).multiply(BigDecimal.valueOf(qty)));
        }
        lastOrderId = orderId;
        String deliveryFee = number(form.get("delivery_fee"), "0");
        int tip = toInt(form.get("tip_amount"), 0), paymentMode = toInt(form.get("payment_mode"), 1);
        String items = number(form.get("Items_total"), itemsTotal.toPlainString());
        String grand = number(form.get("grand_total"),
                new BigDecimal(items).add(new BigDecimal(deliveryFee)).add(BigDecimal.valueOf(tip)).toPlainString());
        JsonObject o = new JsonObject();
        o.addProperty("order_id", orderId);
        o.addProperty("order_no", String.format("TR%05d", orderId));
        o.addProperty("user_id", u.id);
        o.addProperty("address_id", form.getOrDefault("address_id", str(u.address, "address_id")));
        o.addProperty("product_id", form.get("product_id"));
        o.addProperty("cart_id", form.getOrDefault("cart_id", ""));
        o.addProperty("cart_qty", form.get("cart_qty"));
        o.addProperty("Items_total", items);
        o.addProperty("delivery_fee", deliveryFee);
        o.addProperty("tip_amount", tip);
        o.addProperty("pending_balance", toInt(form.get("pending_balance"), 0));
        o.addProperty("grand_total", grand);
        o.addProperty("payment_mode", paymentMode);
        o.addProperty("payment_status", paymentMode == 1 ? "0" : "1");
        o.addProperty("order_status", 1);
        o.addProperty("status_pending", now);
        for (String key : new String[]{"status_order_confirm", "status_out_for_delivery", "status_delivered",
                "status_cancel", "cancelled_reason"}) o.addProperty(key, "");
        o.addProperty("action_on", now);
        o.addProperty("updated_on", now);
        o.add("product_details", lines);
        u.orders.add(o);
        u.cart.clear();
        return with(answer(true, "Order placed"), "recent_order", withoutProducts(o));
    }

    private static JsonObject withoutProducts(JsonObject order) {
        JsonObject copy = order.deepCopy();
        copy.remove("product_details");
        return copy;
    }

    private JsonObject productJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        JsonArray images = new JsonArray();
        for (JsonElement name : p.getAsJsonArray("full_image")) images.add(imageUrl(name.getAsString()));
        o.add("full_image", images);
        return o;
    }

    private JsonObject categoryJson(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.addProperty("cat_image_url", imageUrl(str(c, "image")));
        return o;
    }

    private JsonObject subCategoryJson(JsonObject sc) {
        JsonObject o = sc.deepCopy();
        o.addProperty("full_image", imageUrl(str(sc, "sub_cat_image")));
        return o;
    }

    private String imageUrl(String name) {
        return origin() + "/images/" + name;
    }

    /** A small PNG in one colour, chosen from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 8 bits of the name's hash, with fixed saturation and
        // brightness. The same image name always gets the same colour.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.35f, 0.9f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject answer(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    private static void addAll(JsonArray from, List<JsonObject> to) {
        for (JsonElement e : from) to.add(e.getAsJsonObject());
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static int toInt(String text, int fallback) {
        try {
            return (int) Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The posted figure when it is a number, else the fallback. */
    private static String number(String text, String fallback) {
        try {
            new BigDecimal(text.trim());
            return text.trim();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    private static byte[] bytes(JsonObject o) {
        return o.toString().getBytes(UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
