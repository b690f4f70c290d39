package com.belrazo.binder.ui.annotation.pageview.layer.callback;

/**
 * Hears the text editing on an annotation layer.
 */
public interface AnnotationLayerListener {
    /**
     * The edited text changed, so the layer has to be drawn again.
     */
    void requestRedraw();

    /**
     * The user finished editing the text.
     */
    void onTextEditDone();
}
