package com.prirarix.authncenter;

import android.content.Context;

/**
 * AuthnCenterSDK的接口类
 */
public interface AuthnCenterInterface {

    /**
     * 初始化AuthnCenter
     * @param activity Activity
     */
    public void initInterface(Context activity);
    /**
     * 设置OAuth2的clientId,必填参数
     * @param clientId clientId
     */
    public void setClientId(String clientId);
    /**
     * 设置OAuth2的redirectUri,可选参数
     * @param redirectUri redirectUri
     */
    public void setRedirectUri(String redirectUri);
    /**
     * 设置OAuth2的endSessionRedirectUrl,可选参数
     * @param endSessionRedirectUri endSessionRedirectUri
     */
    public void setEndSessionRedirectUri(String endSessionRedirectUri);
    /**
     * 设置OAuth2的authorizationScope,可选参数
     * @param authorizationScope authorizationScope
     */
    public void setAuthorizationScope(String authorizationScope);
    /**
     * 设置OAuth2的authorizationEndpointUri,可选参数
     * @param authorizationEndpointUri authorizationEndpointUri
     */
    public void setAuthorizationEndpointUri(String authorizationEndpointUri);
    /**
     * 设置OAuth2的authorizationTokenEndpointUri,可选参数
     * @param authorizationTokenEndpointUri authorizationTokenEndpointUri
     */
    public void setAuthorizationTokenEndpointUri(String authorizationTokenEndpointUri);

    /**
     * 设置OAuth2的registrationEndpointUri,可选参数
     * @param registrationEndpointUri registrationEndpointUri
     */
    public void setRegistrationEndpointUri(String registrationEndpointUri);

    /**
     * 设置OAuth2的userInfoUri,可选参数
     * @param userInfoEndpointUri userInfoEndpointUri
     */
    public void setUserInfoEndpointUri(String userInfoEndpointUri);

    /**
     * 设置OAuth2的endSessionEndpointUri,可选参数
     * @param endSessionEndpoint endSessionEndpoint
     */
    public void setEndSessionEndpoint(String endSessionEndpoint);
    /**
     * 设置是否需要https，如果是设置为true
     * @param useHttps useHttps
     */
    public void setHttpsRequired(boolean useHttps);
    /**
     * 设置js的API的权限设置
     * @param jsAPIPermissions jsAPIPermissions
     */
    public void setJsAPIPermissions(String jsAPIPermissions);

    /**
     * 设置日志文件存储的sd卡路径
     * @param logPath logPath
     */
    public void setLogPath(String logPath);

    /**
     * 获取日志文件存储的sd卡路径
     * @return 获取日志文件存储的sd卡路径
     */
    public String getLogPath();

    /**
     * 使用日志功能
     * @param enableLog enableLog
     */
    public void enableLog(Boolean enableLog);
    /**
     * 获取日志是否启用
     * @return 获取日志是否启用
     */
    public Boolean getLogStutas();

    /**
     * 登录的使用场景
     */
    public enum AuthorizationScene {
        /**
         * The int values are what the uni bridge sends: 0 selects BROWSER, any other number
         * EmbeddedWebView.
         */
        BROWSER(0),EmbeddedWebView(1);
        private int value = 0;
        AuthorizationScene(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * 设置登录现场
     * @param authorizationScene authorizationScene
     */
    public void setAuthorizationScene(AuthorizationScene authorizationScene);

    /**
     * 设置OAuth2的discoveryUri，可选参数
     * @param discoveryUri discoveryUri
     */
    public void setDiscoveryUri(String discoveryUri);

    /**
     * 指定默认浏览器
     * @param packagename 浏览器packagename
     * @param useCustomTab 是否使用CustomTab
     */
    public void setDefaultBrowser(String packagename, boolean useCustomTab);

    /**
     * 指定启动类型
     * @param launchType launchType
     */
    public void setLaunchScheme(String launchType);

    /**
     * Codes reported through onFailure; the inner flow codes below are negative and grouped from
     * -100.
     */
    public final static int  AUTH_ERROR_USERCANCEL = -2;
    public final static int AUTH_ERROR_EXCHANGETOKEN_FAILED = -5;
    public final static int AUTH_ERROR_USERCANCEL_TOKEN = -4;
    public final static int AUTH_ERROR_STARTAUTN_FAILED = 100;

    /**
     * Raised by TokenRequestManager: -100 browser flow error, -101 nothing to exchange, -102
     * unsupported client auth, -112 token exchange failure.
     */
    public final static int AUTH_ERROR_INNER_FLOW_FAILED = -100;
    public final static int AUTH_ERROR_INNER_REAUTH = -101;
    public final static int AUTH_ERROR_INNER_UNSUPPORT = -102;
    public final static int AUTH_ERROR_REFRESH = -104;
    public final static int AUTH_ERROR_REQUEST_TOKEN_ERROR = -112;

}
