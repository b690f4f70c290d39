/*
 * Shows a web page inside a tab. initViews sets the content layout and then calls setupWebView.
 * That method titles the action bar and hides its side controls, enables JavaScript and prefers
 * cached content on KitKat and later. It also keeps link navigation inside the same WebView and
 * loads a fixed start page.
 */
package com.belrazo.binder.ui.portal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.widget.ActionBarView;

public class PortalFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = PortalFragment.class.getSimpleName();

    private ActionBarView actionBar;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // setupWebView looks up the action bar and WebView by id, so the layout that holds them is
        // set before it runs.
        super.setContentLayout(R.layout.fragment_tab_portal);
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        actionBar = (ActionBarView) super.findView(R.id.navigation_bar);
        actionBar.setTitle(R.string.Portal);
        actionBar.hideLeftSwitcher();
        actionBar.hideRightFlipper();

        // setup WebView
        webView = (WebView) super.findView(R.id.webview);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are stale and goes to
            // the network only when nothing is cached; the setting is applied only on API 19 and
            // later.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Load clicked links inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true marks the URL as handled here, so the system does not pass it to
                // another app; the loadUrl call just above is what actually navigates.
                return true;
            }
        });

        webView.loadUrl("https://baidu.com");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_image) {
        }
    }
}
