/*
 * Clickable text span that draws in a fixed colour without underline and passes taps, together
 * with itself, to a listener.
 */
package com.belrazo.binder.ui.base;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable span drawn in the given colour, without underline, that reports taps to its
 * listener.
 */
public class LinkSpan extends ClickableSpan {

    public interface LinkSpanListener {
        void onClick(View widget, LinkSpan linkSpan);
    }

    private final int color;
    private final LinkSpanListener listener;

    public LinkSpan(int color, LinkSpanListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            // Passing this lets one listener tell several spans apart; with no listener a tap does
            // nothing.
            listener.onClick(widget, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        // Replaces the default link style; the other paint settings stay as the text had them.
        ds.setUnderlineText(false);
    }
}
