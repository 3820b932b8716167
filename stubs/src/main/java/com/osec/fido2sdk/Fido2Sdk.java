/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): runs requests on the phone's platform authenticator (stubs.SoftAuthenticator here).
 */
package com.osec.fido2sdk;

import android.app.Activity;
import android.content.Context;

import com.osec.fido2sdk.parameter.PublicKeyCredentialDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.SoftAuthenticator;

public class Fido2Sdk {
    public static final int ERROR_REQUEST_PARAMETER = 506;
    public static final int REPEAT_REGISTRATION = 509;
    public static final int NOT_REGISTERED = 510;

    private static final Fido2Sdk INSTANCE = new Fido2Sdk();

    public enum AuthenticatorCapacity {
        PLATFORM_PASSKEY
    }

    public interface CapacityCallback {
        void onResult(boolean isAvailable);
    }

    public static Fido2Sdk getInstance() {
        return INSTANCE;
    }

    /** This phone has a platform authenticator that keeps passkeys. */
    public void isAuthenticatorCapacityAvailable(Context context, AuthenticatorCapacity capacity, CapacityCallback callback) {
        callback.onResult(capacity == AuthenticatorCapacity.PLATFORM_PASSKEY);
    }

    public void execute(Activity activity, Fido2Request request, Fido2Callback<Fido2Response> callback) {
        String rpId = request.registration ? (request.rp == null ? null : request.rp.id) : request.rpId;
        if (rpId == null || request.challenge == null || (request.registration && request.user == null)) {
            callback.onFidoFailed(ERROR_REQUEST_PARAMETER, "rp, user and challenge are required");
            return;
        }
        List<byte[]> ids = new ArrayList<>();
        for (PublicKeyCredentialDescriptor descriptor : request.credentials) {
            ids.add(descriptor.id);
        }
        SoftAuthenticator.Result result = request.registration
                ? SoftAuthenticator.register(rpId, request.user.id, request.challenge, ids)
                : SoftAuthenticator.authenticate(rpId, request.challenge, ids);
        if (result == null) {
            if (request.registration) {
                callback.onFidoFailed(REPEAT_REGISTRATION, "a credential in the exclude list is registered");
            } else {
                callback.onFidoFailed(NOT_REGISTERED, "no credential registered for " + rpId);
            }
            return;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("clientDataJSON", SoftAuthenticator.b64url(result.clientDataJson));
            if (request.registration) {
                response.put("attestationObject", SoftAuthenticator.b64url(result.attestationObject));
            } else {
                response.put("authenticatorData", SoftAuthenticator.b64url(result.authenticatorData));
                response.put("signature", SoftAuthenticator.b64url(result.signature));
                if (result.userHandle != null) {
                    response.put("userHandle", SoftAuthenticator.b64url(result.userHandle));
                }
            }
            callback.onFidoSuccess(new Fido2Response(
                    new Fido2Response.Credentials(SoftAuthenticator.b64url(result.credentialId), response.toString())));
        } catch (JSONException e) {
            callback.onFidoFailed(500, e.getMessage());
        }
    }
}
