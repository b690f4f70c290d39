/*
 * An AppCompat image view that adds a single public int field, index, and no behaviour.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

public class BbCodeImageView extends AppCompatImageView {
    public int index;
    public BbCodeImageView(Context context) {
        super(context);
    }
}
