/*
 * Gives a RelativeLayout the setter and getter surface of the BubbleStyle interface without
 * keeping any bubble state. No field is declared, every setter returns without effect, and every
 * getter returns a fixed default: null for enum and view values, 0 for numbers and colors.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Only the three standard view constructors are provided, each passing straight to RelativeLayout,
 * so the view can be inflated from XML with attributes.
 */
public class FteBubble extends RelativeLayout implements com.cpiz.android.bubbleview.BubbleStyle {

    public FteBubble(Context context) {
        super(context);
    }

    public FteBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FteBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setArrowDirection(com.cpiz.android.bubbleview.BubbleStyle.ArrowDirection direction) {

    }

    public com.cpiz.android.bubbleview.BubbleStyle.ArrowDirection getArrowDirection() {
        return null;
    }

    public void setArrowHeight(float arrowHeight) {

    }

    public float getArrowHeight() {
        return 0;
    }

    public void setArrowWidth(float arrowWidth) {

    }

    public float getArrowWidth() {
        return 0;
    }

    @Override
    public void setArrowPosPolicy(com.cpiz.android.bubbleview.BubbleStyle.ArrowPosPolicy policy) {

    }

    public com.cpiz.android.bubbleview.BubbleStyle.ArrowPosPolicy getArrowPosPolicy() {
        return null;
    }

    @Override
    public void setArrowPosDelta(float arrowPosDelta) {

    }

    public float getArrowPosDelta() {
        return 0;
    }

    public void setArrowTo(int layoutId) {

    }

    @Override
    public void setArrowTo(View targetView) {

    }

    public View getArrowTo() {
        return null;
    }

    public void setFillColor(int fillColor) {

    }

    public int getFillColor() {
        return 0;
    }

    public void setBorderColor(int borderColor) {

    }

    public int getBorderColor() {
        return 0;
    }

    public void setBorderWidth(float borderWidth) {

    }

    public float getBorderWidth() {
        return 0;
    }

    public void setFillPadding(float fillPadding) {

    }

    public float getFillPadding() {
        return 0;
    }

    public void setCornerRadius(float cornerRadius) {

    }

    public float getCornerTopLeftRadius() {
        return 0;
    }

    public float getCornerTopRightRadius() {
        return 0;
    }

    public float getCornerBottomLeftRadius() {
        return 0;
    }

    public float getCornerBottomRightRadius() {
        return 0;
    }

    /**
     * Overridden without a call to super, so values passed here never reach the view's padding,
     * and the four getters below report 0 to the layout and to any caller instead of stored
     * padding.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {

    }

    @Override
    public int getPaddingLeft() {
        return 0;
    }

    @Override
    public int getPaddingTop() {
        return 0;
    }

    @Override
    public int getPaddingRight() {
        return 0;
    }

    @Override
    public int getPaddingBottom() {
        return 0;
    }
}
