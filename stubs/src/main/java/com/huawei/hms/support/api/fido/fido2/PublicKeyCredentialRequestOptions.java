/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the options of an authentication, made by its builder.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Public fields carry the options to Fido2Client, which reads only rpId, challenge and allowList.
 */
public class PublicKeyCredentialRequestOptions {
    public String rpId;
    public byte[] challenge;
    public List<PublicKeyCredentialDescriptor> allowList = new ArrayList<>();
    public Map<String, Object> extensions;
    public Long timeoutSeconds;

    public static class Builder {
        private final PublicKeyCredentialRequestOptions options = new PublicKeyCredentialRequestOptions();

        public Builder setRpId(String rpId) { options.rpId = rpId; return this; }
        public Builder setChallenge(byte[] challenge) { options.challenge = challenge; return this; }
        public Builder setAllowList(List<PublicKeyCredentialDescriptor> allowed) { options.allowList = allowed; return this; }
        public Builder setExtensions(Map<String, Object> extensions) { options.extensions = extensions; return this; }
        public Builder setTimeoutSeconds(Long timeout) { options.timeoutSeconds = timeout; return this; }

        public PublicKeyCredentialRequestOptions build() {
            return options;
        }
    }
}
