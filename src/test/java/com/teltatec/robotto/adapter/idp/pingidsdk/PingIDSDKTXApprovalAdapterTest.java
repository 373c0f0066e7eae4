package com.teltatec.robotto.adapter.idp.pingidsdk;

import static com.teltatec.robotto.adapter.idp.pingidsdk.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-on through the stand-in host: push, wait page, status poll and resume.
 */
class PingIDSDKTXApprovalAdapterTest {

    @BeforeAll
    static void startStandIns() throws Exception {
        start();
    }

    /**
     * Asserts the adapter answered with the wait page, that is, the sign-on is still in progress,
     * and returns its HTML.
     */
    private static String startSignOn(HttpClient browser, String query) throws Exception {
        String page = send(browser, "GET", host + "/idp/startSSO?" + query, null).body();
        assertTrue(page.contains("/ext/PIDSDKTXStatus"), page);
        return page;
    }

    /**
     * Fails in json if the answer is the wait page rather than JSON, so call it only once a result
     * is expected.
     */
    private static JSONObject resume(HttpClient browser) throws Exception {
        return json(send(browser, "GET", host + "/idp/resumeSSO", null));
    }

    @Test
    void approvedSignOnSucceedsWithItsAttributes() throws Exception {
        // A browser of its own keeps its own session cookie, and with it its own sign-on state.
        HttpClient browser = browser();
        // amount and payee reach the adapter as chained attributes and go into the pushed message.
        String page = startSignOn(browser, "username=alice&amount=10&payee=Bob");
        JSONObject push = push("alice");
        String context = (String) push.get("clientContext");
        // The msgHash sent to the device must also show on the wait page and come back as the
        // message_hash attribute.
        String txRef = (String) ((JSONObject) new JSONParser().parse(context)).get("msgHash");
        assertTrue(page.contains(txRef));
        answer("alice", "approve");

        JSONObject result = resume(browser);
        assertEquals("SUCCESS", result.get("status"));
        Map<?, ?> attributes = (Map<?, ?>) result.get("attributes");
        assertEquals("alice", attributes.get("username"));
        assertEquals(push.get("id"), attributes.get("notification_id"));
        assertEquals("APPROVED", attributes.get("notification_result"));
        assertEquals(txRef, attributes.get("message_hash"));
        // The chained amount is handed back among the result's attributes as the string "10".
        assertEquals("10", attributes.get("amount"));
    }

    @Test
    void rejectedSignOnFails() throws Exception {
        HttpClient browser = browser();
        startSignOn(browser, "username=frank");
        answer("frank", "reject");

        JSONObject result = resume(browser);
        assertEquals("FAILURE", result.get("status"));
        assertEquals("REJECTED", ((Map<?, ?>) result.get("attributes")).get("notification_result"));
    }

    @Test
    void anotherTransactionInTheSessionIsPushedAgain() throws Exception {
        HttpClient browser = browser();
        startSignOn(browser, "username=hana&amount=10&payee=Bob");
        // The first push is answered, so push("hana") below can only find the second one, whose
        // context carries the new amount.
        answer("hana", "approve");
        startSignOn(browser, "username=hana&amount=9999&payee=Mallory");
        assertTrue(((String) push("hana").get("clientContext")).contains("9999"));
    }

    @Test
    void failedStatusQueryLetsTheNextSignOnPushAgain() throws Exception {
        HttpClient browser = browser();
        startSignOn(browser, "username=gina");
        // The restarted service has forgotten gina's push, so the status query fails and the
        // resume gives FAILURE.
        restartService();
        assertEquals("FAILURE", resume(browser).get("status"));
        // startSignOn asserts the wait page again, so the failed query must not keep the next
        // sign-on from pushing anew.
        startSignOn(browser, "username=gina");
    }

    @Test
    void timedOutPushIsSentAgain() throws Exception {
        HttpClient browser = browser();
        startSignOn(browser, "username=carol");
        Object first = push("carol").get("id");
        // Waits past the two-second push wait that StandIns sets, so the first push has timed out.
        Thread.sleep(2500);

        // After the timeout the resume answers the wait page again instead of a result, with a new
        // push whose id differs from the first.
        assertTrue(send(browser, "GET", host + "/idp/resumeSSO", null).body().contains("/ext/PIDSDKTXStatus"));
        Object second = push("carol").get("id");
        assertNotEquals(first, second);
        answer("carol", "approve");
        JSONObject result = resume(browser);
        assertEquals("SUCCESS", result.get("status"));
        // The result names the second push, the one that was approved.
        assertEquals(second, ((Map<?, ?>) result.get("attributes")).get("notification_id"));
    }

    @Test
    void waitPagePollsTheStatus() throws Exception {
        HttpClient browser = browser();
        startSignOn(browser, "username=dave");
        assertEquals("IN_PROGRESS", json(send(browser, "POST", host + "/ext/PIDSDKTXStatus", "")).get("status"));
        answer("dave", "approve");
        // The status handler also accepts the path with a trailing slash.
        assertEquals("APPROVED", json(send(browser, "POST", host + "/ext/PIDSDKTXStatus/", "")).get("status"));

        // Without a sign-on in the session, or with GET, the handler answers 400
        assertEquals(400, send(browser(), "POST", host + "/ext/PIDSDKTXStatus", "").statusCode());
        assertEquals(400, send(browser, "GET", host + "/ext/PIDSDKTXStatus", null).statusCode());
    }

    @Test
    void messageTakesRequestClaimsBeforeChainedAttributesAndBlanksMissingOnes() throws Exception {
        // claims is kept out of the chained attributes and handed on parsed, as the signed request
        // claims.
        String claims = URLEncoder.encode("{\"amount\":\"99 EUR\"}", StandardCharsets.UTF_8);
        startSignOn(browser(), "username=erin&amount=10&claims=" + claims);
        JSONObject context = (JSONObject) new JSONParser().parse((String) push("erin").get("clientContext"));
        // The request claim's "99 EUR" wins over the chained amount of 10, and the payee, given
        // nowhere, is left empty.
        assertEquals("Please approve payment of 99 EUR to .|Thank you, erin!", context.get("msg"));
        assertEquals("payment", context.get("transactionType"));
    }

    @Test
    void startRefusesAnEmptyRequiredField() throws Exception {
        JSONObject settings = hostSettings();
        // An empty token must fail the field's RequiredFieldValidator.
        adapterFields(settings).put("PingID SDK Token", "");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> standin.HostStandIn.start(settings));
        assertTrue(refused.getMessage().contains("PingID SDK Token"), refused.getMessage());
    }
}
