/*
 * Progress overlay for a page view. The bar starts hidden and indeterminate and switches to
 * determinate once a positive total arrives through setProgress.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A layer over a page that shows its loading progress: a bar, indeterminate until the sizes are
 * known. show and hide show the layer itself, showProgress and hideProgress just the bar.
 */
public class ActionLayer extends FrameLayout {
    private final ProgressBar progressBar;

    public ActionLayer(Context context) {
        this(context, null);
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal style, so that a determinate value can be drawn once a total is known.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        // Stays hidden until showProgress or setProgress.
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    /**
     * @param value the part done, of max; with max 0 the bar stays indeterminate
     */
    public void setProgress(int value, int max) {
        // With value 150 and max 100 the bar shows full, since value is clamped to max. With max 0
        // or below, the bar goes back to indeterminate.
        if (max > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(max);
            progressBar.setProgress(Math.min(value, max));
        } else {
            progressBar.setIndeterminate(true);
        }
        // Every progress update shows the bar again, even after hideProgress.
        progressBar.setVisibility(VISIBLE);
    }
}
