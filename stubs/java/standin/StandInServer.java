/**
 * Stand-in for the SDK's servers (outside services that cannot be had here): the passport server
 * (/api2/...), the zenlelix partner sign-in service (/users/...), the wegames partner API (/api/),
 * the push and product-list hosts, the pay-log host and the pay host. One HTTP server on localhost
 * answers them all, routed by path whatever the host; NetworkRouter sends every http/https address
 * here. Accounts, sessions and orders live in memory.
 *
 * The host plays the game's operator: reset() before each test, then setAppSetting, addAccount,
 * addPartnerAccount, addWegamesAccount, addProduct, setPushContent, acceptPayments,
 * setRetryInterval, setSignSalt; requests(path) and logLines() tell what the SDK sent.
 */
package standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * start() creates one server per JVM on loopback and, on every call, points NetworkRouter at its
 * port. Handlers run on a cached thread pool. For each request, serve merges the query and the
 * form body into one map, with the body parsed second so it wins on a duplicate key. It records
 * that map under the path, then, under the instance lock that guards all state, answer() picks a
 * handler by path; a null answer becomes a 404. Passport sign-in answers built by signedIn or
 * failed carry time and sign, so setSignSalt affects only those answers.
 */
public class StandInServer {
    private static final String TAG = "StandInServer";
    private static final String DEFAULT_PUSH = "{\"ret\":0,\"list\":[]}";
    private static StandInServer instance;

    /** A passport account; pid is "" while it is a guest account. */
    private static class Account {
        String uid;
        String username;
        String password;
        String pid;
        String xdUname;
    }

    /** An account of a partner service (zenlelix or wegames). */
    private static class PartnerAccount {
        String id;
        String password;
        boolean needCaptcha;
    }

