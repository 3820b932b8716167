/*
 * Exposes the authentication flow to JavaScript as a UniModule. Each @UniJSMethod call runs on the
 * UI thread, copies any recognized keys of its JSON argument into the shared Configuration and
 * then drives the AuthnManager singleton from the host context. initContext must run first,
 * because only it binds configuration and most setters use it without a check.
 * getAuthenticationIntent starts a login, endSession clears the saved state and logs out by scene,
 * stopAuthorization discards the TokenRequestManager instance, setTheme sets bar colors and
 * getBrowserSelectors returns the browser list as a JSON array. The last four of these flow
 * methods except setTheme do nothing unless the module's context is an Activity.
 */
package com.prirarix.authncenter;

import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.Configuration;
import app.auth.TokenRequestManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.prirarix.authncenter.AuthnUI.LogoutActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import net.openid.appauth.AuthState;

/**
 * 统一认证中心，能够提供OAuth2.0认证功能，以及能够提供检查用户是否认证功能
 */

public class AuthnCenterUniSDK extends UniModule implements AuthnCenterInterface {

	public static int REQUEST_CODE = 6400;
	public String TAG = "AuthnCenterSDK";
	private String logPath = null;
	private boolean enableLog = true;
	/**
	 * Private and set only by initInterface, which only initContext calls.
	 */
	private Configuration configuration = null;
	public UniJSCallback uniJSCallback = null;
	/**
	 * Created lazily from the module's Activity context and reused by every flow method.
	 */
	private AuthnManager authnManager = null;

