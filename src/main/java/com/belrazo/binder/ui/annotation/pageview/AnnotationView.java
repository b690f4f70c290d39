/*
 * Keeps the page's elements in an insertion-ordered map keyed by id. Drawing goes through
 * handleTouchEvent: view points become page points through the inverse matrix, and on finger up
 * commitStroke builds an SVG path and hands it to create. create stores the element under a
 * "local-N" id, records an undoable edit and reports it to the model callback; mapElementId later
 * swaps in the server id. Undo and redo replay the opposite or the same change through the model
 * callback. updateMatrix must run whenever the view or page size changes, since drawing, touches
 * and the comment layer all depend on the fit it computes.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerCallback;
import com.belrazo.binder.ui.annotation.pageview.manager.PageAnnotationManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The annotation surface over a page. It draws the page background and the page's SVG elements
 * (paths made of M/L commands are drawn; other elements are kept), lets the user draw strokes
 * with the current tool and erase, and writes each finished edit through the model callback
 * ({@link AnnotationLayerCallback}). Local edits can be undone and redone. Page coordinates map
 * to view coordinates through a fit-to-view display matrix, which is reported to the
 * {@link AnnotationCallbacks.MatrixChangedCallback} and the position-comment layer.
 */
public class AnnotationView extends FrameLayout {

    /** One annotation element: its SVG and type, plus the drawable path parsed from the SVG. */
    static final class Element {
        final String svg;
        final int type;
        /**
         * Null when the SVG has no readable d attribute; such elements are still stored and sent
         * to the model, but they are not drawn and the eraser never hits them.
         */
        final Path path;
        final Paint paint;
        /**
         * Exact bounds of the path, used by erase for hit testing; stays empty when there is no
         * path.
         */
        final RectF bounds = new RectF();
        final List<String> files;

        Element(String svg, int type, List<String> files) {
            this.svg = svg;
            this.type = type;
            this.files = files;
            this.path = parsePath(svg);
            this.paint = paintFor(svg);
            if (path != null) path.computeBounds(bounds, true);
        }
    }

    /** A local edit that can be undone. */
    private static final class Edit {
        /**
         * True for an element that was created and false for one that was deleted; undo does the
         * reverse of this, and redo repeats it.
         */
        final boolean created;
        final String id;
        final Element element;

        Edit(boolean created, String id, Element element) {
            this.created = created;
            this.id = id;
            this.element = element;
        }
    }

    /**
     * Iteration order is drawing order, so later entries are painted on top of earlier ones.
     */
    private final Map<String, Element> elements = new LinkedHashMap<>();
    /**
     * push and poll work at the head, so the head is always the most recent edit.
     */
    private final Deque<Edit> undoStack = new ArrayDeque<>();
    private final Deque<Edit> redoStack = new ArrayDeque<>();
    private final Matrix displayMatrix = new Matrix();
    /**
     * Kept as the inverse of displayMatrix by updateMatrix and used to turn touch points into page
     * coordinates.
     */
    private final Matrix inverseMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PositionCommentLayer positionCommentLayer;

    private AnnotationLayerCallback modelCallback;
    private AnnotationCallbacks.EraseCallback eraseCallback;
    private AnnotationCallbacks.MatrixChangedCallback matrixChangedCallback;
    private PageControl pageControl;

    private Bitmap pageBitmap;
    private float pageWidth;
    private float pageHeight;
    private int rotation;

    private AnnotationInfo toolMode = AnnotationInfo.None;
    private AnnotationInfo shapeTool = AnnotationInfo.Points;
    private int color = Color.RED;
    private float strokeWidth = 4f;
    private TextTagData textTagData;
    private String realPath;
    private String path;
    private boolean textMode;
    private boolean locked;
    private boolean primary;
    private String selectedId;
    /**
     * Never reset, so local ids stay unique even across loadSvg and clearAll.
     */
    private int localIds;

    private Path currentStroke;
    /**
     * Points are in page coordinates, like currentStroke, which onDraw paints under the display
     * matrix.
     */
    private final List<float[]> currentPoints = new ArrayList<>();

