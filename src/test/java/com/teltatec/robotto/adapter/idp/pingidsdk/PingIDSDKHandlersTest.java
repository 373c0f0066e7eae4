package com.teltatec.robotto.adapter.idp.pingidsdk;

import static com.teltatec.robotto.adapter.idp.pingidsdk.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The handlers for the user's app: payload authentication and the approval API, and the
 * PingID SDK client they rest on.
 */
class PingIDSDKHandlersTest {

    private static final String ALICE = "token=alice-access-token&payload=alice-device-payload";

    @BeforeAll
    static void startStandIns() throws Exception {
        start();
    }

    @Test
    void payloadAuthenticationAnswersTheTokensUser() throws Exception {
        HttpResponse<String> response = send(browser(), "POST", host + "/ext/PIDSDKAuthenticate", ALICE);
        assertEquals(200, response.statusCode());
        assertEquals("alice", json(response).get("username"));
    }

    @Test
    void approvalApiPushesTheTransactionAndAnswersItsStatus() throws Exception {
        String form = "token=bob-access-token&payload=bob-device-payload";
        // The message string decodes to Send 50 to "Ann", which comes back unchanged as msg in the
        // push's clientContext.
        JSONObject created = json(send(browser(), "POST", host + "/ext/PIDSDKApprove",
                form + "&txType=transfer&messageString=Send%2050%20to%20%22Ann%22&txRef=T-1"));
        // Reads bob's latest unanswered push, whose id must be the authnID the handler returned.
        JSONObject push = push("bob");
        assertEquals(created.get("authnID"), push.get("id"));
        assertEquals("Transaction Approval Message. Ref: T-1", push.get("body"));
        JSONObject context = (JSONObject) new JSONParser().parse((String) push.get("clientContext"));
        assertEquals("Send 50 to \"Ann\"", context.get("msg"));

        // The status query repeats the token and payload in the query string beside the authnID.
        String status = host + "/ext/PIDSDKApprove?" + form + "&authnID=" + created.get("authnID");
        // Before the device answers, the service still reports IN_PROGRESS; after answer("bob",
        // "approve") it reports APPROVED.
        assertEquals("IN_PROGRESS", json(send(browser(), "GET", status, null)).get("status"));
        answer("bob", "approve");
        assertEquals("APPROVED", json(send(browser(), "GET", status, null)).get("status"));
    }

    @Test
    void handlersRefuseWhatTheyCannotVouchFor() throws Exception {
        String payload = host + "/ext/PIDSDKAuthenticate";
        // A payload that belongs to another user, an unknown token, and a GET are each refused
        // with 400 by the payload handler.
        assertEquals(400, send(browser(), "POST", payload, "token=alice-access-token&payload=bob-device-payload").statusCode());
        assertEquals(400, send(browser(), "POST", payload, "token=unknown&payload=alice-device-payload").statusCode());
        assertEquals(400, send(browser(), "GET", payload + "?" + ALICE, null).statusCode());

        String approve = host + "/ext/PIDSDKApprove";
        // The approval handler answers 401 where the token, payload or authnID cannot be matched,
        // 400 for a method it does not serve, and HostStandIn answers 404 for an unregistered /ext
        // path.
        assertEquals(401, send(browser(), "POST", approve, "token=alice-access-token&payload=wrong").statusCode());
        assertEquals(401, send(browser(), "POST", approve, "token=unknown&payload=alice-device-payload").statusCode());
        assertEquals(401, send(browser(), "GET", approve + "?" + ALICE + "&authnID=unknown", null).statusCode());
        assertEquals(400, send(browser(), "PUT", approve, ALICE).statusCode());
        assertEquals(404, send(browser(), "GET", host + "/ext/Unknown", null).statusCode());
    }

    @Test
    void clientThrowsOnRefusedCalls() throws Exception {
        String url = service + "/pingid";
        // A wrong API key gives a signature the service refuses; send puts the HTTP code into the
        // message, which is why "401" is looked for.
        PingIDSdkHelper wrongKey = new PingIDSdkHelper(url, "demo-account", "other-key", "demo-token", "demo-app");
        PIngIDSdkException refused = assertThrows(PIngIDSdkException.class,
                () -> wrongKey.authenticate("alice", "alice-device-payload", null, null, null, null));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());

        PingIDSdkHelper helper = new PingIDSdkHelper(url, "demo-account", "demo-api-key", "demo-token", "demo-app");
        // An unknown authentication id gets a non-2xx answer, which send turns into the exception.
        assertThrows(PIngIDSdkException.class, () -> helper.getAuthenticationStatus("alice", "unknown"));
        PingIDSdkHelper noService = new PingIDSdkHelper("http://127.0.0.1:1", "demo-account", "demo-api-key", "demo-token", "demo-app");
        // Assumes nothing listens on loopback port 1, so the connection fails with an IOException
        // that send wraps.
        assertThrows(PIngIDSdkException.class, () -> noService.getAuthenticationStatus("alice", "unknown"));
    }
}
