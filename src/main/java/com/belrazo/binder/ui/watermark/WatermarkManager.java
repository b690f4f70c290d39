/*
 * Lazily created singleton whose answers all come from FeatureFlags at the moment they are asked.
 * Nothing is cached here, so a changed flag shows on the next call. getInstance is synchronized so
 * that only one instance is ever created.
 */
package com.belrazo.binder.ui.watermark;

import com.belrazo.binder.ui.settings2.FeatureFlags;

/**
 * Whether recorded clips carry the organization's watermark, and which logo: the organization's
 * own image when it set one, otherwise the app's default logo.
 */
public class WatermarkManager {

    private static WatermarkManager instance;

    public static synchronized WatermarkManager getInstance() {
        if (instance == null) {
            instance = new WatermarkManager();
        }
        return instance;
    }

    WatermarkManager() {
    }

    public boolean isWatermarkEnabled() {
        return FeatureFlags.getInstance().showNoteWatermark();
    }

    /**
     * When this is false, getCustomLogoPath is expected to give null.
     */
    public boolean hasCustomLogo() {
        return FeatureFlags.getInstance().hasNoteWatermarkImage();
    }

    /** Local path of the organization's watermark image, or null. */
    public String getCustomLogoPath() {
        return FeatureFlags.getInstance().getWaterMarkPath();
    }
}
