package com.belrazo.binder.ui.timeline.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.timeline.SubscriptionItem;
import com.belrazo.binder.ui.webapp.EmbeddedAppFragment;
import com.belrazo.binder.ui.webapp.WebAppActivity;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.subscription.SubscriptionApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The org's app settings as the server's admin sets them: app subscriptions (the timeline's
 * subscription row and its list) and the app portal (the embedded-app tab).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    /** A user of the org "Acme"; returns the org's id. */
    private static String orgMember() {
        StartTest.signUpThroughServer("sub" + System.nanoTime() + "@example.com", "secret123");
        MyProfileInteractorImpl.getInstance().updateName("Acme", "business", new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("org: " + errorCode);
            }
        });
        StartTest.idle(0);
        return MyProfileInteractorImpl.getInstance().getName();
    }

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
        String org = orgMember();
        IsdkClient server = ClientProvider.getInstance();
        String app = server.addSubscriptionApp(server.getUserId(), "Weekly digest");
        // the apps stay hidden while the org has no app subscriptions
        Activity main = StartTest.startApp();
        assertEquals(-1, rowOf(StartTest.conversations(main), SubscriptionItem.class));

        server.setOrgFlag(org, "has_app_subscription", true);
        main = StartTest.startApp();
        ListView timeline = StartTest.conversations(main);
        int row = rowOf(timeline, SubscriptionItem.class);
        timeline.performItemClick(null, row, row);
        StartTest.idle(0);
        SubscriptionListFragment list = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), SubscriptionListFragment.class);
        assertNotNull(list);
        ListView apps = (ListView) list.getView().findViewById(R.id.subscription_list);
        assertEquals(1, apps.getAdapter().getCount());
        SubscriptionApp shown = (SubscriptionApp) apps.getAdapter().getItem(0);
        assertEquals("Weekly digest", shown.getName());

        apps.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BinderAppDelegate.getInstance().getSubscriptionUrl(app), open.getStringExtra("url"));
    }

    @Test
    public void theEmbeddedAppTabShowsTheOrgsAppPortal() throws Exception {
        String org = orgMember();
        Activity main = StartTest.startApp();
        assertNull(StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), EmbeddedAppFragment.class));

        ClientProvider.getInstance().setOrgFlag(org, "has_app_portal", true);
        main = StartTest.startApp();
        EmbeddedAppFragment tab = StartTest.fragment(((FragmentActivity) main).getSupportFragmentManager(), EmbeddedAppFragment.class);
        assertNotNull(tab);
        String tag = tab.getTag();
        ((ViewPager) main.findViewById(R.id.tabContent)).setCurrentItem(Integer.parseInt(tag.substring(tag.lastIndexOf(':') + 1)));
        StartTest.idle(0);
        WebView page = (WebView) tab.getView().findViewById(R.id.webview);
        assertEquals(BinderAppDelegate.getInstance().getAppPortalUrl(), shadowOf(page).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }
}
