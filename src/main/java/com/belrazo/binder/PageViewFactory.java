/*
 * Maps a page type code to the view that renders it and leaves the rest of PageAdapter to
 * subclasses. An unmatched code returns null, so callers must handle a missing view.
 */
package com.belrazo.binder;

import android.content.Context;
import android.os.Build;

import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.PageAdapter;
import com.belrazo.binder.ui.page.UnknownFilePageView;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.html.HtmlPageView;
import com.belrazo.binder.ui.page.pdf.PagerPresenter;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.meetsdk.screenshare.ScreenShareView;

public abstract class PageViewFactory extends PageAdapter {

    @Override
    public BasePageView createPageView(Context context, int type) {
        BasePageView pageView = null;
        switch (type) {
            case 1:
                pageView = new UnknownFilePageView(context);
                break;
            // Codes 0 and 10 share the image container, just as 30, 40 and 70 share the HTML view
            // and 20 and 60 share the web page.
            case 0:
            case 10:
                pageView = new ImagePageContainer(context);
                break;
            case 50:
                // Type 50 chooses among three views. When the feature flag is on, it uses
                // PagerPresenter with false; otherwise API level M (23) or newer gets
                // PagerPresenter with true, and older devices fall back to ImagePageContainer.
                if (FeatureFlags.getInstance().isEnabled(cn.com.betalk.R.bool.enable_native_pdf)) {
                    pageView = new PagerPresenter(context, false);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pageView = new PagerPresenter(context, true);
                } else {
                    pageView = new ImagePageContainer(context);
                }
                break;
            case 30:
            case 40:
            case 70:
                pageView = new HtmlPageView(context);
                break;
            case 20:
            case 60:
                pageView = new WebPage(context);
                break;
            case 80:
                pageView = new ScreenShareView(context);
                break;
            default:
                break;
        }
        return pageView;
    }
}
