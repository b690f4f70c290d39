/*
 * Holds one static helper that animates a view's vertical offset and sets its visibility when the
 * animation ends.
 */
package com.belrazo.binder.ui.util;

import android.view.View;

/**
 * Slides bars in and out of the screen.
 */
public class ViewAnimator {

    private ViewAnimator() {
    }

    /**
     * Slides the view to the vertical offset and then gives it the visibility; a visible view is
     * shown before it slides in.
     */
    public static void translate(final View view, int translationY, final int visibility) {
        if (view == null) {
            return;
        }
        // Showing the view first makes the slide-in visible. Any other visibility is only set at
        // the end, so a view sliding out stays visible while it moves.
        if (visibility == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        view.animate().translationY(translationY).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Runs through withEndAction, so it runs only if the animation ends and is not
                // cancelled.
                view.setVisibility(visibility);
            }
        }).start();
    }
}
