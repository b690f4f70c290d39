/*
 * Maps a numeric page type to a new page view, as BasicPageViewFactory does, except that type 50
 * picks its view at run time from a feature flag and the Android version, type 1 gets
 * UnknownFilePageView, and type 90 is not mapped.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Build;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.page.html.HtmlPageView;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.pdf.PagerPresenter;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.meetsdk.screenshare.ScreenShareView;

public abstract class ConfigurablePageViewFactory extends PageAdapter {
    public ConfigurablePageViewFactory() {
        super();
    }

    @Override
    public BasePageView createPageView(Context context, int type) {
        BasePageView pageView = null;

        switch (type) {
            case 0:
            case 10:
                pageView = new ImagePageContainer(context);
                break;
            case 20:
            case 60:
                pageView = new WebPage(context);
                break;
            case 30:
            case 40:
            case 70:
                pageView = new HtmlPageView(context);
                break;
            case 80:
                pageView = new ScreenShareView(context);
                break;

            // Flag on gives PagerPresenter(false); flag off on API 23 (M) or later gives
            // PagerPresenter(true); older versions get the image container. With the flag off on
            // API 21, for example, the result is ImagePageContainer.
            case 50:
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_native_pdf)) {
                    pageView = new PagerPresenter(context, false);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pageView = new PagerPresenter(context, true);
                } else {
                    pageView = new ImagePageContainer(context);
                }
                break;
            case 1:
                pageView = new UnknownFilePageView(context);
                break;
        }

        // Unmapped types, 90 among them, return null.
        return pageView;
    }
}
