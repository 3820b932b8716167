/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): a credential's assertion.
 */
package com.huawei.hms.support.api.fido.fido2;

/**
 * Holds the four arrays Fido2AuthenticationResponse reads from the result intent; getters return
 * them uncopied.
 */
public class AuthenticatorAssertionResponse {
    private final byte[] credentialId;
    private final byte[] clientDataJson;
    private final byte[] authenticatorData;
    private final byte[] signature;

    AuthenticatorAssertionResponse(byte[] credentialId, byte[] clientDataJson, byte[] authenticatorData, byte[] signature) {
        this.credentialId = credentialId;
        this.clientDataJson = clientDataJson;
        this.authenticatorData = authenticatorData;
        this.signature = signature;
    }

    public byte[] getCredentialId() {
        return credentialId;
    }

    public byte[] getClientDataJson() {
        return clientDataJson;
    }

    public byte[] getAuthenticatorData() {
        return authenticatorData;
    }

    public byte[] getSignature() {
        return signature;
    }
}
