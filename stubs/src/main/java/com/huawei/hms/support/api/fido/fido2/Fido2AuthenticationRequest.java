/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): an authentication request.
 */
package com.huawei.hms.support.api.fido.fido2;

public class Fido2AuthenticationRequest {
    public final PublicKeyCredentialRequestOptions options;
    public final String tokenBinding;

    public Fido2AuthenticationRequest(PublicKeyCredentialRequestOptions options, String tokenBinding) {
        this.options = options;
        this.tokenBinding = tokenBinding;
    }
}
