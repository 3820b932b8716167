/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): a credential named by its id.
 */
package com.huawei.hms.support.api.fido.fido2;

import java.util.List;

public class PublicKeyCredentialDescriptor {
    public final PublicKeyCredentialType type;
    public final byte[] id;
    public final List<AuthenticatorTransport> transports;

    public PublicKeyCredentialDescriptor(PublicKeyCredentialType type, byte[] id, List<AuthenticatorTransport> transports) {
        this.type = type;
        this.id = id;
        this.transports = transports;
    }
}
