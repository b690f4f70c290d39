/*
 * Draws a marker view over the page for each position comment and lets the user drag the markers.
 * onDisplayMatrixChanged supplies the page-to-screen matrix and recomputes the page's on-screen
 * rectangle, which rendering and drag clamping both depend on. Each render removes all children
 * and rebuilds them from the stored list. Markers of the user's own comments, and the pending
 * new-comment marker, get a drag touch listener; other markers get a click listener unless preview
 * mode is on. While the finger moves, the marker view is moved directly. On release, the raw
 * screen movement is converted back to page units, clamped, and reported to the drag listener.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionMarkerView;
import com.belrazo.binder.ui.annotation.util.AnnotationUtils;
import com.belrazo.util.Log;

import java.util.List;

public class PositionCommentLayer extends FrameLayout implements PageLayer, PageLayer.PageLayerListener {

    private static final String TAG = PositionCommentLayer.class.getSimpleName();
    private Context context;
    /**
     * Marker size in pixels (40 dp), used to centre each marker on its mapped point.
     */
    private int markerSize;
    private PageControl pageControl;
    private Matrix displayMatrix;
    private List<PositionComment> positionComments;
    /**
     * Page coordinates of the not-yet-saved comment. Rendering shows it only when both values are
     * above zero, so 0 means no new marker.
     */
    private float newCommentX;
    private float newCommentY;
    private PositionCommentDragListener dragListener;
    private float pageWidth;
    private float pageHeight;
    private boolean dragPending = false;

    private boolean previewMode = false;

    /**
     * Drag state and the touch fields below belong to the layer, not to a listener, so all markers
     * share them and only one drag is tracked at a time.
     */
    private final int DRAG_STATE_IDLE = 0;
    private final int DRAG_STATE_DRAGGING = 1;
    private int dragState = DRAG_STATE_IDLE;
    /**
     * Page rectangle in this layer's coordinates, set in onDisplayMatrixChanged; it stays empty
     * until the first matrix arrives, and drags clamp against it.
     */
    private RectF pageBounds = new RectF();

    private int touchStartX = 0;
    private int touchStartY = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    private float rawStartX = 0f;
    private float rawStartY = 0f;

    public PositionCommentLayer(Context context) {
        super(context);
        this.context = context;
        markerSize = AnnotationUtils.dpToPx(context, 40);
    }

    /**
     * None of the page gesture callbacks consume the event, so they pass on to other layers.
     */
    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        return false;
    }

    @Override
    public boolean onScroll(float x, float y) {
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onRotate(int rotation) {
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public void onGestureBegin() {

    }

    @Override
    public void onGestureEnd() {

    }

    @Override
    public void onPageSizeChanged(float width, float height) {
        this.pageWidth = width;
        this.pageHeight = height;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        this.displayMatrix = matrix;
        // Uses the page size from the last onPageSizeChanged; if that has not arrived yet, the
        // mapped rectangle is zero-sized.
        this.displayMatrix.mapRect(pageBounds, new RectF(0, 0, pageWidth, pageHeight));
        // Rendering is posted rather than run inline, and showNew is true so a pending new marker
        // survives zoom and scroll.
        post(new Runnable() {
            @Override
            public void run() {
                renderPositionComments(positionComments, true);
            }
        });
    }

    /**
     * Clears the pending new comment, so only the stored comments are drawn.
     */
    public void showPositionComments2(List<PositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        newCommentX = 0;
        newCommentY = 0;
        renderPositionComments(positionComments, false);
    }

    public void renderPositionComments(List<PositionComment> positionComments, boolean showNew) {
        // The list is stored before the matrix check, so a list passed before any matrix is known
        // is drawn later by onDisplayMatrixChanged.
        this.positionComments = positionComments;
        if (displayMatrix == null) {
            return;
        }

        // Every call rebuilds all markers; a position set by layout() during a drag is lost here
        // and only the model's coordinates count.
        removeAllViews();

        if (this.positionComments != null) {
            for (final PositionComment comment : this.positionComments) {
                int x = comment.getX();
                int y = comment.getY();
                float[] dst = {x, y};
                displayMatrix.mapPoints(dst);

                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The marker's top-left is offset by half its size so it centres on the point,
                // e.g. point mapped to (300, 500) with markerSize 120 gives margins 240 and 440
                // (markerSize / 2 is integer division).
                layoutParams.leftMargin = (int) (dst[0] - markerSize / 2);
                layoutParams.topMargin = (int) (dst[1] - markerSize / 2);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                View positionView = new PositionMarkerView(getContext(), comment.getPositionCommentIndex());

                // Own comments can be dragged, and a tap on them is reported from the touch
                // listener's ACTION_UP; other comments only get a click listener, and in preview
                // mode they get no listener at all.
                if (comment.getActor().isMyself()) {
                    positionView.setOnTouchListener(new PositionCommentTouchListener(comment, positionView, false));
                } else {
                    if (!previewMode) {
                        positionView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (pageControl != null) {
                                    pageControl.onPositionCommentClicked(comment);
                                }
                            }
                        });
                    }
                }

                addView(positionView, layoutParams);
            }

        }

        // A new comment at x or y equal to 0 is never shown, and callers that pass showNew false
        // hide it even when set.
        if (newCommentX > 0 && newCommentY > 0 && showNew) {
            float[] dst = {newCommentX, newCommentY};
            displayMatrix.mapPoints(dst);

            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (dst[0] - markerSize / 2);
            layoutParams.topMargin = (int) (dst[1] - markerSize / 2);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            // The new marker gets index 0, and its touch listener has no comment and isNew true.
            View positionView = new PositionMarkerView(getContext(), 0, false);
            positionView.setOnTouchListener(new PositionCommentTouchListener(null, positionView, true));

            addView(positionView, layoutParams);

        }

        invalidate();
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * The coordinates are page coordinates, since rendering maps them through the display matrix.
     */
    public void showCreatePositionComment2(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        newCommentX = x;
        newCommentY = y;
        renderPositionComments(positionComments, true);
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setPositionCommentDragListener(PositionCommentDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public interface PositionCommentDragListener {
        void onPositionCommentMoved(PositionComment positionComment, float newX, float newY);

        void onNewPositionCommentMoved(float newX, float newY);
    }

    /**
     * Inner, non-static listener: it reads and writes the enclosing layer's drag fields,
     * pageBounds and new-comment position.
     */
    class PositionCommentTouchListener implements OnTouchListener {

        private PositionComment positionComment;
        private View positionView;
        private boolean isNew = false;

        public PositionCommentTouchListener(PositionComment positionComment, View positionView, boolean isNew) {
            this.positionComment = positionComment;
            this.positionView = positionView;
            this.isNew = isNew;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // X and Y are relative to the marker view, which itself moves during the drag.
            final int X = (int) event.getX();
            final int Y = (int) event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dragState = DRAG_STATE_IDLE;
                    deltaX = 0;
                    deltaY = 0;
                    rawStartX = event.getRawX();
                    rawStartY = event.getRawY();
                    touchStartX = X;
                    touchStartY = Y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // This check reads the deltas from the previous move event, so dragging starts
                    // one event after the finger has moved more than 2 px in either axis.
                    if ((Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) && dragState != DRAG_STATE_DRAGGING) {
                        dragState = DRAG_STATE_DRAGGING;
                    }

                    // Stops the parent from intercepting the move, for example as a page scroll,
                    // while a marker is held.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    // Moves the marker by the change in finger position, kept inside the page bounds.
                    deltaX = X - touchStartX;
                    deltaY = Y - touchStartY;

                    // Because the view follows the finger, X minus the original touch point is the
                    // increment since the last layout, not the total distance.
                    float left = positionView.getLeft() + deltaX;
                    float top = positionView.getTop() + deltaY;
                    float right = positionView.getRight() + deltaX;
                    float bottom = positionView.getBottom() + deltaY;

                    if (left <= pageBounds.left) {
                        left = pageBounds.left;
                    }

                    // If the right edge falls within 40 dp of the page's left edge, the marker is
                    // pinned there with width 40 dp + 10. For example, left bound 100 and 40 dp =
                    // 120 px: right 210 gives left 100, right 230.
                    if (right - AnnotationUtils.dpToPx(context, 40) <= pageBounds.left) {
                        left = pageBounds.left;
                        right = pageBounds.left + AnnotationUtils.dpToPx(context, 40) + 10;
                    }

                    if (right >= pageBounds.right) {
                        right = pageBounds.right;
                    }

                    // Same pinning against the right edge: left becomes right bound − 40 dp − 10.
                    if (left + AnnotationUtils.dpToPx(context, 40) > pageBounds.right) {
                        left = pageBounds.right - AnnotationUtils.dpToPx(context, 40) - 10;
                        right = pageBounds.right;
                    }

                    // The vertical clamps repeat the horizontal ones; the lower check uses < and
                    // the upper one >=.
                    if (top <= pageBounds.top) {
                        top = pageBounds.top;
                    }

                    if (bottom - AnnotationUtils.dpToPx(context, 40) < pageBounds.top) {
                        top = pageBounds.top;
                        bottom = pageBounds.top + AnnotationUtils.dpToPx(context, 40) + 10;
                    }

                    if (bottom >= pageBounds.bottom) {
                        bottom = pageBounds.bottom;
                    }

                    if (top + AnnotationUtils.dpToPx(context, 40) >= pageBounds.bottom) {
                        top = pageBounds.bottom - AnnotationUtils.dpToPx(context, 40) - 10;
                        bottom = pageBounds.bottom;
                    }

                    // layout() moves the view without changing its layout params, so the offset
                    // lasts only until the next render.
                    positionView.layout((int) left, (int) top, (int) right, (int) bottom);

                    break;
                // A cancelled drag is committed like ACTION_UP, but a cancel without a drag is not
                // reported as a tap.
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == DRAG_STATE_DRAGGING) {
                        if (isNew) {
                            // Screen movement is divided by screen pixels per page unit, taken
                            // from the height for both axes. For example, bounds height 2000 and
                            // pageHeight 1000 give ratio 2, so a 60 px move adds 30 page units.
                            newCommentX = newCommentX + (event.getRawX() - rawStartX) / (((pageBounds.bottom - pageBounds.top) / pageHeight));
                            newCommentY = newCommentY + (event.getRawY() - rawStartY) / (((pageBounds.bottom - pageBounds.top) / pageHeight));

                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onNewPositionCommentMoved(newCommentX, newCommentY);
                            }

                        } else if (positionComment != null) {
                            int positionX = positionComment.getX();
                            int positionY = positionComment.getY();

                            float[] dst = {positionX, positionY};
                            displayMatrix.mapPoints(dst);

                            // Screen pixels per page unit.
                            float ratio = ((pageBounds.bottom - pageBounds.top) / pageHeight);

                            // Half the marker size in page units, e.g. markerSize 120 at ratio 2
                            // gives 30. Positions are kept between this margin and page size minus
                            // it minus 5.
                            int markerSizeRatio = (int)(markerSize/2 / ratio);
                            positionX = (int) (positionX + (event.getRawX() - rawStartX) / ratio);
                            positionY = (int) (positionY + (event.getRawY() - rawStartY) / ratio);
                            if (positionX <= markerSizeRatio) {
                                positionX = markerSizeRatio;
                            }
                            if (positionX > pageWidth - markerSizeRatio) {
                                positionX = (int) (pageWidth - markerSizeRatio - 5);
                            }

                            if (positionY >= pageHeight - markerSizeRatio) {
                                positionY = (int) (pageHeight - markerSizeRatio) - 5;
                            }
                            if (positionY <= markerSizeRatio) {
                                positionY = markerSizeRatio;
                            }

                            dragListener.onPositionCommentMoved(positionComment, positionX, positionY);
                        }
                        dragState = DRAG_STATE_IDLE;
                    }
                    break;
                // On release, the total raw movement since ACTION_DOWN is converted into page
                // units, because the view's own offset is discarded on the next render.
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == DRAG_STATE_DRAGGING) {
                        if (isNew) {
                            newCommentX = newCommentX + (event.getRawX() - rawStartX) / (((pageBounds.bottom - pageBounds.top) / pageHeight));
                            newCommentY = newCommentY + (event.getRawY() - rawStartY) / (((pageBounds.bottom - pageBounds.top) / pageHeight));
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onNewPositionCommentMoved(newCommentX, newCommentY);
                            }
                        } else if (positionComment != null) {
                            int positionX = positionComment.getX();
                            int positionY = positionComment.getY();

                            float[] dst = {positionX, positionY};
                            displayMatrix.mapPoints(dst);

                            float ratio = ((pageBounds.bottom - pageBounds.top) / pageHeight);

                            int markerSizeRatio = (int)(markerSize/2 / ratio);
                            positionX = (int) (positionX + (event.getRawX() - rawStartX) / ratio);
                            positionY = (int) (positionY + (event.getRawY() - rawStartY) / ratio);
                            if (positionX <= markerSizeRatio) {
                                positionX = markerSizeRatio;
                            }
                            if (positionX > pageWidth - markerSizeRatio) {
                                positionX = (int) (pageWidth - markerSizeRatio - 5);
                            }

                            if (positionY >= pageHeight - markerSizeRatio) {
                                positionY = (int) (pageHeight - markerSizeRatio) - 5;
                            }
                            if (positionY <= markerSizeRatio) {
                                positionY = markerSizeRatio;
                            }

                            if (dragListener != null) {
                                dragListener.onPositionCommentMoved(positionComment, positionX, positionY);
                            }
                        }
                        dragState = DRAG_STATE_IDLE;
                    } else {
                        // A touch that never became a drag counts as a tap. For the new marker,
                        // positionComment is null and that null is passed to
                        // onPositionCommentClicked.
                        if (!previewMode && pageControl != null) {
                            pageControl.onPositionCommentClicked(positionComment);
                        }
                    }
                    break;
            }
            // Returning true keeps the marker receiving the rest of the gesture's events.
            return true;
        }
    }
}
