/*
 * Creates page views by type: pageType 90 gives a MapPageView for the given context, and every
 * other type is passed to ConfigurablePageViewFactory's own createPageView.
 */
package com.belrazo.binder.ui.location.map;

import android.content.Context;

import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.ConfigurablePageViewFactory;

public class MapPageFactory extends ConfigurablePageViewFactory {
    @Override
    public BasePageView createPageView(Context context, int pageType) {
        BasePageView ret;
        switch (pageType) {
            // map page
            case 90: {
                ret = new MapPageView(context);
                break;
            }
            default:
                ret = super.createPageView(context, pageType);
        }
        return ret;
    }
}
