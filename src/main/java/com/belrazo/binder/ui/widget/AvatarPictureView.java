/*
 * Clips the image to the largest circle centred in the view, rebuilding the circle whenever the
 * size changes.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The picture inside MXAvatarImageView: an image view clipped to the largest centred circle.
 */
public class AvatarPictureView extends AppCompatImageView {

    private final Path clip = new Path();

    public AvatarPictureView(Context context) {
        super(context);
    }

    public AvatarPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clip.reset();
        // The radius is half the shorter side. For a 120×80 view, the circle is centred at (60,
        // 40) with radius 40.
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is saved before clipping and restored afterwards, so the clip does not leak
        // into drawing that comes later.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
