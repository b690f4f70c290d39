/*
 * Page view that shows web content in an EnhancedWebView, with an ActionLayer used as a progress
 * indicator. The content is either a URL or local HTML for a link page, or a web document file.
 * The constructor looks up the views and creates a WebPagePresenterImpl. Each attach to a window
 * hands the Page from the view tag to the presenter and then attaches this view, and the presenter
 * calls back through the WebPageListener methods to load content and report download progress.
 * Detach releases the presenter's loader, and onRelease tears the web view down. A WebChromeClient
 * puts HTML5 full-screen views over the page and reports full screen to pageControl.
 */
package com.belrazo.binder.ui.page.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class WebPage extends BasePageView implements WebPageListener {
    private final static String TAG = WebPage.class.getSimpleName();

    private EnhancedWebView webView;
    private ActionLayer actionLayer;
    private WebPagePresenter presenter;
    /**
     * Read from the view tag on every attach to a window.
     */
    private Page page;

    public WebPage(Context context) {
        super(context);

        initGestureDetectors();
    }

    @Override
    protected void onAttachedToWindow() {
        // attachPage must run before attachView, because attachView dispatches the load from the
        // page the presenter holds. With a null tag attachPage is skipped, so on a first attach
        // attachView loads nothing.
        super.onAttachedToWindow();
        this.page = (Page) super.getTag();
        if (this.page != null) {
            this.presenter.attachPage(page);
        }

        // Full screen is reported as ended on every attach, so an earlier full-screen state does
        // not carry over.
        if (pageControl != null) {
            pageControl.onExitFullScreen();
        }

        presenter.attachView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.detach();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void loadContent(String content, boolean isUrl) {
        webView.setLinkPage(true);
        if (isUrl && !TextUtils.isEmpty(content)) {
            content = content.trim();
            if (!content.toLowerCase().startsWith("http://")
                    && !content.toLowerCase().startsWith("https://")) {
                content = "http://" + content;
            }

            if (webView != null) {
                webView.loadUrl(content);
            }
        } else {
            try {

                // This branch also runs when isUrl is true but content is empty. The file is read
                // as UTF-8, and an IOException is only printed.
                String rawHtml = FileUtils.readFileToString(
                        new File(content), "utf-8");
                // An empty file loads nothing.
                if (rawHtml.length() > 0) {
                    // Text starting with "<" is used whole. Any other text has its first and last
                    // characters dropped, so "\"<p>x</p>\"" becomes "<p>x</p>". Both paths turn
                    // backslash-quote into a plain quote and remove newline characters.
                    if (rawHtml.startsWith("<")) {
                        rawHtml = rawHtml.replaceAll("\\\\\"", "\"").replaceAll(
                                "\\n", "");
                    } else {
                        rawHtml = rawHtml.substring(1, rawHtml.length() - 1)
                                .replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    }

                    Log.d(TAG, "raw html: " + rawHtml);
                    if (webView != null) {
                        // With a null base URL the HTML is loaded without an origin.
                        webView.loadDataWithBaseURL(null, rawHtml, "text/html",
                                "utf-8", null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadWebDoc(String path) {
        // Marks the view as not a link page. An empty or null path loads nothing.
        webView.setLinkPage(false);
        if (!TextUtils.isEmpty(path)) {
            try {
                // filePath holds the document text read through the file's URI, not a path, and
                // that text is then loaded as HTML.
                final String filePath = IOUtils.toString(new File(path).toURI());
                if (webView != null) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    // setMixedContentMode exists only from API 21, hence the version check.
                    if (Build.VERSION.SDK_INT >= 21) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.loadDataWithBaseURL(null, filePath, "text/html", "UTF-8", null);
                }
            } catch (IOException ex) {
                Log.e(TAG, "Error when loadWebDoc.", ex);
            }

        }
    }

    @Override
    public void onPageReady() {
        // The presenter calls this when a vector download starts. onPageChanged updates the
        // progress, and onPageClosed hides it on both success and failure.
        actionLayer.showProgress();
    }

    @Override
    public void onPageClosed() {
        actionLayer.hideProgress();
    }

    @Override
    public void onPageChanged(int downloadedSize, int totalSize) {
        actionLayer.setProgress(downloadedSize, totalSize);
    }

    @Override
    public void deselectElement(String elementToken) {

    }

    /**
     * Runs from the constructor. chromeClient is already set, because field initializers run
     * before the constructor body.
     */
    protected void initGestureDetectors() {
        webView = (EnhancedWebView) super.findViewById(R.id.webview);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads are ignored when there is no pageControl. The file name is guessed
                // from the URL, the content disposition and the MIME type.
                if (pageControl != null) {
                    String fileName = URLUtil.guessFileName(url,
                            contentDisposition,
                            mimetype);
                    Log.i(TAG, "onDownloadStart: suggestedFilename={}", fileName);
                    pageControl.onDownloadStart(url, fileName, mimetype, contentLength, contentDisposition, userAgent);
                }
            }
        });
        actionLayer = (ActionLayer) super.findViewById(R.id.indicator);

        // One presenter per view, reused on every later attach.
        presenter = new WebPagePresenterImpl();
    }

    @Override
    public void onRelease() {
        // The web view is first taken out of its parent, then stopped, its JavaScript turned off
        // and its history and content cleared before destroy. Anything destroy throws is only
        // printed.
        super.onRelease();

        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Measuring with UNSPECIFIED lets the web view report its full content size, and the view is
     * laid out at that size and drawn into a new ARGB_8888 bitmap of the same size. A zero size
     * makes createBitmap throw, and any exception yields null.
     */
    public Bitmap captureBitmap() {
        Bitmap bitmap = null;
        try {
            webView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();

            bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            int iHeight = webView.getMeasuredHeight();
            canvas.drawBitmap(bitmap, 0, iHeight, paint);
            webView.draw(canvas);

        } catch (Exception e) {
            Log.e(TAG, "create map error=" + e.getMessage());
            bitmap = null;
        }
        return bitmap;
    }

    private final WebChromeClient chromeClient = new WebChromeClient() {
        // To support FullScreen video in HTML5
        private View customView;
        private CustomViewCallback customViewCallback;

        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView...");
            super.onShowCustomView(view, callback);
            // Only one custom view at a time: a second request is refused by calling its
            // callback's onCustomViewHidden at once.
            if (this.customViewCallback != null) {
                callback.onCustomViewHidden();
                return;
            }
            this.customView = view;
            // Added to this page at full size, so it covers the web content.
            addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.customViewCallback = callback;

            if (pageControl != null) {
                pageControl.onEnterFullScreen();
            }
        }

        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView...");
            super.onHideCustomView();
            // Full-screen exit is reported even when no custom view was showing.
            if (customView != null) {
                removeView(customView);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }

            if (pageControl != null) {
                pageControl.onExitFullScreen();
            }
        }
    };
}
