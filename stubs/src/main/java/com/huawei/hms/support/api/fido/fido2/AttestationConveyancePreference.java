/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the attestation the relying party wants.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum AttestationConveyancePreference {
    NONE, INDIRECT, DIRECT;

    /** Throws IllegalArgumentException for a value HMS does not know. */
    public static AttestationConveyancePreference fromValue(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
