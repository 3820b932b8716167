/*
 * Native entry point of the authentication SDK. Its setters write into the shared Configuration
 * singleton, and its flow methods hand work to the AuthnManager singleton. The constructor binds
 * configuration before any setter can run, and the setters use it without a null check.
 * getAuthenticationIntent(Context, callback) starts a login and endSession clears the saved login
 * state and then logs out by scene. stopAuthorization discards the TokenRequestManager instance,
 * and getBrowserSelectors returns AuthnManager's browser list as JSON text.
 */
package com.prirarix.authncenter;

import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;
import app.auth.TokenRequestManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import net.openid.appauth.AuthState;

/**
 * 统一认证中心，能够提供OAuth2.0认证功能，以及能够提供检查用户是否认证功能
 */

public class AuthnCenterSDK implements AuthnCenterInterface{

	public static int REQUEST_CODE = 4096;
	public String TAG = "AuthnCenterSDK";
	private String logPath = null;
	private boolean enableLog = true;
	public AuthnCenterCallback authnCenterCallback = null;
	public UniJSCallback uniJSCallback = null;
	public Configuration configuration = null;
	/**
	 * Created lazily from the context given to the first flow method and reused afterwards, even
	 * when later calls pass another context.
	 */
	private AuthnManager authnManager = null;

	public AuthnCenterSDK(Context context) {
		initInterface(context);
	}

	/**
	 * 获取存在的AccessToken，获取认证的用户信息
	 * @param callback callback
	 */
	public void getAuthenticationIntent(AuthnCenterCallback callback) {
		// Only stored in this field; the login is started by the two-argument overload, which
		// hands its callback to AuthnManager instead.
		this.authnCenterCallback = callback;
	}

    /**
     * 设置日志文件存储的sd卡路径
     * @param logPath logPath
     */
    public void setLogPath(String logPath)
	{
		this.logPath = logPath;
	}

	/**
	 * 获取日志文件存储的sd卡路径
	 * @return 获取日志文件存储的sd卡路径
	 */
	public String getLogPath()
	{
		return this.logPath;
	}

	/**
	 * 使用日志功能
	 * @param enableLog enableLog
	 */
	public void enableLog(Boolean enableLog)
	{
		this.enableLog = enableLog;
	}

	/**
	 * 获取日志是否启用
	 * @return 获取日志是否启用
	 */
	public Boolean getLogStutas()
	{
		return this.enableLog;
	}

	@Override
	public void setAuthorizationScene(AuthorizationScene authorizationScene) {
		configuration.scene = authorizationScene;
	}

	@Override
	public void setDiscoveryUri(String discoveryUri) {
		configuration.setDiscoveryUri(discoveryUri);
	}

	@Override
	public void setDefaultBrowser(String packagename, boolean useCustomTab) {
		configuration.preferredBrowser = packagename;
		// The package name is stored as given; this method itself does not check it for null or
		// empty.
		configuration.useCustomTab = useCustomTab;
	}

	@Override
	public void setLaunchScheme(String launchType) {
		configuration.launchType = launchType;
	}

	public void stopAuthorization(Context context) {
		if (authnManager ==null) {
			authnManager = AuthnManager.getInstance(context);
		}
		// Creates the manager if needed but only disposes the token request manager; the next
		// TokenRequestManager.getInstance returns a fresh instance that needs init.
		TokenRequestManager.destroy();
	}

	public void setActionBarColor(int actionBarColor) {
		configuration.actionBarColor = actionBarColor;
	}

	public void setStatusBarColor(int statusBarColor) {
		configuration.statusBarColor = statusBarColor;
	}

    @Override
	public void initInterface(Context context) {
		// Binds the shared Configuration for this context; every setter below writes into this
		// object.
		configuration = Configuration.getInstance(context);
	}

    @Override
	public void setClientId(String clientId) {
		configuration.clientId = clientId;
	}

    @Override
	public void setRedirectUri(String redirectUri) {
		configuration.setAuthUri(redirectUri);
	}

    @Override
	public void setEndSessionRedirectUri(String endSessionRedirectUri) {
		configuration.setNativeAuthUri(endSessionRedirectUri);
	}

    @Override
	public void setAuthorizationScope(String authorizationScope) {
		configuration.scope = authorizationScope;
	}

