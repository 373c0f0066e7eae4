// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package com.teltatec.sdk;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;

/**
 * What the host calls on an IdP authentication adapter.
 */
public interface IdpAuthenticationAdapterV2 {
    IdpAuthnAdapterDescriptor getAdapterDescriptor();

    void configure(Configuration configuration);

    AuthnAdapterResponse lookupAuthN(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> inParameters)
            throws AuthnAdapterException, IOException;
}
