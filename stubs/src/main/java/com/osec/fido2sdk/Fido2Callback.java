/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the answer to Fido2Sdk.execute.
 */
package com.osec.fido2sdk;

public interface Fido2Callback<T> {
    void onFidoSuccess(T response);

    /** code: 500 SDK_ERROR ... 510 NOT_REGISTERED. */
    void onFidoFailed(int code, String message);
}
