/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the extensions a platform authenticator may offer.
 */
package com.huawei.hms.support.api.fido.fido2;

public enum Fido2Extension {
    W3C_WEBAUTHN_UVI, HMS_R_PA_CIBBE_01, HMS_RA_C_PACL_01;

    public String getIdentifier() {
        return name();
    }
}
