package com.renvozo.stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stands in for the account server (the sign-in service the account SDK calls), its avatar upload
 * host and the game SDK's statistics host. Plain HTTP on 127.0.0.1; the SDK in debug mode (env 1,
 * plain http) reaches it through the JVM's http proxy settings, see startAsProxy. Users, SMS codes,
 * captchas, tokens and uploads live in memory. Replies are HTTP 200 with
 * {"meta":{"code":..,"msg":..},"response":{..}}, code 0 meaning success; the parameter and header
 * names are those RequestBuilder writes. Each SMS code and captcha code it makes is printed on
 * standard output, where a user of the start reads it as from the phone or on the picture.
 */
public final class AccountServer {
    private static final String UPLOAD_HOST = "http://upload.account.example";
    private static final String AVATAR_HOST = "http://static.account.example/avatar/";
    private static final long DAY = 24 * 60 * 60;
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    private static HttpServer server;
    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();
    private static final String secret = hex(16);
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Session> refreshTokens = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, Long> smsTimes = new HashMap<>();
    private static final Set<String> smsDevices = new HashSet<>();
    private static final Map<String, String> captchas = new HashMap<>();
    private static final Map<String, String> appeals = new HashMap<>();
    private static final Map<String, String> uploadTokens = new HashMap<>();
    private static final Map<String, byte[]> avatars = new HashMap<>();
    private static int lastUid = 100000;
    private static int statistics;
    private static long clock;

    private static final class User {
        String uid, phone, password, name, avatar = "", gender = "", birthday = "", description = "";
        String realname, idNumber;
        int country, province, city, failures;
        boolean reviewing, profileSaved;
    }

