// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.websso.servlet.adapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface Handler {
    void handle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    void configure(Configuration configuration);
}
