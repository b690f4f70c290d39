/*
 * Shows a web portal inside a binder tab, using a WebView driven by a presenter that the
 * constructor builds from the app portal URL and a branded title. The presenter field is assigned
 * only through setPresenter. initViews then reads the presenter's view data to title the bar,
 * configure the WebView through WebAppConfigurer and load the page. Navigation stays inside the
 * WebView and drops the native bridge on pages outside the server, while URLs the presenter asks
 * to open go to a separate WebAppActivity only while the tab is visible.
 */
package com.belrazo.binder.ui.webapp;

import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.subscription.SubscriptionHub;
import com.belrazo.util.Log;

/**
 * <p>
 * This fragment shows embedded app in a tab in binder.
 */
public class EmbeddedAppFragment extends BaseFragment implements WebAppContract.View2 {
    private static final String TAG = EmbeddedAppFragment.class.getSimpleName();

    private WebAppContract.Presenter presenter;
    /**
     * Mirrors the last setUserVisibleHint value; openNewUrl ignores requests while it is false.
     */
    private boolean userVisible = false;
    private WebView webView;

    public EmbeddedAppFragment() {
        // The true flag is what WebAppConfigurer.setup reads as isInternalUrl, so the portal page
        // can receive the cookies and bridge when it is also a server page.
        WebAppContract.ViewData viewData = new WebAppContract.ViewData(true,
                BinderAppDelegate.getInstance().getAppPortalUrl(),
                BinderAppDelegate.getBrandedString(R.string.Embedded_App));
        WebAppPresenter presenter = new WebAppPresenter(viewData, SubscriptionHub.getInstance().getFeature());
        presenter.attachView(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentLayout(R.layout.fragment_tab_portal);
        // Keeps the fragment instance, and with it the presenter built in the constructor, across
        // configuration changes.
        setRetainInstance(true);

        Log.d(TAG, "onCreateViewLazy...");
        ActionBarView mNavBar = (ActionBarView) findView(R.id.navigation_bar);
        mNavBar.setTitle(presenter.getViewData().getTitle());
        mNavBar.hideLeftSwitcher();
        mNavBar.hideRightFlipper();

        webView = (WebView) findView(R.id.webview);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stops an https page from loading http resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        try {
            // If setup throws, the catch below skips both loadUrl and showProgress, so the WebView
            // stays empty and no progress is shown.
            WebAppConfigurer.setup(getContext(), webView, presenter, presenter.getViewData().getUrl());
            webView.loadUrl(presenter.getViewData().getUrl());

            // The chrome client hides this again once progress reaches 100.
            showProgress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPauseView() {
        Log.d(TAG, "onPauseLazy...");
        webView.onPause();
    }

    @Override
    public void onResumeView() {
        Log.d(TAG, "onResumeLazy...");
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy...");

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void openNewUrl(String url, String title) {
        Log.d(TAG, "openNewUrl(url={}, title={})...", url, title);
        // Requests that arrive while another tab is showing are dropped, not queued.
        if (userVisible) {
            // Passes the tab's own title along with the page title supplied by the caller.
            WebAppActivity.startApp(getActivity(), url, presenter.getViewData().getTitle(), title);
        }
    }

    @Override
    public void setPresenter(WebAppContract.Presenter presenter) {
        Log.d(TAG, "setPresenter...");
        this.presenter = presenter;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
    }

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The bridge is removed before loadUrl, so the page outside the server loads without
            // the native interfaces. Returning true tells the WebView that this code has handled
            // the load.
            if (!WebAppConfigurer.isServerPage(url)) {
                WebAppConfigurer.removeJsBridge(view);
            }
            view.loadUrl(url);
            return true;
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                hideProgress();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, "onConsoleMessage: line={}, msg={}", consoleMessage.lineNumber(), consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };

}
