/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the answer to a request for the system's FIDO2 screen.
 */
package com.huawei.hms.support.api.fido.fido2;

public interface Fido2IntentCallback {
    void onSuccess(Fido2Intent intent);

    void onFailure(int errorCode, CharSequence errorMsg);
}
