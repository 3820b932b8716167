/*
 * Stand-in for the uni-app runtime (not served by any registry): the base class of a native
 * module. The runtime sets mUniSDKInstance before it calls the module's methods.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
