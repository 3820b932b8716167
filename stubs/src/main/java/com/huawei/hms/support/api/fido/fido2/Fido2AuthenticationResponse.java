/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the result of an authentication.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.content.Intent;

public class Fido2AuthenticationResponse extends Fido2Response {
    Fido2AuthenticationResponse(Intent data) {
        super(data);
    }

    public AuthenticatorAssertionResponse getAuthenticatorAssertionResponse() {
        return isSuccess() ? new AuthenticatorAssertionResponse(data.getByteArrayExtra("credentialId"),
                data.getByteArrayExtra("clientDataJson"), data.getByteArrayExtra("authenticatorData"),
                data.getByteArrayExtra("signature")) : null;
    }
}
