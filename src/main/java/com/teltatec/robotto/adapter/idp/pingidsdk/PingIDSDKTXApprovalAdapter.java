package com.teltatec.robotto.adapter.idp.pingidsdk;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.SessionStateSupport;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

/**
 * IdP adapter that asks the user to approve a transaction through a PingID SDK
 * push notification.
 */
public class PingIDSDKTXApprovalAdapter implements IdpAuthenticationAdapterV2 {

    // Chained attribute name
    private static final String CHAINED_ATTR_USERNAME = "username";

    // Configuration field names
    private static final String PIDSDK_API_KEY = " PingID SDK API Key";
    /**
     * These names are both the labels shown in the admin UI and the keys configure() reads back.
     * Changing any string, including spacing, makes saved configurations lose that value.
     */
    private static final String PIDSDK_TOKEN = "PingID SDK Token";
    private static final String PIDSDK_URL = "PingID SDK URL";
    private static final String PIDSDK_ACCOUNT_ID = "PingID SDK Account ID";
    private static final String PIDSDK_APP_ID = "PingID SDK App ID";
    private static final String FIELD_TEMPLATE_NAME = "Template name";
    private static final String FIELD_TX_TYPE = "Transaction Type";
    private static final String FIELD_MESSAGE_TEMPLATE = "Approval message template";
    private static final String FIELD_MSG_ATTR1 = "Approval message attribute 1";
    private static final String FIELD_MSG_ATTR2 = "Approval message attribute 2";
    private static final String FIELD_MSG_ATTR3 = "Approval message attribute 3";
    private static final String FIELD_MSG_ATTR4 = "Approval message attribute 4";
    private static final String FIELD_MSG_ATTR5 = "Approval message attribute 5";
    private static final String FIELD_MSG_ATTR6 = "Approval message attribute 6";
    private static final String FIELD_MSG_ATTR7 = "Approval message attribute 7";
    private static final String FIELD_MSG_ATTR8 = "Approval message attribute 8";
    private static final String FIELD_MSG_ATTR9 = "Approval message attribute 9";
    

    // Handler for polling of status
    private static final String HANDLER_URL = "/ext/PIDSDKTXStatus";

    // Handler for payload only challenge
    private static final String PAYLOAD_HANDLER_URL = "/ext/PIDSDKAuthenticate";

    // Handler for approval challenge
    private static final String TX_HANDLER_URL = "/ext/PIDSDKApprove";

    // Message body sent in the push notification
    private static final String MSG_BODY = "Transaction Approval Message";

    // Util
    private final Log log = LogFactory.getLog(getClass());

    // Private holding of configuration attributes
    private String api_key;
    private String token;
    private String pingidsdk_url;
    private String account_id;
    private String app_id;
    private String template_name;
    private String txType;
    private String msgTemplate;
    private String attr1;
    private String attr2;
    private String attr3;
    private String attr4;
    private String attr5;
    private String attr6;
    private String attr7;
    private String attr8;
    private String attr9;

    // Configuration passed in by the server
    private Configuration config = null;

    // Adapter Descriptor (see getter below)
    private final IdpAuthnAdapterDescriptor descriptor;

    // State support is used for the back and forth interaction with the
    // authenticated user, keeping authentication state per authentication
    // request in the session.
    private SessionStateSupport sessionStateSupport = new SessionStateSupport();

    // Handler to drive the authentication
    private static PingIDSDKTXStatusHandler handler;
    private static PingIDSDKPayloadAuthenticationHandler payloadhandler;
    private static PingIDSDKTXApprovalHandler txhandler;

    private static boolean initialized = false;

	/*
	 * Registers the handlers only once, however many adapter instances are
	 * created.
	 */
	static {
		initHandlers();
	}

