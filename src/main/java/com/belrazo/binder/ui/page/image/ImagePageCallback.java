/*
 * Declares what an image page exposes to its view: it combines annotation-layer callbacks with a
 * page view bound to ImagePageListener, plus context attachment and playback start.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerCallback;
import com.belrazo.binder.ui.page.PageView;

public interface ImagePageCallback extends AnnotationLayerCallback,
        PageView<ImagePageListener> {
    void attachContext(Context context);
    void startPlayback();
    void autoStart();
}