    private static final class Session {
        String uid, accessToken = hex(16), refreshToken = hex(16);
        long expiresAt = now() + 7 * DAY, refreshTime = now() + 3 * DAY, refreshExpiresAt = now() + 30 * DAY;
    }

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
    }

    /**
     * Starts the server once on 127.0.0.1 and returns its port.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", AccountServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /**
     * Starts the server and points every plain-http host of this JVM at it.
     */
    public static int startAsProxy() throws IOException {
        int port = start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /**
     * The SMS code last sent to a phone, as the user would read it, or null.
     */
    public static synchronized String lastSmsCode(String countryCode, String phone) {
        return smsCodes.get(phoneKey(countryCode, phone));
    }

    /**
     * The code drawn on the captcha image last shown to a device (its Sid), as the user reads it, or null.
     */
    public static synchronized String lastCaptcha(String sid) {
        return captchas.get(sid);
    }

    /**
     * Puts a user's identity papers under manual review, as the server's staff would; from then on
     * get_identity_info answers with audit_info.
     */
    public static synchronized void startIdentityReview(String countryCode, String phone) {
        users.get(phoneKey(countryCode, phone)).reviewing = true;
    }

    /**
     * Moves the stand-in's clock on, as waiting that long would: SMS send intervals and token
     * lifetimes follow it.
     */
    public static synchronized void passTime(long seconds) {
        clock += seconds * 1000;
    }

    public static synchronized int statisticsReports() {
        return statistics;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
            if (!path.startsWith("putb64/")) {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (AccountServer.class) {
                reply = route(path, p, exchange.getRequestHeaders(), body);
            }
        } catch (RuntimeException e) {
            reply = fail(10001, "参数错误");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(String path, Map<String, String> p, Headers headers, byte[] body) throws IOException {
        String sid = value(headers.getFirst("Sid"));
        String phoneKey = phoneKey(p.get("phone_cc"), p.get("phone"));
        User user = phoneKey == null ? null : users.get(phoneKey);
        Reply bad;
        switch (path) {
            case "internal/init.json":
                return ok(map());
            case "oauth/access_token.json":
                return accessToken(p, sid, phoneKey, user);
            case "internal/oauth/refresh_token.json": {
                Session old = refreshTokens.remove(value(p.get("refresh_token")));
                if (old == null || old.refreshExpiresAt < now()) {
                    return fail(10111, "登录已过期，请重新登录");
                }
                sessions.remove(old.accessToken);
                return ok(tokens(newSession(old.uid), map()));
            }
            case "open/token/info.json": {
                Session session = sessions.get(value(p.get("access_token")));
                if (session == null) {
                    return fail(1001, "令牌无效");
                }
                return session.expiresAt < now() ? fail(1002, "令牌已过期") : ok(map("uid", session.uid, "expires_at", session.expiresAt));
            }
            case "internal/common/text_verify_code.json":
            case "internal/common/login_verify_code.json":
                return sendSms(p, sid, phoneKey, user);
            case "internal/common/is_phone_registered.json":
                if ((bad = checkSms(p, phoneKey)) != null) {
                    return bad;
                }
                return ok(map("is_registered", user == null ? 0 : 1, "user", user == null ? null : map("avatar", user.avatar, "screen_name", user.name)));
            case "internal/common/verify_sms_code.json":
                return (bad = checkSms(p, phoneKey)) != null ? bad : ok(map());
            case "internal/account/reset_password.json":
                if ((bad = checkSms(p, phoneKey)) != null) {
                    return bad;
                }
                if (user == null) {
                    return fail(20101, "该手机号未注册");
                }
                if (value(p.get("password")).isEmpty()) {
                    return fail(21301, "密码不能为空");
                }
                user.password = p.get("password");
                user.failures = 0;
                smsCodes.remove(phoneKey);
                return ok(map());
            case "internal/users_safety/check_apply.json": {
                if (user == null) {
                    return fail(20101, "该手机号未注册");
                }
                String appealToken = hex(16);
                appeals.put(appealToken, phoneKey);
                return ok(map("appeal_token", appealToken));
            }
            case "internal/users_safety/submit_contact.json": {
                String complaint = value(p.get("complaint"));
                if (!appeals.containsKey(value(p.get("appeal_token")))) {
                    return fail(24102, "申诉已失效，请重新提交");
                }
                if (complaint.isEmpty() || complaint.length() > 500) {
                    return fail(10001, "申诉内容需为1-500字");
                }
                appeals.remove(p.get("appeal_token"));
                return ok(map());
            }
            case "internal/client/show":
                if (value(p.get("client_id")).isEmpty()) {
                    return fail(10107, "应用不存在");
                }
                return ok(map("client", map("name", p.get("client_id"), "icon", "")));
            case "internal/captcha/show": {
                String code = String.valueOf(1000 + random.nextInt(9000));
                captchas.put(sid, code);
                System.out.println("(captcha) " + code);
                return raw(200, "image/png", captchaImage(code));
            }
            case "api/report/stats.json":
                if (value(p.get("event_id")).isEmpty() || value(p.get("uid")).isEmpty()) {
                    return fail(10001, "参数错误");
                }
                statistics++;
                return ok(map());
            default:
        }
        if (path.startsWith("putb64/-1/key/")) {
            String key = path.substring("putb64/-1/key/".length());
            if (!value(headers.getFirst("Upload-Token")).equals(uploadTokens.remove(key))) {
                return raw(401, "text/plain", new byte[0]);
            }
            avatars.put(key, Base64.getMimeDecoder().decode(body));
            return raw(200, "application/json", gson.toJson(map("key", key, "url_sig", sign(AVATAR_HOST + key))).getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("avatar/")) {
            byte[] image = avatars.get(path.substring("avatar/".length()));
            return image == null ? raw(404, "text/plain", new byte[0]) : raw(200, "image/jpeg", image);
        }
        Session session = sessions.get(value(headers.getFirst("Access-Token")));
        if (session == null || session.expiresAt < now()) {
            return fail(10109, "登录已失效，请重新登录");
        }
        user = userByUid(session.uid);
        switch (path) {
            case "internal/users/show_current.json":
                return ok(map("user", userJson(user)));
            case "internal/users_safety/get_identity_info":
                return ok(map("audit_info", user.reviewing ? map("status", "reviewing") : null, "has_idcard", user.idNumber != null, "idcard_type", user.idNumber != null ? "1" : null,
                        "birthday", user.birthday, "age", age(user.birthday)));
            case "internal/users_safety/submit_low_level_auth":
                return authenticate(p, user);
            case "internal/users/update.json":
                return update(p, user, session);
            case "internal/storage/get_upload_token.json": {
                String key = hex(8) + "." + (value(p.get("suffix")).isEmpty() ? "jpg" : p.get("suffix"));
                String token = hex(16);
                uploadTokens.put(key, token);
                return ok(map("main", map("token", token, "key", key, "upload_host", UPLOAD_HOST, "url", AVATAR_HOST + key)));
            }
            default:
                return raw(404, "text/plain", new byte[0]);
        }
    }

    private static Reply accessToken(Map<String, String> p, String sid, String phoneKey, User user) {
        String grant = value(p.get("grant_type"));
        if (grant.isEmpty()) {
            if (user != null && user.failures >= 2) {
                Reply bad = checkCaptcha(value(p.get("captcha")), sid, true);
                if (bad != null) {
                    return bad;
                }
            }
            if (user != null && user.password == null) {
                return fail(21304, "该账号未设置密码，请使用短信验证码登录");
            }
            if (user == null || !user.password.equals(p.get("password"))) {
                if (user != null) {
                    user.failures++;
                }
                return fail(21402, "手机号或密码错误");
            }
            user.failures = 0;
        } else if (grant.equals("phone") || grant.equals("phone_login_with_verify_code") || grant.equals("phone_login_by_login_verify_code")) {
            Reply bad = checkSms(p, phoneKey);
            if (bad != null) {
                return bad;
            }
            if (user == null) {
                if (grant.equals("phone") && value(p.get("password")).isEmpty()) {
                    return fail(21301, "密码不能为空");
                }
                user = new User();
                user.uid = String.valueOf(++lastUid);
                user.phone = p.get("phone");
                user.name = "用户" + user.uid;
                user.password = grant.equals("phone") ? p.get("password") : null;
                users.put(phoneKey, user);
            }
            smsCodes.remove(phoneKey);
        } else {
            return fail(10001, "不支持的登录方式");
        }
        return ok(tokens(newSession(user.uid), map("uid", user.uid, "user", userJson(user), "show_user_info_form", !user.profileSaved)));
    }

    private static Reply sendSms(Map<String, String> p, String sid, String phoneKey, User user) {
        if (phoneKey == null) {
            return fail(10001, "手机号不能为空");
        }
        Reply bad = checkCaptcha(value(p.get("captcha")), sid, smsDevices.contains(sid));
        if (bad != null) {
            return bad;
        }
        if (user == null && "reset_password".equals(p.get("type"))) {
            return fail(20101, "该手机号未注册");
        }
        Long last = smsTimes.get(phoneKey);
        if (last != null && millis() - last < 60 * 1000) {
            return fail(20162, "验证码发送过于频繁，请稍后再试");
        }
        smsCodes.put(phoneKey, String.valueOf(100000 + random.nextInt(900000)));
        System.out.println("(SMS to " + phoneKey + ") " + smsCodes.get(phoneKey));
        smsTimes.put(phoneKey, millis());
        smsDevices.add(sid);
        return ok(map());
    }

    /**
     * A given captcha must answer the last image shown to this device; once the device has had a
     * code, the next ones need a captcha.
     */
    private static Reply checkCaptcha(String captcha, String sid, boolean required) {
        if (!captcha.isEmpty()) {
            return captcha.equals(captchas.remove(sid)) ? null : fail(24001, "图形验证码错误");
        }
        return required ? fail(10114, "请输入图形验证码") : null;
    }

    private static Reply checkSms(Map<String, String> p, String phoneKey) {
        String code = phoneKey == null ? null : smsCodes.get(phoneKey);
        return code != null && code.equals(p.get("verify_code")) ? null : fail(20161, "短信验证码错误");
    }

    private static Reply authenticate(Map<String, String> p, User user) {
        String name = value(p.get("realname"));
        String id = value(p.get("id_number")).toUpperCase();
        if (name.isEmpty()) {
            return fail(24101, "请输入真实姓名");
        }
        if (!id.matches("\\d{17}[0-9X]") || id.charAt(17) != "10X98765432".charAt(idSum(id) % 11)) {
            return fail(24101, "身份证号码有误");
        }
        String birthday;
        try {
            birthday = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE).toString();
        } catch (RuntimeException e) {
            return fail(24101, "身份证号码有误");
        }
        user.realname = name;
        user.idNumber = id;
        user.birthday = birthday;
        return ok(map("realname", name, "id_number", id, "birthday", birthday, "age", age(birthday)));
    }

    private static int idSum(String id) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return sum;
    }

    private static Reply update(Map<String, String> p, User user, Session session) {
        String avatar = p.get("avatar");
        if (avatar != null && !avatar.isEmpty() && !sign(avatar).equals(p.get("avatar_sig"))) {
            return fail(24201, "头像上传失败，请重试");
        }
        if (p.containsKey("birthday") && !p.get("birthday").isEmpty() && age(p.get("birthday")) < 0) {
            return fail(10001, "生日格式错误");
        }
        user.name = p.getOrDefault("screen_name", user.name);
        user.avatar = avatar == null || avatar.isEmpty() ? user.avatar : avatar;
        user.gender = p.getOrDefault("gender", user.gender);
        user.birthday = p.getOrDefault("birthday", user.birthday);
        user.description = p.getOrDefault("description", user.description);
        user.country = number(p.get("country"), user.country);
        user.province = number(p.get("province"), user.province);
        user.city = number(p.get("city"), user.city);
        user.profileSaved = true;
        return ok(tokens(session, map("uid", user.uid, "user", userJson(user), "show_user_info_form", false)));
    }

    private static Map<String, Object> userJson(User u) {
        return map("screen_name", u.name, "avatar", u.avatar, "phone", u.phone, "gender", u.gender, "birthday", u.birthday,
                "description", u.description, "location", "", "country", u.country, "province", u.province, "city", u.city,
                "country_name", "", "province_name", "", "city_name", "", "age", Math.max(age(u.birthday), 0));
    }

    private static Map<String, Object> tokens(Session s, Map<String, Object> into) {
        into.put("access_token", s.accessToken);
        into.put("refresh_token", s.refreshToken);
        into.put("expires_at", s.expiresAt);
        into.put("refresh_expires_at", s.refreshExpiresAt);
        into.put("refresh_time", s.refreshTime);
        return into;
    }

    private static Session newSession(String uid) {
        Session s = new Session();
        s.uid = uid;
        sessions.put(s.accessToken, s);
        refreshTokens.put(s.refreshToken, s);
        return s;
    }

    private static User userByUid(String uid) {
        for (User u : users.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        throw new IllegalStateException(uid);
    }

    /**
     * Years since a yyyy-MM-dd birthday; 0 when there is none, -1 when it does not parse or lies
     * ahead.
     */
    private static int age(String birthday) {
        if (birthday == null || birthday.isEmpty()) {
            return 0;
        }
        try {
            LocalDate date = LocalDate.parse(birthday);
            return date.isAfter(LocalDate.now()) ? -1 : Period.between(date, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The code drawn in a 3x5 dot font, scaled up, dark on light, as a PNG.
     */
    private static byte[] captchaImage(String code) throws IOException {
        int scale = 6;
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int cx = x / scale - 1, cy = y / scale - 1, digit = cx / 4;
                boolean on = cx >= 0 && cx % 4 < 3 && digit < code.length() && cy >= 0 && cy < 5
                        && DIGITS[code.charAt(digit) - '0'].charAt(cy * 3 + cx % 4) == '1';
                image.setRGB(x, y, on ? 0x203040 : 0xE8EEF4 - random.nextInt(0x101010));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String sign(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest((secret + text).getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok(Object response) {
        return raw(200, null, gson.toJson(map("meta", map("code", 0, "msg", ""), "response", response)).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply fail(int code, String msg) {
        return raw(200, null, gson.toJson(map("meta", map("code", code, "msg", msg))).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply raw(int status, String type, byte[] body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.type = type == null ? reply.type : type;
        reply.body = body;
        return reply;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String phoneKey(String countryCode, String phone) {
        return phone == null || phone.isEmpty() ? null : value(countryCode).replace("+", "") + "-" + phone;
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b, bytes);
    }

    private static String toHex(byte[] b, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }

    private static long now() {
        return millis() / 1000;
    }

    private static long millis() {
        return System.currentTimeMillis() + clock;
    }
}
