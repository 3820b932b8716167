/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the attestation the relying party wants.
 */
package com.osec.fido2sdk.parameter;

public enum AttestationConveyancePreference {
    NONE, INDIRECT, DIRECT, ENTERPRISE;

    /** Throws IllegalArgumentException for a value the SDK does not know. */
    public static AttestationConveyancePreference fromString(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
