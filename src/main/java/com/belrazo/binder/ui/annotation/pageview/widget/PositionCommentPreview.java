/*
 * Shows a page bitmap scaled to fill this frame, with a numbered marker over a point given in the
 * page's original coordinates, scrolled so that point is in view. showPositionCommentFromPath
 * decodes a file and passes the result to showPositionComment. showPositionComment clears earlier
 * children, adds an ImageView drawn through a scale-and-translate matrix, then adds a
 * PositionMarkerView placed by margins. It reads getWidth and getHeight when called, so before
 * layout both are zero and the scale ratio comes out zero.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.util.AnnotationUtils;
import com.belrazo.util.Log;

public class PositionCommentPreview extends FrameLayout {
    private static final String TAG = PositionCommentPreview.class.getSimpleName();

    public PositionCommentPreview(Context context) {
        super(context);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PositionCommentPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void showPositionCommentFromPath(String filePath, int index, int originalWidth, int originalHeight, int positionX, int positionY, long rotation) {
        // decodeFile gives null when the file cannot be decoded; showPositionComment then only
        // logs a warning.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        showPositionComment(bitmap, index, originalWidth, originalHeight, positionX, positionY, rotation);
    }

    public void showPositionComment(Bitmap bitmap, int index, int originalWidth, int originalHeight, int positionX, int positionY, long rotation) {
        // Returning before removeAllViews leaves any earlier preview on screen.
        if (bitmap == null) {
            Log.w(TAG, "showPositionComment: no bitmap!");
            return;
        }
        removeAllViews();

        // Any rotation that is not a multiple of 180 swaps the original size, so positions scale
        // against the turned page. For example, 1000x800 at rotation 90 becomes 800x1000; -90 also
        // swaps, since -90 % 180 is -90.
        boolean rotated = (rotation % 180 != 0);
        if (rotated) {
            int tmp = originalWidth;
            originalWidth = originalHeight;
            originalHeight = tmp;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imageView = new ImageView(getContext());
        this.addView(imageView, imageParams);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        float ratioX = (float)viewWidth / bitmapWidth;
        float ratioY = (float)viewHeight / bitmapHeight;
        // The larger ratio makes the image cover the whole view and crop the overflow instead of
        // leaving bars. For example, a 400x300 view and a 200x200 bitmap give ratios 2 and 1.5, so
        // ratio is 2 and the image is 400x400 with 100 px of height cut off.
        float ratio = Math.max(ratioX, ratioY);
        // The marker centre is in scaled-image pixels: the fraction of the original width times
        // the scaled width. For example, positionX 250 of 1000 on a 200 px bitmap at ratio 2 gives
        // 0.25 * 400 = 100.
        int markerCenterX = (int)((float)positionX / originalWidth * (bitmapWidth * ratio));
        int markerCenterY = (int)((float)positionY / originalHeight * (bitmapHeight * ratio));

        // contentX and contentY are the scroll offset into the scaled image and become the
        // negative translation below.
        int contentX = 0, contentY = 0;

        // Scrolls only when the scaled image is more than one pixel wider than the view and the
        // marker lies right of centre; the marker is then centred.
        if (ratio * bitmapWidth > viewWidth + 1 && markerCenterX > viewWidth / 2) {
            contentX = markerCenterX - viewWidth / 2;
        }
        // Clamps the scroll so the right edge of the image meets the right edge of the view.
        if (contentX + viewWidth > ratio * bitmapWidth) {
            contentX = (int)(ratio * bitmapWidth - viewWidth);
        }
        if (ratio * bitmapHeight > viewHeight + 1 && markerCenterY > viewHeight / 2) {
            contentY = markerCenterY - viewHeight / 2;
        }
        // For example, scaled height 400, view height 300 and markerCenterY 380 first give
        // contentY 230, and this clamp lowers it to 100.
        if (contentY + viewHeight > ratio * bitmapHeight) {
            contentY = (int)(ratio * bitmapHeight - viewHeight);
        }

        // 44dp matches PositionMarkerView's measured size (a 40dp circle plus a 2dp stroke on each
        // side), up to rounding.
        int markerSize = AnnotationUtils.dp2px(getContext(), 44);
        // Top-left corner of the marker in view coordinates: centre, minus scroll, minus half the
        // marker size.
        int markerX = markerCenterX - contentX - markerSize / 2;
        int markerY = markerCenterY - contentY - markerSize / 2;

        // When the marker would cross the right edge, it is pinned flush to that edge. The scroll
        // is recomputed so that the image point under the marker's centre stays the same:
        // markerCenterX - contentX = viewWidth - markerSize / 2.
        if (markerX + markerSize > viewWidth) {
            contentX = markerCenterX + markerSize / 2 - viewWidth;
            markerX = viewWidth - markerSize;
        }
        if (markerY + markerSize > viewHeight) {
            contentY = markerCenterY + markerSize / 2 - viewHeight;
            markerY = viewHeight - markerSize;
        }

        // The scale is applied before the translation, so the offsets are in scaled pixels. The
        // matrix only takes effect because ScaleType.MATRIX was set above.
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        matrix.postTranslate(-contentX, -contentY);
        // false gives an opaque marker.
        PositionMarkerView marker = new PositionMarkerView(getContext(), index, false);
        // MATCH_PARENT does not enlarge the marker: its onMeasure always sets a fixed square, and
        // the margins place it.
        FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        markerParams.leftMargin = markerX;
        markerParams.topMargin = markerY;
        this.addView(marker, markerParams);
        imageView.setImageMatrix(matrix);
    }
}
