/*
 * Draws concentric stroked circles that grow outward from half the view's width and fade,
 * repeating as a ripple. A ValueAnimator built in start() moves currentRadius from minRadius to
 * minRadius times maxRadiusMultiple, and each update redraws the view. onDraw paints a lead circle
 * plus circleNum minus one trailing circles spaced evenly behind it. onSizeChanged supplies the
 * center and minRadius, and the repeat and end callbacks count cycles so that trailing circles
 * carry on across a restart. stop() ends the animation, after which nothing is drawn.
 */
package com.belrazo.binder.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.belrazo.binder.R;

import java.util.ArrayList;
import java.util.List;

public class MXRippleView extends View implements Animator.AnimatorListener {

    /**
     * One paint per circle, with index 0 for the lead circle, so each circle keeps its own alpha.
     */
    private List<Paint> circlePaints = new ArrayList<>();
    private float centerX;
    private float centerY;
    private int currentRadius;
    private boolean running;

    private float strokeWidth;
    private int rippleDuration;
    private int minRadius;
    private float maxRadiusMultiple;
    private int circleNum;
    private int circleColor;
    private int repeatCount;
    /**
     * Holds the radius last drawn for each trailing circle while it was still trailing the lead.
     * After a repeat it is read back so the circle keeps growing from there instead of jumping.
     */
    private float[] circleOffsets;
    /**
     * Counts repeats since the last end. While it is non-zero, onDraw keeps drawing trailing
     * circles that the restarted lead has not yet spaced out again.
     */
    private int repeatCounter;

    private ValueAnimator animator;

    public MXRippleView(Context context) {
        this(context, null);
    }

    public MXRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
        initCircles();
    }

    /**
     * The first call builds and starts the animator. Later calls only restart it when it is not
     * running, so the listeners are added once. Before the first layout minRadius is 0, and
     * onSizeChanged replaces the range.
     */
    public void start() {
        if (animator == null) {
            animator = new ValueAnimator();
            animator.setInterpolator(new LinearInterpolator());
            animator.setIntValues(minRadius, (int) (minRadius * maxRadiusMultiple));
            animator.setDuration(rippleDuration);
            animator.setRepeatCount(repeatCount);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentRadius = (Integer) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(this);
            running = true;
            animator.start();
        } else if (!animator.isRunning()) {
            animator.start();
            running = true;
        }
    }

    /**
     * end() also fires onAnimationEnd, which clears repeatCounter. With running false, onDraw
     * draws nothing.
     */
    public void stop() {
        if (animator != null) {
            animator.end();
            currentRadius = minRadius;
            running = false;
        }
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RippleView, 0, 0);
        strokeWidth = typedArray.getDimension(R.styleable.RippleView_stroke_width, 1f);
        rippleDuration = typedArray.getInteger(R.styleable.RippleView_ripple_duration, 4000);
        // Defaults to INFINITE, so the ripple loops until stop() is called.
        repeatCount = typedArray.getInteger(R.styleable.RippleView_repeat_count, ValueAnimator.INFINITE);
        circleNum = typedArray.getInteger(R.styleable.RippleView_circle_num, 3);
        maxRadiusMultiple = typedArray.getFloat(R.styleable.RippleView_max_radius_multiple, 1.4f);
        circleColor = typedArray.getColor(R.styleable.RippleView_circle_color, Color.RED);
        typedArray.recycle();
    }

    private void initCircles() {
        // minRadius is still 0 here; its real value is set in onSizeChanged.
        currentRadius = minRadius;
        circleOffsets = new float[circleNum];
        for (int i = 0; i < circleNum; i++) {
            circleOffsets[i] = 0;
            circlePaints.add(getPaint());
        }
    }

    private Paint getPaint() {
        Paint paint = new Paint();
        paint.setColor(circleColor);
        paint.setAntiAlias(true);
        //设置画笔为空心
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        centerX = width / 2;
        centerY = height / 2;
        // minRadius is half the width, so the lead circle starts touching the left and right
        // edges.
        minRadius = (int) centerX;
        if (animator != null) {
            // Keeps an existing animator's range in step with the new size.
            animator.setIntValues(minRadius, (int) (minRadius * maxRadiusMultiple));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running)
            return;
        // Maps the lead radius to an alpha that runs from 100 down to 0 over the range, on Paint's
        // 0 to 255 scale. For example, minRadius 100, multiple 1.4 and radius 120 give 100 -
        // 20/40*100 = 50.
        int alpha = 100 - (int) ((currentRadius - minRadius) * 1.0F / (minRadius * maxRadiusMultiple - minRadius) * 100.0F);
        circlePaints.get(0).setAlpha(alpha);
        canvas.drawCircle(centerX, centerY, currentRadius, circlePaints.get(0));

        float currentSingleRadius;
        // Gap between neighbouring circles. With the same numbers and 3 circles it is 0.4/3*100,
        // about 13.3 px.
        final float singleMaxRadius = (maxRadiusMultiple - 1) / circleNum * minRadius;
        for (int i = 1; i < circleNum; i++) {
            // Trailing circle i appears once the lead has grown more than i gaps past minRadius,
            // or at any point after a repeat.
            if ((currentRadius - minRadius) > i * singleMaxRadius || repeatCounter > 0) {
                // 计算圆圈的半径
                if ((currentRadius - minRadius) > i * singleMaxRadius) {
                    // The circle sits i gaps behind the lead. Its radius is stored for use after
                    // the next restart.
                    currentSingleRadius = currentRadius - i * singleMaxRadius;
                    circleOffsets[i] = currentSingleRadius;
                } else {
                    // The lead has restarted at minRadius, so the circle continues from its stored
                    // radius plus the lead's new growth.
                    currentSingleRadius = circleOffsets[i] + currentRadius - minRadius;
                }

                // 计算圆圈的alpha
                int singleAlpha = 100 - (int) ((currentSingleRadius - minRadius) / ((maxRadiusMultiple - 1) * minRadius) * 100);
                circlePaints.get(i).setAlpha(singleAlpha);

                canvas.drawCircle(centerX, centerY, currentSingleRadius, circlePaints.get(i));
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Resets the count so a later start() begins without reusing old offsets.
        repeatCounter = 0;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        repeatCounter++;
    }
}
