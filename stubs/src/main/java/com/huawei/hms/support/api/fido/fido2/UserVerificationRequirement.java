/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): whether the user must be verified.
 */
package com.huawei.hms.support.api.fido.fido2;

import org.json.JSONException;

public enum UserVerificationRequirement {
    REQUIRED, PREFERRED, DISCOURAGED;

    /** Throws JSONException, which the options parser handles, for a value HMS does not know. */
    public static UserVerificationRequirement fromValue(String value) throws JSONException {
        try {
            return valueOf(value.toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown userVerification: " + value);
        }
    }
}
