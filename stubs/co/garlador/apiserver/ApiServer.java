/*
 * Stand-in for the Garlador API server (https://api.sdk.example), which cannot be had here: a small
 * working replacement on 127.0.0.1 (JDK com.sun.net.httpserver, any free port) that keeps its data in
 * memory. Point the SDK at it with GarladorConfig's API base URL setting (url()).
 *
 * Every request must carry a Hawk Authorization header made with a key added through addKey(key)
 * ("domain.appId.hawkId.secret"): the mac, the payload hash when one is sent, and the timestamp are
 * checked. The SDK signs the port as 443 (its API is served over HTTPS), so the normalized string
 * here takes 443 too. A timestamp more than 60 s off gets 401 with a Hawk challenge
 * (WWW-Authenticate: Hawk ts="now", tsm="...", error="Stale timestamp"). The ext field is the
 * client's install id; each install is given a user id of 8 characters.
 *
 * POST /events                                  stores the events; a "referralCode" in an event (or
 *                                               its detail) records an opened share: the sharer gets
 *                                               a sent-share-opened notification, the opener a
 *                                               received-share-opened one. Answers {"referralCode":
 *                                               userId, "notifications": [...]} (none when
 *                                               ?includeNotifications=false).
 * GET  /apps/{appId}/share-behaviors/android    {"data": behaviors(appId)}, max-age one hour.
 * POST /shares                                  {"data": share}: stores the share under its referral
 *                                               code (the sender's user id + share id) and answers it
 *                                               with that code as "id".
 * GET  /shares/{referralCode}                   {"data": share}, or 404.
 * POST /shares/{shareId}/media                  stores the body (any content type) for that share.
 * POST /issues                                  stores the debug report.
 * Readers for tests: events(), shares(), media(), issues(), userIdFor(ext).
 */
