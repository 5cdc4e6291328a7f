// Stand-in for the shop's backend server (used by tests and the start command).
package com.dallefen.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * A small in-memory shop backend answering every call of the app's {@code Api} interface.
 * Every answer is HTTP 200 with {"code", "msg", "data"}: code "200" is success, "403" asks the
 * user to log in and "400" carries a message the app shows to the user.
 */
public final class ShopServer {

    /** Shared secret of the request signatures, the WeChat pay signature and the UnionPay check. */
    static final String KEY = "dallefen-sign-key";

    private static final int PAGE_SIZE = 6;
    private static final int SIGN_IN_POINTS = 10;
    private static final String WX_APP_ID = "wx5d0c1e9a7b3f2468";
    private static final String WX_PARTNER_ID = "1900000109";
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonNode catalogue;
    private final Map<String, Route> routes = new HashMap<>();

    // All state below is guarded by "this".
    private final Map<String, User> usersByMobile = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    /** Bound third-party accounts, keyed "type/openid". */
    private final Map<String, User> usersByAccount = new HashMap<>();
    /** Codes waiting to be used, keyed "purpose/mobile". */
    private final Map<String, String> pendingCodes = new HashMap<>();
    /** The SMS outbox: the latest code sent to each mobile. */
    private final Map<String, String> lastCodes = new HashMap<>();
    /** Uploaded avatars by file name, served under /avatar/. */
    private final Map<String, Request.Part> avatars = new HashMap<>();
    /** WeChat prepay ids by order id, so that paying an order again reuses its prepay id. */
    private final Map<String, String> prepayIds = new HashMap<>();

