package com.belrazo.binder.ui.base;

import android.content.res.Resources;

/**
 * Resources of a component that must look like the app although it runs outside its activities
 * (the meet service's notification and overlays): the same assets, configuration and metrics as
 * the base resources it wraps.
 */
public class ThemedResources extends Resources {

    private final Resources base;

    @SuppressWarnings("deprecation")
    public ThemedResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.base = base;
    }

    public Resources getBase() {
        return base;
    }
}
