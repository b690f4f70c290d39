/*
 * Exercises the WebViews the app hosts in its own screens, reading their state through
 * Robolectric's ShadowWebView. It covers the Portal tab and WebAppActivity opened through
 * startInternalApp or startApp. The tests check which address is loaded, whether a link stays in
 * the same view, which cookies the user's session leaves for a page, and where the script bridge
 * named android_object_postMessageListener is present. Each test but the last starts from signUp,
 * and an activity started from the application is built with launch from the intent Robolectric
 * recorded.
 */
package com.belrazo.binder.ui.webapp;

import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.portal.PortalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web pages the app shows in its own screens: the Portal tab, and a subscription's web app
 * opened from the subscription list (WebAppActivity.startInternalApp).
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    @Test
    public void thePortalTabKeepsLinksInsideTheApp() throws Exception {
        signUp("po");
        Activity main = startApp();
        PortalFragment portal = fragment(main, PortalFragment.class);
        // the tab fills in when the user opens it
        showTab(main, portal);
        WebView page = (WebView) portal.getView().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(page);
        assertNotNull(shadow.getLastLoadedUrl());
        // Returning true means the WebView client handled the link itself, and the next assertion
        // shows it did so by loading the link in the same view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "https://intranet.example.com/news"));
        assertEquals("https://intranet.example.com/news", shadow.getLastLoadedUrl());
    }

    @Test
    public void thePortalTabLoadsItsPageOverHttps() throws Exception {
        signUp("ph");
        Activity main = startApp();
        PortalFragment portal = fragment(main, PortalFragment.class);
        showTab(main, portal);
        String loaded = shadowOf((WebView) portal.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        // The loaded address is the failure message, so a wrong scheme shows which address was
        // loaded.
        assertTrue(loaded, loaded.startsWith("https://"));
    }

    @Test
    public void aSubscriptionAppGetsTheUsersCredentialsAndOpensItsLinksInAnEmbeddedApp() throws Exception {
        signUp("sa");
        String url = BinderAppDelegate.getInstance().getSubscriptionUrl("APP1");
        // Started from the application context, so the intent is taken from the application's
        // shadow rather than from an activity's.
        WebAppActivity.startInternalApp(RuntimeEnvironment.getApplication(), url, "Timeline", "Weekly digest");
        Activity app = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebAppFragment fragment = (WebAppFragment) ((FragmentActivity) app).getSupportFragmentManager().findFragmentById(R.id.webapp_content);
        // The subscription web app is shown by the action-bar variant of WebAppFragment.
        assertTrue(fragment instanceof ActionBarWebAppFragment);
        WebView page = (WebView) fragment.getView().findViewById(R.id.webapp_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        String me = ClientProvider.getInstance().getUserId();
        // The token that sign-up stored on the user's own item; the same value must appear in the
        // token cookie.
        String token = ClientProvider.getInstance().getStringProperty(me, "", "current_user_token");
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("c_user=" + me));
        assertTrue(cookies, cookies.contains("token=" + token));

        // the page asks, through its script bridge, to open another app
        JsMessageHandler bridge = (JsMessageHandler) shadowOf(page).getJavascriptInterface("android_object_postMessageListener");
        // An openApp message with a title and url in its data should start a new activity whose
        // url extra is the requested address.
        bridge.onMessagePosted("{\"action\":\"openApp\",\"data\":{\"title\":\"Forms\",\"url\":\"https://apps.example.com/forms\"}}");
        Intent embedded = shadowOf(app).getNextStartedActivity();
        assertEquals(30, embedded.getIntExtra("type", 0));
        assertEquals("https://apps.example.com/forms", embedded.getStringExtra("url"));
    }

    @Test
    public void pagesOfOtherSitesGetNeitherTheUsersCookiesNorTheBridge() throws Exception {
        signUp("os");
        String url = BinderAppDelegate.getInstance().getSubscriptionUrl("APP1");
        WebAppActivity.startInternalApp(RuntimeEnvironment.getApplication(), url, "Timeline", "Weekly digest");
        Activity app = launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebView page = (WebView) ((FragmentActivity) app).getSupportFragmentManager().findFragmentById(R.id.webapp_content).getView().findViewById(R.id.webapp_webview);

        // the subscription's page opens an app of another site in the embedded screen
        JsMessageHandler bridge = (JsMessageHandler) shadowOf(page).getJavascriptInterface("android_object_postMessageListener");
        bridge.onMessagePosted("{\"action\":\"openApp\",\"data\":{\"title\":\"Forms\",\"url\":\"https://apps.example.com/forms\"}}");
        // This time the started intent is built, so the embedded app's own WebView can be checked.
        Activity embedded = launch(shadowOf(app).getNextStartedActivity());
        WebView other = (WebView) ((FragmentActivity) embedded).getSupportFragmentManager().findFragmentById(R.id.webapp_content).getView().findViewById(R.id.webapp_webview);
        assertEquals("https://apps.example.com/forms", shadowOf(other).getLastLoadedUrl());
        assertNull(shadowOf(other).getJavascriptInterface("android_object_postMessageListener"));
        // No cookie is set for the other site's address at all, so getCookie gives null rather
        // than a string without the user's values.
        assertNull(CookieManager.getInstance().getCookie("https://apps.example.com/forms"));

        // a link on the subscription's page to another site
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.example.com/"));
        assertEquals("https://news.example.com/", shadowOf(page).getLastLoadedUrl());
        // After the link is followed, the bridge is no longer offered in that view.
        assertNull(shadowOf(page).getJavascriptInterface("android_object_postMessageListener"));
    }

    @Test
    public void aWebAppWithoutAnAddressOrTitleCloses() throws Exception {
        // An empty url here, and a null title below, each make the new activity finish at once.
        WebAppActivity.startApp(RuntimeEnvironment.getApplication(), "", "Timeline", "Forms");
        assertTrue(launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).isFinishing());
        WebAppActivity.startApp(RuntimeEnvironment.getApplication(), "https://apps.example.com/forms", "Timeline", null);
        assertTrue(launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).isFinishing());
    }
}
