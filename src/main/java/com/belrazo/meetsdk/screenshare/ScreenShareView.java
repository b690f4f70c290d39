/*
 * Shows a remote screen-share attendee view beneath an annotation layer and forwards what the
 * local user draws to the screen share provider. Attendee views added to this view go into an
 * inner container. The page size and the measured size give scaleFactor, which the matrix callback
 * uses to zoom and pan the attendee view with the annotation layer. When the layer creates an
 * element, modelCallback turns its SVG into point lists, sends one annotation event per
 * sub-element, and removes the local element later. AnnotatorImpl is handed to the provider on
 * attach and cleared on detach.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.svg.model.parser.SvgTagParser;
import com.svg.model.SvgElement;
import com.svg.model.SvgGroup;
import com.svg.model.SvgLineElement;
import com.svg.model.SvgPathElement;
import com.svg.model.SvgPathSegment;
import com.svg.model.SvgPathSegmentCurveToCubic;
import com.svg.model.SvgPathSegmentCurveToQuadratic;
import com.svg.model.SvgPathSegmentLineTo;
import com.svg.model.SvgPathSegmentMoveTo;
import com.svg.model.SvgRectElement;
import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationCallbacks;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerCallback;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.meetsdk.presenting.AnnotationProvider;
import com.belrazo.meetsdk.session.SessionFactory;
import com.belrazo.meetsdk.share.LongSize;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ScreenShareView extends BasePageView {
    private static final String TAG = ScreenShareView.class.getSimpleName();
    private AnnotationView annotationView;
    private ViewGroup attendeeContainer;
    private View attendeeView;
    /**
     * Starts at 0x0, which onAttachedToWindow reads as "no page size yet"; setPageSize replaces it
     * with the caller's object rather than copying the values.
     */
    private LongSize pageSize = new LongSize(0L, 0L);
    /**
     * Refreshed by both onMeasure and onLayout, and read by the matrix callback to compute
     * centering offsets.
     */
    private LongSize parentSize = new LongSize(0L, 0L);
    /**
     * A no-argument Handler binds to the looper of the thread that builds the view; the delayed
     * element removals in createElement run there.
     */
    private Handler handler = new Handler();
    /**
     * One annotator per view. It is registered with the provider in onAttachedToWindow, and the
     * touch listener reads its tool and color.
     */
    private AnnotatorImpl annotator = new AnnotatorImpl();

    /**
     * The annotator that draws on this view; the screen share provider sends it the annotation
     * tools.
     */
    public ScreenShareAnnotator getAnnotator() {
        return annotator;
    }

    /**
     * initViews looks up children by id in the layout from getLayoutRes, so it must run after the
     * superclass constructor.
     */
    public ScreenShareView(Context context) {
        super(context);
        super.setBackgroundColor(0xFF333333);
        initViews();
    }

    /**
     * Returns the fit-inside scale, the smaller of the two ratios. Example: parent 1080x1920 and
     * page 1920x1080 give widthScale 0.5625 and heightScale about 1.78, so 0.5625 is returned. A
     * page with width or height of 1 or less returns 1, which also avoids dividing by zero for the
     * initial 0x0 size.
     */
    private float computeScale(LongSize parentSize, LongSize size) {
        if (size.width <= 1 || size.height <= 1) {
            return 1;
        }

        float widthScale = 1.0F * parentSize.width / size.width;
        float heightScale = 1.0F * parentSize.height / size.height;

        if (widthScale > heightScale) {
            return heightScale;
        } else {
            return widthScale;
        }
    }

    /**
     * Only asks the current session's provider to stop annotation; it does nothing when there is
     * no session or no provider.
     */
    public void initGestureDetectors() {
        if (SessionFactory.getInstance().getSession() != null) {
            ScreenShareProvider ssProvider = SessionFactory.getInstance().getSession().getScreenShareProvider();
            if (ssProvider != null) {
                ssProvider.stopAnnotation();
            }
        }
    }

    /**
     * Calls the inherited removeAllViews rather than this class's override, so
     * attendeeContainer.removeAllViews is not called here. Clearing attendeeView makes the touch
     * and matrix callbacks idle until onMeasure picks up a child again.
     */
    public void resetAttendeeView() {
        super.removeAllViews();
        attendeeView = null;
    }

    /**
     * A zero width or height hides both layers but still counts as a change. For example, 0x720
     * after 1280x720 stores the new size, and computeScale returns 1 for it. Only a real change
     * recomputes scaleFactor from the current view size, resets the annotation page size and
     * content, and requests a layout.
     */
    public void setPageSize(LongSize size) {
        boolean minimized = size.width == 0 || size.height == 0;
        attendeeContainer.setVisibility(minimized ? GONE : VISIBLE);
        annotationView.setVisibility(minimized ? GONE : VISIBLE);

        if (size.width != pageSize.width || size.height != pageSize.height) {
            pageSize = size;
            scaleFactor = computeScale(new LongSize(getWidth(), getHeight()), pageSize);
            annotationView.setPageSize(size.width, size.height);
            annotationView.loadSvg("");
            requestLayout();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_ds_page;
    }

    /**
     * Keeps parentSize equal to the laid-out bounds, which can differ from the measure-spec sizes
     * recorded in onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        parentSize.height = b - t;
        parentSize.width = r - l;
    }

    /**
     * The spec sizes are used without checking the spec mode. attendeeView becomes the container's
     * first child, or null if it is empty, so a newly added attendee view is seen only after the
     * next measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        parentSize.width = MeasureSpec.getSize(widthMeasureSpec);
        parentSize.height = MeasureSpec.getSize(heightMeasureSpec);
        scaleFactor = computeScale(parentSize, pageSize);
        attendeeView = attendeeContainer.getChildAt(0);
    }

    /**
     * Connects the annotation layer's erase, model and matrix callbacks to this view, and installs
     * the touch listener that chooses between indicator and drawing.
     */
    private void initViews() {
        attendeeContainer = (FrameLayout) super.findViewById(R.id.ds_attendee_container);
        annotationView = (AnnotationView) super.findViewById(R.id.ds_annotation_view);
        annotationView.setEraseCallback(eraseCallback);
        annotationView.setModelCallback(modelCallback);
        annotationView.setMatrixChangedCallback(matrixCallback);
        setOnTouchListener(touchListener);
    }

    /**
     * Attendee views go into the inner container, so they sit under the annotation layer instead
     * of becoming direct children.
     */
    @Override
    public void addView(View child, int index) {
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index);
        } else
            super.addView(child, index);
    }

    /**
     * Same routing as the two-argument addView, keeping the caller's layout params.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index, params);
        } else
            super.addView(child, index, params);
    }

    /**
     * Attendee views are removed from the inner container first. super.removeView is then called
     * for every view, whatever its type.
     */
    @Override
    public void removeView(View view) {
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.removeView(view);
        } else
            super.removeView(view);
        super.removeView(view);
    }

    /**
     * Clears both this view's own children and the attendee container.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        attendeeContainer.removeAllViews();
    }

    /**
     * Lets the provider send annotation tools to this view's annotator while the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (SessionFactory.getInstance().getSession() != null) {
            ScreenShareProvider ssProvider = SessionFactory.getInstance().getSession().getScreenShareProvider();
            if (ssProvider != null) {
                Log.d(TAG, "onAttachedToWindow: attach annotator");
                ssProvider.setAnnotator(annotator);
            } else {
                Log.d(TAG, "onAttachedToWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onAttachedToWindow: SessionProvider null");
        }
        // Only when setPageSize has not yet set a size does the view fall back to a Page entity
        // stored as the view's tag. The inherited entity field keeps any earlier value if the tag
        // is not a Page.
        if (pageSize.width == 0 && pageSize.height == 0) {
            Object tag = super.getTag();
            if (tag == null) {
                Log.d(TAG, "onAttachedToWindow: tag is null");
            } else {
                if (tag instanceof com.belrazo.binder.model.entity.Page) {
                    entity = (com.belrazo.binder.model.entity.Page) tag;
                    Log.d(TAG, "Page width = " + entity.getWidth() + ", height = " + entity.getHeight());
                } else {
                    Log.d(TAG, "onAttachedToWindow: not BinderPage");
                }
                if (annotationView != null) {
                    if (entity != null) {
                        annotationView.setPageSize(entity.getWidth(), entity.getHeight());
                    }
                    annotationView.loadSvg("");
                }
            }
        }
    }

    /**
     * Passing null unregisters the annotator. Pending edits are then committed with
     * finishEditing(true).
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (SessionFactory.getInstance().getSession() != null) {
            ScreenShareProvider ssProvider = SessionFactory.getInstance().getSession().getScreenShareProvider();
            if (ssProvider != null) {
                Log.d(TAG, "onAttachedToWindow: detach annotator");
                ssProvider.setAnnotator((ScreenShareAnnotator) null);
            } else {
                Log.d(TAG, "onDetachedFromWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onDetachedFromWindow: SessionProvider null");
        }
        annotationView.finishEditing(true);
    }

    /**
     * In mode 0, being in edit mode is enough. In any other mode a selection is also required. The
     * touch listener uses this to decide between indicator, drawing and click.
     */
    @Override
    public boolean canRotate() {
        return AnnotationColors.getInstance().getMode() == 0
                ? annotationView.isInEditMode()
                : annotationView.isInEditMode() && annotationView.hasSelection();
    }

    @Override
    public boolean canScale() {
        return annotationView.canScale();
    }

    @Override
    public boolean hasSelection() {
        return annotationView.hasSelection();
    }

    /**
     * Deselecting drops the layer to no tool rather than only clearing the selection.
     */
    @Override
    public void onDeselect() {
        annotationView.setToolMode(AnnotationInfo.None);
    }

    /**
     * The annotation layer commits or discards its edit before the superclass handles its own.
     */
    @Override
    public void finishEditing(boolean commit) {
        annotationView.finishEditing(commit);
        super.finishEditing(commit);
    }

    @Override
    public void setDrawMode() {
        super.setDrawMode();
        annotationView.setToolMode(AnnotationInfo.Sign);
    }

    /**
     * The layer's current tool is reset before the superclass switches to erase.
     */
    @Override
    public void setEraseMode() {
        annotationView.resetTool();
        super.setEraseMode();
    }

    @Override
    public void setSignNowTool(boolean value) {
        super.setSignNowTool(value);
        annotationView.setToolMode(AnnotationInfo.Sign);
    }

    /**
     * As with erase mode, the layer's tool is reset before the superclass mode change.
     */
    @Override
    public void setSelectMode() {
        annotationView.resetTool();
        super.setSelectMode();
    }

    /**
     * lastX and lastY are inherited and give the position where the field is filled.
     */
    @Override
    public void fillField(int fieldType) {
        annotationView.fillField(fieldType, lastX, lastY);
    }

    /**
     * The laser pointer is passed to the superclass only; the annotation layer keeps its current
     * shape tool.
     */
    @Override
    public void setAnnotationTool(AnnotationInfo annoType) {
        Log.d(TAG, "setAnnotationTool: " + annoType);
        super.setAnnotationTool(annoType);
        if (annoType != AnnotationInfo.LaserPointer)
            annotationView.setShapeDrawTool(annoType);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        annotationView.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPageControl(PageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);
        annotationView.setPageControl(pageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void clearAnnotations() {
        annotationView.clearAll();
    }

    @Override
    public void attachRealPath(String path) {
        annotationView.setRealPath(path);
    }

    @Override
    public void attachPath(String filePath) {
        annotationView.setPath(filePath);
    }

    @Override
    public void addBubbleTag(BubbleTagData data) {
        annotationView.addBubbleTag(data);
    }

    @Override
    public void enterTextMode() {
        annotationView.enterTextMode();
    }

    @Override
    public void exitTextMode() {
        annotationView.exitTextMode();
    }

    @Override
    public void undo() {
        annotationView.undo();
    }

    @Override
    public void redo() {
        annotationView.redo();
    }

    @Override
    public void saveAnnotations(Callbacks.AsyncCallback<Void> callback) {
        annotationView.saveAnnotations(callback);
    }

    /**
     * forDisplay chooses the direction of conversion; the touch listener passes false to turn
     * screen coordinates into page coordinates.
     */
    @Override
    protected void adjustPoint(float[] point, boolean forDisplay) {
        annotationView.convertPoint(point, forDisplay);
    }

    @Override
    public void setPrimary(boolean primary) {
        annotationView.setPrimary(primary);
    }

    @Override
    public String getCurrentElementId() {
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }

    @Override
    public void selectElement(String elementId) {
        if (annotationView != null) {
            annotationView.selectElement(elementId);
        }
    }

    /**
     * Ending an edit here only deselects elements in the annotation layer.
     */
    public void stopEditing() {
        if (annotationView != null) {
            annotationView.deselectAll();
        }
    }

    /**
     * Starting an edit here locks the existing annotations in the layer.
     */
    public void startEditing() {
        if (annotationView != null) {
            annotationView.lockAnnotations();
        }
    }

    /**
     * Returning false leaves pinch gestures unconsumed by this view; zooming comes through the
     * annotation layer's matrix callback instead.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Returns null when there is no session, or when the session has no provider; every caller
     * checks for null before sending.
     */
    private ScreenShareProvider getMxScreenShareProvider() {
        if (SessionFactory.getInstance().getSession() != null) {
            return SessionFactory.getInstance().getSession().getScreenShareProvider();
        }

        return null;
    }

    /**
     * Sends a pointer position in page coordinates together with the annotator's color.
     */
    private void sendIndicator(Point p, int color) {
        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", p, color);
        ScreenShareProvider ssProvider = getMxScreenShareProvider();
        if (ssProvider != null) {
            ssProvider.sendIndicator(p, color);
        }
    }

    /**
     * Each erased point is truncated to whole page units and sent to the provider as it happens.
     */
    private AnnotationCallbacks.EraseCallback eraseCallback = new AnnotationCallbacks.EraseCallback() {
        @Override
        public void onPointErased(float x, float y) {
            Log.d(TAG, "onPointErased: " + x + ", " + y);
            ScreenShareProvider ssProvider = getMxScreenShareProvider();
            if (ssProvider != null) {
                ssProvider.sendErasePoint(new Point((int) x, (int) y));
            }
        }
    };

    /**
     * With no attendee view every touch is consumed and ignored. With the UserPointer tool and an
     * editable state, the touch point is converted to page coordinates and sent as an indicator
     * instead of drawing. Otherwise the layer handles the event, and performClick runs when the
     * view is not editable or the layer did not handle it.
     */
    private View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (attendeeView != null) {
                if (canRotate() && AnnotationInfo.UserPointer == annotator.getTool()) {
                    float[] pt = new float[]{event.getX(), event.getY()};
                    annotationView.convertPoint(pt, false);

                    sendIndicator(new Point((int) pt[0], (int) pt[1]), annotator.getColor());
                    return true;
                } else {
                    boolean handled = annotationView.handleTouchEvent(event);

                    // do not perform click if annotation consume the motion event.
                    if (!canRotate() || !handled) {
                        return v.performClick();
                    }
                    return true;
                }
            }
            return true;
        }
    };


    /**
     * Keeps the attendee view aligned with the annotation layer. The offset is where a page scaled
     * by the matrix scale would start if centered in the parent. Example: parent 1080x1920, page
     * 1920x1080 and scaleFactor 0.5625. At matrix scale 1.125 the attendee scale is 2, and offsetX
     * is (1080 - 2160) / 2 = -540, so the translation becomes MTRANS_X + 540.
     */
    private AnnotationCallbacks.MatrixChangedCallback matrixCallback = new AnnotationCallbacks.MatrixChangedCallback() {
        @Override
        public void onMatrixChanged(Matrix matrix) {
            if (attendeeView != null) {
                float[] m = new float[9];
                matrix.getValues(m);

                float mxScale = m[Matrix.MSCALE_X];
                float myScale = m[Matrix.MSCALE_Y];
                float offsetX = (parentSize.width - pageSize.width * mxScale) / 2;
                float offsetY = (parentSize.height - pageSize.height * myScale) / 2;
                Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, offsetX, offsetY);

                attendeeView.setScaleX(m[Matrix.MSCALE_X] / scaleFactor);
                attendeeView.setScaleY(m[Matrix.MSCALE_Y] / scaleFactor);
                attendeeView.setTranslationX(m[Matrix.MTRANS_X] - offsetX);
                attendeeView.setTranslationY(m[Matrix.MTRANS_Y] - offsetY);
            }
        }
    };

    /**
     * Only createElement sends anything to the provider; the other callbacks just report
     * completion.
     */
    private AnnotationLayerCallback modelCallback = new AnnotationLayerCallback() {
        @Override
        public void createElement(String id, String data, int type, List<String> undoRedoIds, List<String> files, Callbacks.AsyncCallback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: createElement, id=" + id + ", svgTag=" + data + "type=" + type);
            ScreenShareProvider ssProvider = getMxScreenShareProvider();
            // With no provider nothing is sent, the callback is not completed, and no deletion is
            // scheduled.
            if (ssProvider != null) {
                try {
                    // eventType lives outside the loop. A sub-element of unsupported type keeps
                    // the previous value, but its empty point list stops it from being sent.
                    ScreenShareProvider.AnnotationEventType eventType = ScreenShareProvider.AnnotationEventType.DS_ANNOTATIONEVENT_NONE;
                    List<Point> pointList = new ArrayList<>();

                    SvgGroup svgElement = SvgTagParser.parse(data);

                    // first is captured at most once per call, from the first move-to of a type 10
                    // path, and is then appended to the end of every later path's point list.
                    Point first = null;
                    for (SvgElement svgSubElement : svgElement.getElements()) {
                        // A fresh list for each sub-element means each one is sent as its own
                        // event.
                        pointList = new ArrayList<>();

                        // A rectangle becomes its top-left and bottom-right corners. Example:
                        // x=10, y=20, width 30, height 40 give (10,20) and (40,60).
                        if (svgSubElement.getType() == SvgElement.Type.svgRect) {
                            SvgRectElement rectElement = (SvgRectElement) svgSubElement;
                            pointList.add(new Point((int) rectElement.getX(), (int) rectElement.getY()));
                            pointList.add(new Point((int) (rectElement.getX() + rectElement.getWidth()), (int) (rectElement.getY() + rectElement.getHeight())));

                            eventType = ScreenShareProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;

                        } else if (svgSubElement.getType() == SvgElement.Type.svgPath) {
                            SvgPathElement pathElement = (SvgPathElement) svgSubElement;
                            List<SvgPathSegment> points = pathElement.getSegments();
                            // Coordinates are truncated to int. A quadratic segment contributes
                            // only its end point. A cubic segment adds both control points and
                            // then its end point. Segment types not listed add nothing.
                            for (SvgPathSegment point : points) {
                                if (point.getType() == SvgPathSegment.Type.curveToQuadratic) {
                                    SvgPathSegmentCurveToQuadratic quadraticElement = (SvgPathSegmentCurveToQuadratic) point;
                                    pointList.add(new Point((int) quadraticElement.getX(), (int) quadraticElement.getY()));
                                } else if (point.getType() == SvgPathSegment.Type.moveTo) {
                                    SvgPathSegmentMoveTo moveToElement = (SvgPathSegmentMoveTo) point;
                                    // element type 10 paths are closed and filled
                                    if (first == null && type == 10) {
                                        first = new Point((int) moveToElement.getX(), (int) moveToElement.getY());
                                    }
                                    pointList.add(new Point((int) moveToElement.getX(), (int) moveToElement.getY()));
                                } else if (point.getType() == SvgPathSegment.Type.curveToCubic) {
                                    SvgPathSegmentCurveToCubic cubicElement = (SvgPathSegmentCurveToCubic) point;
                                    pointList.add(new Point((int) cubicElement.getX1(), (int) cubicElement.getY1()));
                                    pointList.add(new Point((int) cubicElement.getX2(), (int) cubicElement.getY2()));
                                    pointList.add(new Point((int) cubicElement.getX(), (int) cubicElement.getY()));
                                } else if (point.getType() == SvgPathSegment.Type.lineTo) {
                                    SvgPathSegmentLineTo lineToElement = (SvgPathSegmentLineTo) point;
                                    pointList.add(new Point((int) lineToElement.getX(), (int) lineToElement.getY()));
                                }
                            }
                            // Repeating the starting point closes the filled outline.
                            if (first != null) {
                                pointList.add(first);
                            }

                            if (type == 10) {
                                eventType = ScreenShareProvider.AnnotationEventType.DS_ANNOTATIONEVENT_FILL_POINTS;
                            } else {
                                eventType = ScreenShareProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                            }

                        } else if (svgSubElement.getType() == SvgElement.Type.svgEllipse) {
                            // An ellipse becomes its bounding box. Example: center (50,40) with
                            // radii 20 and 10 gives (30,30) and (70,50).
                            com.svg.model.SvgEllipseElement ellipseElement = (com.svg.model.SvgEllipseElement) svgSubElement;
                            pointList.add(new Point((int) (ellipseElement.getCx() - ellipseElement.getRx()), (int) (ellipseElement.getCy() - ellipseElement.getRy())));
                            pointList.add(new Point((int) (ellipseElement.getCx() + ellipseElement.getRx()), (int) (ellipseElement.getCy() + ellipseElement.getRy())));

                            eventType = ScreenShareProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;

                        } else if (svgSubElement.getType() == SvgElement.Type.svgLine) {
                            // A line is sent as a two-point stroke.
                            SvgLineElement lineElement = (SvgLineElement) svgSubElement;
                            pointList.add(new Point((int) lineElement.getX1(), (int) lineElement.getY1()));
                            pointList.add(new Point((int) lineElement.getX2(), (int) lineElement.getY2()));

                            eventType = ScreenShareProvider.AnnotationEventType.DS_ANNOTATIONEVENT_STROKE_POINTS;

                        } else {
                            Log.d(TAG, "unsupported SvgElement: " + svgSubElement);
                        }

                        // The low 24 bits come from getStrokeColor(), or 0 when it is null; the top byte comes
                        // from the low byte of getStrokeAlpha(). Example: 0xFF0000 and 0x80 give
                        // 0x80FF0000.
                        int color = (svgSubElement.getStrokeColor() != null ? svgSubElement.getStrokeColor() : 0) & 0xffffff;
                        color |= (svgSubElement.getStrokeAlpha() & 0xff) << 24;

                        // Events with no points, from an unsupported element or an empty path, are
                        // skipped.
                        if (!pointList.isEmpty()) {
                            ssProvider.sendAnnotationEvent(eventType, color, (int) svgSubElement.getStrokeWidth(), pointList);
                        }
                    }

                } catch (Exception e) {
                    // Any parse or send failure ends the loop, and events already sent remain
                    // sent.
                    e.printStackTrace();
                }

                // Completion is reported with null whether or not the events were sent.
                if (callback != null) {
                    callback.onCompleted(null);
                }

                // Remove the local element after a delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the id captured from this call and runs on the handler's thread
                        // 7000 ms after posting, so the drawn shape stays visible locally only
                        // that long.
                        annotationView.deleteElement(id);
                    }
                }, 7000);
            }
        }

        // Updates are acknowledged but never sent to the provider.
        @Override
        public void updateElement(String id, String data, int type, List<String> undoRedoIds, List<String> files, Callbacks.AsyncCallback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: updateElement, id=" + id + ", svgTag=" + data + "type=" + type);
            if (callback != null) {
                callback.onCompleted(null);
            }
        }

        // Deletions, including the delayed one from createElement, are only logged and
        // acknowledged.
        @Override
        public void deleteElement(String id, int type, Callbacks.AsyncCallback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: deleteElement, id=" + id + "type=" + type);
            if (callback != null) {
                callback.onCompleted(null);
            }
        }

        // Always answers with a null path.
        @Override
        public void getResourcePath(String id, String type, Callbacks.AsyncCallback<String> callback) {
            Log.d(TAG, "MxDSPageContainerView: getResourcePath, id=" + id + "type=" + type);
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    };

    /**
     * Holds tool, color and width. Before start, the setters only store values; start and every
     * later setter push them to the annotation layer.
     */
    private class AnnotatorImpl implements com.belrazo.meetsdk.screenshare.ScreenShareAnnotator {
        boolean started = false;
        private AnnotationInfo tool;
        private int color;
        private float strokeWidth;

        /**
         * The UserPointer tool never reaches the layer because the touch listener handles it.
         * Arrow lines and filled shapes are drawn with width 1, and every other tool uses the
         * stored width.
         */
        private void applyTool() {
            if (tool != AnnotationInfo.UserPointer) {
                annotationView.setShapeDrawTool(tool);
                annotationView.setColor(color);

                switch (tool) {
                    case ArrowLine:
                    case FilledRect:
                    case FilledRoundRect:
                    case FilledEllipse:
                        annotationView.setStrokeWidth(1);
                        break;
                    default:
                        annotationView.setStrokeWidth(strokeWidth);
                        break;
                }
            }
        }

        /**
         * Read by the touch listener to decide whether a touch becomes an indicator.
         */
        AnnotationInfo getTool() {
            return tool;
        }

        /**
         * Supplies the indicator color, including a value set while the annotator was not started.
         */
        int getColor() {
            return color;
        }

        /**
         * The layer's tool mode is cleared before the stored tool, color and width are applied.
         */
        @Override
        public void start() {
            Log.d(TAG, "IMxScreenShareAnnotator: start...");
            annotationView.setToolMode(AnnotationInfo.None);
            started = true;

            applyTool();
        }

        /**
         * The value is kept even while not started, so the next start applies it.
         */
        @Override
        public void setColor(int color) {
            Log.d(TAG, "IMxScreenShareAnnotator: setColor - " + color);
            this.color = color;
            if (started) {
                annotationView.setColor(color);
            }
        }

        /**
         * The remote type is mapped to a local tool immediately, and the tool is applied only
         * while started.
         */
        @Override
        public void setType(AnnotationProvider.AnnotationType type) {
            Log.d(TAG, "IMxScreenShareAnnotator: setType - " + type);
            tool = toAnnotationStyle(type);

            if (started) {
                applyTool();
            }
        }

        /**
         * The width is stored and reapplied through applyTool, which may still replace it with 1
         * for arrow and filled tools.
         */
        @Override
        public void setStrokeWidth(float width) {
            Log.d(TAG, "IMxScreenShareAnnotator: setStrokeWidth - " + width);
            strokeWidth = width;

            if (started)
                applyTool();
        }

        /**
         * Local strokes are cleared before the provider is asked to undo.
         */
        @Override
        public void undo() {
            annotationView.clearStrokes();
            ScreenShareProvider ssProvider = getMxScreenShareProvider();
            if (ssProvider != null) {
                ssProvider.undo();
            }
        }

        /**
         * As with undo, local strokes are cleared before the provider is asked to redo.
         */
        @Override
        public void redo() {
            annotationView.clearStrokes();
            ScreenShareProvider ssProvider = getMxScreenShareProvider();
            if (ssProvider != null) {
                ssProvider.redo();
            }
        }

        /**
         * Strokes are cleared and the edit is committed before started is reset, so later setters
         * only store their values.
         */
        @Override
        public void stop() {
            Log.d(TAG, "IMxScreenShareAnnotator: stop...");
            annotationView.clearStrokes();
            annotationView.finishEditing(true);
            started = false;
        }
    }

    /**
     * Any type not listed, and Handwriting, map to Points; RoundRect maps to the plain Rect tool.
     */
    static private AnnotationInfo toAnnotationStyle(AnnotationProvider.AnnotationType type) {
        AnnotationInfo result = AnnotationInfo.Points;
        switch (type) {
            case Eraser:
                result = AnnotationInfo.Eraser;
                break;
            case Text:
                result = AnnotationInfo.Text;
                break;
            case RoundRect:
                result = AnnotationInfo.Rect;
                break;
            case Ellipse:
                result = AnnotationInfo.Ellipse;
                break;
            case Line:
                result = AnnotationInfo.Line;
                break;
            case Arrow:
                result = AnnotationInfo.ArrowLine;
                break;
            case Handwriting:
                result = AnnotationInfo.Points;
                break;
            case Select:
                result = AnnotationInfo.Select;
                break;
            case LaserPointer:
                result = AnnotationInfo.LaserPointer;
                break;
            case UserPointer:
                result = AnnotationInfo.UserPointer;
                break;
            case Image:
                result = AnnotationInfo.Image;
                break;
            case Signature:
                result = AnnotationInfo.Signature;
                break;
            case Highlight:
                result = AnnotationInfo.Highlight;
                break;
            case AudioBubble:
                result = AnnotationInfo.AudioBubble;
                break;
        }
        return result;
    }
}
