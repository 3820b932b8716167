/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): describes one platform authenticator of the phone.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.List;

public class AuthenticatorMetadata {
    private final byte[] aaguid;
    private final int uvms;
    private final List<String> extensions;

    public AuthenticatorMetadata(byte[] aaguid, int uvms, List<String> extensions) {
        this.aaguid = aaguid;
        this.uvms = uvms;
        this.extensions = extensions;
    }

    /** uvm: a user verification method bit, 2 fingerprint, 16 face. */
    public boolean isSupportedUvm(int uvm) {
        return (uvms & uvm) != 0;
    }

    public byte[] getAaguid() {
        return aaguid;
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
