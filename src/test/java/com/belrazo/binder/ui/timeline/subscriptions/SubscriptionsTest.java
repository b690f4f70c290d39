/*
 * Checks two org settings the app reads when it starts. The has_app_subscription flag adds a
 * subscription row to the timeline, and that row's list opens a subscription's web app;
 * has_app_portal adds the embedded-app tab, which loads the portal page. Each test signs up, makes
 * an org and sets the flag through the client from ClientProvider. It then calls startApp again,
 * so the new activity is built with the flag set.
 */
package com.belrazo.binder.ui.timeline.subscriptions;

import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.newOrg;
import static com.belrazo.binder.TestSupport.showTab;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.timeline.SubscriptionItem;
import com.belrazo.binder.ui.webapp.EmbeddedAppFragment;
import com.belrazo.binder.ui.webapp.WebAppActivity;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.subscription.SubscriptionApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The org's app settings as the server's admin sets them: app subscriptions (the timeline's
 * subscription row and its list) and the app portal (the embedded-app tab).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * Scans the adapter in order and returns the position of the first item that is an instance of
     * cls, or -1 when no item is. The result is an adapter position, ready to pass to
     * performItemClick.
     */
    private static int rowOf(ListView list, Class<?> cls) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (cls.isInstance(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theSubscriptionListShowsTheUsersAppAndOpensIt() throws Exception {
        signUp("sub");
        String org = newOrg("Acme");
        IsdkClient server = ClientProvider.getInstance();
        String app = server.addSubscriptionApp(server.getUserId(), "Weekly digest");
        // the apps stay hidden while the org has no app subscriptions
        Activity main = startApp();
        assertEquals(-1, rowOf(conversations(main), SubscriptionItem.class));

        server.setOrgFlag(org, "has_app_subscription", true);
        // The first activity was built before the flag was set, so a fresh one is started to see
        // the row.
        main = startApp();
        ListView timeline = conversations(main);
        int row = rowOf(timeline, SubscriptionItem.class);
        // A null view is enough here: the click goes by position, and the row's position doubles
        // as its id.
        timeline.performItemClick(null, row, row);
        idle(0);
        SubscriptionListFragment list = fragment(main, SubscriptionListFragment.class);
        assertNotNull(list);
        ListView apps = (ListView) list.getView().findViewById(R.id.subscription_list);
        assertEquals(1, apps.getAdapter().getCount());
        SubscriptionApp shown = (SubscriptionApp) apps.getAdapter().getItem(0);
        assertEquals("Weekly digest", shown.getName());

        // Tapping the only listed app should start WebAppActivity, with the delegate's
        // subscription address for that app id in the url extra.
        apps.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BinderAppDelegate.getInstance().getSubscriptionUrl(app), open.getStringExtra("url"));
    }

    @Test
    public void theEmbeddedAppTabShowsTheOrgsAppPortal() throws Exception {
        signUp("sub");
        String org = newOrg("Acme");
        Activity main = startApp();
        // Without has_app_portal, the main screen carries no embedded-app fragment at all.
        assertNull(fragment(main, EmbeddedAppFragment.class));

        ClientProvider.getInstance().setOrgFlag(org, "has_app_portal", true);
        main = startApp();
        EmbeddedAppFragment tab = fragment(main, EmbeddedAppFragment.class);
        assertNotNull(tab);
        // The tab's page is loaded only once the tab is shown, so the WebView is read after this.
        showTab(main, tab);
        WebView page = (WebView) tab.getView().findViewById(R.id.webview);
        assertEquals(BinderAppDelegate.getInstance().getAppPortalUrl(), shadowOf(page).getLastLoadedUrl());
        assertFalse(main.isFinishing());
        // a link on the portal to another site opens there without the app's bridge
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://news.example.com/");
        assertNull(shadowOf(page).getJavascriptInterface("android_object_postMessageListener"));
    }
}
