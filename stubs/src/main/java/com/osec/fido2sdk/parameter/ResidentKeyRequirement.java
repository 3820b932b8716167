/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): whether a discoverable credential is wanted.
 */
package com.osec.fido2sdk.parameter;

public enum ResidentKeyRequirement {
    DISCOURAGED, PREFERRED, REQUIRED;

    /** Throws IllegalArgumentException for a value the SDK does not know. */
    public static ResidentKeyRequirement fromString(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
