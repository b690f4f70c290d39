/*
 * Lists the tools and view modes; AnnotationView saves a drawing tool's ordinal as the element
 * type, so reordering these constants changes stored types.
 */
package com.belrazo.binder.ui.annotation.model;

/**
 * The annotation tools: the kinds of shapes drawn on a page, plus the modes the annotation view
 * can be in (None, Select, Sign, the pointers).
 */
public enum AnnotationInfo {
    None,
    Points,
    Highlight,
    Line,
    Rect,
    ArrowLine,
    FilledRect,
    FilledRoundRect,
    FilledEllipse,
    Ellipse,
    Eraser,
    Select,
    Text,
    Image,
    Signature,
    AudioBubble,
    VoiceTag,
    LaserPointer,
    UserPointer,
    Sign
}
