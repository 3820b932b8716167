/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the user a credential is registered for.
 */
package com.huawei.hms.support.api.fido.fido2;

public class PublicKeyCredentialUserEntity {
    public final String name;
    public final byte[] id;

    public PublicKeyCredentialUserEntity(String name, byte[] id) {
        this.name = name;
        this.id = id;
    }
}
