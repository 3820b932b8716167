/*
 * Holds the settings of one authorization flow as public mutable fields on a shared instance:
 * client id, scope, endpoint URIs, browser preferences, scene and bar colours. Callers fill the
 * fields directly or through the URI setters. isComplete and hasEndpoints then check which of them
 * are present, and getConnectionBuilder picks the HTTP connection strategy. hasConfigChanged
 * compares configHash with the value stored under lastHash in the private config preferences.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.prirarix.authncenter.AuthnCenterInterface;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * 授权配置
 * Class holding the configuration for an app authorization flow.
 */
public class Configuration {
    private static final String KEY_CONFIG_HASH = "lastHash";


    /**
     * 首选浏览器的包名
     */
    public String preferredBrowser = null;
    /**
     * 首选浏览器是否要求使用 Custom Tabs
     */
    public boolean useCustomTab = true;
    /**
     * 是否使用默认连接，否则使用自定义连接。
     */
    public boolean useDefaultConnection = true;
    /**
     * Weak reference: when no caller holds the instance it may be collected. The next getInstance
     * then returns a fresh object with every field at its default, so values set earlier are gone.
     */
    public static WeakReference<Configuration> instance = new WeakReference<>(null);

    public final SharedPreferences prefs;
    public String clientId = null;
    /**
     * 授权端点
     */
    public Uri authUri = null;
    public Uri nativeAuthUri = null;
    /**
     * 授权的 Scope。
     */
    public String scope = null;

    public Uri loginUri = null;//登录地址

    /**
     * 交换code的请求 地址
     */
    public Uri tokenUri = null;
    /**
     * 用户信息中心的请求 地址
     */
    public Uri userInfoUri = null;
    /**
     * 跳转回来的地址
     */
    public Uri redirectUri = null;
    public Uri serviceUri = null;
    /**
     * URI that returns a discovery document from which additional configuration
     * is read. If present, this is used in favor of the explicitly specified
     * configuration.
     */
    public Uri discoveryUri = null;

    public String launchType = null;

    /**
     * Compared by hasConfigChanged with the stored lastHash value; nothing in this class computes
     * or saves it.
     */
    public String configHash;
    public String[] scopes = null;
    /**
     * Read by AuthnManager.startAuthorization to choose between the native login screen and the
     * WebView screen.
     */
    public AuthnCenterInterface.AuthorizationScene scene=AuthnCenterInterface.AuthorizationScene.BROWSER;


    public  Integer actionBarColor = null;
    public  Integer statusBarColor = null;

    public static Configuration getInstance(Context context) {
        Configuration configuration = instance.get();
        if (configuration == null) {
            configuration = new Configuration(context);
            instance = new WeakReference<>(configuration);
        }
        return configuration;
    }

    public Configuration(Context context) {
        // Private preferences file named config; within this class only hasConfigChanged reads it.
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        context.getResources();
    }

    /**
     * Requires clientId, authUri, scope and nativeAuthUri, plus either discoveryUri alone or all
     * three of loginUri, tokenUri and redirectUri. Example: the four base fields, loginUri and
     * tokenUri set, with redirectUri and discoveryUri null, gives false.
     */
    public boolean isComplete() {
        boolean response = false;
        if (clientId != null && authUri != null
            && scope != null && nativeAuthUri != null) {
            if (discoveryUri != null) {
                response = true;
            } else if (loginUri != null && tokenUri != null && redirectUri != null) {
                response = true;
            }
        }
        return response;
    }

    /**
     * Needs nativeAuthUri and at least one of discoveryUri or serviceUri; authUri, loginUri and
     * tokenUri play no part here.
     */
    public boolean hasEndpoints() {
        if (nativeAuthUri == null) {
            return false;
        }
        if (discoveryUri != null) {
            return true;
        } else if (serviceUri != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * As in every URI setter, the field is assigned only after Uri.parse returns, so a throw is
     * logged and the field keeps its previous value.
     */
    public void setAuthUri(String uri) {
        try {
            this.authUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }


    public void setNativeAuthUri(String uri) {
        try {
            this.nativeAuthUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }

    public void setDiscoveryUri(String uri) {
        try {
            this.discoveryUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }

    public void setLoginUri(String uri) {
        try {
            this.loginUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }

    public void setTokenUri(String uri) {
        try {
            this.tokenUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }

    public void setUserInfoUri(String uri) {
        try {
            this.userInfoUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }

    public void setRedirectUri(String uri) {
        try {
            this.redirectUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }

    public void setServiceUri(String uri) {
        try {
            this.serviceUri = Uri.parse(uri);
        } catch (Throwable ex) {
            Log.i("Configuration", uri + " could not be parsed param");
        }
    }


    /**
     * True selects the library's default builder, false selects ConnectionBuilders.custom.
     * AuthnManager passes the result into the AuthorizationService it builds.
     */
    public ConnectionBuilder getConnectionBuilder() {
        return useDefaultConnection ? DefaultConnectionBuilder.INSTANCE
            : ConnectionBuilders.custom;
    }

    /**
     * 将 url 的源（协议、主机、端口）加入合法的url列表，已存在则不重复加入
     */
    public void addOrigin(String urlstr, ArrayList<String> origins) {
        try {
            URL url = new URL(urlstr);
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();

            String urlBaseStr = "";
            if (!protocol.isEmpty()) {
                urlBaseStr = urlBaseStr + protocol + "://";
            }

            if (!host.isEmpty()) {
                urlBaseStr = urlBaseStr + host;
            }

            if (port != -1) {
                urlBaseStr = urlBaseStr + ":" + port;
            }
            if (!urlBaseStr.isEmpty()) {
                boolean found = false;
                for (String item : origins) {
                    if (item.equalsIgnoreCase(urlBaseStr)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    origins.add(urlBaseStr);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 验证发生变化
     *
     * @return true -配置有变化需要重启下会话
     */
    public boolean hasConfigChanged() {
        String lastHash = prefs.getString(KEY_CONFIG_HASH, null);
        // Both null counts as changed, as does any null configHash; only a non-null configHash
        // equal to the stored value returns false. Example: stored x with configHash x gives
        // false, stored x with configHash y gives true.
        if (lastHash == null && configHash == null) {
            return true;
        }
        return configHash == null || !configHash.equals(lastHash);
    }

    @Override
    public String toString() {
        // Appends nine fields in fixed order with no separator, null fields adding nothing.
        // userInfoUri, launchType and the browser settings are not included.
        StringBuffer sb = new StringBuffer();
        sb.append(clientId == null ? "" : clientId);
        sb.append(authUri == null ? "" : authUri.toString());
        sb.append(nativeAuthUri == null ? "" : nativeAuthUri.toString());
        sb.append(scope == null ? "" : scope);
        sb.append(loginUri == null ? "" : loginUri.toString());
        sb.append(tokenUri == null ? "" : tokenUri.toString());
        sb.append(redirectUri == null ? "" : redirectUri.toString());
        sb.append(serviceUri == null ? "" : serviceUri.toString());
        sb.append(discoveryUri == null ? "" : discoveryUri.toString());
        return sb.toString();
    }


}
