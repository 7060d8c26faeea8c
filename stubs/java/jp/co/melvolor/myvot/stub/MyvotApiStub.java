// Stand-in for the app's API server (/myvot/api/v1), which can't be had here.
// Used by the tests and by the start command; keeps all its state in memory.
package jp.co.melvolor.myvot.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyvotApiStub {
    private static final String BASE = "/myvot/api/v1/";
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A member as stored in members.json (snake_case in JSON). */
    static class Member {
        String memberId, email, password, memberStatus, memberRank, point, expiredPoint, expiredPointYmd;
        String nameKanjiLast, nameKanjiFirst, nameKanaLast, nameKanaFirst, zip, birthday, tel;
        Integer sex;
    }

    /** A failed call: answered as status "9" with this error code and message. */
    static class ApiError extends Exception {
        final int httpStatus;
        final String code;

        ApiError(int httpStatus, String code, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
        }

        static ApiError fail(String eCode, String text) {
            return new ApiError(200, "9999", eCode + ":" + text);
        }
    }

    /** An auth_token and when it was issued. */
    static class Token {
        final String value = UUID.randomUUID().toString();
        final long issuedAt = System.currentTimeMillis();
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Member> members = new LinkedHashMap<>();    // by member_id
    private final Map<String, String> apiKeys = new HashMap<>();          // uuid -> api_key
    private final Map<String, Token> tokens = new HashMap<>();            // uuid -> current token
    private final Map<String, String> agreedTerms = new HashMap<>();      // uuid -> terms version
    private final Map<String, String> activationCodes = new HashMap<>();  // lower-cased email -> code
    private final List<String> readings = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Integer> httpErrors = new HashMap<>();      // endpoint -> HTTP status
    private String maintenanceFrom, maintenanceTo, maintenanceReason;
    private String minimumVersion = "1.0.0", latestVersion = "1.0.12";
    private long tokenLifetimeMillis = 30 * 60 * 1000L;
    private String termsVersion = "1";
    private long nextMemberId = 20000000000001L;

    public static MyvotApiStub start(int port) {
        try {
            return new MyvotApiStub(port, System.getProperty("myvot.stub.members", "stubs/members.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MyvotApiStub(int port, String membersFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(membersFile)), StandardCharsets.UTF_8);
        for (Member m : GSON.fromJson(json, Member[].class)) {
            members.put(m.memberId, m);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public synchronized void setMaintenance(String from, String to, String reason) {
        maintenanceFrom = from;
        maintenanceTo = from == null ? null : to;
        maintenanceReason = from == null ? null : reason;
    }

    public synchronized void setVersions(String minimum, String latest) {
        minimumVersion = minimum;
        latestVersion = latest;
    }

    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    public synchronized void setTermsVersion(String version) {
        termsVersion = version;
    }

    public synchronized String activationCode(String email) {
        return email == null ? null : activationCodes.get(email.toLowerCase(Locale.ROOT));
    }

    /** Answers the next call of an endpoint, such as "token/key", with this HTTP error status. */
    public synchronized void failNext(String endpoint, int httpStatus) {
        httpErrors.put(endpoint, httpStatus);
    }

    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized void clearCalls() {
        calls.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int httpStatus = 200;
        JsonObject answer;
        synchronized (this) {
            calls.add(exchange.getRequestMethod() + " " + path);
            try {
                answer = dispatch(path.startsWith(BASE) ? path.substring(BASE.length()) : "", body);
            } catch (ApiError e) {
                httpStatus = e.httpStatus;
                answer = obj("status", "9");
                answer.add("error", obj("code", e.code, "message", e.getMessage()));
            }
        }
        String result = answer.get("status").getAsString();
        if (result.equals("9")) {
            result = answer.getAsJsonObject("error").get("code").getAsString();
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + path + " -> " + result);
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject dispatch(String endpoint, String body) throws ApiError {
        Integer httpError = httpErrors.remove(endpoint);
        if (httpError != null) {
            throw new ApiError(httpError, "9999", "E0000:server error");
        }
        switch (endpoint) {
            case "alive": return obj("status", "1");
            case "service": return service();
            case "appver": return appver(parse(body));
            case "token/key": return tokenKey(parse(body));
            case "token/issue": return tokenIssue(parse(body));
            case "token/update": return tokenUpdate(parse(body));
            case "agreement": return agreement(parse(body));
            case "agreement/register": return agreementRegister(parse(body));
            case "activate": return activate(parse(body));
            case "activate/check": return activateCheck(parse(body));
            case "member/info": return memberInfo(parse(body));
            case "member/update": return memberUpdate(parse(body));
            case "reader": return reader(parse(body));
            default: throw new ApiError(404, "9999", "E0004:not found");
        }
    }

    private JsonObject service() {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        if (maintenanceFrom != null && now.compareTo(maintenanceFrom) >= 0
                && (maintenanceTo == null || now.compareTo(maintenanceTo) < 0)) {
            return obj("status", "0", "from", maintenanceFrom, "to", maintenanceTo, "reason", maintenanceReason);
        }
        return obj("status", "1");
    }

    private JsonObject appver(JsonObject req) throws ApiError {
        String version = required(req, "version");
        if (compareVersions(version, minimumVersion) < 0) return obj("status", "0");
        if (compareVersions(version, latestVersion) < 0) return obj("status", "2");
        return obj("status", "1");
    }

    private JsonObject tokenKey(JsonObject req) throws ApiError {
        String apiKey = UUID.randomUUID().toString();
        apiKeys.put(required(req, "uuid"), apiKey);
        return obj("status", "1", "api_key", apiKey);
    }

    private JsonObject tokenIssue(JsonObject req) throws ApiError {
        return newToken(checkApiKey(req));
    }

    private JsonObject tokenUpdate(JsonObject req) throws ApiError {
        String uuid = checkApiKey(req);
        Token old = tokens.get(uuid);
        if (old == null || !old.value.equals(str(req, "auth_token"))) {
            throw ApiError.fail("E0004", "unknown auth_token");
        }
        return newToken(uuid);
    }

    private JsonObject newToken(String uuid) {
        Token token = new Token();
        tokens.put(uuid, token);
        return obj("status", "1", "auth_token", token.value);
    }

    private JsonObject agreement(JsonObject req) throws ApiError {
        String uuid = checkToken(req);
        String status = termsVersion.equals(agreedTerms.get(uuid)) ? "1" : "0";
        return obj("status", status, "contents", "https://www.service.example/terms/" + termsVersion);
    }

    private JsonObject agreementRegister(JsonObject req) throws ApiError {
        agreedTerms.put(checkToken(req), termsVersion);
        return obj("status", "1");
    }

    private JsonObject activate(JsonObject req) throws ApiError {
        checkToken(req);
        String email = required(req, "email").toLowerCase(Locale.ROOT);
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        activationCodes.put(email, code);
        System.out.println("[stub] activation code for " + email + ": " + code);
        return obj("status", "1", "id", UUID.randomUUID().toString());
    }

    private JsonObject activateCheck(JsonObject req) throws ApiError {
        checkToken(req);
        String email = str(req, "email");
        String code = email == null ? null : activationCodes.get(email.toLowerCase(Locale.ROOT));
        if (code == null || !code.equals(str(req, "passCode"))) {
            throw ApiError.fail("E0132", "wrong activation code");
        }
        return obj("status", "1");
    }

    private JsonObject memberInfo(JsonObject req) throws ApiError {
        checkToken(req);
        String email = str(req, "email");
        String memberId = str(req, "member_id");
        if (email != null) {
            Member m = findByEmail(email);
            if (m == null || m.password == null || !m.password.equals(str(req, "password"))) {
                throw ApiError.fail("E0132", "wrong email or password");
            }
            return memberData(m);
        }
        if (memberId == null) throw ApiError.fail("E0004", "member_id or email is required");
        Member m = members.get(memberId);
        return m != null ? memberData(m) : obj("status", "1", "member_id", memberId, "member_status", "10");
    }

    private JsonObject memberUpdate(JsonObject req) throws ApiError {
        checkToken(req);
        String email = required(req, "email").toLowerCase(Locale.ROOT);
        String password = required(req, "password");
        String memberId = str(req, "member_id");
        String sex = str(req, "sex");
        Member owner = findByEmail(email);
        if (owner != null && !owner.memberId.equals(memberId)) {
            throw ApiError.fail("E0133", "email already used");
        }
        Member m = memberId == null ? null : members.get(memberId);
        if (m == null) {
            m = new Member();
            m.memberId = memberId != null ? memberId : newMemberId();
            m.memberRank = "1";
            m.point = "0";
        }
        try {
            m.sex = sex == null ? null : Integer.valueOf(sex);
        } catch (NumberFormatException e) {
            throw ApiError.fail("E0004", "sex must be a number");
        }
        m.memberStatus = "00";
        m.email = email;
        m.password = password;
        m.nameKanjiLast = str(req, "name_kanji_last");
        m.nameKanjiFirst = str(req, "name_kanji_first");
        m.nameKanaLast = str(req, "name_kana_last");
        m.nameKanaFirst = str(req, "name_kana_first");
        m.zip = str(req, "zip");
        m.birthday = str(req, "birthday");
        m.tel = str(req, "tel");
        members.put(m.memberId, m);
        return obj("status", "1", "member_id", m.memberId);
    }

    private JsonObject reader(JsonObject req) throws ApiError {
        checkToken(req);
        readings.add(required(req, "barcode"));
        return obj("status", "1");
    }

    /** Returns the uuid if its api_key matches the stored one. */
    private String checkApiKey(JsonObject req) throws ApiError {
        String uuid = required(req, "uuid");
        if (!required(req, "api_key").equals(apiKeys.get(uuid))) {
            throw ApiError.fail("E0004", "unknown api_key");
        }
        return uuid;
    }

    /** Returns the uuid if auth_token is its current, unexpired token. */
    private String checkToken(JsonObject req) throws ApiError {
        String uuid = str(req, "uuid");
        Token token = uuid == null ? null : tokens.get(uuid);
        if (token == null || !token.value.equals(str(req, "auth_token"))
                || System.currentTimeMillis() - token.issuedAt >= tokenLifetimeMillis) {
            throw new ApiError(200, "1002", "invalid auth_token");
        }
        return uuid;
    }

    private Member findByEmail(String email) {
        for (Member m : members.values()) {
            if (email.equalsIgnoreCase(m.email)) return m;
        }
        return null;
    }

    private String newMemberId() {
        while (members.containsKey(String.valueOf(nextMemberId))) nextMemberId++;
        return String.valueOf(nextMemberId++);
    }

    private static JsonObject memberData(Member m) {
        return obj("status", "1", "member_id", m.memberId, "email", m.email, "member_status", m.memberStatus,
                "member_rank", m.memberRank, "point", m.point, "expired_point", m.expiredPoint,
                "expired_point_ymd", m.expiredPointYmd);
    }

    /** Compares dotted numeric versions; missing parts count as 0. */
    private static int compareVersions(String a, String b) throws ApiError {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            try {
                int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
                if (d != 0) return d;
            } catch (NumberFormatException e) {
                throw ApiError.fail("E0004", "bad version");
            }
        }
        return 0;
    }

    private static JsonObject parse(String body) throws ApiError {
        try {
            JsonElement json = GSON.fromJson(body, JsonElement.class);
            if (json != null && json.isJsonObject()) return json.getAsJsonObject();
        } catch (JsonParseException e) {
            // not JSON: answered as a bad request below
        }
        throw ApiError.fail("E0004", "missing or malformed body");
    }

    /** A string field, or null when missing, null or empty. */
    private static String str(JsonObject req, String name) throws ApiError {
        JsonElement value = req.get(name);
        if (value == null || value.isJsonNull()) return null;
        if (!value.isJsonPrimitive()) throw ApiError.fail("E0004", name + " must be a value");
        String s = value.getAsString();
        return s.isEmpty() ? null : s;
    }

    private static String required(JsonObject req, String name) throws ApiError {
        String s = str(req, name);
        if (s == null) throw ApiError.fail("E0004", name + " is required");
        return s;
    }

    /** A JSON object from name/value pairs, leaving out null values. */
    private static JsonObject obj(String... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) o.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return o;
    }
}
