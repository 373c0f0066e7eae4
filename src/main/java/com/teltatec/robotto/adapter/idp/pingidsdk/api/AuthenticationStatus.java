package com.teltatec.robotto.adapter.idp.pingidsdk.api;

/**
 * The statuses the PingID SDK service answers for an authentication.
 */
public enum AuthenticationStatus {
    APPROVED, REJECTED, IN_PROGRESS, TIMEOUT
}