    @Override
	public void setAuthorizationEndpointUri(String authorizationEndpointUri) {
		configuration.setLoginUri(authorizationEndpointUri);
	}

    @Override
	public void setAuthorizationTokenEndpointUri(String authorizationTokenEndpointUri) {
		configuration.setTokenUri(authorizationTokenEndpointUri);
	}

    @Override
	public void setRegistrationEndpointUri(String registrationEndpointUri) {
		configuration.setUserInfoUri(registrationEndpointUri);
	}

    @Override
	public void setUserInfoEndpointUri(String userInfoEndpointUri) {
		configuration.setRedirectUri(userInfoEndpointUri);
	}

    @Override
	public void setEndSessionEndpoint(String endSessionEndpoint) {
		configuration.setServiceUri(endSessionEndpoint);
	}

    @Override
	public void setHttpsRequired(boolean useHttps) {
		configuration.useDefaultConnection = useHttps;
	}

    @Override
	public void setJsAPIPermissions(String jsAPIPermissions) {
		try {
			// Input such as ["a","b"] replaces scopes with {"a","b"}; null, empty or "[]" input
			// keeps the earlier scopes, and text that is not a JSON array is only logged.
			JSONArray scopesJson = JSONObject.parseArray(jsAPIPermissions);
			if (scopesJson != null && !scopesJson.isEmpty()) {
				configuration.scopes = scopesJson.toArray(new String[0]);
			}
		}catch (JSONException e) {
			Log.e(TAG, "setJsAPIPermissions format error, need array json.");
		}
	}

	/**
	 * 结束Session
	 * @param callback callback
	 */
	public void endSession(Context context, AuthnCenterCallback callback) {
		if (authnManager == null) {
			authnManager = AuthnManager.getInstance(context);
		}
		// The saved state is cleared before any logout step, so tokens are gone even when the
		// manager has no configuration and nothing else happens.
		if (context != null) {
			// keep only the service configuration and the registration of the current state
			AuthStateManager stateManager = AuthStateManager.getInstance(context);
			AuthState currentState = stateManager.getCurrent();
			AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
			// Registration is copied only when present; without it the new state holds just the
			// service configuration.
			if (currentState.getLastRegistrationResponse() != null) {
				clearedState.update(currentState.getLastRegistrationResponse());
			}
			stateManager.replace(clearedState);
			authnManager.endSessionCallback = callback;
			Configuration managerConfiguration = authnManager.configuration;
			if (managerConfiguration != null) {
				// BROWSER opens the logout screen with a valid configuration and reports the end
				// session error without one; EmbeddedWebView answers at once with ret 200.
				switch (managerConfiguration.scene) {
					case BROWSER:
						if (managerConfiguration.hasEndpoints()) {
							context.startActivity(new Intent(context, LogoutActivity.class));
						} else {
							authnManager.dispatchResult(100, "end session error");
						}
						break;
					case EmbeddedWebView:
						if (callback != null) {
							try {
								org.json.JSONObject result = new org.json.JSONObject();
								result.put("ret", 200);
								// The reply is the text {"ret":200}; if building it throws, the
								// exception is swallowed and the callback is not called.
								callback.onSuccess(result.toString());
							} catch (org.json.JSONException e) {
							}
						}
						break;
				}
			}
		}
	}

	public void getAuthenticationIntent(Context context, AuthnCenterCallback authnCenterCallback) {
		if (authnManager ==null) {
			authnManager = AuthnManager.getInstance(context);
		}
		// The callback is stored before the start, so a failed start reports to this caller.
		authnManager.callback = authnCenterCallback;
		boolean result = authnManager.startAuthorization(context);
		// A false result becomes the manager's default failure report; a true result leaves the
		// outcome to the running flow.
		if (!result) {
			authnManager.onAuthorizationFailure();
		}
	}

	public String getBrowserSelectors(Context context) {
		if (authnManager == null) {
			authnManager = AuthnManager.getInstance(context);
		}
		// Guards a manager that could not be built; the JSON text is passed on from AuthnManager
		// unchanged.
		if (authnManager == null) {
			return null;
		}
		return authnManager.getBrowsersJson(context);
	}

}
