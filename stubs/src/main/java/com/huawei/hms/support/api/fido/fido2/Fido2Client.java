/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): prepares requests for the phone's platform authenticator (stubs.SoftAuthenticator here).
 */
package com.huawei.hms.support.api.fido.fido2;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import stubs.SoftAuthenticator;

/**
 * Runs the software authenticator in-process as soon as a request arrives and packs its result, or
 * a status code, into the intent that the response classes read back; unlike HMS, it reports
 * support unconditionally and ignores nativeOptions.
 */
public class Fido2Client {
    public static final int INVALID_STATE_ERR = 11;
    public static final int DATA_ERR = 30;
    public static final int NOT_ALLOWED_ERR = 35;

    /** This phone has HMS FIDO2. */
    public boolean isSupported() {
        return true;
    }

    public boolean hasPlatformAuthenticators() {
        return true;
    }

    /** One fingerprint authenticator: the software one. */
    public Collection<AuthenticatorMetadata> getPlatformAuthenticators() {
        List<String> extensions = new ArrayList<>();
        for (Fido2Extension extension : Fido2Extension.values()) {
            extensions.add(extension.getIdentifier());
        }
        return Collections.singletonList(new AuthenticatorMetadata(SoftAuthenticator.AAGUID, 2, extensions));
    }

    public void getRegistrationIntent(Fido2RegistrationRequest request, NativeFido2RegistrationOptions nativeOptions,
                                      Fido2IntentCallback callback) {
        PublicKeyCredentialCreationOptions options = request.options;
        // Only missing fields reach onFailure; an excluded or unknown credential still reaches
        // onSuccess, with its status inside the intent.
        if (options == null || options.rp == null || options.user == null || options.challenge == null) {
            callback.onFailure(DATA_ERR, "rp, user and challenge are required");
            return;
        }
        SoftAuthenticator.Result result = SoftAuthenticator.register(options.rp.id, options.user.id,
                options.challenge, ids(options.excludeList));
        Intent intent = new Intent(Fido2Intent.ACTION);
        if (result == null) {
            intent.putExtra("fido2Status", INVALID_STATE_ERR).putExtra("fido2StatusMessage", "credential already registered");
        } else {
            intent.putExtra("credentialId", result.credentialId).putExtra("clientDataJson", result.clientDataJson)
                    .putExtra("attestationObject", result.attestationObject);
        }
        callback.onSuccess(new Fido2Intent(intent));
    }

    public void getAuthenticationIntent(Fido2AuthenticationRequest request, NativeFido2AuthenticationOptions nativeOptions,
                                        Fido2IntentCallback callback) {
        PublicKeyCredentialRequestOptions options = request.options;
        if (options == null || options.rpId == null || options.challenge == null) {
            callback.onFailure(DATA_ERR, "rpId and challenge are required");
            return;
        }
        SoftAuthenticator.Result result = SoftAuthenticator.authenticate(options.rpId, options.challenge, ids(options.allowList));
        Intent intent = new Intent(Fido2Intent.ACTION);
        if (result == null) {
            intent.putExtra("fido2Status", NOT_ALLOWED_ERR).putExtra("fido2StatusMessage", "no credential for " + options.rpId);
        } else {
            intent.putExtra("credentialId", result.credentialId).putExtra("clientDataJson", result.clientDataJson)
                    .putExtra("authenticatorData", result.authenticatorData).putExtra("signature", result.signature);
        }
        callback.onSuccess(new Fido2Intent(intent));
    }

    public Fido2RegistrationResponse getFido2RegistrationResponse(Intent data) {
        return new Fido2RegistrationResponse(data);
    }

    public Fido2AuthenticationResponse getFido2AuthenticationResponse(Intent data) {
        return new Fido2AuthenticationResponse(data);
    }

    private static List<byte[]> ids(List<PublicKeyCredentialDescriptor> descriptors) {
        List<byte[]> ids = new ArrayList<>();
        for (PublicKeyCredentialDescriptor descriptor : descriptors) {
            ids.add(descriptor.id);
        }
        return ids;
    }
}
