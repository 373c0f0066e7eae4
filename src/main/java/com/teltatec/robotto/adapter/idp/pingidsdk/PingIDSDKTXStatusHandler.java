/*
 * Answers a POST with the current status of a PingID SDK authentication, taking the authentication
 * id and username from session state under "sessionAuthenticationID" and "username". configure
 * must run first to build the helper. Until then, and for any method but POST, the reply is an
 * empty 400. A PIngIDSdkException from the status lookup is printed and also ends in 400; other
 * runtime exceptions are not caught here.
 */
package com.teltatec.robotto.adapter.idp.pingidsdk;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.websso.servlet.adapter.Handler;

public class PingIDSDKTXStatusHandler implements Handler {
	
	private final Log log = LogFactory.getLog(this.getClass());
    private Configuration config = null;
    
    private PingIDSdkHelper helper = null;
      	
    private static final String PIDSDK_API_KEY = " PingID SDK API Key";
    private static final String PIDSDK_TOKEN = "PingID SDK Token";
    private static final String PIDSDK_URL = "PingID SDK URL";
    private static final String PIDSDK_ACCOUNT_ID = "PingID SDK Account ID";
    private static final String PIDSDK_APP_ID = "PingID SDK App ID";

	
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			log.info("PingIDSDKTXStatusHandler::handle");		 
			SessionStateSupport sessionStateSupport = new SessionStateSupport();
			// Both values are read before the method check, so they are read from the session on
			// every request.
			String sessionAuthenticationID = (String) sessionStateSupport.getAttribute("sessionAuthenticationID", request, response);
			String username = (String) sessionStateSupport.getAttribute("username", request, response);
			
			log.info("PingIDSDKTXStatusHandler::handle "+username+" - "+sessionAuthenticationID);
			
			if((helper != null) && request.getMethod().equals("POST")) {
				// A missing session value is passed on as null to the helper.
				String txStat = helper.getAuthenticationStatus(username, sessionAuthenticationID);		        
		        String respJSON = String.format("{\"status\" : \"%s\"}", txStat);
		        returnResponse(response, HttpServletResponse.SC_OK, respJSON);
		        return;		 
			}
		} catch (PIngIDSdkException e) {
			e.printStackTrace();
		}
		
		// Also reached after a caught PIngIDSdkException, since the catch falls through instead of
		// returning.
		returnResponse(response, HttpServletResponse.SC_BAD_REQUEST, null);
	}
	
	@Override
	public void configure(Configuration configuration) {
		config = configuration;
		// Built once; a later configure changes config but not the helper.
		if(helper == null)
			helper = new PingIDSdkHelper(configuration.getFieldValue(PIDSDK_URL), configuration.getFieldValue(PIDSDK_ACCOUNT_ID), configuration.getFieldValue(PIDSDK_API_KEY), configuration.getFieldValue(PIDSDK_TOKEN), configuration.getFieldValue(PIDSDK_APP_ID));
	}			
			
	/**
	 * A null body is sent as an empty string so the status and JSON content type are still set.
	 */
	protected void returnResponse(HttpServletResponse resp, int status, String response) throws IOException {
		log.info("Start returnRespnse with status "+status+"and response "+response);
	    resp.setContentType("application/json");
	    resp.setStatus(status);
	    if (response != null) {
	      resp.getWriter().write(response);
	    } else {
	      resp.getWriter().write("");
	    }
	  }
 

}
