/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): a COSE signature algorithm.
 */
package com.osec.fido2sdk.parameter;

public enum Algorithm {
    ES256(-7), RS256(-257);

    public final int code;

    Algorithm(int code) {
        this.code = code;
    }

    /** Null for an algorithm the authenticator does not offer. */
    public static Algorithm decode(int code) {
        for (Algorithm algorithm : values()) {
            if (algorithm.code == code) {
                return algorithm;
            }
        }
        return null;
    }
}
