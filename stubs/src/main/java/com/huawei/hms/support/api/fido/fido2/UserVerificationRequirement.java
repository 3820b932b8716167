/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): whether the user must be verified.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum UserVerificationRequirement {
    REQUIRED, PREFERRED, DISCOURAGED;

    /** Throws IllegalArgumentException for a value HMS does not know. */
    public static UserVerificationRequirement fromValue(String value) {
        return valueOf(value.toUpperCase().replace('-', '_'));
    }
}
