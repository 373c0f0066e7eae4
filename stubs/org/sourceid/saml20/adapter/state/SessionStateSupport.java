// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps attributes in the request's HTTP session; a null value removes one.
 */
public class SessionStateSupport {

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        return req.getSession().getAttribute(name);
    }

    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp,
                             boolean global) {
        req.getSession().setAttribute(name, value);
    }
}
