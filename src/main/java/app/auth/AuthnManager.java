/*
 * Coordinates one authorization flow. startAuthorization reads the shared Configuration and
 * launches either a native login screen or an embedded WebView screen. It also resets
 * TokenRequestManager with a fresh AppAuth AuthorizationService for that flow. Results come back
 * through onAuthorizationSuccess and onAuthorizationFailure, which report to both a native
 * callback and a uni-app JS callback. dispatchResult serves the separate end-session callbacks.
 * Callers must set the public callback fields before the flow reports, and none of these methods
 * clears them.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prirarix.authncenter.AuthnCenterCallback;
import com.prirarix.authncenter.AuthnCenterInterface;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;
import com.prirarix.authncenter.AuthnUI.LoginActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.ref.WeakReference;
import java.util.List;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthnManager {
  public  Configuration configuration;//配置管理对象
  public  AuthnCenterCallback callback;
  public AuthnCenterCallback endSessionCallback = null;
  public UniJSCallback endSessionJsCallback = null;
  public UniJSCallback uniJsCallback = null;
  /**
   * Held weakly, so once no caller keeps a strong reference the manager can be collected; the next
   * getInstance then builds a new one with every callback field back to null.
   */
  public static WeakReference<AuthnManager> instance = new WeakReference<>(null);

  public AuthnManager(Context context) {
    callback = null;
    // 配置对象获取
    configuration = Configuration.getInstance(context);
  }

  public static AuthnManager getInstance(Context context) {
    AuthnManager manager = instance.get();
    if (manager == null) {
      manager = new AuthnManager(context);
      instance = new WeakReference<>(manager);
    }
    return manager;
  }

  public String getBrowsersJson(Context context )
  {

    // Each installed browser becomes one object with its package name, Custom Tab flag and
    // version. A JSONException drops only that entry, and with no browsers the result is the
    // string [].
    List<BrowserDescriptor> browsers = BrowserSelector.getAllBrowsers(context);
    JSONArray jsonArray = new JSONArray();
    for (BrowserDescriptor browser : browsers) {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("packagename",browser.packageName);
        jsonObject.put("isCustomTab",browser.useCustomTab);
        jsonObject.put("version",browser.version);
        jsonArray.put(jsonObject);
      } catch (JSONException e) {
      }
    }
    return jsonArray.toString();
  }


  public boolean startAuthorization(Context context) {
    // Ends as true only when the scene is BROWSER or EmbeddedWebView and isComplete passes; a null
    // configuration or any other scene returns false.
    boolean result = false;
    if (configuration != null) {

      // 按授权场景分派
      switch (configuration.scene) {
        case BROWSER: // 原生登录页授权
          if (configuration.isComplete()) {
            context.startActivity(new Intent(context, LoginActivity.class));
            result = true;
          }
          break;
        case EmbeddedWebView: // WebView 授权
          if (configuration.isComplete()) {
            Intent i = new Intent(context, AuthnWebViewActivity.class);
            context.startActivity(i);
            result = true;
          }

          break;
        default:
          break;
      }
    }
    // Runs even when no activity was started, for example with an incomplete configuration. The
    // token manager is torn down and rebuilt with an AuthorizationService whose connection builder
    // follows useDefaultConnection.
    if (configuration != null && context != null) {
      TokenRequestManager.destroy();
      TokenRequestManager tokenRequestManager = TokenRequestManager.getInstance();
      tokenRequestManager.init(context);

      Configuration configuration = Configuration.getInstance(context);
      tokenRequestManager.mAuthorizationService = new AuthorizationService(context,
        new AppAuthConfiguration.Builder().setConnectionBuilder(configuration.getConnectionBuilder()).build());

    }
    return result;
  }


  /**
   * expires_in carries the timestamp argument unchanged. The native callback receives the JSON
   * text and the JS callback the object, and TokenRequestManager is destroyed only after both have
   * been notified.
   */
  public void onAuthorizationSuccess(String accessToken,String idToken,long timestamp){
    com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
    res.put("code",0);
    res.put("access_token",accessToken);
    res.put("id_token",idToken);
    res.put("expires_in",timestamp);
    String jsonStr =res.toString();
    Log.d("AuthnManager"," AuthorizationSuccess  callback = "+jsonStr);
    if(callback!=null) {
      callback.onSuccess(jsonStr);
    }
    if(uniJsCallback!=null)
    {
      Log.d("AuthnManager"," AuthorizationSuccess unippcallback ="+uniJsCallback);

      uniJsCallback.invoke(res);
    }
    TokenRequestManager.destroy();
  }
  public  void onAuthorizationFailure() {
     onAuthorizationFailure(AuthnCenterInterface.AUTH_ERROR_STARTAUTN_FAILED, "start authorization failed");
  }

  /**
   * Reports to endSessionCallback and endSessionJsCallback, not to callback or uniJsCallback.
   */
  public void dispatchResult(int errCode,String message)
  {
    // Zero counts as success and is reported as code 200, while onAuthorizationSuccess reports
    // code 0. Any other value goes to onFailure and to the JS callback together with errMessage.
    if(errCode==0)
    {
      com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
      res.put("code",200);
      String jsonStr =res.toString();

      if(null!= endSessionCallback)
      {
        endSessionCallback.onSuccess(jsonStr);
      }
      if(endSessionJsCallback!= null)
      {
        endSessionJsCallback.invoke(res);
      }

    }
    else
    {
      if(null!= endSessionCallback)
      {
        endSessionCallback.onFailure(errCode, message);
      }
      if(endSessionJsCallback!= null)
      {
        com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
        res.put("code",errCode);
        res.put("errMessage",message);
        endSessionJsCallback.invoke(res);
      }
    }
  }

  public  void onAuthorizationFailure(int errCode, String message) {

    // Here the token manager is destroyed before either callback runs, the reverse of the order in
    // onAuthorizationSuccess.
    TokenRequestManager.destroy();

    if (callback != null) {
      callback.onFailure(errCode, message);
    }
    if(uniJsCallback!=null)
    {
      com.alibaba.fastjson.JSONObject res = new com.alibaba.fastjson.JSONObject();
      res.put("code",errCode);
      res.put("errMessage",message);
      uniJsCallback.invoke(res);

    }
  }

}
