/*
 * Stand-in for the uni-app runtime (not served by any registry): the callback that hands a
 * result back to the calling page.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
