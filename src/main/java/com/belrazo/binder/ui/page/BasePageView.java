/*
 * Base view for one binder page: a FrameLayout that routes touches either to a laser pointer or to
 * scale, rotation and tap detectors, and offers many empty hooks that page subclasses override.
 * When the annotation tool is LaserPointer, touches move a small pointer image and report the
 * point, passed through adjustPoint, to the attached PageControl. Otherwise the scale and rotation
 * detectors and a GestureDetector see the events, and a confirmed single tap is posted on the
 * EventBus. The constructor inflates the subclass layout and builds the detectors, so getLayoutRes
 * runs before any subclass constructor body.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.gesture.RotationGestureDetector;
import com.belrazo.binder.ui.event.Event;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;

public abstract class BasePageView
        extends FrameLayout
        implements ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnRotationGestureListener {
    /**
     * Last single-tap position in view pixels, truncated to int; only handleSingleTap updates it.
     */
    protected int lastX, lastY;

    /**
     * Read on every touch; when false, the matching detector never sees events.
     */
    protected boolean scaleEnabled = true;
    protected boolean rotationEnabled = true;

    protected GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;
    private RotationGestureDetector rotationDetector;

    private ImageView laserPointerView;
    protected AnnotationInfo annotationTool;

    private FrameLayout.LayoutParams laserLayoutParams;
    /**
     * Half the pointer size, set once when the pointer view is created, so the image is centred on
     * the given point.
     */
    private float laserOffsetX;
    private float laserOffsetY;

    /**
     * Product of every onScale factor since creation and never reset here; for example, two pinch
     * steps of 1.1 take it from 1.0 to 1.21.
     */
    protected float scaleFactor = 1.0f;// Floating pageScale gesture value
    /**
     * The page shown; while null, laser points are not dispatched and finishEditing deselects
     * nothing.
     */
    protected Page entity;

    protected PageControl pageControl;

    public BasePageView(Context context) {
        super(context);
        initGestureDetectors();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Laser mode handles only DOWN and MOVE, so lifting the finger leaves the pointer visible
        // where it last was.
        if (annotationTool == AnnotationInfo.LaserPointer) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The pointer is drawn at raw view coordinates, while the reported point goes
                    // through adjustPoint(p, false) first.
                    showLaserPointer(event.getX(), event.getY());
                    if (entity != null) {
                        dispatchLaserPoint(entity.getItemId(), event.getX(), event.getY());
                    }
                    break;
            }
        } else {
            // Both detectors get the same event before the general gesture detector does.
            if (scaleEnabled) {
                scaleDetector.onTouchEvent(event);
            }

            if (rotationEnabled) {
                rotationDetector.onTouch(event);
            }

            detectGeneralGesture(event);
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of each gesture
        // coming to this view.
        return true;
    }

    protected void detectGeneralGesture(MotionEvent event) {

        // While a pinch is in progress, taps, long presses and scrolls are not detected, so a
        // pinch does not also fire them.
        if(!scaleDetector.isInProgress()) {
            Log.d("PageTouch","detectGeneralGesture: " + event);
            gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        scaleFactor *= scaleGestureDetector.getScaleFactor();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }

    @Override
    public void onRotate(RotationGestureDetector rotationDetector) {

    }

    /**
     * From here on, many public methods are empty or return false or null; subclasses override the
     * ones their page type supports.
     */
    public void setPrimary(boolean isPrimary) {

    }

    public String getCurrentElementId() {
        return null;
    }

    /**
     * Set which object currently has the focus. "elementId" can refer to text boxes, lines, etc.
     */
    public void selectElement(String elementId) {

    }

    public void onHidden() {
    }

    public void onShown() {

    }

    public void onFileUpdated(BinderFile file) {}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Defers the layout request to a later main-thread pass instead of issuing it from inside
        // the size change.
        post(new Runnable() {
            public void run() {
                requestLayout();
            }
        });
    }

    private void handleSingleTap(MotionEvent e) {

        // Stored before the event is posted so subclasses can read where the tap landed.
        lastX = (int) e.getX();
        lastY = (int) e.getY();

        // 501: event code posted for a confirmed single tap on the page
        Event evt = Event.obtain(this, 501, e);
        EventBus.getInstance().post(evt);
    }

    protected void onLongPressed(MotionEvent e) {
    }

    protected void onDoubleTapped() {
    }

    protected abstract int getLayoutRes();

    public boolean canRotate() {
        return false;
    }

    public boolean canScale() {
        return false;
    }

    public boolean hasSelection() {
        return false;
    }

    public void onDeselect() {
    }

    /**
     * Ends any tool: resets it to None, asks PageControl to deselect this page's element and hides
     * the pointer; cancelSign is not read here.
     */
    public void finishEditing(boolean cancelSign) {
        annotationTool = AnnotationInfo.None;
        if (entity != null) {
            deselectElement(entity.getItemId());
        }
        hideLaserView();
    }

    /**
     * Mode values are stored in the shared AnnotationColors instance, not on this view; erase,
     * select and none all pass the same value 0.
     */
    public void setDrawMode() {
        AnnotationColors.getInstance().setMode(1);
    }

    public void setEraseMode() {
        AnnotationColors.getInstance().setMode(0);
    }

    /**
     * A typed signature sets mode 4, any other sets mode 2.
     */
    public void setSignNowTool(boolean isTyped) {
        if (isTyped) {
            AnnotationColors.getInstance().setMode(4);
        } else {
            AnnotationColors.getInstance().setMode(2);
        }
    }

    public void setSelectMode() {
        AnnotationColors.getInstance().setMode(0);
    }

    public void setNoneMode() {
        AnnotationColors.getInstance().setMode(0);
    }

    public void setValidatingPassword(BinderFile file) {}

    public void fillField(int type) {

    }

    public AnnotationInfo getAnnotationTool() {
        return annotationTool;
    }

    /**
     * Any tool but LaserPointer hides the pointer; choosing LaserPointer shows it at once, before
     * any touch, at this view's X and Y plus half its width and height.
     */
    public void setAnnotationTool(AnnotationInfo shapeDrawStyle) {
        this.annotationTool = shapeDrawStyle;
        if (shapeDrawStyle != AnnotationInfo.LaserPointer) {
            hideLaserView();
        } else {
            showLaserPointer(this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2);
        }
    }

    private void showLaserPointer(float x, float y) {

        // 15 dp in pixels. At density 2.0 the size is 30 px and the offsets are 15, so a touch at
        // (100, 200) gives margins (85, 185) and the image centres on the touch. At density 3.0
        // the size is 45 and the integer half is 22.
        int size = (int) (15.0f * getResources().getDisplayMetrics().density);
        // Created once and then reused, so the size from the first call stays fixed.
        if (laserPointerView == null) {
            //init laser point view.
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserLayoutParams = new FrameLayout.LayoutParams(size, size);
            laserOffsetX = size / 2;
            laserOffsetY = size / 2;
            laserLayoutParams.leftMargin = (int) (x - laserOffsetX);
            laserLayoutParams.topMargin = (int) (x - laserOffsetY);

            addView(laserPointerView, laserLayoutParams);
        }
        // The margins are changed on the existing layout params, and setLayoutParams is called
        // again so the move takes effect.
        laserPointerView.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - laserOffsetX);
        ((FrameLayout.LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - laserOffsetY);
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());
        // Keeps the pointer above any children added after it.
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    /**
     * Shows a point supplied from outside touch handling, mapping it with adjustPoint(p, true)
     * before display.
     */
    public void updateLaserPoint(float x, float y) {
        float[] p = new float[]{x, y};
        adjustPoint(p, true);
        showLaserPointer(p[0], p[1]);
    }

    public void hideLaserPointer() {
        hideLaserView();
    }

    /**
     * The point is adjusted with isForDisplay false and truncated to int before it reaches
     * PageControl; with no PageControl nothing is sent.
     */
    private void dispatchLaserPoint(String itemId, float x, float y) {
        float[] p = new float[]{x, y};
        adjustPoint(p, false);
        if (pageControl != null) {
            pageControl.onPositionChanged(itemId, (int) p[0], (int) p[1]);
        }
    }

    private void deselectElement(String itemId) {
        if (pageControl != null) {
            pageControl.onDeselectElement(itemId);
        }
    }

    /**
     * GONE rather than removed, so the next showLaserPointer reuses the same view.
     */
    public void hideLaserView() {
        if (laserPointerView != null) {
            laserPointerView.setVisibility(View.GONE);
            laserPointerView.invalidate();
        }
    }

    public void setStrokeWidth(float strokeWidth) {

    }

    public void setColor(int selectedColor) {

    }

    public void setPageControl(PageControl mPageControl) {
        this.pageControl = mPageControl;
    }

    /**
     * Empty here, so points pass unchanged unless a subclass overrides it; updateLaserPoint calls
     * it with true and dispatchLaserPoint with false.
     */
    protected void adjustPoint(float[] point, boolean isForDisplay) {

    }

    /**
     * Runs from the constructor, so getLayoutRes must not depend on subclass fields; a layout id
     * of 0 inflates nothing.
     */
    private void initGestureDetectors() {
        // GestureListener forwards long presses to onLongPressed only while the view is
        // long-clickable.
        super.setLongClickable(true);

        int layoutId = getLayoutRes();
        if (layoutId != 0) {
            // attachToRoot true adds the inflated children directly into this FrameLayout.
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        }

        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationGestureDetector(this);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public void setTextTagData(TextTagData textTagData) {

    }

    public void clearAnnotations() {

    }

    public void attachRealPath(String realPath) {

    }

    public void attachPath(String path) {

    }

    public void addBubbleTag(BubbleTagData bubbleTag) {

    }

    public void enterTextMode() {

    }

    public void exitTextMode() {

    }

    public void undo() {

    }

    public void redo() {

    }

    public void saveAnnotations(Callbacks.AsyncCallback<Void> callback) {

    }

    public void playMedia() {

    }

    public void setPositionCommentEnable(boolean enable) {

    }

    public void restoreState(Bundle savedInstanceState) {

    }

    public void onRelease() {
    }

    public void onDetach() {
    }

    public void enableDrawing() {
    }

    public void disableDrawing() {
    }

    public void enableEditing() {
    }

    public void moveTo(long screenWidth, long screenHeight) {
    }

    public void recycle() {
    }

    public void refreshContent() {
        invalidate();
    }

    public void onSaved() {

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Consumes scrolls without acting on them.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isLongClickable()) {
                onLongPressed(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only after the double-tap timeout passes with no second tap, so a double tap
            // reaches onDoubleTapped and posts no single-tap event.
            handleSingleTap(e);
            return true;
        }
    }

}
