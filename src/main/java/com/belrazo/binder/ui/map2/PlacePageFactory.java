/*
 * Builds the page view for a numeric type: type 90 yields a LocationMapView, and every other type
 * goes unchanged to PageViewFactory's own createPageView.
 */
package com.belrazo.binder.ui.map2;

import android.content.Context;

import com.belrazo.binder.PageViewFactory;
import com.belrazo.binder.ui.page.BasePageView;

public class PlacePageFactory extends PageViewFactory {

    @Override
    public BasePageView createPageView(Context context, int type) {
        BasePageView view = null;
        switch (type) {
            case 90:
                view = new LocationMapView(context);
                break;
            default:
                view = super.createPageView(context, type);
                break;
        }
        return view;
    }
}
