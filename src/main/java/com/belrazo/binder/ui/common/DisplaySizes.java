/*
 * Shared constant size tables with no code of their own: each image pair is {width, height}, and
 * each column array holds one dp width.
 */
package com.belrazo.binder.ui.common;

/**
 * Sizes images are loaded and shown at: {width, height} in pixels, and grid column widths in dp.
 */
public final class DisplaySizes {
    /**
     * Pages and covers
     */
    public static final int[] sizes = {1024, 1024};
    public static final int[] avatarSizes = {200, 200};
    public static final int[] thumbSizes = {320, 320};
    /**
     * Column width of the meet roster grid, in dp
     */
    public static final int[] tabletColumnWidths = {100};
    public static final int[] phoneColumnWidths = {80};

    private DisplaySizes() {
    }
}
