/*
 * Controls drawing over the shared screen; it uses AnnotationProvider.AnnotationType, so file
 * presenting and screen share draw with the same set of tools.
 */
package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.presenting.AnnotationProvider;

/**
 * Draws annotations over the shared screen.
 */
public interface ScreenShareAnnotator {

    void start();

    void stop();

    void setType(AnnotationProvider.AnnotationType type);

    void setColor(int color);

    void setStrokeWidth(float width);

    void undo();

    void redo();
}
