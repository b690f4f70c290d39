/*
 * Hosts a full-screen web page under an action bar whose left button reports closing through
 * Listener. setPresenter must run before the view is created, because onViewCreated reads the
 * presenter's URL, title and origin label to load the first page. openUrl is the single loading
 * path: it updates the bar, configures the WebView through WebAppConfigurer and loads the URL.
 * openNewUrl and reload both go through it. Navigations to http or https stay in the WebView,
 * while other schemes are handed to the system as view intents.
 */
package com.belrazo.binder.ui.webapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

public class WebAppFragment extends BaseFragment2 implements WebAppContract.View2 {
    private static final String TAG = WebAppFragment.class.getSimpleName();

    protected ActionBarView actionBar;
    private WebAppContract.Presenter presenter;
    private WebView webView;
    private Listener closeListener;

    public WebAppFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the presenter and close listener across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webapp, container, false);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionBar = (ActionBarView) view.findViewById(R.id.webapp_action_bar);
        actionBar.setOnClickListener(actionClickListener);

        webView = (WebView) view.findViewById(R.id.webapp_webview);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // JavaScript is enabled here for every page, including ones where WebAppConfigurer
        // attaches no bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Throws if setPresenter has not been called yet, since presenter is still null.
        openUrl(presenter.getViewData().getUrl(),
                presenter.getViewData().getTitle(),
                presenter.getViewData().getFrom());
    }

    @Override
    public void setPresenter(WebAppContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void openNewUrl(String url, String title) {
        // Passing "" rather than null keeps the back button visible, with empty text, because
        // updateActionBar hides it only for null.
        openUrl(url, title, "");
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers a view that was never created and a second destroy; nulling
        // releases the destroyed WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    public void setListener(Listener listener) {
        this.closeListener = listener;
    }

    public void reload() {
        // Restarts from the presenter's original URL, not the page currently shown.
        openUrl(presenter.getViewData().getUrl(),
                presenter.getViewData().getTitle(),
                presenter.getViewData().getFrom());
    }

    private void openUrl(String url, String title, String from) {
        updateActionBar(title, from);
        try {
            // A failure in setup skips loadUrl, leaving the previous page in place after the bar
            // has already changed.
            WebAppConfigurer.setup(getContext(), webView, presenter, url);
            webView.loadUrl(url);
            Log.d(TAG, "openUrl: load url({})", url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateActionBar(String title, String from) {
        actionBar.setTitle(title);
        // A null origin label means there is nothing to go back to, so the left button is hidden.
        if (from == null) {
            actionBar.hideLeftSwitcher();
        } else {
            actionBar.setBackButtonText(from);
        }
        actionBar.hideRightFlipper();
    }

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clicks whose view id is the left text button count, and nothing happens until
            // setListener has been called.
            if (v.getId() == R.id.btn_left_text && closeListener != null) {
                closeListener.onClose();
            }
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean success = false;
            // A null URL returns false, leaving the load to the WebView.
            if (url != null) {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        // Non-web schemes are offered to other apps through ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        success = true;
                    } catch (Exception ex) {
                        // When no app takes the intent, success stays false and the WebView tries
                        // the URL itself.
                        Log.d(TAG, "shouldOverrideUrlLoading: unable to handle " + url);
                    }
                } else {
                    // Same rule as the embedded tab: the bridge is removed before loading a page
                    // outside the server, and returning true marks the load as handled here.
                    if (!WebAppConfigurer.isServerPage(url)) {
                        WebAppConfigurer.removeJsBridge(view);
                    }
                    view.loadUrl(url);
                    success = true;
                }
            }
            return success;
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress is reported from 0 to 100, and only a finished load hides the indicator.
            if (newProgress == 100) {
                hideProgress();
            }
        }
    };

    /**
     * Implemented by the host to close the page when the action bar's left text button is tapped.
     */
    public interface Listener {
        void onClose();
    }
}
