/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the credential type.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum PublicKeyCredentialType {
    PUBLIC_KEY
}
