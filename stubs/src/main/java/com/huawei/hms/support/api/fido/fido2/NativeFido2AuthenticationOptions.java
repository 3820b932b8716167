/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): how the system's authentication screen looks (only the default here).
 */
package com.huawei.hms.support.api.fido.fido2;

public class NativeFido2AuthenticationOptions {
    public static final NativeFido2AuthenticationOptions DEFAULT_OPTIONS = new NativeFido2AuthenticationOptions();
}
