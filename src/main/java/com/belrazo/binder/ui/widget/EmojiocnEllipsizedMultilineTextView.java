/*
 * Sets end ellipsizing on an EmojiconTextView. The number of lines is left to its layout
 * attributes or the caller.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.widget.emoji.EmojiconTextView;

/**
 * Multi-line text that ends in an ellipsis when it does not fit its lines.
 */
public class EmojiocnEllipsizedMultilineTextView extends EmojiconTextView {

    public EmojiocnEllipsizedMultilineTextView(Context context) {
        this(context, null);
    }

    public EmojiocnEllipsizedMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the ellipsis position is set here.
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
