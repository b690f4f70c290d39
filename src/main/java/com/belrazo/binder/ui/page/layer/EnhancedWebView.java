/*
 * WebView whose behaviour switches between two modes through setLinkPage. Every navigation goes
 * through handleLink. In link mode the view loads the URL itself. In document mode the URL is
 * handed to another app, and the view only falls back to loading it when no app can open it.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView of a web page. A link page (a URL the user shared) browses inside the view with
 * JavaScript on; a document page (converted HTML) is shown zoomable and fitted to the width, and
 * links in it open outside the app.
 */
public class EnhancedWebView extends WebView {

    /**
     * Written by setLinkPage and read by handleLink on each navigation.
     */
    private boolean linkPage;

    public EnhancedWebView(Context context) {
        super(context);
        init();
    }

    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnhancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        WebSettings s = getSettings();
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(true);
        s.setDomStorageEnabled(true);
        // Pages shown here cannot load local files through file: URLs.
        s.setAllowFileAccess(false);
        // Both overloads go to handleLink, so older and newer Android versions route links the
        // same way.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLink(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleLink(request.getUrl().toString());
            }
        });
        // Starts in document mode until a caller switches it.
        setLinkPage(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setLinkPage(boolean linkPage) {
        this.linkPage = linkPage;
        WebSettings s = getSettings();
        // JavaScript is on only for link pages. Wide viewport and overview mode are on only for
        // document pages, so their content is fitted to the view's width.
        s.setJavaScriptEnabled(linkPage);
        s.setUseWideViewPort(!linkPage);
        s.setLoadWithOverviewMode(!linkPage);
    }

    /** Returns true when the link was handled outside this view. */
    boolean handleLink(String url) {
        // Returning false lets the WebView load the URL itself, which it always does on link pages
        // and for a null URL.
        if (linkPage || url == null) {
            return false;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the view's context may not be an Activity, and starting an activity
            // from such a context requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
