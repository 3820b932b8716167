/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): a registration request.
 */
package com.huawei.hms.support.api.fido.fido2;

public class Fido2RegistrationRequest {
    public final PublicKeyCredentialCreationOptions options;
    public final String tokenBinding;

    public Fido2RegistrationRequest(PublicKeyCredentialCreationOptions options, String tokenBinding) {
        this.options = options;
        this.tokenBinding = tokenBinding;
    }
}
