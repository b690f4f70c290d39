/*
 * Both constructors only forward to AppCompatTextView, so any behaviour comes from subclasses and
 * from the attributes set in layouts.
 */
package com.belrazo.binder.ui.widget.emoji;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Base of the text views that show message text; emoji are drawn by the platform font.
 */
public class EmojiconTextView extends AppCompatTextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