	@UniJSMethod(uiThread = true)
	public void initContext() {
		// Configuration is bound only for an Activity context; otherwise it stays null, and every
		// setter except setClientId needs it set.
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			initInterface(mUniSDKInstance.getContext());
		}
	}

	@Override
	public void onActivityResult(int requestCode , int resultCode, Intent targetIntent) {
		// Results for REQUEST_CODE end here; any other request code goes on to UniModule's default
		// handling.
		if (requestCode != REQUEST_CODE) {
			super.onActivityResult(requestCode, resultCode, targetIntent);
		}
	}

    @Override
	public void initInterface(Context context) {
		if (context != null) {
			configuration = Configuration.getInstance(context);
		}
	}

    @Override
	public void setClientId(String clientId) {
		// The only setter with a null guard; a clientId sent before initContext is dropped.
		if (configuration != null) {
			configuration.clientId = clientId;
		}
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
			JSONArray scopesJson = JSONObject.parseArray(jsAPIPermissions);
			// Same parsing as the native SDK: a non-empty JSON array of strings replaces scopes,
			// and anything else keeps the earlier ones.
			if (scopesJson != null && !scopesJson.isEmpty()) {
				configuration.scopes = scopesJson.toArray(new String[0]);
			}
		}catch (JSONException e) {
			Log.e(TAG, "setJsAPIPermissions format error, need array json.");
		}
	}

	/**
	 * 获取存在的AccessToken，获取认证的用户信息
	 */
	@UniJSMethod(uiThread = true)
	public void getAuthenticationIntent(JSONObject json, UniJSCallback callback) {
		// Keys are applied only when present, so an omitted key keeps the value from an earlier
		// call in the shared configuration; key names differ from setter names, e.g. redirectUrl
		// goes to setRedirectUri and launchSheme to setLaunchScheme.
		if (json != null) {
			if (json.containsKey("clientId")) {
				setClientId(json.getString("clientId"));
			}
			if (json.containsKey("redirectUrl")) {
				setRedirectUri(json.getString("redirectUrl"));
			}
			if (json.containsKey("endSessionRedirectUrl")) {
				setEndSessionRedirectUri(json.getString("endSessionRedirectUrl"));
			}
			if (json.containsKey("authorizationScope")) {
				setAuthorizationScope(json.getString("authorizationScope"));
			}
			if (json.containsKey("authorizationEndpointUrl")) {
				setAuthorizationEndpointUri(json.getString("authorizationEndpointUrl"));
			}
			if (json.containsKey("authorizationTokenEndpointUrl")) {
				setAuthorizationTokenEndpointUri(json.getString("authorizationTokenEndpointUrl"));
			}
			if (json.containsKey("userInfoEndpointUri")) {
				setUserInfoEndpointUri(json.getString("userInfoEndpointUri"));
			}
			if (json.containsKey("endSessionEndpoint")) {
				setEndSessionEndpoint(json.getString("endSessionEndpoint"));
			}
			if (json.containsKey("discoveryUri")) {
				String discoveryUri = json.getString("discoveryUri");
				// An empty discoveryUri is skipped, so any earlier one stays in effect.
				if (!discoveryUri.isEmpty()) {
					setDiscoveryUri(discoveryUri);
				}
			}
			if (json.containsKey("launchSheme")) {
				setLaunchScheme(json.getString("launchSheme"));
			}

			if (json.containsKey("defaultbrowser")) {
				// defaultbrowser must be an object with a packagename; useCustomTab defaults to
				// true, so {packagename: p} selects p with custom tabs on.
				JSONObject defaultbrowser = json.getJSONObject("defaultbrowser");
				String packagename = defaultbrowser.getString("packagename");
				if (!packagename.isEmpty()) {
					boolean useCustomTab = true;
					if (defaultbrowser.containsKey("useCustomTab")) {
						useCustomTab = defaultbrowser.getBoolean("useCustomTab");
					}
					setDefaultBrowser(packagename, useCustomTab);
				}
			}
			if (json.containsKey("https")) {
				setHttpsRequired(json.getBoolean("https"));
			}
			if (json.containsKey("authorizationScene")) {
				// Only 0 selects BROWSER; any other number, e.g. 1 or 7, selects EmbeddedWebView,
				// and getIntValue reads a null value as 0.
				int scene = json.getIntValue("authorizationScene");
				if (scene == AuthorizationScene.BROWSER.getValue()) {
					setAuthorizationScene(AuthorizationScene.BROWSER);
				} else {
					setAuthorizationScene(AuthorizationScene.EmbeddedWebView);
				}
			}
		}

		// Without an Activity context the configuration is still updated, but no login starts and
		// the callback is never invoked.
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			if (authnManager == null) {
				authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
			}
			if (authnManager == null) {
				return;
			}
			// The callback is stored before the start, so a failed start reports to this caller.
			authnManager.uniJsCallback = callback;
			boolean result = authnManager.startAuthorization(mUniSDKInstance.getContext());
			if (!result) {
				authnManager.onAuthorizationFailure();
			}
		}
	}

	/**
	 * 结束Session
	 */
	@UniJSMethod(uiThread = true)
	public void endSession(JSONObject json, UniJSCallback callback) {
		// Reads only the logout-related subset of the keys that getAuthenticationIntent accepts;
		// the rest of the configuration keeps its earlier values.
		if (json != null) {
			if (json.containsKey("endSessionRedirectUrl")) {
				setEndSessionRedirectUri(json.getString("endSessionRedirectUrl"));
			}
			if (json.containsKey("endSessionEndpoint")) {
				setEndSessionEndpoint(json.getString("endSessionEndpoint"));
			}
			if (json.containsKey("launchSheme")) {
				setLaunchScheme(json.getString("launchSheme"));
			}

			if (json.containsKey("defaultbrowser")) {
				JSONObject defaultbrowser = json.getJSONObject("defaultbrowser");
				String packagename = defaultbrowser.getString("packagename");
				if (!packagename.isEmpty()) {
					boolean useCustomTab = true;
					if (defaultbrowser.containsKey("useCustomTab")) {
						useCustomTab = defaultbrowser.getBoolean("useCustomTab");
					}
					setDefaultBrowser(packagename, useCustomTab);
				}
			}
			if (json.containsKey("https")) {
				setHttpsRequired(json.getBoolean("https"));
			}
			if (json.containsKey("authorizationScene")) {
				int scene = json.getIntValue("authorizationScene");
				if (scene == AuthorizationScene.BROWSER.getValue()) {
					setAuthorizationScene(AuthorizationScene.BROWSER);
				} else {
					setAuthorizationScene(AuthorizationScene.EmbeddedWebView);
				}
			}
		}

		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			if (authnManager == null) {
				authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
			}
			Context context = mUniSDKInstance.getContext();
			// The instanceof check above already rules out null, so this test always passes.
			if (context != null) {
				// keep only the service configuration and the registration of the current state
				AuthStateManager stateManager = AuthStateManager.getInstance(context);
				AuthState currentState = stateManager.getCurrent();
				// A new AuthState over the old service configuration drops the tokens and the
				// authorization response, so a later exchangeToken sees an unauthorized state and
				// needs a new login.
				AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
				if (currentState.getLastRegistrationResponse() != null) {
					clearedState.update(currentState.getLastRegistrationResponse());
				}
				stateManager.replace(clearedState);
				// Kept apart from uniJsCallback, which getAuthenticationIntent uses for the login
				// result.
				authnManager.endSessionJsCallback = callback;
				Configuration managerConfiguration = authnManager.configuration;
				if (managerConfiguration != null) {
					// BROWSER opens the logout screen only when the configuration reports
					// endpoints and otherwise reports code 100 through dispatchResult;
					// EmbeddedWebView answers at once with ret 200 and msg "end session ok".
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
								JSONObject result = new JSONObject();
								result.put("ret", 200);
								result.put("msg", "end session ok");
								callback.invoke(result);
							}
							break;
					}
				}
			}
		}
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
		// Called from the JS methods only with a non-empty packagename taken from the
		// defaultbrowser object.
		configuration.preferredBrowser = packagename;
		configuration.useCustomTab = useCustomTab;
	}

	@Override
	public void setLaunchScheme(String launchType) {
		configuration.launchType = launchType;
	}

	@UniJSMethod(uiThread = true)
	public void stopAuthorization(JSONObject json, UniJSCallback callback) {
		// json and callback are ignored and no reply is sent; the manager is created if needed and
		// only the token request manager instance is disposed.
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			if (authnManager == null) {
				authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
			}
			TokenRequestManager.destroy();
		}
	}

	@UniJSMethod(uiThread = true)
	public void setTheme(JSONObject json, UniJSCallback callback) {
		// Colors arrive as integers, and the stutasColor key feeds statusBarColor; json must not
		// be null and configuration must already be bound.
		if (json.containsKey("actionBarColor")) {
			configuration.actionBarColor = json.getIntValue("actionBarColor");
		}
		if (json.containsKey("stutasColor")) {
			configuration.statusBarColor = json.getIntValue("stutasColor");
		}
	}

	@UniJSMethod(uiThread = true)
	public void getBrowserSelectors(JSONObject json, UniJSCallback callback) {
		if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
			if (authnManager == null) {
				authnManager = AuthnManager.getInstance(mUniSDKInstance.getContext());
			}
			if (authnManager == null) {
				return;
			}
			if (callback != null) {
				String browserJson = authnManager.getBrowsersJson(mUniSDKInstance.getContext());
				Log.i(TAG,"getBrowserSelectors = " + browserJson);
				// The manager gives the list as JSON text; it is parsed back into an array so the
				// JS side receives a structured list rather than a string.
				JSONArray browsers = JSONObject.parseArray(browserJson);
				Log.i(TAG,"getBrowserSelectors = alijson" + browsers.toString());
				callback.invoke(browsers);
			}
		}
	}

}
