package com.belrazo.binder.ui.bbcode;

/**
 * An attachment referred to from BBCode text, handed to
 * FlexibleRichTextView.ViewClickListener.onAttachmentClick.
 */
public class BBCodeAttachment {
}
