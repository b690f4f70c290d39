/*
 * Lays out a PositionCommentPreview at a fixed size, shows a page bitmap with one comment
 * position, and reads the layout margins of the marker view. That marker is added as the preview's
 * second child. markerAt always builds the setup described in its comment. One test traces
 * centring after the vertical scroll is clamped, and the other traces the clamp that keeps the
 * marker inside the view at the page's bottom edge.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numbered marker of a position comment sits on the page position and stays inside the view. */
@RunWith(RobolectricTestRunner.class)
public class PositionCommentPreviewTest {

    /** 1000x800 view, 500x500 bitmap of a 1000x1000 page: scale 2, 200px of vertical overflow. */
    private FrameLayout.LayoutParams markerAt(int positionX, int positionY) {
        PositionCommentPreview preview = new PositionCommentPreview(RuntimeEnvironment.getApplication());
        // Layout comes first, so the preview's size is known when the marker is placed.
        preview.layout(0, 0, 1000, 800);
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        preview.showPositionComment(bitmap, 1, 1000, 1000, positionX, positionY, 0);
        // The preview holds exactly two children, and the marker is the one at index 1.
        assertEquals(2, preview.getChildCount());
        View marker = preview.getChildAt(1);
        return (FrameLayout.LayoutParams) marker.getLayoutParams();
    }

    @Test
    public void markerIsCenteredOnThePositionAfterTheScrollIsClamped() {
        // centre y 900, scroll 500 clamped to 200: centre at 700; the marker is 44dp (44px at mdpi)
        FrameLayout.LayoutParams lp = markerAt(500, 900);
        // x is not scrolled, so the left margin is 500 minus half the 44px marker, which is 478.
        assertEquals(500 - 22, lp.leftMargin);
        assertEquals(700 - 22, lp.topMargin);
    }

    @Test
    public void markerAtThePageEdgeIsKeptWhollyInsideTheView() {
        // y 1000 minus the clamped scroll of 200 puts the centre at 800, the view's bottom edge.
        // Centring would give 778, so the margin is clamped to 800 - 44 = 756.
        FrameLayout.LayoutParams lp = markerAt(500, 1000);
        assertEquals(800 - 44, lp.topMargin);
    }
}
