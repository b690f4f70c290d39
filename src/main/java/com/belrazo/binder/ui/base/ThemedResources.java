/*
 * Builds a Resources object over another's assets, display metrics and configuration, so every
 * lookup resolves exactly as it does in the base resources.
 */
package com.belrazo.binder.ui.base;

import android.content.res.Resources;

/**
 * Resources of a component that must look like the app although it runs outside its activities
 * (the meet service's notification and overlays): the same assets, configuration and metrics as
 * the resources it is made from.
 */
public class ThemedResources extends Resources {

    @SuppressWarnings("deprecation")
    public ThemedResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
