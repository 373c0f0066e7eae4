// Stand-in for the host identity server, which can't be had here: it loads the adapter named in
// PF-INF/idp-authn-adapters, configures it from a settings file, and serves what the host would:
// the handlers the adapter registers under /ext, a sign-on with its resume URL, and the token
// introspection that the handlers call.
package standin;

import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.sdk.IdpAuthenticationAdapterV2;
import com.teltatec.sdk.template.TemplateRendererUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.TextFieldDescriptor;
import org.sourceid.saml20.adapter.gui.validation.impl.RequiredFieldValidator;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;
import org.sourceid.websso.servlet.adapter.Handler;
import org.sourceid.websso.servlet.adapter.HandlerRegistry;

public class HostStandIn extends HttpServlet {

    private static final String INPUT = "com.teltatec.adapter.input.parameter.";
    private static final String RESUME_PATH = "/idp/resumeSSO";

    private final IdpAuthenticationAdapterV2 adapter;
    private final Map<?, ?> accessTokens;

    private HostStandIn(IdpAuthenticationAdapterV2 adapter, Map<?, ?> accessTokens) {
        this.adapter = adapter;
        this.accessTokens = accessTokens;
    }

    public static void main(String[] args) throws Exception {
        JSONObject settings = PingIDSdkServiceStandIn.readJson(args.length > 0 ? args[0] : "stubs/host-settings.json");
        PingIDSdkServiceStandIn.main(new String[] {args.length > 1 ? args[1] : "stubs/pingidsdk-service.json"});
        try {
            start(settings).join();
        } catch (IllegalArgumentException e) {
            System.err.println("The adapter is not configured: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Loads and configures the adapter from settings' "adapter" field values, then serves it on
     * 127.0.0.1 at settings' "port"; "accessTokens" maps each token to the claims its
     * introspection answers.
     */
    public static Server start(JSONObject settings) throws Exception {
        IdpAuthenticationAdapterV2 adapter = loadAdapter((Map<?, ?>) settings.get("adapter"));
        TemplateRendererUtil.setTemplateFolder("conf/template/");
        Server server = new Server(new InetSocketAddress("127.0.0.1", ((Number) settings.get("port")).intValue()));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HostStandIn(adapter, (Map<?, ?>) settings.get("accessTokens"))), "/*");
        server.setHandler(context);
        server.start();
        String baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        MgmtFactory.getLocalSettingsManager().getLocalSettings().setBaseUrl(baseUrl);
        System.out.println("Host stand-in on " + baseUrl + ", sign-on at " + baseUrl + "/idp/startSSO?username=...");
        return server;
    }

    /**
     * Creates the adapter that PF-INF/idp-authn-adapters names and configures each field its
     * descriptor lists from the given values, else the field's default.
     */
    static IdpAuthenticationAdapterV2 loadAdapter(Map<?, ?> values) throws Exception {
        String className;
        try (InputStream in = HostStandIn.class.getClassLoader().getResourceAsStream("PF-INF/idp-authn-adapters")) {
            className = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        IdpAuthenticationAdapterV2 adapter =
                (IdpAuthenticationAdapterV2) Class.forName(className).getDeclaredConstructor().newInstance();
        Configuration configuration = new Configuration();
        for (TextFieldDescriptor field : adapter.getAdapterDescriptor().getGuiDescriptor().getFields()) {
            String value = values.containsKey(field.getName())
                    ? (String) values.get(field.getName()) : field.getDefaultValue();
            for (RequiredFieldValidator validator : field.getValidators()) {
                validator.validate(field.getName(), value);
            }
            configuration.setFieldValue(field.getName(), value);
        }
        adapter.configure(configuration);
        return adapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getRequestURI();
        if (path.startsWith("/ext/")) {
            Handler handler = HandlerRegistry.getHandler(path.substring("/ext".length()));
            if (handler == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                handler.handle(req, resp);
            }
        } else if (path.equals("/idp/startSSO")) {
            // Stands in for the adapters before this one: the query parameters are their attributes
            Map<String, Object> inParameters = new HashMap<String, Object>();
            Map<String, AttributeValue> chained = new HashMap<String, AttributeValue>();
            for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
                if (!param.getKey().equals("claims")) {
                    chained.put(param.getKey(), new AttributeValue(param.getValue()[0]));
                }
            }
            inParameters.put(INPUT + "chained.attributes", chained);
            inParameters.put(INPUT + "userid", req.getParameter("username"));
            inParameters.put(INPUT + "resume.path", RESUME_PATH);
            if (req.getParameter("claims") != null) {
                try {
                    inParameters.put(INPUT + "signed.request.claims", new JSONParser().parse(req.getParameter("claims")));
                } catch (Exception e) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "claims must be a JSON object");
                    return;
                }
            }
            req.getSession().setAttribute("inParameters", inParameters);
            lookupAuthN(req, resp, inParameters);
        } else if (path.equals(RESUME_PATH)) {
            Map<String, Object> inParameters = (Map<String, Object>) req.getSession().getAttribute("inParameters");
            if (inParameters == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No sign-on in progress");
            } else {
                lookupAuthN(req, resp, inParameters);
            }
        } else if (path.equals("/as/introspect.oauth2") && req.getMethod().equals("POST")) {
            // Any POST is answered here without client credentials, and an unknown token gets only
            // active false; the host's own introspection endpoint authenticates its caller first.
            Map<?, ?> claims = (Map<?, ?>) accessTokens.get(req.getParameter("token"));
            JSONObject answer = new JSONObject();
            answer.put("active", claims != null);
            if (claims != null) {
                answer.putAll(claims);
            }
            writeJson(resp, answer);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** On IN_PROGRESS the adapter's page stands; a result is answered as the host would hand it on. */
    @SuppressWarnings("unchecked")
    private void lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
            throws ServletException, IOException {
        AuthnAdapterResponse result;
        try {
            result = adapter.lookupAuthN(req, resp, inParameters);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        if (result.getAuthnStatus() != AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
            req.getSession().removeAttribute("inParameters");
            // Writes the result as JSON, whereas the host itself would go on with the sign-on
            // rather than answer the browser with the adapter's status and attributes.
            JSONObject answer = new JSONObject();
            answer.put("status", result.getAuthnStatus().toString());
            answer.put("attributes", result.getAttributeMap());
            writeJson(resp, answer);
        }
    }

    private static void writeJson(HttpServletResponse resp, JSONObject json) throws IOException {
        resp.setContentType("application/json");
        resp.getWriter().write(json.toJSONString());
    }
}
