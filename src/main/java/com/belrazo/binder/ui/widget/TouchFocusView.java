/*
 * Adds no behaviour of its own. Both constructors only forward to AppCompatEditText, so any focus
 * handling lives in code that checks for this type.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An edit field that gives up focus when the user touches outside it; MXStackActivity checks
 * for it in dispatchTouchEvent.
 */
public class TouchFocusView extends AppCompatEditText {

    public TouchFocusView(Context context) {
        super(context);
    }

    public TouchFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