    public AnnotationView(Context context) {
        this(context, null);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this, neither the page nor the strokes
        // would be painted.
        setWillNotDraw(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        positionCommentLayer = new PositionCommentLayer(context);
        // As a child it is drawn after onDraw, so comment markers sit above the page and its
        // strokes.
        addView(positionCommentLayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ---- callbacks ----

    public void setModelCallback(AnnotationLayerCallback callback) {
        this.modelCallback = callback;
    }

    public void setEraseCallback(AnnotationCallbacks.EraseCallback callback) {
        this.eraseCallback = callback;
    }

    public void setMatrixChangedCallback(AnnotationCallbacks.MatrixChangedCallback callback) {
        this.matrixChangedCallback = callback;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
        positionCommentLayer.setPageControl(pageControl);
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        positionCommentLayer.setPositionCommentDragListener(listener);
    }

    // ---- page ----

    public void setPageSize(long width, long height) {
        pageWidth = width;
        pageHeight = height;
        positionCommentLayer.onPageSizeChanged(pageWidth, pageHeight);
        updateMatrix();
    }

    public void setPageBitmap(Bitmap bitmap) {
        pageBitmap = bitmap;
        // The bitmap sets the page size only when setPageSize has not already given one.
        if (bitmap != null && (pageWidth <= 0 || pageHeight <= 0)) {
            setPageSize(bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /** Loads the page background from a file. */
    public void loadImage(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) return;
        // decodeFile returns null for an unreadable file, which clears the page background.
        setPageBitmap(BitmapFactory.decodeFile(imagePath));
    }

    public void addImage(String imagePath, int rotation, boolean isGif, boolean isOriginalImage) {
        this.rotation = rotation;
        loadImage(imagePath);
    }

    /** Replaces all elements with the given SVG document; an empty one clears the page. */
    public void loadSvg(String svg) {
        // Clears the history as well, so undo cannot bring back elements of the previous document.
        elements.clear();
        undoStack.clear();
        redoStack.clear();
        selectedId = null;
        if (!TextUtils.isEmpty(svg)) {
            // The whole document becomes a single element of type 0 under the key "svg"; parsePath
            // reads only the first d attribute, so only that one path is drawn.
            elements.put("svg", new Element(svg, 0, null));
        }
        invalidate();
    }

    // ---- elements ----

    public void addSvgElement(String id, String svg, int type) {
        // Not undoable and not sent to the model; an existing id is replaced in place, keeping its
        // drawing position.
        elements.put(id, new Element(svg, type, null));
        invalidate();
    }

    public void removeSvgElement(String id) {
        // An unknown id changes nothing and does not trigger a redraw.
        if (elements.remove(id) != null) {
            if (id.equals(selectedId)) selectedId = null;
            invalidate();
        }
    }

    /** A local element got its server id: later edits and undo use the new id. */
    public void mapElementId(String oldId, String newId) {
        // Removing and putting again moves the element to the end of the map, so once renamed it
        // is drawn on top.
        Element e = elements.remove(oldId);
        if (e != null) elements.put(newId, e);
        if (oldId.equals(selectedId)) selectedId = newId;
        remapStack(undoStack, oldId, newId);
        remapStack(redoStack, oldId, newId);
    }

    private static void remapStack(Deque<Edit> stack, String oldId, String newId) {
        // Edits are immutable, so matching entries are rebuilt; copying from head to tail and
        // adding each at the tail keeps the stack order.
        List<Edit> copy = new ArrayList<>(stack);
        stack.clear();
        for (Edit e : copy) {
            stack.addLast(e.id.equals(oldId) ? new Edit(e.created, newId, e.element) : e);
        }
    }

    /** Deletes an element from the page, as an undoable edit. */
    public void deleteElement(String id) {
        Element e = elements.remove(id);
        if (e == null) return;
        if (id.equals(selectedId)) selectedId = null;
        // Recorded as a deletion so that undo can put the element back; any redo history is
        // dropped.
        undoStack.push(new Edit(false, id, e));
        redoStack.clear();
        if (modelCallback != null) modelCallback.deleteElement(id, e.type, null);
        invalidate();
    }

    public String getCurrentElementId() {
        return selectedId;
    }

    public void selectElement(String id) {
        // An id that is not on the page clears the selection instead.
        selectedId = elements.containsKey(id) ? id : null;
        invalidate();
    }

    public void deselectAll() {
        selectedId = null;
        invalidate();
    }

    public boolean hasSelection() {
        return selectedId != null;
    }

    /** Draws the element above the others. */
    public void bringToFront(String id) {
        // Removing and putting again moves the entry to the end of the map, so onDraw paints it
        // last.
        Element e = elements.remove(id);
        if (e != null) {
            elements.put(id, e);
            invalidate();
        }
    }

    /** Drops every element and the undo history (the page itself is unchanged). */
    public void clearAll() {
        elements.clear();
        undoStack.clear();
        redoStack.clear();
        selectedId = null;
        clearStrokes();
        invalidate();
    }

    /** Drops the stroke being drawn, without writing it. */
    public void clearStrokes() {
        currentStroke = null;
        currentPoints.clear();
        invalidate();
    }

    // ---- tools ----

    public void setToolMode(AnnotationInfo mode) {
        // Null is treated as None, and switching to None drops any stroke in progress.
        toolMode = mode == null ? AnnotationInfo.None : mode;
        if (toolMode == AnnotationInfo.None) {
            clearStrokes();
        }
    }

    public void resetTool() {
        toolMode = AnnotationInfo.None;
        textMode = false;
        clearStrokes();
    }

    public void setShapeDrawTool(AnnotationInfo tool) {
        shapeTool = tool == null ? AnnotationInfo.Points : tool;
        // Starts drawing with the shape only when no tool is active; otherwise only the shape used
        // by the next stroke changes.
        if (toolMode == AnnotationInfo.None) toolMode = shapeTool;
    }

    public boolean isInEditMode() {
        return toolMode != AnnotationInfo.None || textMode;
    }

    public boolean canScale() {
        // True only while no stroke is being drawn.
        return currentStroke == null;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTextTagData(TextTagData data) {
        textTagData = data;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The primary view (the page shown) receives the toolbar's undo and redo. */
    public void setPrimary(boolean primary) {
        this.primary = primary;
        if (primary) {
            PageAnnotationManager.getInstance().setActiveView(this);
        } else {
            PageAnnotationManager.getInstance().clearActiveView(this);
        }
    }

    public void enterTextMode() {
        textMode = true;
    }

    public void exitTextMode() {
        textMode = false;
    }

    /** Stops all editing: touches are no longer taken. */
    public void lockAnnotations() {
        locked = true;
        resetTool();
    }

    /** Places the signature (or image) set by setPath/setRealPath as a field at a view point. */
    public void fillField(int fieldType, float x, float y) {
        // The path set by setPath wins over the real path; with neither set, href is written empty
        // and no file is attached.
        String file = path != null ? path : realPath;
        float[] pt = {x, y};
        // The tap arrives in view coordinates and is stored in page coordinates.
        convertPoint(pt, false);
        // Locale.US keeps the decimal point a dot; for example a page point of 120.34, 56.78 is
        // written as x="120.3" y="56.8".
        String svg = String.format(Locale.US, "<image x=\"%.1f\" y=\"%.1f\" type=\"%d\" href=\"%s\"/>",
                pt[0], pt[1], fieldType, file == null ? "" : file);
        List<String> files = new ArrayList<>();
        if (file != null) files.add(file);
        // Once the model reports success, the page control is told that a signature is shown.
        create(svg, fieldType, files, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (pageControl != null) pageControl.onSignShownChanged(true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    public void addBubbleTag(BubbleTagData data) {
        if (data == null) return;
        // htmlEncode escapes markup characters and quotes, so the text cannot end the bubble
        // element early.
        String text = data.f == null ? "" : TextUtils.htmlEncode(data.f);
        String svg = "<bubble voice=\"" + data.isVoice + "\" shape=\"" + data.d + "\">" + text + "</bubble>";
        List<String> files = new ArrayList<>();
        if (data.g != null) files.add(data.g);
        // Saved with the AudioBubble type for text bubbles as well; having no d attribute, the
        // element is not drawn here and the eraser never removes it.
        create(svg, AnnotationInfo.AudioBubble.ordinal(), files);
    }

    public void finishEditing(boolean save) {
        // Saving writes the unfinished stroke; otherwise it is dropped. In both cases the tool and
        // text mode are reset.
        if (save && currentStroke != null) {
            commitStroke();
        }
        clearStrokes();
        toolMode = AnnotationInfo.None;
        textMode = false;
    }

    public void saveAnnotations(Callbacks.AsyncCallback<Void> callback) {
        // The callback completes right after the stroke is handed to the model, without waiting
        // for the model's own reply.
        finishEditing(true);
        if (callback != null) callback.onCompleted(null);
    }

    // ---- undo / redo ----

    public void undo() {
        // poll returns null on an empty stack, so undo with no history does nothing.
        Edit e = undoStack.poll();
        if (e == null) return;
        if (e.created) {
            elements.remove(e.id);
            if (modelCallback != null) modelCallback.deleteElement(e.id, e.element.type, null);
        } else {
            // put appends the restored element at the end of the map, so it comes back drawn above
            // elements it used to sit under.
            elements.put(e.id, e.element);
            if (modelCallback != null) {
                modelCallback.createElement(e.id, e.element.svg, e.element.type,
                        Collections.singletonList(e.id), e.element.files, null);
            }
        }
        // The edit moves to redo; any new edit made through create or deleteElement clears that
        // stack.
        redoStack.push(e);
        invalidate();
    }

    public void redo() {
        Edit e = redoStack.poll();
        if (e == null) return;
        if (e.created) {
            elements.put(e.id, e.element);
            if (modelCallback != null) {
                modelCallback.createElement(e.id, e.element.svg, e.element.type,
                        Collections.singletonList(e.id), e.element.files, null);
            }
        } else {
            elements.remove(e.id);
            if (modelCallback != null) modelCallback.deleteElement(e.id, e.element.type, null);
        }
        undoStack.push(e);
        invalidate();
    }

    // ---- position comments ----

    public void showPositionComments(List<PositionComment> comments) {
        positionCommentLayer.showPositionComments2(comments);
    }

    /** Marks where a new position comment goes (page coordinates); negative values clear it. */
    public void setTouchPoint(float x, float y) {
        positionCommentLayer.showCreatePositionComment2(Math.max(x, 0), Math.max(y, 0));
    }

    // ---- coordinates ----

    /** Maps a point in place: page to view when forDisplay, view to page otherwise. */
    public void convertPoint(float[] pt, boolean forDisplay) {
        (forDisplay ? displayMatrix : inverseMatrix).mapPoints(pt);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PageAnnotationManager.getInstance().clearActiveView(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        // With either size unknown the matrix stays the identity, so page and view coordinates are
        // the same.
        displayMatrix.reset();
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0 && pageWidth > 0 && pageHeight > 0) {
            // With a 1000×800 view and a 500×500 page, the scale is min(2, 1.6) = 1.6, which draws
            // the page at 800×800; the offset is then ((1000−800)/2, (800−800)/2) = (100, 0).
            float scale = Math.min(w / pageWidth, h / pageHeight);
            displayMatrix.postScale(scale, scale);
            displayMatrix.postTranslate((w - pageWidth * scale) / 2f, (h - pageHeight * scale) / 2f);
        }
        displayMatrix.invert(inverseMatrix);
        // Receivers get copies, so they cannot change the matrix this view draws with.
        positionCommentLayer.onDisplayMatrixChanged(new Matrix(displayMatrix));
        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(new Matrix(displayMatrix));
        }
        invalidate();
    }

    // ---- touch ----

    /**
     * Handles a touch for the current tool. Returns true when the touch was used for drawing or
     * erasing (so the page should not scroll), false when it is free for page gestures.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        // in the signee's signing (mode 2) a tap fills the field Next went to with the signature
        if (AnnotationColors.getInstance().getMode() == 2 && selectedId != null
                && event.getActionMasked() == MotionEvent.ACTION_UP && modelCallback != null) {
            // This block runs before the lock and tool checks and does not return, so a finger-up
            // on a selected field in mode 2 marks it signed and sends the chosen file even when no
            // tool is active.
            String file = path != null ? path : realPath;
            AnnotationColors.getInstance().setElementSigned(selectedId);
            modelCallback.updateElement(selectedId, elements.get(selectedId).svg, elements.get(selectedId).type,
                    new ArrayList<String>(), file == null ? new ArrayList<String>() : Collections.singletonList(file), null);
        }
        // the sign tool places fields where the page is tapped (fillField), it draws nothing
        if (locked || toolMode == AnnotationInfo.None || toolMode == AnnotationInfo.Select
                || toolMode == AnnotationInfo.Sign
                || toolMode == AnnotationInfo.LaserPointer || toolMode == AnnotationInfo.UserPointer) {
            // Returning false leaves the touch to page gestures such as scrolling.
            return false;
        }
        // the page drawn on is the one shown, also when the pager made its first page primary
        // before the page had a view
        PageAnnotationManager.getInstance().setActiveView(this);
        // Converted to page coordinates so that strokes stay attached to the page under any fit.
        float[] pt = {event.getX(), event.getY()};
        convertPoint(pt, false);
        // The eraser counts whether it is set as the tool or as the shape.
        if (toolMode == AnnotationInfo.Eraser || shapeTool == AnnotationInfo.Eraser) {
            // Erases on down, move and up, but not on cancel.
            if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) erase(pt[0], pt[1]);
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPoints.clear();
                // Each event makes a new array, so the list never holds the same array twice.
                currentPoints.add(pt);
                currentStroke = new Path();
                currentStroke.moveTo(pt[0], pt[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move or up without a preceding down, for example after a cancel, is not taken.
                if (currentStroke == null) return false;
                currentPoints.add(pt);
                currentStroke.lineTo(pt[0], pt[1]);
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) return false;
                currentPoints.add(pt);
                commitStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                clearStrokes();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void erase(float x, float y) {
        if (eraseCallback != null) eraseCallback.onPointErased(x, y);
        // The hit box is at least 8 page units from the centre; with stroke width 4 it is a 16×16
        // square around the point.
        float slop = Math.max(strokeWidth, 8f);
        RectF hit = new RectF(x - slop, y - slop, x + slop, y + slop);
        // Iterates over a copy because deleteElement removes from the map; each hit becomes its
        // own undoable edit and its own model call.
        for (Map.Entry<String, Element> e : new ArrayList<>(elements.entrySet())) {
            // Tests bounding boxes, not the path itself, so a touch inside a drawn rectangle's box
            // also removes it.
            if (e.getValue().path != null && RectF.intersects(e.getValue().bounds, hit)) {
                deleteElement(e.getKey());
            }
        }
    }

    private void commitStroke() {
        // A tap gives a single point, and that is dropped rather than saved.
        if (currentPoints.size() < 2) {
            clearStrokes();
            return;
        }
        List<float[]> pts = shapePoints(shapeTool, currentPoints);
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < pts.size(); i++) {
            // Two points (10, 20) and (30, 40) give "M10.0 20.0 L30.0 40.0".
            d.append(i == 0 ? "M" : " L").append(String.format(Locale.US, "%.1f %.1f", pts.get(i)[0], pts.get(i)[1]));
        }
        // The live stroke is drawn with the full colour; highlight transparency is applied only to
        // the committed element.
        int alpha = shapeTool == AnnotationInfo.Highlight ? 0x80 : 0xFF;
        // Masking drops the alpha byte, so Color.RED (0xFFFF0000) is written as "#FF0000", and
        // alpha 0x80 is written as opacity "0.50".
        String svg = String.format(Locale.US,
                "<path d=\"%s\" stroke=\"#%06X\" stroke-opacity=\"%.2f\" stroke-width=\"%.1f\" fill=\"none\"/>",
                d, color & 0xFFFFFF, alpha / 255f, strokeWidth);
        create(svg, shapeTool.ordinal(), new ArrayList<String>());
        // Cleared after create so the stroke is not painted twice, once live and once as an
        // element.
        currentStroke = null;
        currentPoints.clear();
    }

    /** Freehand tools keep every point; lines keep the ends; rectangles and ellipses their box. */
    static List<float[]> shapePoints(AnnotationInfo tool, List<float[]> pts) {
        // Expects at least one point; commitStroke always passes two or more.
        float[] a = pts.get(0);
        float[] b = pts.get(pts.size() - 1);
        List<float[]> out = new ArrayList<>();
        switch (tool) {
            case Line:
            case ArrowLine:
                out.add(a);
                out.add(b);
                return out;
            case Rect:
            case FilledRect:
            case FilledRoundRect:
            case Ellipse:
            case FilledEllipse:
                // Dragging from (10, 10) to (50, 30) gives the closed box (10, 10), (50, 10), (50,
                // 30), (10, 30), (10, 10); the ellipse tools store this same box.
                out.add(new float[]{a[0], a[1]});
                out.add(new float[]{b[0], a[1]});
                out.add(new float[]{b[0], b[1]});
                out.add(new float[]{a[0], b[1]});
                out.add(new float[]{a[0], a[1]});
                return out;
            default:
                return new ArrayList<>(pts);
        }
    }

    private void create(String svg, int type, List<String> files) {
        create(svg, type, files, null);
    }

    private void create(String svg, int type, List<String> files, Callbacks.AsyncCallback<Void> callback) {
        // Ids run "local-1", "local-2" and so on until mapElementId replaces them.
        String id = "local-" + (++localIds);
        Element e = new Element(svg, type, files);
        elements.put(id, e);
        undoStack.push(new Edit(true, id, e));
        redoStack.clear();
        if (modelCallback != null) {
            // The element is already drawn before the model answers; the callback only learns the
            // outcome.
            modelCallback.createElement(id, svg, type, new ArrayList<String>(), files, callback);
        }
        invalidate();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Everything below is drawn in page coordinates, so elements scale together with the page.
        canvas.concat(displayMatrix);
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, 0, 0, bitmapPaint);
        }
        // Map order is painting order, so later elements cover earlier ones.
        for (Map.Entry<String, Element> e : elements.entrySet()) {
            Element el = e.getValue();
            if (el.path != null) {
                canvas.drawPath(el.path, el.paint);
            }
        }
        if (currentStroke != null) {
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(strokeWidth);
            canvas.drawPath(currentStroke, strokePaint);
        }
        canvas.restore();
    }

    /** Parses the M/L commands of an SVG path's d attribute; null when there is none. */
    static Path parsePath(String svg) {
        if (svg == null) return null;
        // The leading space keeps attributes that end in d, such as id, from matching.
        int i = svg.indexOf(" d=\"");
        if (i < 0) return null;
        int end = svg.indexOf('"', i + 4);
        if (end < 0) return null;
        String[] tok = svg.substring(i + 4, end).replace(",", " ")
                .replaceAll("([MLml])", " $1 ").trim().split("\\s+");
        Path p = new Path();
        boolean any = false;
        char cmd = 'M';
        for (int k = 0; k < tok.length; ) {
            String t = tok[k];
            if (t.length() == 1 && "MLml".indexOf(t.charAt(0)) >= 0) {
                cmd = t.charAt(0);
                k++;
                continue;
            }
            // A trailing number without its partner is ignored.
            if (k + 1 >= tok.length) break;
            try {
                float x = Float.parseFloat(tok[k]);
                float y = Float.parseFloat(tok[k + 1]);
                if (cmd == 'M' || cmd == 'm') {
                    p.moveTo(x, y);
                    // After a move, further pairs without a command are drawn as lines, as SVG
                    // does.
                    cmd = cmd == 'M' ? 'L' : 'l';
                } else {
                    p.lineTo(x, y);
                }
                any = true;
            } catch (NumberFormatException ex) {
                // A token that is not a number ends parsing; the points read before it are kept.
                return any ? p : null;
            }
            k += 2;
        }
        return any ? p : null;
    }

    /**
     * Red with a width of 4 is used for anything the SVG does not set or sets in a form that
     * cannot be read.
     */
    private static Paint paintFor(String svg) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4f);
        if (svg == null) return paint;
        String stroke = attr(svg, "stroke");
        // Only hex colours are read; a malformed one leaves the red default.
        if (stroke != null && stroke.startsWith("#")) {
            try {
                paint.setColor(Color.parseColor(stroke));
            } catch (IllegalArgumentException ignored) {
            }
        }
        String width = attr(svg, "stroke-width");
        if (width != null) {
            try {
                paint.setStrokeWidth(Float.parseFloat(width));
            } catch (NumberFormatException ignored) {
            }
        }
        String opacity = attr(svg, "stroke-opacity");
        if (opacity != null) {
            try {
                // Set after the colour, because setColor also replaces the alpha; "0.50" gives
                // (int) 127.5 = 127.
                paint.setAlpha((int) (Float.parseFloat(opacity) * 255));
            } catch (NumberFormatException ignored) {
            }
        }
        return paint;
    }

    private static String attr(String svg, String name) {
        // The key includes =", so asking for "stroke" does not match stroke-width or
        // stroke-opacity.
        String key = " " + name + "=\"";
        int i = svg.indexOf(key);
        if (i < 0) return null;
        int end = svg.indexOf('"', i + key.length());
        return end < 0 ? null : svg.substring(i + key.length(), end);
    }
}
