/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): an acceptable key type and algorithm.
 */
package com.huawei.hms.support.api.fido.fido2;

public class PublicKeyCredentialParameters {
    public final PublicKeyCredentialType type;
    public final Algorithm algorithm;

    public PublicKeyCredentialParameters(PublicKeyCredentialType type, Algorithm algorithm) {
        this.type = type;
        this.algorithm = algorithm;
    }
}
