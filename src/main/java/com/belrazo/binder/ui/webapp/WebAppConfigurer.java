/*
 * Prepares a WebView for a page and decides whether that page gets native access. When the view
 * data marks the URL as internal and the URL lies under the server URL, setup extends the user
 * agent, writes the user's id and token as cookies for the URL's host and attaches two JavaScript
 * interfaces. Otherwise it detaches those same two interfaces. The fragments' WebViewClients also
 * call isServerPage and removeJsBridge on each navigation, so leaving the server drops the bridge
 * mid-session.
 */
package com.belrazo.binder.ui.webapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.subscription.IpcMapBridge;

import java.net.URL;

import org.json.JSONException;

public class WebAppConfigurer {

    public static void setup(Context ctx, WebView webView, WebAppContract.Presenter presenter, String url) throws Exception {
        // The user's cookies and the native bridge are for the server's own pages only.
        if (presenter.getViewData().isInternalUrl() && isServerPage(url)) {
            WebSettings settings = webView.getSettings();
            appendUserAgent(settings, getUserAgent());
            syncCookies(ctx, webView, presenter);
            injectJsBridge(webView, presenter);
        } else {
            removeJsBridge(webView);
        }
    }

    public static boolean isServerPage(String url) {
        // Requires the server URL followed by a slash, so the bare server URL, or a longer host
        // name that starts with the same text, does not count as a server page.
        return url.startsWith(BinderAppDelegate.getInstance().getServerUrl() + "/");
    }

    public static void removeJsBridge(WebView webView) {
        webView.removeJavascriptInterface(new IpcMapBridge().getInterfaceName());
        webView.removeJavascriptInterface("android_object_postMessageListener");
    }

    private static void appendUserAgent(WebSettings settings, String newUserAgent) {
        // The suffix is appended, so the WebView's default agent stays in front; each further
        // setup on the same WebView appends it once more.
        settings.setUserAgentString(settings.getUserAgentString() + " " + newUserAgent);
    }

    private static void syncCookies(Context ctx, WebView webView, WebAppContract.Presenter presenter) {
        final String url = presenter.getViewData().getUrl();

        String domain = url;
        try {
            // If the URL cannot be parsed, domain keeps the whole URL string. For a host H, the
            // cookies look like "token=<token>;domain=H;path=/".
            final URL domainUrl = new URL(url);
            domain = domainUrl.getHost();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final String dp = "domain=" + domain + ";path=/";
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are cleared first, so session-only cookies from earlier pages do not
        // outlive a new setup.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(url, "c_user=" + presenter.getUserId() + ";" + dp);
        cookieManager.setCookie(url, "token=" + presenter.getToken() + ";" + dp);

        // API 21 and later persist the cookies with flush; older versions must create
        // CookieSyncManager before calling sync on it.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(ctx);
            CookieSyncManager.getInstance().sync();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private static void injectJsBridge(WebView webView, WebAppContract.Presenter presenter) throws JSONException {
        // add ipc map support
        IpcMapBridge jsiMap = new IpcMapBridge();
        // The mapping points at the second interface registered below, whose name removeJsBridge
        // also removes, so both are detached together.
        jsiMap.addMapping("appIntegration", "android_object_postMessageListener.onMessagePosted", null);

        // add JS interface
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsiMap, jsiMap.getInterfaceName());
        webView.addJavascriptInterface(presenter.getMessageHandler(), "android_object_postMessageListener");
    }


    private static String getUserAgent() {
        return "Acmeapp(Android)/5.0.28";
    }
}
