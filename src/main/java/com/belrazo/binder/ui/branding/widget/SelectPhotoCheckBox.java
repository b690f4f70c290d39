/*
 * Photo-picker check box that shows the branding drawable when checked and member_photo_check_off
 * when unchecked. The icon is refreshed on attach and after each setChecked. It is placed as the
 * left compound drawable if the layout set one, otherwise as the button drawable.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;

public class SelectPhotoCheckBox extends AppCompatCheckBox {

    public SelectPhotoCheckBox(Context context) {
        super(context);
    }

    public SelectPhotoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SelectPhotoCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateCheckIcon();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateCheckIcon();
    }

    private void updateCheckIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // A non-null left drawable means compound mode. Each branch below sets a non-null left
        // drawable again, so later calls keep using compound mode. With no left drawable, the
        // button drawable is swapped instead.
        final Drawable drawable = drawables[0];
        if (drawable != null) {
            if (isChecked()) {
                final Drawable icnCheckOn = BrandingManager.getInstance().getBrandingDrawable();
                setCompoundDrawablesWithIntrinsicBounds(icnCheckOn, null, null, null);
            } else {
                // Uses the resource-id overload, so zeros clear the other three sides, matching
                // the nulls passed in the checked branch.
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_photo_check_off, 0, 0, 0);
            }
        } else {
            if(isChecked()){
                setButtonDrawable(BrandingManager.getInstance().getBrandingDrawable());
            } else {
                setButtonDrawable(ContextCompat.getDrawable(getContext(), R.drawable.member_photo_check_off));
            }

        }
    }
}
