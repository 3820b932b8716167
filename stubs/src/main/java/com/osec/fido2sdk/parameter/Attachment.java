/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): where the authenticator sits.
 */
package com.osec.fido2sdk.parameter;

public enum Attachment {
    PLATFORM, CROSS_PLATFORM;

    /** Throws IllegalArgumentException for a value the SDK does not know. */
    public static Attachment fromString(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
