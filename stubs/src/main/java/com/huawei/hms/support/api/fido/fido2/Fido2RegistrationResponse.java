/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the result of a registration.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.content.Intent;

public class Fido2RegistrationResponse extends Fido2Response {
    Fido2RegistrationResponse(Intent data) {
        super(data);
    }

    public AuthenticatorAttestationResponse getAuthenticatorAttestationResponse() {
        return isSuccess() ? new AuthenticatorAttestationResponse(data.getByteArrayExtra("credentialId"),
                data.getByteArrayExtra("clientDataJson"), data.getByteArrayExtra("attestationObject")) : null;
    }
}
