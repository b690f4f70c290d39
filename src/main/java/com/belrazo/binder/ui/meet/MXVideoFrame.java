/*
 * A FrameLayout that holds the meet video. The constructors only pass through to FrameLayout;
 * setup must be called explicitly to get the black background and the clipping of children to the
 * frame and its padding.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame a screen gives the meet video to live in (see
 * {@code MainScreenView.setOwnerView}). setup prepares it: black background, children clipped.
 */
public class MXVideoFrame extends FrameLayout {

    public MXVideoFrame(Context context) {
        super(context);
    }

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXVideoFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clipping keeps a video view that is larger than the frame from drawing outside it.
     */
    public void setup() {
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        setClipToPadding(true);
    }
}
