/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): where the authenticator sits.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum Attachment {
    PLATFORM, CROSS_PLATFORM;

    /** Throws IllegalArgumentException for a value HMS does not know. */
    public static Attachment fromValue(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
