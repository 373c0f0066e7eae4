/*
 * Serves a servlet endpoint that takes a POST carrying an access token and a client payload, finds
 * the token's subject by OAuth introspection against the local server, and asks the PingID SDK
 * helper to authenticate that user with the payload. configure must run before handle, since it
 * builds the helper that handle needs. getClaimsFromATIntrospection sends form-encoded credentials
 * through postContentsToURI and turns the JSON reply into a map of string claims. Only an APPROVED
 * result gives 200 with the username as JSON; a non-POST method, a missing helper, any other
 * status or any exception gives 400 with an empty body.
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

public class PingIDSDKPayloadAuthenticationHandler implements Handler {

	private final Log log = LogFactory.getLog(this.getClass());
	private Configuration config = null;
	/**
	 * Stays null until configure runs, and while it is null handle answers 400.
	 */
	private PingIDSdkHelper helper = null;
	private static final String PIDSDK_API_KEY 		= " PingID SDK API Key";
	private static final String PIDSDK_TOKEN 		= "PingID SDK Token";
	private static final String PIDSDK_URL 			= "PingID SDK URL";
	private static final String PIDSDK_ACCOUNT_ID 	= "PingID SDK Account ID";
	private static final String PIDSDK_APP_ID 		= "PingID SDK App ID";

	// OAuth client credentials used for the local token introspection
	private static String client_id = "YOUR_CLIENT_ID";
	private static String client_secret = "YOUR_CLIENT_SECRET";
	/**
	 * Key in the introspection JSON whose value becomes the "sub" claim; that value must be a JSON
	 * string, or the cast throws and the token is rejected.
	 */
	private static String sub_attribute = "username";
	
	@Override
	public void configure(Configuration configuration) {
		this.config = configuration;
		// Because of this guard, later configure calls replace config but keep the helper built
		// from the first configuration's values.
		if(helper == null)
			this.helper = new PingIDSdkHelper(configuration.getFieldValue(PIDSDK_URL), configuration.getFieldValue(PIDSDK_ACCOUNT_ID), configuration.getFieldValue(PIDSDK_API_KEY), configuration.getFieldValue(PIDSDK_TOKEN), configuration.getFieldValue(PIDSDK_APP_ID));
			
	}
	

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try{
			log.info("PingIDSDKPayloadAuthenticationHandler::handle");
			// Both values come from request parameters and may be null; a null token makes
			// URLEncoder.encode throw during introspection, which ends in a 400.
			String access_token = request.getParameter("token");
			String client_payload = request.getParameter("payload");
			log.info("PingIDSDKTXStatusHandler::handle " + client_payload);
			
			// The method check is case-sensitive and matches only "POST".
			if(helper != null && request.getMethod().equals("POST"))
			{
				// claims is null when introspection fails in any way, so claims.get throws and the
				// catch below leads to the 400 response.
				Map<String,String> claims = getClaimsFromATIntrospection(access_token);
				String uname = claims.get("sub");
				Authentication auth = helper.authenticate(uname, client_payload, null, null, null, null);
				
				// On approval, returns the username as JSON
				if(auth.getStatus() == AuthenticationStatus.APPROVED)
				{	
					// Escaping keeps quotes or backslashes in the username from breaking the JSON
					// body.
					String respJSON = String.format("{\"username\" : \"%s\"}", JSONObject.escape(uname));
					
					 returnResponse(response, HttpServletResponse.SC_OK, respJSON);
					 return;
				}
			}
	
		}catch (Exception e){
			// The exception is printed and not rethrown, so control falls through to the 400
			// response.
			e.printStackTrace();
		}
		// Reached for a non-POST request, a missing helper, any status other than APPROVED, or any
		// exception.
		returnResponse(response, HttpServletResponse.SC_BAD_REQUEST, null);
	}
	
	protected void returnResponse(HttpServletResponse resp, int status, String response) throws IOException
	{
		log.info("Start returnRespnse with status "+status+"and response "+response);	
		// The content type is JSON even when the body is empty.
		resp.setContentType("application/json");
		resp.setStatus(status);
		// writes a JSON 
		if(response != null)
			resp.getWriter().write(response);
		else
			resp.getWriter().write("");
	}
	
	private Map<String, String> getClaimsFromATIntrospection(String accessToken)
	{
		// Takes the Access Token and obtains claims from it using local introspection
		
		//  posts the access token to the AS's introspect endpoint.
		String introspectionEndpoint = String.format("%s/as/introspect.oauth2", MgmtFactory.getLocalSettingsManager().getLocalSettings().getBaseUrl());
		Map<String,String> claims = new HashMap<String,String>();
		try {
			// Each value is URL-encoded so that '&' or '=' cannot split form fields; for example a
			// token "a&b" is sent as "a%26b".
			String payload = String.format("token=%s&client_id=%s&client_secret=%s",
					URLEncoder.encode(accessToken, "UTF-8"),
					URLEncoder.encode(client_id, "UTF-8"),
					URLEncoder.encode(client_secret, "UTF-8"));
			// claims will end up containing all string attributes returned by the introspection endpoint,
			// plus the subject under "sub".
			
			String introspecResp = postContentsToURI(payload, introspectionEndpoint);
			log.info("introspection response: " + introspecResp);
			JSONParser p = new JSONParser();
			JSONObject retJSON = (JSONObject) p.parse(introspecResp);
			log.info("Value for active key is " + retJSON.get("active"));
			// Only a JSON boolean true passes; a string "true", a missing key or false throws
			// here, and the method returns null.
			if (!Boolean.TRUE.equals(retJSON.get("active"))) {
				throw new Exception("Token is not valid");
			}
			// The subject is read from sub_attribute and stored as "sub" after the loop below, so
			// a string "sub" in the response does not replace it.
			if (retJSON.containsKey(sub_attribute)) { 
				String tokenSubj = (String) retJSON.get(sub_attribute);
				log.info("Token subject: " + tokenSubj);
				
				// Raw types are used because the json-simple JSONObject is an untyped map.
				Set keys = retJSON.keySet();
				Iterator it = keys.iterator();
				while(it.hasNext())
				{
					String key = (String) it.next();
					
					// Non-string values are skipped
					try {
						// Non-string values fail the cast with ClassCastException and are left
						// out; for example a numeric "exp" parses as a Long and is skipped.
						claims.put(key, (String)retJSON.get(key));
					} catch (Exception e) { 
						log.info(String.format("Could not add %s to attribute map : ", key) + retJSON.get(key));
					}
				}
				// Overwrites any "sub" copied in the loop, so the subject always comes from
				// sub_attribute.
				claims.put("sub", tokenSubj);
			} 
			else {
				throw new Exception("Missing Token Subject");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A null return is how failures reach handle.
			return null;
		}
		
		return claims;
	}
	
	private String postContentsToURI(String data, String uri) throws Exception {
		log.info(String.format("HTTP POST: %s", uri));
		int responseCode = -1;
		CloseableHttpClient httpclient = HttpClients.custom().build();
		StringBuilder retval = new StringBuilder();
		try {
			
    		HttpPost request = new HttpPost(uri);
    		StringEntity params =new StringEntity(data,"UTF-8");
    		params.setContentType("application/x-www-form-urlencoded");
    		request.addHeader("Accept", "*/*");
    		request.addHeader("Accept-Encoding", "gzip,deflate,sdch");
    		request.addHeader("Accept-Language", "en-US,en;q=0.8");
    		request.setEntity(params);
    		HttpResponse response = httpclient.execute(request);
    		responseCode = response.getStatusLine().getStatusCode();

    		// Only 200 and 201 count as success; this exception is caught by the method's own
    		// catch, so the caller gets an empty string, which the JSON parser then rejects.
    		if (responseCode != HttpURLConnection.HTTP_OK &&
    			responseCode != HttpURLConnection.HTTP_CREATED) {
    			log.error(response.getStatusLine().getStatusCode());
    			throw new RuntimeException("Failed : HTTP error code : "
    					+ response.getStatusLine().getStatusCode());
    		}

    		// Lines are joined without separators, which leaves a JSON body unchanged apart from
    		// its line breaks.
    		BufferedReader br = new BufferedReader(
    				new InputStreamReader((response.getEntity().getContent())));

    		String output;
    		while ((output = br.readLine()) != null) {
    			retval.append(output);
    		}
		} catch (Exception ex) {
			// Errors are logged and not rethrown; the return value is whatever was read before the
			// failure.
			log.error("ex Code sendPut: " + ex);
			log.error("url:" + uri);
		} finally {
			// Closing in finally frees the client on both success and failure.
			httpclient.close();
		}
		log.info(String.format("HTTP POST reponse : %s", retval.toString()));
		return retval.toString();
	}

}
