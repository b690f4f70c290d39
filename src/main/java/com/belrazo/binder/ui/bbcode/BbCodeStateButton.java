/*
 * A BrandingStateButton subclass that only adds a public int position field and a constructor
 * taking a Context.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;

import com.belrazo.binder.ui.branding.widget.BrandingStateButton;

public class BbCodeStateButton extends BrandingStateButton {
    public int position;
    public BbCodeStateButton(Context context) {
        super(context);
    }

}