    private final HttpServer server;
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, Account> byUid = new HashMap<>();
    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> byGuestDevice = new HashMap<>();
    private final Map<String, Account> byFacebook = new HashMap<>();
    private final Map<String, Account> byGoogle = new HashMap<>();
    private final Map<String, Account> byPartnerOpenid = new HashMap<>();
    private final Map<String, Account> byPlatformUid = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, PartnerAccount> partners = new HashMap<>();
    private final Map<String, PartnerAccount> wegames = new HashMap<>();
    private final Map<String, String> wegamesThird = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Map<String, JSONArray> products = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private String pushContent;
    private String price;
    private String currency;
    private Integer retryInterval;
    private String signSalt;
    private int nextUid;
    private int nextPartnerId;
    private int nextOrder;

    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        NetworkRouter.routeTo(instance.getPort());
        return instance;
    }

    private StandInServer() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void reset() {
        settings.clear();
        byUid.clear();
        byName.clear();
        byGuestDevice.clear();
        byFacebook.clear();
        byGoogle.clear();
        byPartnerOpenid.clear();
        byPlatformUid.clear();
        sessions.clear();
        partners.clear();
        wegames.clear();
        wegamesThird.clear();
        orders.clear();
        products.clear();
        requests.clear();
        logLines.clear();
        pushContent = DEFAULT_PUSH;
        price = null;
        currency = null;
        retryInterval = null;
        signSalt = "ghjEfdgs";
        nextUid = 10001;
        nextPartnerId = 500001;
        nextOrder = 1;
    }

    // ---- host hooks ----

    /**
     * An app setting, answered by /api2/init and with each sign-in: update_code, update_url,
     * update_msg, pubkey, thirdpay, thirdpaylevel, web_payment_level, storeReview.
     */
    public synchronized void setAppSetting(String key, Object value) {
        settings.put(key, value);
    }

    /** A passport account signing in with a password; returns its uid. */
    public synchronized int addAccount(String username, String password) {
        Account a = newAccount(username, "txwy");
        a.password = password;
        byName.put(username, a);
        return Integer.parseInt(a.uid);
    }

    /** A zenlelix partner account; returns its partner openid. */
    public synchronized String addPartnerAccount(String username, String password) {
        return newPartner(partners, username, password).id;
    }

    /** A wegames partner account; returns its platform uid. */
    public synchronized String addWegamesAccount(String username, String password) {
        // The wegames password is kept as md5 of its URL-encoded form, and user.login compares
        // wg_password against that, so a client must send the hash. An account made through
        // user.register keeps wg_password exactly as it was sent instead.
        return newPartner(wegames, username, md5(urlencode(password))).id;
    }

    public synchronized void addProduct(String appid, String skuDetailsJson) {
        if (!products.containsKey(appid)) {
            products.put(appid, new JSONArray());
        }
        try {
            products.get(appid).put(new JSONObject(skuDetailsJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void setPushContent(String json) {
        pushContent = json;
    }

    /** From now on the pay callbacks answer paid, with this price and currency. */
    public synchronized void acceptPayments(String price, String currency) {
        this.price = price;
        this.currency = currency;
    }

    public synchronized void setRetryInterval(int seconds) {
        retryInterval = seconds;
    }

    /** The salt sign-in answers are signed with; another one plays an impostor server. */
    public synchronized void setSignSalt(String salt) {
        signSalt = salt;
    }

    /** The decoded query+body parameters of each request to this path, in arrival order. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    /** The "info" lines sent to /lablog.php. */
    public synchronized List<String> logLines() {
        return new ArrayList<>(logLines);
    }

    // ---- serving ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(readBody(exchange.getRequestBody()), p);
        String answer;
        synchronized (this) {
            List<Map<String, String>> list = requests.get(path);
            if (list == null) {
                list = new ArrayList<>();
                requests.put(path, list);
            }
            list.add(p);
            try {
                answer = answer(path, p);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        Log.d(TAG, exchange.getRequestMethod() + " " + path + " " + p + " -> " + answer);
        String type = path.equals("/lablog.php") ? "text/plain; charset=utf-8"
                : "application/json; charset=utf-8";
        int code = 200;
        if (answer == null) {
            code = 404;
            answer = "Not Found";
            type = "text/plain; charset=utf-8";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The reply body for a request, or null for 404. */
    private String answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/api2/init":
                return init(p).toString();
            case "/api2/signin":
                return signin(p).toString();
            case "/api2/reg":
                return register(p).toString();
            case "/api2/guest":
                return guest(p).toString();
            case "/api2/device":
                return device(p).toString();
            case "/api2/fb":
                return thirdSignin(p, byFacebook, get(p, "fbid"), "facebook", "fb_" + get(p, "fbid")).toString();
            case "/api2/google":
                return thirdSignin(p, byGoogle, get(p, "email"), "google", get(p, "email")).toString();
            case "/api2/zenlelix":
                return zenlelix(p).toString();
            case "/api2/wegames":
                return wegamesSignin(p).toString();
            case "/api2/guestbinding":
                return bind(p, byFacebook, get(p, "fid"), "facebook").toString();
            case "/api2/guestbindgoogle":
                return bind(p, byGoogle, get(p, "email"), "google").toString();
            case "/users/loginService":
                return partnerLogin(p).toString();
            case "/users/registerService":
                return partnerRegister(p).toString();
            case "/api/":
                return wegamesApi(p).toString();
            case "/opts/data.php":
                return pushContent;
            case "/lablog.php":
                logLines.add(get(p, "info"));
                return "ok";
            case "/srv/getorder.ashx":
            case "/pay/sandbox/getorder.ashx":
                return getOrder(p).toString();
            case "/pay/googleplay/callback.ashx":
            case "/pay/sandbox/callback.ashx":
            case "/pay/tstore/callback.ashx":
                return payCallback().toString();
            default:
                if (path.startsWith("/app_defines/") && path.endsWith(".json")) {
                    // Index 13 skips "/app_defines/" and length-5 drops ".json", so
                    // "/app_defines/123.json" looks up appid "123"; an appid with no products
                    // gives 404.
                    JSONArray list = products.get(path.substring(13, path.length() - 5));
                    return list == null ? null : list.toString();
                }
                return null;
        }
    }

    // ---- passport ----

    private JSONObject init(Map<String, String> p) throws JSONException {
        String sid = get(p, "sid");
        JSONObject json = new JSONObject();
        json.put("ret", "");
        json.put("sid", sessions.containsKey(sid) ? sid : "");
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        return json;
    }

    private JSONObject signin(Map<String, String> p) throws JSONException {
        String name = get(p, "username");
        Account a = byName.get(name);
        if (name.isEmpty()) {
            return failed(p, 4, "Please enter a username");
        } else if (a == null) {
            return failed(p, 2, "Unknown username");
        } else if (!a.password.equals(get(p, "password"))) {
            return failed(p, 1, "Wrong password");
        }
        return signedIn(p, a);
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String name = get(p, "username");
        if (name.isEmpty()) {
            return failed(p, 4, "Please enter a username");
        } else if (byName.containsKey(name)) {
            return failed(p, 3, "This username is already taken");
        }
        Account a = newAccount(name, "txwy");
        a.password = get(p, "password");
        byName.put(name, a);
        return signedIn(p, a);
    }

    private JSONObject guest(Map<String, String> p) throws JSONException {
        String device = get(p, "device_id");
        Account a = byGuestDevice.get(device);
        // A device whose guest account has since been bound (pid no longer empty) gets a new guest
        // account. The bound account stays reachable through the Facebook or Google index.
        if (a == null || !a.pid.isEmpty()) {
            a = newAccount("", "");
            a.username = "guest" + a.uid;
            byGuestDevice.put(device, a);
        }
        return signedIn(p, a);
    }

    private JSONObject device(Map<String, String> p) throws JSONException {
        Account a = byUid.get(get(p, "uid"));
        if (a == null) {
            return failed(p, 5, "Unknown account");
        }
        JSONObject json = signedIn(p, a);
        if ("zenlelix".equals(get(p, "type"))) {
            json.put("xd_uname", a.xdUname);
        }
        return json;
    }

    /** Facebook / Google sign-in: one account per third-party id. */
    private JSONObject thirdSignin(Map<String, String> p, Map<String, Account> index, String id,
                                  String pid, String username) throws JSONException {
        if (id.isEmpty()) {
            return failed(p, 4, "Missing " + pid + " id");
        }
        Account a = index.get(id);
        if (a == null) {
            a = newAccount(username, pid);
            index.put(id, a);
        }
        return signedIn(p, a);
    }

    private JSONObject zenlelix(Map<String, String> p) throws JSONException {
        String name = get(p, "username");
        JSONObject json = thirdSignin(p, byPartnerOpenid, get(p, "openid"), "zenlelix",
                name.isEmpty() ? "xd_" + get(p, "openid") : name);
        if (json.getInt("ret") == 0) {
            json.put("xd_uname", name);
            byPartnerOpenid.get(get(p, "openid")).xdUname = name;
        }
        return json;
    }

    private JSONObject wegamesSignin(Map<String, String> p) throws JSONException {
        String name = get(p, "username");
        JSONObject json = thirdSignin(p, byPlatformUid, get(p, "openid"), "wegames",
                name.isEmpty() ? "wg_" + get(p, "openid") : name);
        if (json.getInt("ret") == 0) {
            json.put("platform_uid", get(p, "openid"));
            json.put("platform_uname", name);
        }
        return json;
    }

    /** Binds a guest account to a Facebook id / Google email. */
    private JSONObject bind(Map<String, String> p, Map<String, Account> index, String id, String pid)
            throws JSONException {
        Account a = byUid.get(get(p, "uid"));
        if (a == null) {
            return result(5, "Unknown account");
        } else if (!a.pid.isEmpty()) {
            return result(6, "This account is not a guest account");
        } else if (id.isEmpty()) {
            return result(4, "Missing " + pid + " id");
        } else if (index.containsKey(id)) {
            return result(7, "This " + pid + " id already has an account");
        }
        a.pid = pid;
        index.put(id, a);
        return result(0, "Binding succeeded");
    }

    private Account newAccount(String username, String pid) {
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.username = username;
        a.pid = pid;
        byUid.put(a.uid, a);
        return a;
    }

    private JSONObject signedIn(Map<String, String> p, Account a) throws JSONException {
        String sid = token();
        String passport = token();
        sessions.put(sid, a.uid);
        JSONObject json = new JSONObject();
        json.put("ret", 0);
        json.put("msg", "Welcome, " + a.username);
        json.put("uid", Integer.parseInt(a.uid));
        json.put("username", a.username);
        json.put("pid", a.pid);
        json.put("passport", passport);
        json.put("sid", sid);
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            json.put(e.getKey(), e.getValue());
        }
        return signed(json, p, "0", a.uid, a.username, a.pid, passport);
    }

    private JSONObject failed(Map<String, String> p, int ret, String msg) throws JSONException {
        JSONObject json = result(ret, msg);
        return signed(json, p, String.valueOf(ret), "", "", "", "");
    }

    /** Adds time and sign as CometPassport.processSignin checks them. */
    private JSONObject signed(JSONObject json, Map<String, String> p, String r, String uid,
                              String username, String pid, String passport) throws JSONException {
        long time = System.currentTimeMillis() / 1000;
        json.put("time", time);
        // sign = md5(md5(client time + server time + r + uid + username + pid + passport) +
        // signSalt). Failed answers hash their ret with empty account fields, and a missing client
        // time counts as "".
        json.put("sign", md5(md5(get(p, "time") + time + r + uid + username + pid + passport) + signSalt));
        return json;
    }

    // ---- partner services ----

    private JSONObject partnerLogin(Map<String, String> p) throws JSONException {
        PartnerAccount a = partners.get(get(p, "data[User][username]"));
        JSONObject json = new JSONObject();
        if (a == null) {
            json.put("error", "用户名不存在");
        } else if (a.needCaptcha && get(p, "captcha").isEmpty()) {
            json.put("error", "验证码错误");
            json.put("needCaptcha", true);
        } else if (!a.password.equals(get(p, "data[User][password]"))) {
            // After a wrong password, the next login is refused unless it carries some non-empty
            // captcha, whose value is never checked; only a successful login clears the flag.
            a.needCaptcha = true;
            json.put("error", "密码错误");
        } else {
            a.needCaptcha = false;
            json.put("user", a.id);
        }
        return json;
    }

    private JSONObject partnerRegister(Map<String, String> p) throws JSONException {
        String name = get(p, "username");
        JSONObject json = new JSONObject();
        if (name.isEmpty()) {
            json.put("error", "用户名无效");
        } else if (!get(p, "password").equals(get(p, "confirm"))) {
            json.put("error", "密码不一致");
        } else if (partners.containsKey(name)) {
            json.put("error", "用户名已存在，请更换");
        } else {
            json.put("user", newPartner(partners, name, get(p, "password")).id);
        }
        return json;
    }

    private JSONObject wegamesApi(Map<String, String> p) throws JSONException {
        String method = get(p, "wg_method");
        String name = get(p, "wg_username");
        JSONObject data = new JSONObject();
        if (method.equals("user.login")) {
            PartnerAccount a = wegames.get(name);
            if (a == null) {
                return wegamesError(1001, "This account does not exist");
            } else if (!a.password.equals(get(p, "wg_password"))) {
                return wegamesError(1002, "Wrong password");
            }
            data.put("platform_uid", a.id);
            data.put("username", name);
            data.put("existThisGame", byPlatformUid.containsKey(a.id) ? 1 : 0);
        } else if (method.equals("user.register")) {
            if (name.isEmpty()) {
                return wegamesError(1004, "Please enter a username");
            } else if (wegames.containsKey(name)) {
                return wegamesError(1005, "This username is already taken");
            }
            data.put("platform_uid", newPartner(wegames, name, get(p, "wg_password")).id);
            data.put("username", name);
        } else if (method.equals("user.third")) {
            String openId = get(p, "wg_open_id");
            if (openId.isEmpty()) {
                return wegamesError(1006, "Missing open id");
            }
            String key = get(p, "wg_source") + ":" + openId;
            if (!wegamesThird.containsKey(key)) {
                wegamesThird.put(key, String.valueOf(nextPartnerId++));
            }
            data.put("platform_uid", wegamesThird.get(key));
        } else {
            return wegamesError(1000, "Unknown method");
        }
        JSONObject json = new JSONObject();
        json.put("status", 1);
        json.put("msg", "");
        json.put("data", data);
        return json;
    }

    private JSONObject wegamesError(int errcode, String msg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", 0);
        json.put("errcode", errcode);
        json.put("msg", msg);
        return json;
    }

    private PartnerAccount newPartner(Map<String, PartnerAccount> service, String username, String password) {
        PartnerAccount a = new PartnerAccount();
        a.id = String.valueOf(nextPartnerId++);
        a.password = password;
        service.put(username, a);
        return a;
    }

    // ---- pay ----

    private JSONObject getOrder(Map<String, String> p) throws JSONException {
        String passportid = get(p, "passportid");
        if (passportid.isEmpty() || passportid.equals("0")) {
            return result(-5, "Please sign in first");
        }
        // Order ids run SO100001, SO100002 and so on, restarting after reset(); the stored
        // parameters are kept but no handler reads them.
        String orderId = "SO" + (100000 + nextOrder++);
        orders.put(orderId, p);
        JSONObject json = result(0, orderId);
        if (retryInterval != null) {
            json.put("interval", retryInterval.intValue());
        }
        return json;
    }

    /**
     * This handler takes no request data, so every pay callback path gets the same answer: ret 1
     * until acceptPayments has been called (price is null again after reset), and paid with that
     * price and currency after.
     */
    private JSONObject payCallback() throws JSONException {
        if (price == null) {
            return result(1, "Payment not received");
        }
        JSONObject json = result(0, "ok");
        json.put("price", price);
        json.put("currency", currency);
        return json;
    }

    // ---- helpers ----

    private static JSONObject result(int ret, String msg) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ret", ret);
        json.put("msg", msg);
        return json;
    }

    private static String get(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' maps to ""; a later pair with the same key overwrites the earlier
            // one, and a malformed percent escape is left raw by decode.
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String urlencode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
