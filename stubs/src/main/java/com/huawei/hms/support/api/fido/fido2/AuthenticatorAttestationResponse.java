/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): a new credential's attestation.
 */
package com.huawei.hms.support.api.fido.fido2;

/**
 * Holds the three arrays Fido2RegistrationResponse reads from the result intent; getters return
 * them uncopied.
 */
public class AuthenticatorAttestationResponse {
    private final byte[] credentialId;
    private final byte[] clientDataJson;
    private final byte[] attestationObject;

    AuthenticatorAttestationResponse(byte[] credentialId, byte[] clientDataJson, byte[] attestationObject) {
        this.credentialId = credentialId;
        this.clientDataJson = clientDataJson;
        this.attestationObject = attestationObject;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public byte[] getClientDataJson() {
        return clientDataJson;
    }

    public byte[] getAttestationObject() {
        return attestationObject;
    }
}