package co.garlador.apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer implements AutoCloseable {
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern BEHAVIORS = Pattern.compile("/apps/([^/]+)/share-behaviors/android");
    private static final Pattern SHARE = Pattern.compile("/shares/([^/]+)");
    private static final Pattern MEDIA = Pattern.compile("/shares/([^/]+)/media");
    private static final long MAX_SKEW_SECONDS = 60;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /** Hawk id -> {appId, secret}. */
    private final Map<String, String[]> keys = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> notifications = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> behaviors = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final List<Map<String, Object>> issues = new ArrayList<>();

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Accepts requests signed with this key ("domain.appId.hawkId.secret"). */
    public synchronized ApiServer addKey(String apiKey) {
        String[] parts = apiKey.split("\\.");
        keys.put(parts[2], new String[]{parts[1], parts[3]});
        return this;
    }

    public synchronized List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<Map<String, Object>> shares() {
        return new ArrayList<>(shares.values());
    }

    public synchronized Map<String, byte[]> media() {
        return new HashMap<>(media);
    }

    public synchronized List<Map<String, Object>> issues() {
        return new ArrayList<>(issues);
    }

    /** The share behaviours served to the app; a test may add to them. */
    public synchronized List<Map<String, Object>> behaviors(String appId) {
        return behaviors.computeIfAbsent(appId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public synchronized String userIdFor(String ext) {
        return userIds.computeIfAbsent(ext, k -> randomId(8));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> hawk = authenticate(exchange, body);
            if (hawk == null) {
                return;
            }
            String user = userIdFor(hawk.getOrDefault("ext", ""));
            String appId = keys.get(hawk.get("id"))[0];
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ("POST".equals(method) && "/events".equals(path)) {
                postEvents(exchange, user, body);
            } else if ("GET".equals(method) && (m = BEHAVIORS.matcher(path)).matches()) {
                if (!m.group(1).equals(appId)) {
                    send(exchange, 404, null);
                    return;
                }
                exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
                send(exchange, 200, Collections.singletonMap("data", behaviors(appId)));
            } else if ("POST".equals(method) && "/shares".equals(path)) {
                Map<String, Object> share = map(map(json(body)).get("data"));
                Object shareId = share.remove("shareId");
                String code = user + (shareId != null ? shareId : String.valueOf(share.get("id")).substring(8));
                share.put("id", code);
                share.put("isSubmitted", true);
                shares.put(code, share);
                send(exchange, 200, Collections.singletonMap("data", share));
            } else if ("GET".equals(method) && (m = SHARE.matcher(path)).matches()) {
                Map<String, Object> share = shares.get(m.group(1));
                send(exchange, share == null ? 404 : 200, share == null ? null : Collections.singletonMap("data", share));
            } else if ("POST".equals(method) && (m = MEDIA.matcher(path)).matches()) {
                media.put(m.group(1), body);
                Map<String, Object> answer = new HashMap<>();
                answer.put("shareId", m.group(1));
                answer.put("size", body.length);
                send(exchange, 201, Collections.singletonMap("data", answer));
            } else if ("POST".equals(method) && "/issues".equals(path)) {
                issues.add(map(json(body)));
                send(exchange, 201, Collections.singletonMap("data", Collections.singletonMap("id", issues.size())));
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, Collections.singletonMap("error", String.valueOf(e)));
        }
    }

    private void postEvents(HttpExchange exchange, String user, byte[] body) throws IOException {
        Object data = map(json(body)).get("data");
        for (Object item : data instanceof List ? (List<?>) data : Collections.emptyList()) {
            Map<String, Object> event = map(item);
            boolean firstSession = events.stream().noneMatch(e -> user.equals(e.get("userId")));
            event.put("userId", user);
            events.add(event);
            Object code = event.get("referralCode");
            if (code == null && event.get("detail") instanceof Map) {
                code = map(event.get("detail")).get("referralCode");
            }
            if (code instanceof String && ((String) code).length() > 8 && !((String) code).startsWith(user)) {
                String sharer = ((String) code).substring(0, 8);
                Map<String, Object> share = shares.get(code);
                notify(sharer, "sent-share-opened", "receiverUserId", user, share, firstSession);
                notify(user, "received-share-opened", "senderUserId", sharer, share, firstSession);
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("referralCode", user);
        String query = exchange.getRequestURI().getQuery();
        boolean include = query == null || !query.contains("includeNotifications=false");
        List<Map<String, Object>> pending = include ? notifications.remove(user) : null;
        answer.put("notifications", pending == null ? Collections.emptyList() : pending);
        send(exchange, 200, answer);
    }

    private void notify(String user, String type, String otherKey, String other, Map<String, Object> share, boolean firstSession) {
        Map<String, Object> n = new HashMap<>();
        n.put("type", type);
        n.put(otherKey, other);
        n.put("isFirstSession", firstSession);
        n.put("createdAt", String.format(Locale.ENGLISH, "%tFT%<tT.%<tLZ", ZonedDateTime.now(ZoneOffset.UTC)));
        if (share != null) {
            n.put("share", share);
        }
        notifications.computeIfAbsent(user, k -> new ArrayList<>()).add(n);
    }

    /**
     * Checks the Hawk header; answers 401 and returns null when it does not hold.
     */
    private Map<String, String> authenticate(HttpExchange exchange, byte[] body) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Hawk ")) {
            return unauthorized(exchange, "Hawk");
        }
        Map<String, String> hawk = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(header);
        while (m.find()) {
            hawk.put(m.group(1), m.group(2));
        }
        String[] key = keys.get(hawk.get("id"));
        if (key == null || hawk.get("ts") == null || hawk.get("nonce") == null || hawk.get("mac") == null) {
            return unauthorized(exchange, "Hawk error=\"Unknown credentials\"");
        }
        String hash = hawk.get("hash");
        if (hash != null) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.writeBytes(("hawk.1.payload\n" + type + "\n").getBytes(StandardCharsets.UTF_8));
            payload.writeBytes(body);
            payload.writeBytes("\n".getBytes(StandardCharsets.UTF_8));
            if (!hash.equals(base64(sha256(payload.toByteArray())))) {
                return unauthorized(exchange, "Hawk error=\"Bad payload hash\"");
            }
        }
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ENGLISH);
        String normalized = "hawk.1.header\n" + hawk.get("ts") + "\n" + hawk.get("nonce") + "\n"
                + exchange.getRequestMethod().toUpperCase(Locale.ENGLISH) + "\n"
                + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + "\n"
                + host + "\n443\n" + (hash != null ? hash : "") + "\n" + hawk.getOrDefault("ext", "") + "\n";
        if (!MessageDigest.isEqual(hmac(key[1], normalized).getBytes(StandardCharsets.UTF_8), hawk.get("mac").getBytes(StandardCharsets.UTF_8))) {
            return unauthorized(exchange, "Hawk error=\"Bad mac\"");
        }
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - Long.parseLong(hawk.get("ts"))) > MAX_SKEW_SECONDS) {
            String tsm = hmac(key[1], "hawk.1.ts\n" + now + "\n");
            return unauthorized(exchange, "Hawk ts=\"" + now + "\", tsm=\"" + tsm + "\", error=\"Stale timestamp\"");
        }
        return hawk;
    }

    private Map<String, String> unauthorized(HttpExchange exchange, String challenge) throws IOException {
        exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
        send(exchange, 401, Collections.singletonMap("error", "Unauthorized"));
        return null;
    }

    private void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.garlador.v2+json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object json(byte[] body) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), Object.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Expected a JSON object");
        }
        return (Map<String, Object>) value;
    }

    private static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return base64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private String randomId(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return id.toString();
    }
}
