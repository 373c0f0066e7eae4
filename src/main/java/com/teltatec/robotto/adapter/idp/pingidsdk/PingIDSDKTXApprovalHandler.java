/*
 * Lets a client start and then poll a PingID SDK push approval for a transaction. For both GET and
 * POST, handle sends the "token" parameter to this server's OAuth introspection endpoint to get
 * the user's subject, then passes the "payload" parameter to helper.authenticate. Only an APPROVED
 * result continues. POST starts a push carrying a JSON context built from txType, messageString
 * and txRef and returns its authnID; GET reports the status of the authnID the client sends back.
 * configure must run first to build the shared helper, otherwise every request gets 400.
 */
package com.teltatec.robotto.adapter.idp.pingidsdk;

import com.teltatec.robotto.adapter.idp.pingidsdk.api.Authentication;
import com.teltatec.robotto.adapter.idp.pingidsdk.api.AuthenticationStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.adapter.Handler;

public class PingIDSDKTXApprovalHandler implements Handler {

	private final Log log = LogFactory.getLog(this.getClass());
	private Configuration config = null;

	private PingIDSdkHelper helper = null;

	private static final String PIDSDK_API_KEY = " PingID SDK API Key";
	private static final String PIDSDK_TOKEN = "PingID SDK Token";
	private static final String PIDSDK_URL = "PingID SDK URL";
	private static final String PIDSDK_ACCOUNT_ID = "PingID SDK Account ID";
	private static final String PIDSDK_APP_ID = "PingID SDK App ID";
	/**
	 * Sent unencoded with the token in the introspection form body to identify this handler as an
	 * OAuth client.
	 */
	private static String client_id = "YOUR_CLIENT_ID";
	private static String client_secret = "YOUR_CLIENT_SECRET";
    /**
     * Key in the introspection response whose string value becomes the "sub" claim; without it
     * introspection fails.
     */
    private static String sub_attribute = "username";

	@Override
	public void configure(Configuration configuration) {
		config = configuration;
		// The helper is built only on the first call; later calls replace config but keep the
		// helper made from the first configuration's fields.
		if (helper == null) {
			helper = new PingIDSdkHelper(
					configuration.getFieldValue(PIDSDK_URL),
					configuration.getFieldValue(PIDSDK_ACCOUNT_ID),
					configuration.getFieldValue(PIDSDK_API_KEY),
					configuration.getFieldValue(PIDSDK_TOKEN),
					configuration.getFieldValue(PIDSDK_APP_ID));
		}

	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			log.info("PingIDSDKTXApprovalHandler::handle");
			String access_token = request.getParameter("token");
			String client_payload = request.getParameter("payload");
			log.info("PingIDSDKTXStatusHandler::handle " + client_payload);
			// Any other method, or a missing helper, skips both branches and ends in the 400 at
			// the bottom.
			if (helper != null && request.getMethod().equals("GET")) {
				String authnID = request.getParameter("authnID");
				// If introspection fails, this returns null, so claims.get throws and the catch
				// below answers 401.
				Map<String, String> claims = getClaimsFromATIntrospection(access_token);
				String uname = claims.get("sub");

				Authentication auth = helper.authenticate(uname,
						client_payload, null, null, null, null);

				// The device payload must be approved before the status is revealed; any other
				// status gives an empty 401.
				if (auth.getStatus() == AuthenticationStatus.APPROVED) {
					String status = helper.getAuthenticationStatus(uname,
							authnID);
					String respJSON = String.format(
							"{\"status\" : \"%s\"}", status);
					returnResponse(response, HttpServletResponse.SC_OK, respJSON);
					return;
				} else {
					returnResponse(response, HttpServletResponse.SC_UNAUTHORIZED,
							null);
					return;
				}

			} else if (helper != null && request.getMethod().equals("POST")) {
				Map<String, String> claims = getClaimsFromATIntrospection(access_token);
				String uname = claims.get("sub");

				String txType = request.getParameter("txType");
				String messageString = request.getParameter("messageString");
				String txRef = request.getParameter("txRef");
				String messageHeader = "Please Approve";
				// For example, txRef "A1" gives the push body "Transaction Approval Message. Ref:
				// A1".
				String pushMessageBody = String.format(
						"%s. Ref: %s", "Transaction Approval Message", txRef);

				Authentication auth = helper.authenticate(uname,
						client_payload, null, null, null, null);

				if (auth.getStatus() == AuthenticationStatus.APPROVED) {
					// Each value is JSON-escaped first so that quotes or backslashes in the
					// request parameters cannot break the context object.
					String contextTemplate = "{\"transactionType\" : \"%s\",\"msg\" : \"%s\",\"msgHash\" : \"%s\" }";
					String context = String.format(contextTemplate,
							JSONObject.escape(txType),
							JSONObject.escape(messageString),
							JSONObject.escape(txRef));
					log.debug(String.format("Authentiction Context Data :: %s",
							context));
					// The returned id is what the client later sends as authnID in a GET to read
					// the approval status.
					String authnID = helper.startAuthenticateWithPingIDSdk(
							uname, null, null, messageHeader, pushMessageBody,
							context).getId();
					String respJSON = String.format(
							"{\"authnID\" : \"%s\"}", authnID);
					returnResponse(response, HttpServletResponse.SC_OK, respJSON);
					return;
				} else {
					returnResponse(response, HttpServletResponse.SC_UNAUTHORIZED,
							null);
					return;
				}
			}

		} catch (Exception e) {
			log.error("Could not handle the approval request", e);
			returnResponse(response, HttpServletResponse.SC_UNAUTHORIZED,
					null);
			return;
		}

