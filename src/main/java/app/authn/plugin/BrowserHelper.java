/*
 * Builds the launch URIs for the login and authorization pages from the shared Configuration and
 * picks the browser that shows them. Each URI builder appends the same launch, jumpfrom and
 * platform query parameters to one configured URI. The two inner variants also add inner_method 1
 * or 2. selectBrowser combines the configured preference with two static lookup tables and the
 * list of browsers AppAuth reports as installed.
 */
package app.authn.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.auth.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

public class BrowserHelper {

    /**
     * Fallback order for the last step of selectBrowser: when several of these are installed, the
     * earlier entry wins.
     */
    public static ArrayList<String> PREFERRED_BROWSERS = new ArrayList<String>() {{
        add("com.android.chrome");
        add("com.microsoft.emmx");
        add("com.sec.android.app.sbrowser");
        add("com.opera.browser");
    }};

    /**
     * Keys are lowercase so they can match Build.MODEL after it is lowercased; values are browser
     * package names.
     */
    public static Map<String, String> BROWSER_PACKAGES_BY_MANUFACTURER = new HashMap<String, String>() {{
        put("huawei", "com1.huawei.browser");
        put("oppo", "com.android.browser");
        put("xiaomi", "com.android.browser");
        put("vivo", "com.vivo.browser");
    }};


    public static String TAG = "SystemBrowserFido2Manager";

    public static Uri getLoginUri(Context context) {

        Configuration configuration = Configuration.getInstance(context);


        if (configuration.loginUri == null)
            return null;

        String url = configuration.loginUri.toString();
        // A null launchType is appended as the text null. The result has the form
        // loginUri?launch=L&jumpfrom=<application package>&platform=android.
        url += "?launch=" + configuration.launchType;

        //add jumpfrom
        Context applicationContext = context.getApplicationContext();
        String jumpfrom = applicationContext.getPackageName();
        url += "&jumpfrom=" + jumpfrom;


        url += "&platform=android";
        try {
            return Uri.parse(url);
        } catch (Throwable ex) {
            Log.i(TAG, url + " could not be parsed param");
        }
        return null;
    }


    public static Uri getInnerLoginUri(Context context) {

        Configuration configuration = Configuration.getInstance(context);


        if (configuration.authUri == null)
            return null;

        // Same parameters as getLoginUri, built on authUri plus inner_method=1; returns null when
        // authUri is unset.
        String url = configuration.authUri.toString();
        url += "?launch=" + configuration.launchType;

        //add jumpfrom
        Context applicationContext = context.getApplicationContext();
        String jumpfrom = applicationContext.getPackageName();
        url += "&jumpfrom=" + jumpfrom;


        url += "&platform=android";


        url += "&inner_method=1";

        try {
            return Uri.parse(url);
        } catch (Throwable ex) {
            Log.i(TAG, url + " could not be parsed param");
        }
        return null;
    }

    public static Uri getInnerAuthnUri(Context context) {

        Configuration configuration = Configuration.getInstance(context);


        if (configuration.nativeAuthUri == null)
            return null;

        // Built on nativeAuthUri with inner_method=2, otherwise the same as getInnerLoginUri.
        String url = configuration.nativeAuthUri.toString();
        url += "?launch=" + configuration.launchType;

        //add jumpfrom
        Context applicationContext = context.getApplicationContext();
        String jumpfrom = applicationContext.getPackageName();
        url += "&jumpfrom=" + jumpfrom;


        url += "&platform=android";


        url += "&inner_method=2";

        try {
            return Uri.parse(url);
        } catch (Throwable ex) {
            Log.i(TAG, url + " could not be parsed param");
        }
        return null;
    }


    /**
     * Selects the browser for the authorization flow: the configured preferred
     * browser first, then the manufacturer's browser with Custom Tabs, then the
     * first installed browser from the preferred list that supports Custom Tabs.
     */
    public static BrowserDescriptor selectBrowser(Context context) {
        Configuration configuration = Configuration.getInstance(context);

        String preferredBrowser = configuration.preferredBrowser;
        boolean useCustomTab = configuration.useCustomTab;

        List<BrowserDescriptor> browsers = BrowserSelector.getAllBrowsers(context);

        for (BrowserDescriptor desc : browsers) {
            Log.i(TAG, "SystemBrowserFido2Manager , packagename=" + desc.packageName + "  isUseTabs=" + desc.useCustomTab);

        }
        // The descriptor's Custom Tab flag must equal useCustomTab exactly. With useCustomTab
        // false, only a non-Custom-Tab entry for that package matches.
        if (preferredBrowser != null) {
            for (BrowserDescriptor desc : browsers) {
                if (preferredBrowser.equalsIgnoreCase(desc.packageName) && desc.useCustomTab == useCustomTab)
                    return desc;
            }
        }


        String manufacturerBrowser = null;
        // A key matches the manufacturer ignoring case, or matches when it appears in the
        // lowercased model name. HashMap order is unspecified, so if several keys match, which one
        // the loop stops at is not fixed.
        Iterator<Map.Entry<String, String>> it = BrowserHelper.BROWSER_PACKAGES_BY_MANUFACTURER.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equalsIgnoreCase(Build.MANUFACTURER)
                    || (Build.MODEL != null && Build.MODEL.toLowerCase().contains(entry.getKey())
            )) {
                manufacturerBrowser = entry.getValue();
                break;
            }
        }
        // Unlike the preferred-browser step, this step and the last one require Custom Tab support
        // whatever useCustomTab says.
        if (manufacturerBrowser != null) {
            for (BrowserDescriptor desc : browsers) {
                if (manufacturerBrowser.equalsIgnoreCase(desc.packageName) && desc.useCustomTab)
                    return desc;
            }
        }
        for (String browser : BrowserHelper.PREFERRED_BROWSERS) {
            for (BrowserDescriptor desc : browsers) {
                if (browser.equalsIgnoreCase(desc.packageName) && desc.useCustomTab)
                    return desc;
            }
        }

        // Null when no step matched, including when no browsers are installed at all.
        return null;
    }
}
