package com.teltatec.robotto.adapter.idp.pingidsdk;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

import standin.HostStandIn;
import standin.PingIDSdkServiceStandIn;

/**
 * The stand-in service and host, started once from the shipped settings for every test in this
 * JVM, since the adapter's handlers are static. A push waits two seconds here.
 */
final class StandIns {

    static String host;
    static String service;
    private static JSONObject serviceSettings;
    private static PingIDSdkServiceStandIn serviceStandIn;

    @SuppressWarnings("unchecked")
    static synchronized void start() throws Exception {
        if (host == null) {
            serviceSettings = PingIDSdkServiceStandIn.readJson("stubs/pingidsdk-service.json");
            serviceSettings.put("port", 0);
            serviceSettings.put("pushWaitSeconds", 2);
            serviceStandIn = PingIDSdkServiceStandIn.start(serviceSettings);
            serviceSettings.put("port", serviceStandIn.getPort());
            service = "http://127.0.0.1:" + serviceStandIn.getPort();
            HostStandIn.start(hostSettings());
            host = MgmtFactory.getLocalSettingsManager().getLocalSettings().getBaseUrl();
        }
    }

    /** Restarts the service on its port, so it forgets every push. */
    static synchronized void restartService() throws Exception {
        serviceStandIn.stop();
        serviceStandIn = PingIDSdkServiceStandIn.start(serviceSettings);
    }

    /** The shipped host settings on a free port, pointed at the service. */
    @SuppressWarnings("unchecked")
    static JSONObject hostSettings() throws Exception {
        JSONObject settings = PingIDSdkServiceStandIn.readJson("stubs/host-settings.json");
        settings.put("port", 0);
        adapterFields(settings).put("PingID SDK URL", service + "/pingid");
        return settings;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> adapterFields(JSONObject settings) {
        return (Map<String, Object>) settings.get("adapter");
    }

    /** A browser of its own, keeping its session cookie. */
    static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<String> send(HttpClient client, String method, String url, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static JSONObject json(HttpResponse<String> response) throws Exception {
        return (JSONObject) new JSONParser().parse(response.body());
    }

    /** What the user's phone shows of the latest unanswered push. */
    static JSONObject push(String user) throws Exception {
        return json(send(browser(), "GET", service + "/device/" + user, null));
    }

    static void answer(String user, String decision) throws Exception {
        send(browser(), "POST", service + "/device/" + user, "decision=" + decision);
    }
}
