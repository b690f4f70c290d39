/*
 * Keeps one shared PageAdapter for creating page views; getFactory builds a BasicPageViewFactory
 * on first use unless setFactory supplied one, and setting null brings back the default on the
 * next call.
 */
package com.belrazo.binder.ui.page;

public class PageViewFactoryHolder {
    private static final String TAG = PageViewFactoryHolder.class.getSimpleName();

    private static PageAdapter factory;

    private PageViewFactoryHolder() {
    }

    public static PageAdapter getFactory() {
        if (factory == null) {
            synchronized (PageViewFactoryHolder.class) {
                if (factory == null) {
                    factory = new BasicPageViewFactory();
                }
            }
        }

        return factory;
    }

    public static void setFactory(PageAdapter factory) {
        PageViewFactoryHolder.factory = factory;
    }
}
