/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): how the system's registration screen looks (only the default here).
 */
package com.huawei.hms.support.api.fido.fido2;

public class NativeFido2RegistrationOptions {
    public static final NativeFido2RegistrationOptions DEFAULT_OPTIONS = new NativeFido2RegistrationOptions();
}
