/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the status part of a result read from the FIDO2 screen's result intent.
 */
package com.huawei.hms.support.api.fido.fido2;

import android.content.Intent;

public class Fido2Response {
    public static final int ABORT_ERR = 20;

    protected final Intent data;
    private final int fido2Status;
    private final String fido2StatusMessage;

    /** No result intent means the screen was left without an answer. */
    Fido2Response(Intent data) {
        this.data = data;
        fido2Status = data == null ? ABORT_ERR : data.getIntExtra("fido2Status", 0);
        fido2StatusMessage = data == null ? "cancelled" : data.getStringExtra("fido2StatusMessage");
    }

    public boolean isSuccess() {
        return fido2Status == 0;
    }

    public int getFido2Status() {
        return fido2Status;
    }

    public String getFido2StatusMessage() {
        return fido2StatusMessage;
    }

    /** The software authenticator has no CTAP layer: always 0. */
    public int getCtapStatus() {
        return 0;
    }

    public String getCtapStatusMessage() {
        return "";
    }
}
