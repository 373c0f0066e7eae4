package com.teltatec.robotto.adapter.idp.pingidsdk;

/**
 * Thrown when a call to the PingID SDK service fails, with the reason.
 */
public class PIngIDSdkException extends Exception {

    public PIngIDSdkException(String message) {
        super(message);
    }

    public PIngIDSdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
