/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): whether the user must be verified.
 */
package com.osec.fido2sdk.parameter;

public enum UserVerificationRequirement {
    REQUIRED, PREFERRED, DISCOURAGED;

    /** Throws IllegalArgumentException for a value the SDK does not know. */
    public static UserVerificationRequirement fromString(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