    private ShopServer() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("/catalogue.json")) {
            if (in == null) {
                throw new IllegalStateException("catalogue.json is not on the class path");
            }
            catalogue = JSON.readTree(in);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);

        get("api/index/home", r -> home());
        get("api/goods/list", this::goodsList);
        get("api/goods/search", this::searchGoods);
        post("api/user/info", this::userInfo);
        post("api/user/sign", this::signIn);
        post("api/user/avatar", this::uploadAvatar);
        post("api/user/nickname", this::changeNickname);
        post("api/user/change_password", this::changePassword);
        post("api/user/change_phone", this::changePhone);
        post("api/sms/register", this::registerCode);
        post("api/sms/reset_password", this::resetPasswordCode);
        post("api/sms/change_phone", this::changePhoneCode);
        post("api/login/login", this::login);
        post("api/login/thirdparty", this::thirdPartyLogin);
        post("api/login/register", this::register);
        post("api/login/reset_password", this::resetPassword);
        post("api/pay/wxpay", this::wxPay);
        post("api/pay/unionpay_validate", this::unionPayValidate);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ShopServer start() {
        try {
            ShopServer server = new ShopServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The latest code sent to this mobile, whatever its purpose, or null. */
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    /** Test fixture: creates a user and returns a fresh token for it. */
    public synchronized String addUser(String mobile, String password) {
        if (usersByMobile.containsKey(mobile)) {
            throw new IllegalArgumentException("user exists: " + mobile);
        }
        return newToken(createUser(mobile, password));
    }

    /** The signature the UnionPay validation expects for {@code data}. */
    public static String unionPaySign(String data) {
        return md5(data + "&key=" + KEY);
    }

    // ---- catalogue ----

    private Object home() {
        List<Object> types = new ArrayList<>();
        for (JsonNode type : catalogue.get("types")) {
            List<Object> info = new ArrayList<>();
            for (JsonNode g : type.get("goods")) {
                if (info.size() == 3) {
                    break;
                }
                info.add(map("goodsName", g.get("goodsName"), "price", g.get("price"),
                        "image", g.get("image"), "url", g.get("url")));
            }
            types.add(map("id", type.get("id"), "title", type.get("title"), "info", info));
        }
        return map("banner", catalogue.get("banner"), "list", types,
                "recommend", catalogue.get("recommend"));
    }

    private Object goodsList(Request r) {
        List<JsonNode> goods = new ArrayList<>();
        for (JsonNode type : catalogue.get("types")) {
            if (type.get("id").asText().equals(r.param("goods_type"))) {
                type.get("goods").forEach(goods::add);
            }
        }
        return page(goods, r.param("page"));
    }

    private Object searchGoods(Request r) {
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").trim();
        if (keyword.isEmpty()) {
            throw refuse("请输入关键字");
        }
        String needle = keyword.toLowerCase(Locale.ROOT);
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode type : catalogue.get("types")) {
            for (JsonNode g : type.get("goods")) {
                if (g.get("goodsName").asText().toLowerCase(Locale.ROOT).contains(needle)) {
                    hits.add(g);
                }
            }
        }
        return page(hits, r.param("page"));
    }

    /** One page of goods; a missing or bad page number means page 1. */
    private static Object page(List<JsonNode> goods, String pageParam) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(pageParam));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int totalPage = Math.max(1, (goods.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int from = (int) Math.min(goods.size(), (long) (page - 1) * PAGE_SIZE);
        int to = Math.min(goods.size(), from + PAGE_SIZE);
        return map("page", page, "totalPage", totalPage, "list", goods.subList(from, to));
    }

    // ---- user ----

    private Object userInfo(Request r) {
        User u = user(r);
        return map("nickname", u.nickname, "avatar", u.avatar, "mobile", u.mobile,
                "integral", u.integral);
    }

    private Object signIn(Request r) {
        User u = user(r);
        LocalDate today = LocalDate.now();
        if (today.equals(u.lastSignIn)) {
            throw refuse("今天已签到");
        }
        u.lastSignIn = today;
        u.integral += SIGN_IN_POINTS;
        return map("integral", SIGN_IN_POINTS);
    }

    private Object uploadAvatar(Request r) {
        User u = user(r);
        Request.Part image = null;
        for (Request.Part part : r.parts) {
            if ("file".equals(part.name) && part.data.length > 0) {
                image = part;
            }
        }
        if (image == null) {
            throw refuse("请选择图片");
        }
        String name = randomHex(8) + ".jpg";
        avatars.put(name, image);
        u.avatar = baseUrl() + "avatar/" + name;
        return map("avatar", u.avatar);
    }

    private Object changeNickname(Request r) {
        checkSign(r, "token", "nickname");
        User u = user(r);
        String nickname = r.param("nickname") == null ? "" : r.param("nickname").trim();
        if (nickname.isEmpty()) {
            throw refuse("昵称不能为空");
        }
        u.nickname = nickname;
        return null;
    }

    private Object changePassword(Request r) {
        checkSign(r, "old_password", "new_password");
        User u = user(r);
        if (!u.passwordMatches(r.param("old_password"))) {
            throw refuse("原密码错误");
        }
        u.setPassword(newPassword(r, "new_password"));
        return null;
    }

    private Object changePhone(Request r) {
        checkSign(r, "mobile", "captcha_code");
        User u = user(r);
        String mobile = mobile(r);
        checkCode("change_phone", mobile, r.param("captcha_code"));
        User owner = usersByMobile.get(mobile);
        if (owner != null && owner != u) {
            throw refuse("该手机号已注册");
        }
        pendingCodes.remove("change_phone/" + mobile);
        usersByMobile.remove(u.mobile);
        u.mobile = mobile;
        usersByMobile.put(mobile, u);
        return null;
    }

    // ---- sms codes ----

    private Object registerCode(Request r) {
        checkSign(r, "mobile");
        String mobile = mobile(r);
        if (usersByMobile.containsKey(mobile)) {
            throw refuse("该手机号已注册");
        }
        sendCode("register", mobile);
        return null;
    }

    private Object resetPasswordCode(Request r) {
        checkSign(r, "mobile");
        String mobile = mobile(r);
        if (!usersByMobile.containsKey(mobile)) {
            throw refuse("该手机号未注册");
        }
        sendCode("reset_password", mobile);
        return null;
    }

    private Object changePhoneCode(Request r) {
        checkSign(r, "mobile", "token");
        User u = user(r);
        String mobile = mobile(r);
        User owner = usersByMobile.get(mobile);
        if (owner != null && owner != u) {
            throw refuse("该手机号已注册");
        }
        sendCode("change_phone", mobile);
        return null;
    }

    private void sendCode(String purpose, String mobile) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        pendingCodes.put(purpose + "/" + mobile, code);
        lastCodes.put(mobile, code);
        // No text message goes out: the code is only stored for checkCode and lastCode and printed
        // to standard output.
        System.out.println("[SMS] " + mobile + " " + purpose + ": " + code);
    }

    /** Refuses a wrong code; the caller removes the code once the whole request succeeds. */
    private void checkCode(String purpose, String mobile, String code) {
        if (code == null || !code.equals(pendingCodes.get(purpose + "/" + mobile))) {
            throw refuse("验证码错误");
        }
    }

    // ---- login ----

    private Object login(Request r) {
        checkSign(r, "mobile", "password");
        User u = usersByMobile.get(mobile(r));
        if (u == null) {
            throw refuse("该手机号未注册");
        }
        if (!u.passwordMatches(r.param("password"))) {
            throw refuse("密码错误");
        }
        bindIfGiven(r, u);
        return map("token", newToken(u));
    }

    private Object thirdPartyLogin(Request r) {
        checkSign(r, "openid", "type");
        String openid = r.param("openid");
        String type = r.param("type");
        User u = notEmpty(openid) && notEmpty(type) ? usersByAccount.get(type + "/" + openid) : null;
        if (u == null) {
            throw refuse("未绑定帐号");
        }
        return map("token", newToken(u));
    }

    private Object register(Request r) {
        checkSign(r, "mobile", "password", "captcha_code");
        String mobile = mobile(r);
        checkCode("register", mobile, r.param("captcha_code"));
        String password = newPassword(r, "password");
        if (usersByMobile.containsKey(mobile)) {
            throw refuse("该手机号已注册");
        }
        pendingCodes.remove("register/" + mobile);
        User u = createUser(mobile, password);
        if (bindIfGiven(r, u)) {
            if (notEmpty(r.param("nickname"))) {
                u.nickname = r.param("nickname");
            }
            if (notEmpty(r.param("avatar"))) {
                u.avatar = r.param("avatar");
            }
        }
        return map("token", newToken(u));
    }

    private Object resetPassword(Request r) {
        checkSign(r, "mobile", "password", "captcha_code");
        String mobile = mobile(r);
        checkCode("reset_password", mobile, r.param("captcha_code"));
        String password = newPassword(r, "password");
        User u = usersByMobile.get(mobile);
        if (u == null) {
            throw refuse("该手机号未注册");
        }
        pendingCodes.remove("reset_password/" + mobile);
        u.setPassword(password);
        return null;
    }

    /** Binds the third-party account (uid, type) to the user when both are given. */
    private boolean bindIfGiven(Request r, User u) {
        if (!notEmpty(r.param("uid")) || !notEmpty(r.param("type"))) {
            return false;
        }
        usersByAccount.put(r.param("type") + "/" + r.param("uid"), u);
        return true;
    }

    // ---- payment ----

    private Object wxPay(Request r) {
        checkSign(r, "order_id", "money", "gift", "gift_money");
        user(r);
        BigDecimal money;
        try {
            money = new BigDecimal(r.param("money"));
        } catch (NumberFormatException | NullPointerException e) {
            money = BigDecimal.ZERO;
        }
        if (money.signum() <= 0) {
            return map("response", null); // nothing left to pay
        }
        String orderId = r.param("order_id");
        if (!notEmpty(orderId)) {
            throw refuse("订单不存在");
        }
        TreeMap<String, String> pay = new TreeMap<>();
        pay.put("appid", WX_APP_ID);
        pay.put("partnerid", WX_PARTNER_ID);
        // The prepay id is made up here and kept per order, whereas in WeChat Pay a prepay id is
        // issued by WeChat's own order API.
        pay.put("prepayid", prepayIds.computeIfAbsent(orderId, id -> "wx" + randomHex(14)));
        pay.put("package", "Sign=WXPay");
        pay.put("noncestr", randomHex(16));
        pay.put("timestamp", String.valueOf(Instant.now().getEpochSecond()));
        Map<String, Object> response = new LinkedHashMap<>(pay);
        response.put("sign", signOf(pay));
        return map("response", response);
    }

    private Object unionPayValidate(Request r) {
        user(r);
        String data = r.param("data");
        if (data == null) {
            throw refuse("参数错误");
        }
        // An MD5 over the shared key is accepted here, whereas UnionPay signs its payment results
        // with its own RSA key.
        if (!unionPaySign(data).equals(r.param("sign"))) {
            throw refuse("验签失败");
        }
        return null;
    }

    // ---- shared checks ----

    private User user(Request r) {
        User u = r.param("token") == null ? null : usersByToken.get(r.param("token"));
        if (u == null) {
            throw new Refusal("403", "请先登录");
        }
        return u;
    }

    private static String mobile(Request r) {
        String mobile = r.param("mobile");
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            throw refuse("手机号码不正确");
        }
        return mobile;
    }

    private static String newPassword(Request r, String name) {
        String password = r.param(name);
        if (password == null || password.length() < 6) {
            throw refuse("密码不能小于6位");
        }
        return password;
    }

    /** The request's "sign" must be the signature of the named params that are present. */
    private static void checkSign(Request r, String... names) {
        TreeMap<String, String> signed = new TreeMap<>();
        for (String name : names) {
            if (r.param(name) != null) {
                signed.put(name, r.param(name));
            }
        }
        if (!signOf(signed).equals(r.param("sign"))) {
            throw refuse("签名错误");
        }
    }

    /** MD5 of the sorted "k=v" pairs joined by "&", followed by "&key=" + KEY. */
    private static String signOf(TreeMap<String, String> params) {
        StringJoiner joined = new StringJoiner("&");
        params.forEach((k, v) -> joined.add(k + "=" + v));
        return md5(joined + "&key=" + KEY);
    }

    private User createUser(String mobile, String password) {
        User u = new User();
        u.mobile = mobile;
        u.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        u.setPassword(password);
        usersByMobile.put(mobile, u);
        return u;
    }

    private String newToken(User u) {
        String token = randomHex(16);
        usersByToken.put(token, u);
        return token;
    }

    // ---- HTTP plumbing ----

    private void get(String path, Route route) {
        routes.put("GET /" + path, route);
    }

    private void post(String path, Route route) {
        routes.put("POST /" + path, route);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/avatar/")) {
                Request.Part image;
                synchronized (this) {
                    image = avatars.get(path.substring("/avatar/".length()));
                }
                if (image == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, image.imageType(), image.data);
                }
                return;
            }
            Route route = routes.get(ex.getRequestMethod() + " " + path);
            if (route == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request request = Request.read(ex);
            Map<String, Object> reply;
            try {
                Object data;
                synchronized (this) {
                    data = route.answer(request);
                }
                reply = map("code", "200", "msg", "成功", "data", data);
            } catch (Refusal refusal) {
                reply = map("code", refusal.code, "msg", refusal.getMessage(), "data", null);
            }
            send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- small helpers ----

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static Refusal refuse(String msg) {
        return new Refusal("400", msg);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String md5(String text) {
        return hex(digest("MD5", text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(String algorithm, byte[] input) {
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---- types ----

    /** Answers one API call with its data, or throws a Refusal. */
    private interface Route {
        Object answer(Request r);
    }

    private static final class User {
        String mobile;
        String nickname;
        String avatar = "";
        int integral;
        LocalDate lastSignIn;
        private byte[] salt;
        private byte[] passwordHash;

        void setPassword(String password) {
            salt = new byte[16];
            RANDOM.nextBytes(salt);
            passwordHash = hash(salt, password);
        }

        boolean passwordMatches(String password) {
            return password != null && MessageDigest.isEqual(passwordHash, hash(salt, password));
        }

        /** Salted SHA-256: the salt bytes followed by the UTF-8 password. */
        private static byte[] hash(byte[] salt, String password) {
            byte[] pw = password.getBytes(StandardCharsets.UTF_8);
            byte[] input = Arrays.copyOf(salt, salt.length + pw.length);
            System.arraycopy(pw, 0, input, salt.length, pw.length);
            return digest("SHA-256", input);
        }
    }

    /** A refused request: code "400" with a message for the user, or "403" for no valid token. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }
}
