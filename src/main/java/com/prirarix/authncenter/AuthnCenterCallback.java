package com.prirarix.authncenter;

/**
 * Receives the outcome of authorization or session end from the SDK.
 */
public interface AuthnCenterCallback {
    /**
     * 授权成功回调
     * @param accessToken accessToken
     */
    public void onSuccess(final String accessToken);

    /**
     * 授权失败回调
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    public void onFailure(final long errorCode, final CharSequence msg);
}
