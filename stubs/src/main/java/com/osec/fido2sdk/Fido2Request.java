/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): a registration or authentication request, made by its two builders.
 */
package com.osec.fido2sdk;

import com.osec.fido2sdk.parameter.AttestationConveyancePreference;
import com.osec.fido2sdk.parameter.AuthenticatorSelection;
import com.osec.fido2sdk.parameter.PubKeyCredParams;
import com.osec.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.osec.fido2sdk.parameter.Rp;
import com.osec.fido2sdk.parameter.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One class serves both flows: registration tells which builder made it, and credentials holds the
 * exclude list of a registration or the allow list of an authentication. The builders' setters
 * return void, and build hands back the same instance.
 */
public class Fido2Request {
    public final boolean registration;
    public Rp rp;
    public User user;
    public String rpId;
    public byte[] challenge;
    public List<PubKeyCredParams> pubKeyCredParams = new ArrayList<>();
    public List<PublicKeyCredentialDescriptor> credentials = new ArrayList<>();
    public AuthenticatorSelection authenticatorSelection;
    public AttestationConveyancePreference attestation;
    public Map<String, Object> extensions;
    public Double timeoutSeconds;

    private Fido2Request(boolean registration) {
        this.registration = registration;
    }

    public static class Registration {
        private final Fido2Request request = new Fido2Request(true);

        public void setRp(Rp rp) { request.rp = rp; }
        public void setUser(User user) { request.user = user; }
        public void setChallenge(byte[] challenge) { request.challenge = challenge; }
        public void setPubKeyCredParams(List<PubKeyCredParams> params) { request.pubKeyCredParams = params; }
        public void setExcludeList(List<PublicKeyCredentialDescriptor> excluded) { request.credentials = excluded; }
        public void setAuthenticatorSelection(AuthenticatorSelection selection) { request.authenticatorSelection = selection; }
        public void setAttestation(AttestationConveyancePreference attestation) { request.attestation = attestation; }
        public void setExtensions(Map<String, Object> extensions) { request.extensions = extensions; }
        public void setTimeoutSeconds(Double timeout) { request.timeoutSeconds = timeout; }

        public Fido2Request build() {
            return request;
        }
    }

    public static class Authentication {
        private final Fido2Request request = new Fido2Request(false);

        public void setRpId(String rpId) { request.rpId = rpId; }
        public void setChallenge(byte[] challenge) { request.challenge = challenge; }
        public void setAllowCredentials(List<PublicKeyCredentialDescriptor> allowed) { request.credentials = allowed; }
        public void setExtensions(Map<String, Object> extensions) { request.extensions = extensions; }
        public void setTimeoutSeconds(Double timeout) { request.timeoutSeconds = timeout; }

        public Fido2Request build() {
            return request;
        }
    }
}
