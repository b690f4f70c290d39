/*
 * Clips an image to a rectangle whose four corners can each have a different radius, and builds a
 * matching border outline. The radii come from the riv_ attributes or from setRadii.
 * updateClipPath and updateBorderPath fill the clipPath and borderPath fields inherited from
 * BasePathImageView using the current size. Each radius is limited to half the shorter side, and
 * the top corners are squared when the view sits noticeably narrower inside a parent with id
 * l_pic_container.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belrazo.binder.R;

public class RoundImageView extends BasePathImageView {

    /**
     * Configured radii in pixels, going clockwise from top-left to bottom-left. A value of 0 gives
     * a square corner.
     */
    private float leftTopRadius;
    private float rightTopRadius;
    private float rightBottomRadius;
    private float leftBottomRadius;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.loadAttributes(attrs);
    }

    @Override
    protected void loadAttributes(AttributeSet attrs) {
        super.loadAttributes(attrs);
        // With no attributes the radii stay 0, so the shape is a plain rectangle.
        if (attrs != null) {
            TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.RoundImageView);
            this.leftTopRadius = ta.getDimension(R.styleable.RoundImageView_riv_leftTopRadius, 0.0F);
            this.rightTopRadius = ta.getDimension(R.styleable.RoundImageView_riv_rightTopRadius, 0.0F);
            this.rightBottomRadius = ta.getDimension(R.styleable.RoundImageView_riv_rightBottomRadius, 0.0F);
            this.leftBottomRadius = ta.getDimension(R.styleable.RoundImageView_riv_leftBottomRadius, 0.0F);
            ta.recycle();
        }

    }

    /**
     * Only stores the values. They reach the paths the next time updateClipPath and
     * updateBorderPath run.
     */
    public void setRadii(float leftTopRadius, float rightTopRadius, float rightBottomRadius, float leftBottomRadius) {
        this.leftTopRadius = leftTopRadius;
        this.rightTopRadius = rightTopRadius;
        this.rightBottomRadius = rightBottomRadius;
        this.leftBottomRadius = leftBottomRadius;
    }

    @Override
    protected void updateClipPath() {
        this.clipPath.reset();
        int w = this.getWidth();
        int h = this.getHeight();
        // Clamped to half the shorter side so adjacent corners can't overlap. For example, 80x60
        // with radius 50 gives 30. The clamped values are for this size only, so a later larger
        // size gets the configured radii back.
        float leftTopRadius = Math.min(this.leftTopRadius, Math.min((float)w, (float)h) * 0.5F);
        float rightTopRadius = Math.min(this.rightTopRadius, Math.min((float)w, (float)h) * 0.5F);
        float rightBottomRadius = Math.min(this.rightBottomRadius, Math.min((float)w, (float)h) * 0.5F);
        float leftBottomRadius = Math.min(this.leftBottomRadius, Math.min((float)w, (float)h) * 0.5F);

        // Squares both top corners when the parent is l_pic_container, a top radius is set, and
        // the parent is wider than this view by more than twice the larger top radius. For
        // example, parent 300, view 200 and radius 20 give 260 > 200, so the corners are square.
        // At a view width of 280 they stay round.
        if (this.getParent() instanceof View && ((View)this.getParent()).getId() == R.id.l_pic_container && (leftTopRadius > 0.0F || rightTopRadius > 0.0F) && (float)((View)this.getParent()).getWidth() - Math.max(leftTopRadius, rightTopRadius) * 2.0F > (float)w) {
            leftTopRadius = 0.0F;
            rightTopRadius = 0.0F;
        }

        RectF rect = new RectF(0.0F, 0.0F, (float)w, (float)h);
        // Each corner takes an x,y radius pair, in the order top-left, top-right, bottom-right,
        // bottom-left.
        this.clipPath.addRoundRect(rect, new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius}, Path.Direction.CW);
    }

    @Override
    protected void updateBorderPath() {
        this.borderPath.reset();
        // A zero border width leaves the path empty after the reset.
        if (this.borderWidth != 0.0F) {
            // Insets the outline by 35% of the border width on every side, for example 3.5 px for
            // a 10 px border.
            float inset = this.borderWidth * 0.35F;
            int w = this.getWidth();
            int h = this.getHeight();
            // Uses the same clamping and parent rule as updateClipPath, so the border follows the
            // clip shape.
            float leftTopRadius = Math.min(this.leftTopRadius, Math.min((float)w, (float)h) * 0.5F);
            float rightTopRadius = Math.min(this.rightTopRadius, Math.min((float)w, (float)h) * 0.5F);
            float rightBottomRadius = Math.min(this.rightBottomRadius, Math.min((float)w, (float)h) * 0.5F);
            float leftBottomRadius = Math.min(this.leftBottomRadius, Math.min((float)w, (float)h) * 0.5F);
            if (this.getParent() instanceof View && ((View)this.getParent()).getId() == R.id.l_pic_container && (leftTopRadius > 0.0F || rightTopRadius > 0.0F) && (float)((View)this.getParent()).getWidth() - Math.max(leftTopRadius, rightTopRadius) * 2.0F > (float)w) {
                leftTopRadius = 0.0F;
                rightTopRadius = 0.0F;
            }

            RectF rect = new RectF(inset, inset, (float)w - inset, (float)h - inset);
            this.borderPath.addRoundRect(rect, new float[]{leftTopRadius, leftTopRadius, rightTopRadius, rightTopRadius, rightBottomRadius, rightBottomRadius, leftBottomRadius, leftBottomRadius}, Path.Direction.CW);
        }
    }
}
