/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): a credential named by its id.
 */
package com.osec.fido2sdk.parameter;

import java.util.List;

public class PublicKeyCredentialDescriptor {
    public final byte[] id;
    public final PublicKeyCredentialType type;
    public final List<AuthenticatorTransport> transports;

    public PublicKeyCredentialDescriptor(byte[] id, PublicKeyCredentialType type, List<AuthenticatorTransport> transports) {
        this.id = id;
        this.type = type;
        this.transports = transports;
    }
}
