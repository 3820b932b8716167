/*
 * Stand-in for the uni-app runtime (not served by any registry): the page instance a module
 * belongs to. Only what the SDK reads: the host context.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
