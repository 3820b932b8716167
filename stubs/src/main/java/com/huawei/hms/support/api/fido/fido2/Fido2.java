/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the entry point that hands out a client.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.app.Activity;

public class Fido2 {
    public static Fido2Client getFido2Client(Activity activity) {
        return new Fido2Client();
    }
}