    /**
     * The flag and the synchronized modifier keep the handlers from being registered twice.
     * Without them, a second registration would replace the handler objects that earlier instances
     * configured.
     */
    static synchronized void initHandlers() {
        if (!initialized) {
            handler = new PingIDSDKTXStatusHandler();
            // Each path is registered with and without a trailing slash, so both request forms
            // reach the same handler. HANDLER_URL, PAYLOAD_HANDLER_URL and TX_HANDLER_URL repeat
            // these paths with an /ext prefix, so keep them in step when renaming.
            HandlerRegistry.registerHandler("/PIDSDKTXStatus", handler);
            HandlerRegistry.registerHandler("/PIDSDKTXStatus/",handler);
            payloadhandler = new PingIDSDKPayloadAuthenticationHandler();
            HandlerRegistry.registerHandler("/PIDSDKAuthenticate", payloadhandler);
            HandlerRegistry.registerHandler("/PIDSDKAuthenticate/", payloadhandler);
            txhandler = new PingIDSDKTXApprovalHandler();
            HandlerRegistry.registerHandler("/PIDSDKApprove", txhandler);
            HandlerRegistry.registerHandler("/PIDSDKApprove/", txhandler);
            initialized = true;
        }
    }

    /**
     * Constructor used by the PingFederate server to construct descriptor.
     */
    public PingIDSDKTXApprovalAdapter() {

        // Example of how to add text field UI configuration
        TextFieldDescriptor pid_api_key_field = new TextFieldDescriptor(PIDSDK_API_KEY, "Enter the PingID SDK API Key from the properties file");
        pid_api_key_field.addValidator(new RequiredFieldValidator());
        pid_api_key_field.setDefaultValue("");

        // Example of how to add text field UI configuration
        TextFieldDescriptor pid_token_field = new TextFieldDescriptor(PIDSDK_TOKEN, "Enter the PingID SDK Token from the properties file");
        pid_token_field.addValidator(new RequiredFieldValidator());
        pid_token_field.setDefaultValue("");

        // Example of how to add text field UI configuration
        TextFieldDescriptor pid_url_field = new TextFieldDescriptor(PIDSDK_URL, "Enter the PingID SDK URL from the properties file");
        pid_url_field.addValidator(new RequiredFieldValidator());
        pid_url_field.setDefaultValue("https://sdk.pingid.com/pingid");

        // Example of how to add text field UI configuration
        TextFieldDescriptor pid_account_id_field = new TextFieldDescriptor(PIDSDK_ACCOUNT_ID, "Enter the PingID SDK Account ID from the properties file");
        pid_account_id_field.addValidator(new RequiredFieldValidator());
        pid_account_id_field.setDefaultValue("");

        // Example of how to add text field UI configuration
        TextFieldDescriptor pid_app_id_field = new TextFieldDescriptor(PIDSDK_APP_ID, "Enter the PingID SDK App ID from the PingOne console");
        pid_app_id_field.addValidator(new RequiredFieldValidator());
        pid_app_id_field.setDefaultValue("");

        // Example of how to add text field UI configuration
        TextFieldDescriptor templateName = new TextFieldDescriptor(
                FIELD_TEMPLATE_NAME,
                "HTML template (in <pf_home>/server/default/conf/template) to render when a user is waiting to approve.");
        templateName.addValidator(new RequiredFieldValidator());
        templateName.setDefaultValue("");

        // Example of how to add text field UI configuration
        TextFieldDescriptor txTypeField = new TextFieldDescriptor(FIELD_TX_TYPE,
                "Transaction type to send to the app. Must match an value the app is expecting");
        txTypeField.addValidator(new RequiredFieldValidator());
        txTypeField.setDefaultValue("");
       
        // Example of how to add text field UI configuration
        TextFieldDescriptor msgTemplateField = new TextFieldDescriptor(FIELD_MESSAGE_TEMPLATE,
                "Format of message to send. Include variable as {{1}}, {{2}} and | for new line. ");
        msgTemplateField.addValidator(new RequiredFieldValidator());
        // Example: with attribute 1 set to username and the value "alice", the message reads
        // "Please approve payment for amount alice.|Thank you!". getMessageString leaves the | in
        // place.
        msgTemplateField.setDefaultValue("Please approve payment for amount {{1}}.|Thank you!");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr1Field = new TextFieldDescriptor(FIELD_MSG_ATTR1,
                "First attribute to include in message body. {{1}} ");
        // Only attribute 1 has a default. Attributes 2 to 9 are not required.
        msgAttr1Field.setDefaultValue(CHAINED_ATTR_USERNAME);


       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr2Field = new TextFieldDescriptor(FIELD_MSG_ATTR2,
                "Second attribute to include in message body. {{2}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr3Field = new TextFieldDescriptor(FIELD_MSG_ATTR3,
                "Third attribute to include in message body. {{3}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr4Field = new TextFieldDescriptor(FIELD_MSG_ATTR4,
                "Fourth attribute to include in message body. {{4}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr5Field = new TextFieldDescriptor(FIELD_MSG_ATTR5,
                "Fifth attribute to include in message body. {{5}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr6Field = new TextFieldDescriptor(FIELD_MSG_ATTR6,
                "Sixth attribute to include in message body. {{6}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr7Field = new TextFieldDescriptor(FIELD_MSG_ATTR7,
                "Seventh attribute to include in message body. {{7}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr8Field = new TextFieldDescriptor(FIELD_MSG_ATTR8,
                "Eighth attribute to include in message body. {{8}} ");

       // Example of how to add text field UI configuration
        TextFieldDescriptor msgAttr9Field = new TextFieldDescriptor(FIELD_MSG_ATTR9,
                "Ninth attribute to include in message body. {{9}} ");


        // More UI elements can be added to the GUI configuration
        AdapterConfigurationGuiDescriptor guiDescriptor = new AdapterConfigurationGuiDescriptor(
                "Set the details of the PingId SDK application");
        guiDescriptor.addField(pid_api_key_field);
        guiDescriptor.addField(pid_token_field);
        guiDescriptor.addField(pid_url_field);
        guiDescriptor.addField(pid_account_id_field);
        guiDescriptor.addField(pid_app_id_field);
        guiDescriptor.addField(templateName);
        guiDescriptor.addField(txTypeField);
        guiDescriptor.addField(msgTemplateField);
        guiDescriptor.addField(msgAttr1Field);
        guiDescriptor.addField(msgAttr2Field);
        guiDescriptor.addField(msgAttr3Field);
        guiDescriptor.addField(msgAttr4Field);
        guiDescriptor.addField(msgAttr5Field);
        guiDescriptor.addField(msgAttr6Field);
        guiDescriptor.addField(msgAttr7Field);
        guiDescriptor.addField(msgAttr8Field);
        guiDescriptor.addField(msgAttr9Field);
        // Attribute contract defines the set of attributes returned by this
        // adapter and made available for use downstream.
        Set<String> contract = new HashSet<String>();
        // The contract lists the four fixed attributes. Configured message attributes are added to
        // the response map at run time.
        contract.add(CHAINED_ATTR_USERNAME);
        contract.add("notification_id");
        contract.add("notification_result");
        contract.add("message_hash");

        // Define the adapter itself
        descriptor = new IdpAuthnAdapterDescriptor(this,
                "PingID SDK Transaction Approval Adapter", contract, false,
                guiDescriptor, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
        return descriptor;
    }

    /**
     * {@inheritDoc}
     */
    public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest req,
                               HttpServletResponse resp, String resumePath) throws AuthnAdapterException, IOException {
        // Return false as nothing is done regarding logout.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration configuration) {

        // Grab configuration values
        this.account_id = configuration.getFieldValue(PIDSDK_ACCOUNT_ID);
        this.api_key = configuration.getFieldValue(PIDSDK_API_KEY);
        this.token = configuration.getFieldValue(PIDSDK_TOKEN);
        this.pingidsdk_url = configuration.getFieldValue(PIDSDK_URL);
        this.app_id = configuration.getFieldValue(PIDSDK_APP_ID);
        this.template_name = configuration.getFieldValue(FIELD_TEMPLATE_NAME);
        this.txType = configuration.getFieldValue(FIELD_TX_TYPE);
        this.msgTemplate = configuration.getFieldValue(FIELD_MESSAGE_TEMPLATE);
        this.attr1 = configuration.getFieldValue(FIELD_MSG_ATTR1);
        this.attr2 = configuration.getFieldValue(FIELD_MSG_ATTR2);
        this.attr3 = configuration.getFieldValue(FIELD_MSG_ATTR3);
        this.attr4 = configuration.getFieldValue(FIELD_MSG_ATTR4);
        this.attr5 = configuration.getFieldValue(FIELD_MSG_ATTR5);
        this.attr6 = configuration.getFieldValue(FIELD_MSG_ATTR6);
        this.attr7 = configuration.getFieldValue(FIELD_MSG_ATTR7);
        this.attr8 = configuration.getFieldValue(FIELD_MSG_ATTR8);
        this.attr9 = configuration.getFieldValue(FIELD_MSG_ATTR9);

        this.config = configuration;
        // The handlers are static and shared by every adapter instance, so each call to
        // configure() reconfigures them. The instance configured last decides what they use.
        handler.configure(configuration);
        payloadhandler.configure(configuration);
        txhandler.configure(configuration);
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Object> getAdapterInfo() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public AuthnAdapterResponse lookupAuthN(HttpServletRequest req,
                                            HttpServletResponse resp, Map<String, Object> inParameters)
            throws AuthnAdapterException, IOException {
        log.info("*** Entering lookupAuthN");

        // The resume path is handed to the wait page as its URL, so the page can return the
        // browser to the server.
        String resumeUrl = (String) inParameters
                .get("com.teltatec.adapter.input.parameter.resume.path");
        // Logs every input parameter with its value at debug level.
        for (String paramkey : inParameters.keySet()) {
            log.debug("*** got parameter ::" + paramkey + " "
                    + inParameters.get(paramkey));
        }
        // Extract the username from the attributes passed in from the
        // authentication selector
        @SuppressWarnings("unchecked")
        Map<String, AttributeValue> chainedAttributes =
                (Map<String, AttributeValue>) inParameters
                        .get("com.teltatec.adapter.input.parameter.chained.attributes");
        String userName = chainedAttributes.get(CHAINED_ATTR_USERNAME)
                .getValue().toString();
        // The username read from the chained attributes is replaced here by the userid input
        // parameter. The line above still requires the chained attributes to hold a "username"
        // entry, so only its presence matters there.
        userName = (String) inParameters.get("com.teltatec.adapter.input.parameter.userid");

        	HashMap<String, Object> attributes = new HashMap<>();
        String messageString = getMessageString(inParameters, attributes);
        // The reference is tied to the message text, so the same user approving the same message
        // gets the same reference on every request, and any change in an attribute value gives a
        // new one. Math.abs leaves Integer.MIN_VALUE negative, so in that one case the number
        // keeps its minus sign.
        int messageHash = Math.abs(messageString.hashCode());
        // Example: user "alice" with a message hash of 104 gives the reference "alice-104".
        String txRef = String.format("%s-%d", userName, messageHash);

        // A new helper is built on each request from the values saved by configure().
        PingIDSdkHelper helper = new PingIDSdkHelper(pingidsdk_url,
                account_id, api_key, token, app_id);
        String authnID = null;
        // If an authentication ID is already stored in the session, check
        // whether the user has approved it.
        String sessionAuthenticationID = (String) this.sessionStateSupport
                .getAttribute("sessionAuthenticationID", req, resp);
        String status = null;

        // With no stored ID, or one stored for another transaction reference, this request sends
        // a new push. With an ID stored for this reference, it checks the status of that push.
        if (sessionAuthenticationID != null
                && txRef.equals(this.sessionStateSupport.getAttribute("txRef", req, resp))) {
            try {
                log.info("Authentication ID retrieved from session: " + sessionAuthenticationID);
                authnID = sessionAuthenticationID;
                // Trimming and case-insensitive comparison let the status match regardless of
                // surrounding whitespace or case. Both "in progress" and "in_progress" count as
                // pending.
                status = helper.getAuthenticationStatus(userName, authnID).trim(); 
              	// These are filled before the status is tested, so the failure response and the
              	// final response both carry them.
              	attributes.put(CHAINED_ATTR_USERNAME, userName);
                attributes.put("notification_id", authnID);
                attributes.put("notification_result", status);
                attributes.put("message_hash", txRef);

                log.info("Authentication ID has status : " + status);
                // Re-rendering the wait page and returning IN_PROGRESS keeps the flow at this
                // adapter. The next request polls the same authentication ID again.
                if ("in progress".equalsIgnoreCase(status) || "in_progress".equalsIgnoreCase(status)) {
                    log.info("Authentication still in progress: " + sessionAuthenticationID);
                    showWaitPage(req, resp, resumeUrl, userName, authnID,
                            txRef, false);

                    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
                    authnAdapterResponse
                            .setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                    return authnAdapterResponse;
                } else if ("APPROVED".equalsIgnoreCase(status)) {
                    log.info("Authentication approved: " + sessionAuthenticationID);
                	// Approved, clear from session and proceed login process
                    this.sessionStateSupport.setAttribute("sessionAuthenticationID", null, req,
                            resp, false);
                } else if ("TIMEOUT".equalsIgnoreCase(status)) {
                    log.info("Authentication timed out: " + sessionAuthenticationID);
                    // After a timeout, a new push replaces the stored ID and the user keeps
                    // waiting. Each timeout sends another push.
                    try {
                       
                        String messageHeader = "Please Approve";
                        String pushMessageBody = String.format("%s. Ref: %s", MSG_BODY, txRef);
                        authnID = triggerAuthenticationMessage(userName, messageHeader, pushMessageBody, txType, messageString, txRef, helper);
                        log.info("*** got authn ID ::" + authnID);
                        // Store the new authentication ID and mark the previous timeout in session.
                        this.sessionStateSupport.setAttribute("sessionAuthenticationID", authnID, req, resp, false);
                        this.sessionStateSupport.setAttribute("txRef", txRef, req, resp, false);
                        // The "1" marker is set only on the timeout retry path.
                        this.sessionStateSupport.setAttribute("prevTimeOut", "1", req, resp, false);
                        showWaitPage(req, resp, resumeUrl, userName, authnID,
                                txRef, false);

                        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
                        authnAdapterResponse
                                .setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                        return authnAdapterResponse;

                    } catch (Exception e) {
                        // If the retry fails, control falls through to the final response. The
                        // status is still TIMEOUT there, so the result is FAILURE.
                        e.printStackTrace();
                    }
                } else {
                    log.info("Something else happened: " + sessionAuthenticationID);
                    // Any other status ends the attempt. The ID is cleared so that the next
                    // authentication starts with a new push.
                    this.sessionStateSupport.setAttribute("sessionAuthenticationID", null, req,
                            resp, false);

                    AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
                    authnAdapterResponse.setAttributeMap(attributes);
                    authnAdapterResponse.setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
                    return authnAdapterResponse;
                }

            } catch (Exception e) {
                // If the status call throws, the status stays null and the final response returns
                // FAILURE. The ID is cleared so that the next attempt sends a new push.
                e.printStackTrace();
                this.sessionStateSupport.setAttribute("sessionAuthenticationID", null, req,
                        resp, false);
            }
        } else {
            try {

                String messageHeader = "Please Approve";
                String pushMessageBody = String.format("%s. Ref: %s", MSG_BODY, txRef);
                authnID = triggerAuthenticationMessage(userName, messageHeader, pushMessageBody, txType, messageString, txRef, helper);
                log.info("*** got authn ID ::" + authnID);
                // Store the authentication ID, transaction reference and username in session.
                this.sessionStateSupport.setAttribute("sessionAuthenticationID", authnID, req, resp, false);
                this.sessionStateSupport.setAttribute("txRef", txRef, req, resp, false);
                // The username is stored only when the first push is sent. The timeout path does
                // not store it again.
                this.sessionStateSupport.setAttribute("username", userName, req,
                        resp, false);

                showWaitPage(req, resp, resumeUrl, userName, authnID, txRef, false);

                AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
                authnAdapterResponse
                        .setAuthnStatus(AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS);
                return authnAdapterResponse;

            } catch (Exception e) {
                // A failure while sending the first push leaves the status null, which ends in
                // FAILURE below.
                e.printStackTrace();
            }

        }

        // This is reached only after APPROVED or after a caught exception. The result depends
        // solely on the last status seen.
        AuthnAdapterResponse authnAdapterResponse = new AuthnAdapterResponse();
        authnAdapterResponse.setAttributeMap(attributes);
        // Only an approved authentication succeeds; errors end in failure
        authnAdapterResponse.setAuthnStatus("APPROVED".equalsIgnoreCase(status)
                ? AuthnAdapterResponse.AUTHN_STATUS.SUCCESS
                : AuthnAdapterResponse.AUTHN_STATUS.FAILURE);
        return authnAdapterResponse;
    }

    /**
     * {@inheritDoc}
     */
    public Map lookupAuthN(HttpServletRequest arg0, HttpServletResponse arg1,
                           String arg2, AuthnPolicy arg3, String arg4) throws AuthnAdapterException,
            IOException {
        // Only the map-based lookupAuthN is supported. This signature always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Render a wait page to inform the user to check personal device for push
     * notification.
     *
     * @param req    The servlet request
     * @param resp   The servlet response
     * @param url    The URL to continue back to the server
     * @param userID The username entered by the user
     * @param authnID The PingID SDK Authentication ID to be checked
     * @param txRef  The transaction reference shown on the page
     * @param isError A flag to toggle error handling on the page
     * @throws IOException
     */
    private void showWaitPage(HttpServletRequest req, HttpServletResponse resp,
                              String url, String userID, String authnID, String txRef, boolean isError) throws IOException {

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("url", url);
        params.put("txRef", txRef);
        params.put("apiURL", HANDLER_URL);
        // The base URL comes from the server's local settings, so the page can build absolute
        // links to the status handler.
        params.put("baseUrl", MgmtFactory.getLocalSettingsManager().getLocalSettings().getBaseUrl());

        // Every caller passes false.
        params.put("error", Boolean.valueOf(isError));
        TemplateRendererUtil.render(req, resp, template_name, params);
    }
 
    private String triggerAuthenticationMessage(String user, String header, String body, String txType,
                                                String messageString, String txRef, PingIDSdkHelper helper) throws Exception {
  
     // Each value is escaped so it stays inside its JSON string. A null value is rendered by
     // String.format as the text "null" between the quotes.
     String contextTemplate = "{\"transactionType\" : \"%s\",\"msg\" : \"%s\",\"msgHash\" : \"%s\" }";
       String context = String.format(contextTemplate, jsonEscape(txType), jsonEscape(messageString), jsonEscape(txRef));
    
    log.debug(String.format("Authentiction Context Data :: %s", context));

   return helper.startAuthenticateWithPingIDSdk(user, null, null, header, body, context)
            .getId();
  

    }

    /**
     * Escapes backslashes and quotes so the value stays inside a JSON string.
     */
    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Method builds the message from the template using values found in the
     * Request Object claims and Chained Attributes
     *
     * @param inParameters  map
     * @param contractAttribs
     * @return message string
     */
        private String getMessageString(Map<String, Object> inParameters, HashMap<String, Object> contractAttribs) {
        String[] attributes = new String[9];

       // Get the attribute values if name is configured in PF
       if (attr1 != null) {
           attributes[0] = findAttributeValue(inParameters, attr1);
			// The attribute name and its value, which may be null, go into the response attribute
			// map. lookupAuthN puts its four fixed keys afterwards, so those fixed keys win when a
			// configured name clashes with them.
			contractAttribs.put(attr1, attributes[0]);
       }
       if (attr2 != null) {
           attributes[1] = findAttributeValue(inParameters, attr2);
			contractAttribs.put(attr2, attributes[1]);
       }
       if (attr3 != null) {
           attributes[2] = findAttributeValue(inParameters, attr3);
			contractAttribs.put(attr3, attributes[2]);
       }
       if (attr4 != null) {
           attributes[3] = findAttributeValue(inParameters, attr4);
			contractAttribs.put(attr4, attributes[3]);
       }
       if (attr5 != null) {
           attributes[4] = findAttributeValue(inParameters, attr5);
			contractAttribs.put(attr5, attributes[4]);
       }
       if (attr6 != null) {
           attributes[5] = findAttributeValue(inParameters, attr6);
			contractAttribs.put(attr6, attributes[5]);
       }
       if (attr7 != null) {
           attributes[6] = findAttributeValue(inParameters, attr7);
			contractAttribs.put(attr7, attributes[6]);
       }
       if (attr8 != null) {
           attributes[7] = findAttributeValue(inParameters, attr8);
			contractAttribs.put(attr8, attributes[7]);
       }
       if (attr9 != null) {
           attributes[8] = findAttributeValue(inParameters, attr9);
			contractAttribs.put(attr9, attributes[8]);
       }




       log.debug("Attribute value array " + attributes);
        // Substitute the values in the string
        String messageString = msgTemplate;

        // Placeholders run from {{1}} to {{9}}, matching array indexes 0 to 8. A placeholder with
        // no value becomes an empty string, so no unresolved {{n}} reaches the push. A placeholder
        // such as {{10}} is not matched by {{1}} and stays as written.
        for (int i = 0; i < 9; i++) {
            String toReplace = "{{" + (i+1) + "}}";
            log.debug("REPLACING " + toReplace);

            if (attributes[i] != null) {
                log.debug("REPLACEMENT " + attributes[i]);
                // Replacement runs in ascending order. If a value for {{1}} itself contains
                // "{{2}}", that text is filled by the next pass.
                messageString = messageString.replace(toReplace,attributes[i]);
            }
            else {
                messageString = messageString.replace(toReplace,"");
            }
        }

        log.debug(String.format("Message after substitution:  %s",messageString));

        return messageString;
    }

    /**
     * Method finds the String value of an attribute in the order
     *  Request claims, Chained Attributes
     *
     * @param inParameters  map
     * @param attrName attribute
     * @return Value as String
     */
    private String findAttributeValue(Map<String, Object> inParameters,
                                      String attrName) {
        String value = null;
        Map<String, Object> attrmap = (Map<String,Object>) inParameters
                       .get("com.teltatec.adapter.input.parameter.chained.attributes");


        Map<String, Object> roClaims = (Map<String,Object>) inParameters
                             .get("com.teltatec.adapter.input.parameter.signed.request.claims");

        log.debug(String.format("Looking for attribute named %s", attrName));
        // Search Inputs in order Request Object , Chained Attributes
        if (roClaims != null && roClaims.containsKey(attrName)) {
            value = roClaims.get(attrName).toString();
            log.debug(String.format("Found attribute %s with value %s in Request Object",attrName,value));
           return value;
        }
        else if (attrmap != null && attrmap.containsKey(attrName)) {
            value = attrmap.get(attrName).toString();
            log.debug(String.format("Found attribute %s with value %s in Chained Parameters",attrName,value));
            return value;
        }

        // Returns null when neither map holds the name. The caller then blanks that placeholder.
        return null;
    }


}