		// Reached only when helper is null or the method is neither GET nor POST.
		returnResponse(response, HttpServletResponse.SC_BAD_REQUEST, null);
	}

	/**
	 * A null body is written as an empty string, so every response carries the JSON content type
	 * and a body, even when empty.
	 */
	protected void returnResponse(HttpServletResponse resp, int status,
			String response) throws IOException {
		log.info("Start returnRespnse with status " + status + "and response "
				+ response);
		resp.setContentType("application/json");
		resp.setStatus(status);
		if (response != null) {
			resp.getWriter().write(response);
		} else {
			resp.getWriter().write("");
		}
	}

	private Map<String, String> getClaimsFromATIntrospection(String access_token) {
		// The endpoint is this server's base URL followed by "/as/introspect.oauth2".
		String introspectionEndpoint = String.format(
				"%s/as/introspect.oauth2",
				MgmtFactory.getLocalSettingsManager().getLocalSettings()
						.getBaseUrl());

		Map<String, String> claims = new HashMap<String, String>();

		String introspecResp;
		try {
			String payload = String.format(
					"token=%s&client_id=%s&client_secret=%s",
					URLEncoder.encode(String.valueOf(access_token), "UTF-8"), client_id, client_secret);

			// An HTTP error comes back as an empty string, which the parser then rejects, sending
			// control to the catch and a null result.
			introspecResp = postContentsToURI(payload, introspectionEndpoint);
			log.info("introspection response: " + introspecResp);
			JSONParser p = new JSONParser();
			JSONObject retJSON = (JSONObject) p.parse(introspecResp);
			boolean active;
			// A response without "active" is not checked here; only an explicit false is rejected.
			if (retJSON.containsKey("active")) {
				log.info("Value for active key is " + retJSON.get("active"));
				active = (Boolean) retJSON.get("active");
				if (!active) {
					throw new Exception("Token is not valid");
				}
			}
			
			if (retJSON.containsKey(sub_attribute)) {
				String tokenSubj = (String) retJSON.get(sub_attribute);
				log.info("Token subject: " + tokenSubj);

				Set keys = retJSON.keySet();
				Iterator it = keys.iterator();

				// Copy every claim that is a string; others are logged and skipped
				while (it.hasNext()) {
					String key = (String) it.next();
					try {
						// A non-string value throws ClassCastException on the cast, which the
						// catch turns into a log line.
						claims.put(key, (String) retJSON.get(key));
					} catch (Exception e) {
						log.info(String
								.format("Could not add %s to attribute map : ",
										key) + retJSON.get(key));
					}
				}
				// Stored after the copied claims, so a string "sub" in the response does not replace it
				claims.put("sub", tokenSubj);
			} else {
				throw new Exception("Missing Token Subject");
			}
			return claims;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	} 
    	 	 
	/**
	 * Posts data as a form-encoded body and returns the response body with line breaks removed.
	 * Only 200 and 201 count as success; any other status or I/O error is logged and yields an
	 * empty string.
	 */
	private String postContentsToURI(String data, String uri) throws Exception {
		log.info(String.format("HTTP POST: %s", uri));

		int responseCode = -1;
		CloseableHttpClient httpclient = HttpClients.custom().build();
		StringBuilder retval = new StringBuilder();

		try {
			HttpPost request = new HttpPost(uri);
			StringEntity params = new StringEntity(data, "UTF-8");

			params.setContentType("application/x-www-form-urlencoded");

			request.addHeader("Accept", "*/*");
			request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
			request.addHeader("Accept-Language", "en-US,en;q=0.8");

			request.setEntity(params);
			HttpResponse response = httpclient.execute(request);

			responseCode = response.getStatusLine().getStatusCode();

			if (responseCode != HttpURLConnection.HTTP_OK
					&& responseCode != HttpURLConnection.HTTP_CREATED) {
				log.error(response.getStatusLine().getStatusCode());
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent())));

			String output;
			while ((output = br.readLine()) != null) {
				retval.append(output);
			}
		} catch (Exception ex) {
			log.error("ex Code sendPut: " + ex);
			log.error("url:" + uri);
		} finally {
			// The client is closed on every path, including after an error status.
			httpclient.close();
		}
		log.info(String.format("HTTP POST reponse : %s", retval.toString()));
		return retval.toString();
	}
}
