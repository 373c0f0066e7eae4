// Stand-in for the PingID SDK service, which commands users' devices and can't be had here: an
// in-memory HTTP server on 127.0.0.1 that answers the requests PingIDSdkHelper sends, with the
// phone's side at /device/{user} for a person or a test.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PingIDSdkServiceStandIn {

    private static final Pattern AUTHENTICATIONS = Pattern.compile(
            ".*/v1/accounts/([^/]+)/applications/([^/]+)/users/([^/]+)/authentications(?:/([^/]+))?");

    /** An authentication: answered at once for a payload, else a push waiting for the device. */
    private static class Push {
        final String id = UUID.randomUUID().toString();
        final String user;
        final JSONObject request;
        final long expiresAt;
        volatile String answer;

        Push(String user, JSONObject request, long expiresAt) {
            this.user = user;
            this.request = request;
            this.expiresAt = expiresAt;
        }

        String status() {
            if (answer != null) {
                return answer;
            }
            return System.currentTimeMillis() > expiresAt ? "TIMEOUT" : "IN_PROGRESS";
        }
    }

    private final JSONObject settings;
    private final Map<String, Push> pushes = new ConcurrentHashMap<String, Push>();
    private final HttpServer server;

    private PingIDSdkServiceStandIn(JSONObject settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", ((Number) settings.get("port")).intValue()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the service from its settings: port, accountId, appId, apiKey, token, devices
     * (user -> the payload that user's app sends) and pushWaitSeconds.
     */
    public static PingIDSdkServiceStandIn start(JSONObject settings) throws IOException {
        return new PingIDSdkServiceStandIn(settings);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        PingIDSdkServiceStandIn service = start(readJson(args.length > 0 ? args[0] : "stubs/pingidsdk-service.json"));
        System.out.println("PingID SDK service stand-in on http://127.0.0.1:" + service.getPort());
    }

    public static JSONObject readJson(String file) throws Exception {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.startsWith("/device/")) {
                device(exchange, path.substring("/device/".length()), post, body);
                return;
            }
            Matcher m = AUTHENTICATIONS.matcher(path);
            if (!m.matches()) {
                answer(exchange, 404, error("No such resource"));
            } else if (!m.group(1).equals(settings.get("accountId")) || !m.group(2).equals(settings.get("appId"))
                    || !signedByAccount(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, error("Unauthorized"));
            } else if (post && m.group(4) == null) {
                answer(exchange, 200, create(m.group(3), (JSONObject) new JSONParser().parse(body)));
            } else if (!post && m.group(4) != null) {
                Push push = pushes.get(m.group(4));
                if (push == null || !push.user.equals(m.group(3))) {
                    answer(exchange, 404, error("No such authentication"));
                } else {
                    answer(exchange, 200, describe(push));
                }
            } else {
                answer(exchange, 405, error("Method not allowed"));
            }
        } catch (Exception e) {
            answer(exchange, 400, error(String.valueOf(e)));
        }
    }

    private JSONObject create(String user, JSONObject request) {
        long wait = ((Number) settings.get("pushWaitSeconds")).longValue() * 1000;
        Push push = new Push(user, request, System.currentTimeMillis() + wait);
        Object payload = request.get("payload");
        if (payload != null) {
            Object devicePayload = ((Map<?, ?>) settings.get("devices")).get(user);
            // An authentication that carries a payload is settled at once, by plain equality with
            // the fixed string configured for that user under devices. The real service instead
            // checks the payload that the mobile SDK produced on the device.
            push.answer = payload.equals(devicePayload) ? "APPROVED" : "REJECTED";
        } else {
            // No notification reaches any device. The push is only printed to standard output,
            // with the curl command that answers it. The real service delivers it to the user's
            // paired device.
            System.out.printf("%n[%s's phone] %s%n  %s%n  %s%n  answer: curl -d decision=approve http://127.0.0.1:%d/device/%s%n",
                    user, request.get("pushMessageTitle"), request.get("pushMessageBody"),
                    request.get("clientContext"), getPort(), user);
        }
        pushes.put(push.id, push);
        return describe(push);
    }

    /** GET shows the user's latest unanswered push; POST decision=approve|reject answers it. */
    private void device(HttpExchange exchange, String user, boolean post, String body) throws IOException {
        Push latest = null;
        for (Push push : pushes.values()) {
            if (push.user.equals(user) && "IN_PROGRESS".equals(push.status())
                    && (latest == null || push.expiresAt > latest.expiresAt)) {
                latest = push;
            }
        }
        if (latest == null) {
            answer(exchange, 404, error("No push waits for " + user));
        } else if (!post) {
            JSONObject shown = describe(latest);
            shown.put("title", latest.request.get("pushMessageTitle"));
            shown.put("body", latest.request.get("pushMessageBody"));
            shown.put("clientContext", latest.request.get("clientContext"));
            answer(exchange, 200, shown);
        } else {
            String decision = URLDecoder.decode(body, StandardCharsets.UTF_8);
            if (!decision.equals("decision=approve") && !decision.equals("decision=reject")) {
                answer(exchange, 400, error("Send decision=approve or decision=reject"));
                return;
            }
            latest.answer = decision.endsWith("approve") ? "APPROVED" : "REJECTED";
            answer(exchange, 200, describe(latest));
        }
    }

    /** Checks the PINGID-HMAC JWS: signed HS256 with the API key and naming the account's token. */
    private boolean signedByAccount(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("PINGID-HMAC=")) {
            return false;
        }
        String[] parts = authorization.substring("PINGID-HMAC=".length()).split("\\.");
        if (parts.length != 3) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(((String) settings.get("apiKey")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        JSONObject header = (JSONObject) new JSONParser().parse(
                new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
        return MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))
                && settings.get("token").equals(header.get("token"));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject describe(Push push) {
        JSONObject json = new JSONObject();
        json.put("id", push.id);
        json.put("status", push.status());
        return json;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        json.put("error", message);
        return json;
    }

    private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
