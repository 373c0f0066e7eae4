// Stand-in for the host server's SDK: only what this adapter and the stand-in host call.
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
}
