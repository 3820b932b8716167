/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the options of a registration, made by its builder.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Public fields carry the options to Fido2Client, which reads only rp, user, challenge and
 * excludeList.
 */
public class PublicKeyCredentialCreationOptions {
    public PublicKeyCredentialRpEntity rp;
    public PublicKeyCredentialUserEntity user;
    public byte[] challenge;
    public List<PublicKeyCredentialParameters> pubKeyCredParams = new ArrayList<>();
    public List<PublicKeyCredentialDescriptor> excludeList = new ArrayList<>();
    public AuthenticatorSelectionCriteria authenticatorSelection;
    public AttestationConveyancePreference attestation;
    public Map<String, Object> extensions;
    public Long timeoutSeconds;

    public static class Builder {
        private final PublicKeyCredentialCreationOptions options = new PublicKeyCredentialCreationOptions();

        public Builder setRp(PublicKeyCredentialRpEntity rp) { options.rp = rp; return this; }
        public Builder setUser(PublicKeyCredentialUserEntity user) { options.user = user; return this; }
        public Builder setChallenge(byte[] challenge) { options.challenge = challenge; return this; }
        public Builder setPubKeyCredParams(List<PublicKeyCredentialParameters> params) { options.pubKeyCredParams = params; return this; }
        public Builder setExcludeList(List<PublicKeyCredentialDescriptor> excluded) { options.excludeList = excluded; return this; }
        public Builder setAuthenticatorSelection(AuthenticatorSelectionCriteria criteria) { options.authenticatorSelection = criteria; return this; }
        public Builder setAttestation(AttestationConveyancePreference attestation) { options.attestation = attestation; return this; }
        public Builder setExtensions(Map<String, Object> extensions) { options.extensions = extensions; return this; }
        public Builder setTimeoutSeconds(Long timeout) { options.timeoutSeconds = timeout; return this; }

        public PublicKeyCredentialCreationOptions build() {
            return options;
        }
    }
}
