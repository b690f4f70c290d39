package com.belrazo.binder.ui.page;

import android.content.Context;

/**
 * Makes the view that shows a page of the given type code. The factory in use is kept by
 * PageViewFactoryHolder.
 */
public abstract class PageAdapter {

    /**
     * @return the view for the page type, or null when the type has none
     */
    public abstract BasePageView createPageView(Context context, int type);
}
