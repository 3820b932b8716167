/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): a COSE signature algorithm.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum Algorithm {
    ES256(-7), RS256(-257);

    private final int code;

    Algorithm(int code) {
        this.code = code;
    }

    /** Throws IllegalArgumentException for an algorithm HMS does not offer. */
    public static Algorithm fromCode(int code) {
        for (Algorithm algorithm : values()) {
            if (algorithm.code == code) {
                return algorithm;
            }
        }
        throw new IllegalArgumentException("unsupported algorithm " + code);
    }
}
