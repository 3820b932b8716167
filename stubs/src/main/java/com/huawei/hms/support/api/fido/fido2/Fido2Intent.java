/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the system's FIDO2 screen for one request; it answers with the authenticator's result.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.app.Activity;
import android.content.Intent;

public class Fido2Intent {
    public static final String ACTION = "com.huawei.hms.fido.fido2.ACTION_FIDO2";

    private final Intent intent;

    Fido2Intent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Starts the screen for a result; its result intent carries the authenticator's answer (the
     * extras of the launched intent) to the activity's onActivityResult under requestCode.
     */
    public void launchFido2Activity(Activity activity, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
