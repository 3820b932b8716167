/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): how a credential's authenticator is reached.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum AuthenticatorTransport {
    USB, NFC, BLE, INTERNAL;

    /** Throws IllegalArgumentException for a value HMS does not know. */
    public static AuthenticatorTransport fromValue(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
