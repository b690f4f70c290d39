/*
 * Adds page actions to ToolProvider: one AnnotationType tool is chosen at a time, and the other
 * methods load a page, add pointers, bubble tags or snapshots, and end or drop the annotation in
 * progress.
 */
package com.belrazo.meetsdk.presenting;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.ToolProvider;

/**
 * The annotation tools of the presented page, in file presenting and in screen share.
 */
public interface AnnotationProvider extends ToolProvider {

    enum AnnotationType {
        None,
        Handwriting,
        Highlight,
        Line,
        Arrow,
        ArrowLine,
        RoundRect,
        FilledRect,
        FilledRoundRect,
        Ellipse,
        FilledEllipse,
        Eraser,
        LaserPointer,
        UserPointer,
        Select,
        Text,
        Image,
        Signature,
        AudioBubble,
        VoiceTag
    }

    /**
     * Takes one of the AnnotationType values below, including None.
     */
    void setAnnotationType(AnnotationType type);

    /**
     * Shows the file at path as the page to annotate.
     */
    void loadFile(String path);

    void clearAnnotations();

    void addBubbleTag(BubbleTagData data);

    void addPointerLocation(int[] location);

    void sendSnapshot();

    void resetTool();

    void finishAnnotation();

    void cancelAnnotation();
}
