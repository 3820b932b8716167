/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): an acceptable key type and algorithm.
 */
package com.osec.fido2sdk.parameter;

public class PubKeyCredParams {
    public final Algorithm algorithm;
    public final PublicKeyCredentialType type;

    public PubKeyCredParams(Algorithm algorithm, PublicKeyCredentialType type) {
        this.algorithm = algorithm;
        this.type = type;
    }
}
