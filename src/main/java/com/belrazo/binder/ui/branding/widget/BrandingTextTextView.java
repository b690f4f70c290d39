/*
 * Text view that rewrites its text through BrandingManager.replaceWording when attached and leaves
 * colors to its parent.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrazo.binder.ui.branding.BrandingManager;

public class BrandingTextTextView extends AppCompatTextView{

    public BrandingTextTextView(Context context) {
        super(context);
    }

    public BrandingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingTextTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips null or empty text. The replacement runs again on every attach, on whatever text
        // the view holds at that time.
        if(!TextUtils.isEmpty(getText())){
            setText(BrandingManager.getInstance().replaceWording(getText().toString()));
        }
    }

    /**
     * Only delegates, so enabled handling is the same as AppCompatTextView's.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
}
