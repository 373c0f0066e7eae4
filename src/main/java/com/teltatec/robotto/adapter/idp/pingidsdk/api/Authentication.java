/*
 * Holds, unchangeably, the id and the creation-time status of one authentication as
 * PingIDSdkHelper.authenticate reads them; later statuses come back as plain strings.
 */
package com.teltatec.robotto.adapter.idp.pingidsdk.api;

/**
 * An authentication created at the PingID SDK service.
 */
public class Authentication {

    private final String id;
    private final AuthenticationStatus status;

    public Authentication(String id, AuthenticationStatus status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }
}
