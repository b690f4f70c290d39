/*
 * Maps a numeric page type to a new page view: four types give an image container, two a web page,
 * three an HTML page and one a screen-share view.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.html.HtmlPageView;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.meetsdk.screenshare.ScreenShareView;

public class BasicPageViewFactory extends PageAdapter {
    public BasicPageViewFactory() {
        super();
    }

    @Override
    public BasePageView createPageView(Context context, int type) {
        // Any type not listed, 1 for example, leaves this null, so callers must handle a null
        // view.
        BasePageView pageView = null;
        switch (type) {
            case 0:
            case 10:
            case 50:
            case 90:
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
        }

        return pageView;
    }
}
