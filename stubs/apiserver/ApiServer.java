/*
 * Stand-in for the app's API server (the paths of request/Links): a small com.sun.net.httpserver
 * program on 127.0.0.1 that keeps users, traffic, VIP, invite and sale codes and notifications in
 * memory and answers in the app's wrapper {error, message, data:[{name, data:[...]}]}.
 * Run: java apiserver.ApiServer [port], then start the app with -Dhidevpn.domain=http://127.0.0.1:<port>.
 * Tests start it in-process with ApiServer.start(0).
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer implements HttpHandler {

    private static final long MB = 1024 * 1024;
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long FREE_TRAFFIC = 500 * MB;
    private static final String SKU_PREFIX = "mobi.melvevo.cloudvpn.";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String APP_NAME = "VPN";
    /**
     * The sale rule: a friend's invite code gives sale20; a sale code won by a rewarded video
     * gives sale50, both when it is issued and when it is checked by promotion.
     */
    private static final String SALE_FRIEND = "sale20";
    private static final String SALE_REWARD = "sale50";

    /** One user: a device (by uuid) or a signed-in account (by its uid). */
    private static class User {
        int id;
        String uuid;
        String email;
        String devicename;
        String notifykeys;
        String scode;
        String sreferer;
        int isvip;
        long expireTime;
        long totalUse;
        long totalFreeTraffic = FREE_TRAFFIC;
        long lastViewVideoTime;
        long nextViewVideoTime;
        long inviteTime;
        List<User> invited = new ArrayList<User>();
        List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
    }

    /** One entry of locations.json. */
    private static class Location {
        String countryShort;
        String countryLong;
        String host;
        boolean needsLogin;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final List<Location> locations;

    private final Map<String, User> devices = new HashMap<String, User>();
    private final Map<String, User> accounts = new HashMap<String, User>();
    /** The user each device (uuid) last logged in as: its own record or an account's. */
    private final Map<String, User> current = new HashMap<String, User>();
    private final Map<String, User> scodes = new HashMap<String, User>();
    /** Issued sale codes and their sale. */
    private final Map<String, String> saleCodes = new HashMap<String, String>();
    private final Set<String> usedSaleCodes = new HashSet<String>();
    private final Set<String> orders = new HashSet<String>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    private int lastUserId = 0;
    /** id 1 is the welcome notification everyone gets. */
    private int lastNotificationId = 1;

    private int latestVersion = 0;
    private int minimumVersion = 0;
    private long videoCooldown = 3600 * 1000L;

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("apiserver/locations.json");
        locations = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                new TypeToken<List<Location>>() { }.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server stand-in running. Start the app with -Dhidevpn.domain=http://127.0.0.1:"
                + apiServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Apps below this version code get error 2 (should update) at login. */
    public synchronized void setLatestVersion(int versionCode) {
        latestVersion = versionCode;
    }

    /** Apps below this version code get error 3 (must update) at login. */
    public synchronized void setMinimumVersion(int versionCode) {
        minimumVersion = versionCode;
    }

    /** Time after a rewarded video before the next one is allowed (default one hour). */
    public synchronized void setVideoCooldown(long millis) {
        videoCooldown = millis;
    }

    /** The server reports received (params of each). */
    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    /** The feedback received (params of each, decoded). */
    public synchronized List<Map<String, String>> getFeedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> answer;
        try {
            Map<String, String> params = readParams(exchange);
            if (params.containsKey("data")) {
                params = splitParams(decrypt(params.get("packageName"), params.get("data")));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/manage/api/login.htm")) {
                answer = login(params);
            } else if (path.equals("/manage/api/list.htm")) {
                List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
                for (Location location : locations) {
                    details.add(locationDetail(location));
                }
                answer = answer(0, "Success", "locations", details);
            } else if (path.equals("/manage/api/get.htm")) {
                answer = profile(params);
            } else if (path.equals("/vpn/api/v1/notify")) {
                answer = notifications(user(params));
            } else if (path.equals("/vpn/api/v1/referer")) {
                answer = referer(user(params));
            } else if (path.equals("/vpn/api/v1/promotion")) {
                answer = promotion(user(params), params.get("code"));
            } else if (path.equals("/vpn/api/v1/reward")) {
                answer = reward(user(params), params);
            } else if (path.equals("/vpn/api/v1/reportserver")) {
                reports.add(params);
                answer = answer(0, "Reported", "report", new ArrayList<Object>());
            } else if (path.equals("/vpn/api/v1/feedback")) {
                feedback.add(params);
                answer = answer(0, "Thank you for your feedback", "feedback", new ArrayList<Object>());
            } else {
                status = 404;
                answer = answer(1, "Not found", "error", new ArrayList<Object>());
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = answer(1, String.valueOf(e), "error", new ArrayList<Object>());
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, Object> login(Map<String, String> params) {
        String uuid = params.get("uuid");
        String loginkeys = params.get("loginkeys");
        // Only the app's login sends loginkeys ("" when signed out); the traffic push does not.
        if (loginkeys != null) {
            current.put(uuid, loginkeys.startsWith("standin|") ? account(loginkeys, uuid) : device(uuid));
        }
        User user = user(params);
        long now = System.currentTimeMillis();
        user.uuid = uuid;
        user.devicename = deviceName(params.get("devicedetail"));
        if (params.containsKey("notifykeys")) {
            user.notifykeys = params.get("notifykeys");
        }
        if (params.containsKey("usedata")) {
            user.totalUse = Long.parseLong(params.get("usedata"));
        }
        if (params.containsKey("jsonpurchasedata")) {
            addPurchases(user, params.get("jsonpurchasedata"), now);
        }
        if (saleCodes.containsKey(params.get("promocode"))) {
            usedSaleCodes.add(params.get("promocode"));
        }
        checkExpiry(user, now);

        int version = Integer.parseInt(params.get("appversion"));
        int error = 0;
        String message = "Success";
        if (version < minimumVersion) {
            error = 3;
            message = "This version of the app is no longer supported. Please update it to go on.";
        } else if (version < latestVersion) {
            error = 2;
            message = "A new version of the app is available. Please update.";
        }

        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("id", user.id);
        detail.put("uuid", user.uuid);
        detail.put("isvip", user.isvip);
        detail.put("totalUse", user.totalUse);
        detail.put("expireTime", user.expireTime);
        detail.put("currentTime", now);
        detail.put("notifykeys", user.notifykeys);
        detail.put("expireDate", user.expireTime == 0 ? ""
                : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(user.expireTime)));
        detail.put("totalFreeTraffic", user.totalFreeTraffic);
        detail.put("devicename", user.devicename);
        detail.put("scode", user.scode);
        detail.put("sreferer", user.sreferer);
        detail.put("lastViewVideoTime", user.lastViewVideoTime);
        detail.put("nextViewVideoTime", user.nextViewVideoTime);
        detail.put("videoview", user.isvip == 0 && now >= user.nextViewVideoTime ? 1 : 0);
        detail.put("isblack", 0);
        Map<String, Object> answer = answer(error, message, "user", Collections.singletonList(detail));
        answer.put("urlUpdate", params.get("packageName"));
        return answer;
    }

    /** Each new order adds VIP: 30 days (1 month), 90 days (3 months), or the monthly subscription. */
    private void addPurchases(User user, String json, long now) {
        List<Map<String, Object>> purchases = gson.fromJson(json,
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        for (Map<String, Object> purchase : purchases) {
            String productId = (String) purchase.get("productId");
            if (!orders.add((String) purchase.get("orderId"))) {
                continue;
            }
            if (productId.startsWith(SKU_PREFIX + "consume_1_month")) {
                addVip(user, 30, 1, now);
            } else if (productId.startsWith(SKU_PREFIX + "consume_3_month")) {
                addVip(user, 90, 1, now);
            } else if (productId.equals(SKU_PREFIX + "subscribe_monthly")) {
                addVip(user, 30, 2, now);
            }
        }
    }

    private static void addVip(User user, int days, int isvip, long now) {
        user.expireTime = Math.max(now, user.expireTime) + days * DAY;
        user.isvip = Math.max(user.isvip, isvip);
    }

    private static void checkExpiry(User user, long now) {
        if (user.expireTime <= now) {
            user.isvip = 0;
        }
    }

    private Map<String, Object> profile(Map<String, String> params) throws GeneralSecurityException {
        for (Location location : locations) {
            if (location.countryShort.equals(params.get("country"))) {
                Map<String, Object> detail = locationDetail(location);
                detail.put("openVpnConfigDataBase64", encrypt(params.get("packageName"), config(location)));
                return answer(0, "Success", "profile", Collections.singletonList(detail));
            }
        }
        return answer(1, "Unknown country", "profile", new ArrayList<Object>());
    }

    /** The OpenVPN client config for a location; the CA block is a placeholder. */
    private static String config(Location location) {
        String ca = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(
                ("Stand-in certificate authority for " + location.host).getBytes(StandardCharsets.UTF_8));
        return "# " + location.countryLong + "\n"
                + "client\n"
                + "dev tun\n"
                + "proto udp\n"
                + "remote " + location.host + " 1194\n"
                + "nobind\n"
                + "persist-key\n"
                + "persist-tun\n"
                + "cipher AES-256-CBC\n"
                + (location.needsLogin ? "auth-user-pass\n" : "")
                + "<ca>\n-----BEGIN CERTIFICATE-----\n" + ca + "\n-----END CERTIFICATE-----\n</ca>\n";
    }

    private Map<String, Object> notifications(User user) {
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>(user.notifications);
        details.add(notification(1, user.uuid, "Welcome",
                "Welcome to " + APP_NAME + ". Pick a location and tap connect to go online safely.", 0, null));
        return answer(0, "Success", "notifications", details);
    }

    /** Adds a notification for the user, newest first. */
    private void addNotification(User user, int type, String title, String message, String code) {
        user.notifications.add(0, notification(++lastNotificationId, user.uuid, title, message, type, code));
    }

    private static Map<String, Object> notification(int id, String uuid, String title, String message,
                                                    int type, String code) {
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("id", id);
        detail.put("uuid", uuid);
        detail.put("title", title);
        detail.put("message", message);
        detail.put("appname", APP_NAME);
        detail.put("code", code);
        detail.put("type", type);
        return detail;
    }

    private Map<String, Object> referer(User user) {
        long now = System.currentTimeMillis();
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
        for (User friend : user.invited) {
            checkExpiry(friend, now);
            Map<String, Object> detail = new LinkedHashMap<String, Object>();
            detail.put("email", friend.email);
            detail.put("devicename", friend.devicename);
            detail.put("scode", friend.scode);
            detail.put("index", details.size() + 1);
            detail.put("inviteTime", friend.inviteTime);
            detail.put("isvip", friend.isvip);
            details.add(detail);
        }
        return answer(0, "Success", "referer", details);
    }

    /**
     * A friend's invite code (not the user's own; only while the user has no other referer)
     * records the referral and gives sale20; an issued sale code not used yet gives its sale.
     */
    private Map<String, Object> promotion(User user, String code) {
        User friend = scodes.get(code);
        if (friend != null && friend != user && (user.sreferer == null || user.sreferer.equals(code))) {
            if (user.sreferer == null) {
                user.sreferer = code;
                user.inviteTime = System.currentTimeMillis();
                friend.invited.add(user);
                addNotification(friend, 1, "New friend",
                        (user.email != null ? user.email : user.devicename) + " joined with your invite code.", null);
            }
            return sale(code, SALE_FRIEND, "Your friend's code " + code + " gives you 20% off VIP.");
        }
        if (saleCodes.containsKey(code) && !usedSaleCodes.contains(code)) {
            return sale(code, saleCodes.get(code), "The code " + code + " gives you 50% off VIP.");
        }
        return answer(1, "Invalid code", "promotion", new ArrayList<Object>());
    }

    private Map<String, Object> sale(String code, String sale, String desc) {
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("type", 2);
        detail.put("desc", desc);
        detail.put("code", code);
        detail.put("sale", sale);
        return answer(0, "Success", "promotion", Collections.singletonList(detail));
    }

    /** A rewarded video: type "code" wins a new sale code, any other type adds amount MB. */
    private Map<String, Object> reward(User user, Map<String, String> params) {
        long now = System.currentTimeMillis();
        user.lastViewVideoTime = now;
        user.nextViewVideoTime = now + videoCooldown;
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        if ("code".equals(params.get("type"))) {
            String code = newCode();
            saleCodes.put(code, SALE_REWARD);
            addNotification(user, 2, "Your sale code", "Enter the code " + code + " to get 50% off VIP.", code);
            detail.put("type", 2);
            detail.put("desc", "You won the sale code " + code + ": 50% off VIP. Enter it on the VIP page.");
            detail.put("code", code);
            detail.put("sale", SALE_REWARD);
        } else {
            user.totalFreeTraffic += Long.parseLong(params.get("amount")) * MB;
            detail.put("type", 1);
            detail.put("desc", "You got " + params.get("amount") + " MB of free traffic.");
            detail.put("totalFreeTraffic", user.totalFreeTraffic);
            detail.put("totalUse", user.totalUse);
        }
        return answer(0, "Success", "reward", Collections.singletonList(detail));
    }

    // ---------------------------------------------------------------- users

    private User newUser(String uuid) {
        User user = new User();
        user.id = ++lastUserId;
        user.uuid = uuid;
        user.scode = newCode();
        scodes.put(user.scode, user);
        return user;
    }

    private User device(String uuid) {
        User user = devices.get(uuid);
        if (user == null) {
            user = newUser(uuid);
            devices.put(uuid, user);
        }
        return user;
    }

    /** The account of a sign-in token "standin|uid|email|displayName". */
    private User account(String token, String uuid) {
        String[] parts = token.split("\\|", 4);
        User user = accounts.get(parts[1]);
        if (user == null) {
            user = newUser(uuid);
            user.email = parts[2];
            accounts.put(parts[1], user);
        }
        return user;
    }

    /** The user a request comes from: whoever its device last logged in as. */
    private User user(Map<String, String> params) {
        User user = current.get(params.get("uuid"));
        return user != null ? user : device(params.get("uuid"));
    }

    /** A new code, unique among invite and sale codes. */
    private String newCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            if (!scodes.containsKey(code.toString()) && !saleCodes.containsKey(code.toString())) {
                return code.toString();
            }
        }
    }

    /** devicedetail is "api|device|model|product"; the model names the device. */
    private static String deviceName(String devicedetail) {
        String[] parts = devicedetail.split("\\|");
        return parts.length > 2 ? parts[2] : devicedetail;
    }

    // ---------------------------------------------------------------- wire format

    private static Map<String, Object> locationDetail(Location location) {
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("countryShort", location.countryShort);
        detail.put("countryLong", location.countryLong);
        return detail;
    }

    private static Map<String, Object> answer(int error, String message, String name, List<?> details) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("name", name);
        data.put("data", details);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("error", error);
        answer.put("message", message);
        answer.put("data", Collections.singletonList(data));
        return answer;
    }

    /** The query and the form body, URL-decoded. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String text : new String[] {exchange.getRequestURI().getRawQuery(), body.toString("UTF-8")}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /** The decrypted "key=value&key=value" text; values are not encoded and may hold '&' (JSON). */
    private static Map<String, String> splitParams(String plain) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : plain.split("&(?=[A-Za-z]+=)")) {
            int equals = pair.indexOf('=');
            params.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return params;
    }

    // ---------------------------------------------------------------- the app's AESCrypt scheme

    private static Cipher cipher(int mode, String packageName, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static String encrypt(String packageName, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, packageName, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    private static String decrypt(String packageName, String data) throws GeneralSecurityException {
        byte[] all = Base64.getUrlDecoder().decode(data);
        byte[] iv = new byte[16];
        System.arraycopy(all, 0, iv, 0, iv.length);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, packageName, iv).doFinal(all, iv.length, all.length - iv.length);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
