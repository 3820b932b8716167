/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the relying party of a registration.
 */
package com.huawei.hms.support.api.fido.fido2;

public class PublicKeyCredentialRpEntity {
    public final String id;
    public final String name;
    public final String icon;

    public PublicKeyCredentialRpEntity(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }
}
