/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the credential type.
 */
package com.osec.fido2sdk.parameter;

public enum PublicKeyCredentialType {
    PUBLIC_KEY
}
