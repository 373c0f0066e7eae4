/*
 * Calls the PingID SDK REST service to create an authentication for a user and to read its status
 * back. authenticate drops null fields from its JSON body and POSTs it to the user's
 * authentications path, and getAuthenticationStatus GETs one authentication below that same path.
 * Both go through send, which puts a signature over the body into the Authorization header and
 * opens an HTTP client for that one call. send turns a non-2xx code, an I/O or parse fault, or an
 * answer that is not a JSON object into PIngIDSdkException. The account, key, token and
 * application values are set once and shared by every call.
 */
package com.teltatec.robotto.adapter.idp.pingidsdk;

import com.teltatec.robotto.adapter.idp.pingidsdk.api.Authentication;
import com.teltatec.robotto.adapter.idp.pingidsdk.api.AuthenticationStatus;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * REST client of the PingID SDK service. Every request proves the account with a compact JWS,
 * signed HS256 with the API key, whose payload is the request body.
 */
public class PingIDSdkHelper {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Base URL; paths that start with a slash are appended to it as they are, so a trailing slash
     * here gives a doubled one.
     */
    private final String url;
    private final String accountId;
    /**
     * Its UTF-8 bytes are the HMAC-SHA256 key in sign; it is not decoded first.
     */
    private final String apiKey;
    /**
     * Goes into the signed header beside the account id; it is not part of the key.
     */
    private final String token;
    private final String appId;

    public PingIDSdkHelper(String url, String accountId, String apiKey, String token, String appId) {
        this.url = url;
        this.accountId = accountId;
        this.apiKey = apiKey;
        this.token = token;
        this.appId = appId;
    }

    /**
     * Creates an authentication for the user. With a payload from the user's app the service
     * answers at once; without one it pushes to the user's device and answers IN_PROGRESS.
     * Null fields are left out of the request.
     */
    @SuppressWarnings("unchecked")
    public Authentication authenticate(String userName, String payload, String deviceId, String pushMessageTitle,
                                       String pushMessageBody, String clientContext) throws PIngIDSdkException {
        JSONObject body = new JSONObject();
        body.put("payload", payload);
        body.put("deviceId", deviceId);
        body.put("pushMessageTitle", pushMessageTitle);
        body.put("pushMessageBody", pushMessageBody);
        body.put("clientContext", clientContext);
        // JSONObject is a map, so removing null values removes those keys: with only a payload
        // given, the body is {"payload":"..."}.
        body.values().removeIf(value -> value == null);

        JSONObject answer = send("POST", authenticationsPath(userName), body);
        try {
            // A missing id or status throws from field. A status outside the enum, say "PENDING",
            // makes valueOf throw IllegalArgumentException, which is rethrown with the whole
            // answer.
            return new Authentication(field(answer, "id"), AuthenticationStatus.valueOf(field(answer, "status")));
        } catch (IllegalArgumentException e) {
            throw new PIngIDSdkException("Unknown authentication status: " + answer, e);
        }
    }

    /**
     * Sends a push to the user's device and returns the authentication that waits for its answer.
     */
    public Authentication startAuthenticateWithPingIDSdk(String userName, String payload, String deviceId,
                                                         String pushMessageTitle, String pushMessageBody,
                                                         String clientContext) throws PIngIDSdkException {
        // Passes every argument on unchanged, so it behaves exactly as authenticate does, a
        // non-null payload included.
        return authenticate(userName, payload, deviceId, pushMessageTitle, pushMessageBody, clientContext);
    }

    /**
     * Returns the status of the authentication as the service gives it.
     */
    public String getAuthenticationStatus(String userName, String authenticationId) throws PIngIDSdkException {
        // A null body makes send sign "{}" and attach no entity; the id is encoded as a single
        // path segment.
        return field(send("GET", authenticationsPath(userName) + "/" + encode(authenticationId), null), "status");
    }

    private String authenticationsPath(String userName) {
        // For account demo-account, app demo-app and user alice this gives
        // /v1/accounts/demo-account/applications/demo-app/users/alice/authentications.
        return String.format("/v1/accounts/%s/applications/%s/users/%s/authentications",
                encode(accountId), encode(appId), encode(userName));
    }

    /**
     * URLEncoder encodes for forms, turning a space into + and a literal + into %2B, so swapping +
     * for %20 changes only the spaces: "a b+c" gives "a%20b%2Bc". A slash becomes %2F, so a value
     * stays one segment, and null becomes the text "null".
     */
    private static String encode(String segment) {
        return URLEncoder.encode(String.valueOf(segment), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * A key that is absent and one that holds JSON null both throw, quoting the whole answer;
     * other values, numbers too, come back as their toString.
     */
    private static String field(JSONObject answer, String name) throws PIngIDSdkException {
        Object value = answer.get(name);
        if (value == null) {
            throw new PIngIDSdkException(String.format("The answer holds no %s: %s", name, answer));
        }
        return value.toString();
    }

    private JSONObject send(String method, String path, JSONObject body) throws PIngIDSdkException {
        // With no body the signed content is "{}", and that text is signed even though no entity
        // is sent.
        String content = body == null ? "{}" : body.toJSONString();
        RequestBuilder request = RequestBuilder.create(method).setUri(url + path)
                .addHeader("Authorization", "PINGID-HMAC=" + sign(content));
        if (body != null) {
            request.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
        }
        log.debug(String.format("PingID SDK %s %s", method, path));
        // A new client per call; try-with-resources closes it and the response even when an
        // exception leaves the block.
        try (CloseableHttpClient httpclient = HttpClients.createDefault();
             CloseableHttpResponse response = httpclient.execute(request.build())) {
            int code = response.getStatusLine().getStatusCode();
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // PIngIDSdkException is not in the catch list below, so this one leaves unwrapped, its
            // message carrying the code and the body.
            if (code < 200 || code > 299) {
                throw new PIngIDSdkException(String.format("PingID SDK answered HTTP %d: %s", code, answer));
            }
            // A JSON array or scalar answer fails this cast with ClassCastException, which the
            // catch wraps.
            return (JSONObject) new JSONParser().parse(answer);
        } catch (IOException | ParseException | ClassCastException e) {
            throw new PIngIDSdkException(String.format("PingID SDK %s %s failed: %s", method, path, e), e);
        }
    }

    @SuppressWarnings("unchecked")
    private String sign(String content) throws PIngIDSdkException {
        JSONObject header = new JSONObject();
        header.put("alg", "HS256");
        header.put("account_id", accountId);
        header.put("token", token);
        // The JWS compact form uses base64url without padding for each of its parts.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signingInput = base64.encodeToString(header.toJSONString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(content.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The third part is the HMAC-SHA256 of the text header.payload exactly as built above,
            // joined after a second dot to give the three-part token.
            return signingInput + "." + base64.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Mac raises this for an unknown algorithm or a key it refuses.
            throw new PIngIDSdkException("Could not sign the request", e);
        }
    }
}
