/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): how a credential's authenticator is reached.
 */
package com.osec.fido2sdk.parameter;

public enum AuthenticatorTransport {
    USB, NFC, BLE, INTERNAL, HYBRID;

    /** Throws IllegalArgumentException for a value the SDK does not know. */
    public static AuthenticatorTransport decode(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
