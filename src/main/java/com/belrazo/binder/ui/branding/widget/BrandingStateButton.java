/*
 * Button with three looks, each chosen by an explicit call that sets a text color from
 * BrandingManager and a background. refresh reruns only the meet style. The meet background is a
 * StateListDrawable built once by createStateDrawable and kept in backgroundDrawable. Later calls
 * reuse it while the text color is read again.
 */
package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;

public class BrandingStateButton extends AppCompatButton {

    public BrandingStateButton(Context context) {
        super(context);
    }

    public BrandingStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrandingStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void refresh() {
        applyMeetStyle();
    }

    /**
     * The background is built on the first call and cached. A later change to the meet color
     * updates the text but not the cached background.
     */
    public void applyMeetStyle() {
        setTextColor(BrandingManager.getInstance().getMeetFgColor());
        if (null == backgroundDrawable) {
            backgroundDrawable = createStateDrawable(R.drawable.bg_meet_button_normal);
        }
        super.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * The border styles use fixed drawable resources and leave backgroundDrawable untouched, so a
     * later applyMeetStyle restores the cached meet background.
     */
    public void applyPrimaryBorderStyle() {
        setTextColor(BrandingManager.getInstance().getBrandingColor());
        super.setBackgroundResource(R.drawable.bg_primary_border_button_normal);
    }

    public void applyWhiteBorderStyle() {
        setTextColor(BrandingManager.getInstance().getBrandingFgColor());
        super.setBackgroundResource(R.drawable.bg_white_border_button_normal);
    }

    private StateListDrawable backgroundDrawable;
    /**
     * Pressed and enabled gets the meet color at alpha 150 of 255, and enabled alone gets the full
     * meet color. The pressed entry is added first, since StateListDrawable takes the first match.
     * No entry matches a disabled button, so nothing is drawn as its background.
     */
    private StateListDrawable createStateDrawable(int normal) {
        GradientDrawable normalDrawable = (GradientDrawable) getResources().getDrawable(normal);
        normalDrawable.setColor(BrandingManager.getInstance().getMeetColor());
        GradientDrawable pressedDrawable = (GradientDrawable) getResources().getDrawable(normal);
        pressedDrawable.setColor(BrandingManager.getInstance().getMeetColor());
        pressedDrawable.setAlpha(150);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        return stateListDrawable;
    }
}
