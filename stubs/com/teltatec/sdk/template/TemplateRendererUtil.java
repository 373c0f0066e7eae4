// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package com.teltatec.sdk.template;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders an HTML template from the host's template folder with Apache Velocity.
 */
public class TemplateRendererUtil {
    private static volatile VelocityEngine engine;

    /** Set by the host to its template folder. */
    public static synchronized void setTemplateFolder(String folder) {
        Properties props = new Properties();
        props.setProperty("resource.loader.file.path", folder);
        engine = new VelocityEngine(props);
    }

    public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
                              Map<String, Object> params) throws IOException {
        Template template = engine.getTemplate(templateName, "UTF-8");
        resp.setContentType("text/html;charset=UTF-8");
        template.merge(new VelocityContext(params), resp.getWriter());
    }
}
