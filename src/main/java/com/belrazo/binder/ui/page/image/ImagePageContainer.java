/*
 * Hosts one image page as a view. On attach it takes the page from its tag, which may be a Page or
 * the first page of a BinderFile, hands it to an ImagePageCallbackImpl, and lets that callback
 * push content back in through the ImagePageListener methods. Most drawing, selection and editing
 * calls are passed on to the AnnotationView from the inflated layout. The ActionLayer shows
 * progress, and the play button starts playback through the callback. Touches go to the annotation
 * view first and fall back to the base page view for scrolling, while long presses place position
 * comments in page coordinates.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.util.AnnotationUtils;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.util.Log;

import java.util.List;

public class ImagePageContainer extends BasePageView
        implements View.OnClickListener, ImagePageListener {
    private static final String TAG = ImagePageContainer.class.getSimpleName();
    /**
     * Created in initViews and dropped on detach, so it is null between a detach and the next
     * attach; playMedia checks for that.
     */
    private ImagePageCallback imagePageCallback;
    private ImageButton playButton;
    private Context context;
    private ActionLayer actionLayer;
    protected AnnotationView annotationView;
    /**
     * Gates onLongPressed: when false, long presses never create a position comment.
     */
    private boolean positionCommentEnabled = true;
    /**
     * Distance in dp kept between a new position comment and the page edges; it is converted to
     * pixels on each use in clampPointToPage.
     */
    private int touchMargin = 20;

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (imagePageCallback == null) {
            imagePageCallback = new ImagePageCallbackImpl();
            annotationView.setModelCallback(imagePageCallback);
        }
        // The page arrives through the view tag; any other tag type leaves entity as it was, and a
        // null entity skips showPage and setPageSize.
        Object tag = super.getTag();
        if (tag instanceof Page) {
            entity = (Page) tag;
        } else if (tag instanceof BinderFile) {
            BinderFile file = (BinderFile) tag;
            entity = file.getFirstPage();
        }
        if (entity != null) {
            imagePageCallback.showPage(entity);
        }
        if (annotationView != null && entity != null) {
            annotationView.setPageSize(entity.getWidth(), entity.getHeight());
        }
        imagePageCallback.attachContext(context);
        imagePageCallback.showContent(this);

        // initGestureDetectors returns true here, so autoStart runs on every attach unless a
        // subclass overrides it.
        if (initGestureDetectors()) {
            imagePageCallback.autoStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (imagePageCallback != null) {
            imagePageCallback.onHidden();
            imagePageCallback.onShown();
            imagePageCallback = null;
        }
    }

    /**
     * Hook that gates autoStart and addImage; this class always allows both.
     */
    public boolean initGestureDetectors() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (annotationTool == AnnotationInfo.LaserPointer) {
            result = super.onTouchEvent(event);
        } else {
            boolean doScroll = true;
            if (annotationView != null) {
                doScroll = annotationView.handleTouchEvent(event);
                if (canRotate() && doScroll) {
                    // the annotation view consumed the touch
                    return result;
                }
            }
            // The earlier result is overwritten here: the base view scrolls only when rotation is
            // not allowed or the colour mode is not 0, otherwise the event is consumed without
            // scrolling.
            doScroll =
                    (!canRotate() || AnnotationColors.getInstance().getMode() != 0) ? true : false;
            if (!doScroll) {
                return result;
            } else {
                result = super.onTouchEvent(event);
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;

        long rotate = 0;
        if (entity != null) {
            // Normalises the rotation into -359..359 so that, for example, 450 is treated as 90.
            rotate = entity.getRotate() % 360;
        }

        if (rotate != 0 && rotate % 180 != 0) {
            int dx = (width - height) / 2;
            int dy = (height - width) / 2;
        }
        // The action layer always fills the whole container, whatever the page rotation.
        actionLayer.layout(0, 0, width, height);

    }

    @Override
    public void showActionLayer() {
        if (actionLayer != null) {
            actionLayer.show();
        }
    }

    @Override
    public void hideActionLayer() {
        if (actionLayer != null) {
            actionLayer.hide();
        }
    }

    @Override
    public void setProgress(int value, int max) {
        if (actionLayer != null) {
            actionLayer.setProgress(value, max);
        }
    }


    @Override
    public void loadImage(String path) {
        annotationView.loadImage(path);
    }

    @Override
    public void showBlankPage() {
        Log.i(TAG, "width==" + entity.getWidth() + " ,height==" + entity.getHeight());
        // fall back to a 1024 px white page when the page has no size
        int width = (int) entity.getWidth() > 0 ? (int) entity.getWidth() : 1024;
        int height = (int) entity.getHeight() > 0 ? (int) entity.getHeight() : 1024;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFFFFFF);
        annotationView.setPageBitmap(bmp);
    }

    @Override
    public void addElements(List<SvgTag> list) {
        for (SvgTag svgTag : list) {
            annotationView.addSvgElement(svgTag.getItemId(), svgTag.getSvg(), svgTag.getType());
        }
    }

    @Override
    public void restoreElements(List<SvgTag> list) {
        for (SvgTag svgTag : list) {
            annotationView.addSvgElement(svgTag.getItemId(), svgTag.getSvg(), svgTag.getType());
        }
    }

    @Override
    public void replaceElements(List<SvgTag> list) {
        for (SvgTag svgTag : list) {
            annotationView.removeSvgElement(svgTag.getItemId());
            annotationView.addSvgElement(svgTag.getItemId(), svgTag.getSvg(), svgTag.getType());
        }
    }

    @Override
    public void removeElements(List<SvgTag> list) {
        for (SvgTag svgTag : list) {
            annotationView.removeSvgElement(svgTag.getItemId());
        }
    }

    @Override
    public void onIdMapped(String oldId, String newId) {
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        annotationView.mapElementId(oldId, newId);
    }


    @Override
    public void addImage(String path, int rotation, boolean isGif, boolean isOriginalImage) {
        if (initGestureDetectors()) {
            annotationView.addImage(path, rotation, isGif, isOriginalImage);
        }
    }

    @Override
    public boolean canRotate() {
        if (AnnotationColors.getInstance().getMode() == 0) {
            return annotationView.isInEditMode();
        } else {
            return annotationView.isInEditMode() && annotationView.hasSelection();
        }
    }

    @Override
    public boolean canScale() {
        return annotationView.canScale();
    }

    @Override
    public boolean hasSelection() {
        return annotationView.hasSelection();
    }


    @Override
    public void onDeselect() {
        annotationView.setToolMode(AnnotationInfo.None);
    }

    @Override
    public void finishEditing(boolean save) {
        annotationView.finishEditing(save);
        super.finishEditing(save);
    }

    @Override
    public void setDrawMode() {
        super.setDrawMode();
        annotationView.setToolMode(AnnotationInfo.Sign);
    }


    @Override
    public void setEraseMode() {

        annotationView.resetTool();
        super.setEraseMode();
    }

    @Override
    public void setSignNowTool(boolean isSignNow) {

        super.setSignNowTool(isSignNow);
        annotationView.setToolMode(AnnotationInfo.Sign);
    }

    @Override
    public void setSelectMode() {
        annotationView.resetTool();
        super.setSelectMode();
    }

    @Override
    public void fillField(int fieldType) {
        annotationView.fillField(fieldType, lastX, lastY);
    }

    @Override
    public void setAnnotationTool(AnnotationInfo tool) {
        super.setAnnotationTool(tool);
        // The laser pointer is kept out of the annotation view, because onTouchEvent routes its
        // touches to the base view instead.
        if (tool != AnnotationInfo.LaserPointer) {
            annotationView.setShapeDrawTool(tool);
        }
    }

    @Override
    public void setStrokeWidth(float w) {
        annotationView.setStrokeWidth(w);
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPageControl(PageControl pc) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + pc);
        super.setPageControl(pc);
        annotationView.setPageControl(pc);

    }

    @Override
    public void setTextTagData(TextTagData tag) {
        annotationView.setTextTagData(tag);
    }

    @Override
    public void clearAnnotations() {
        annotationView.clearAll();
    }

    @Override
    public void attachRealPath(String filePath) {
        annotationView.setRealPath(filePath);
    }

    @Override
    public void attachPath(String filePath) {
        annotationView.setPath(filePath);
    }

    @Override
    public void addBubbleTag(BubbleTagData d) {
        annotationView.addBubbleTag(d);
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

    @Override
    public void playMedia() {
        if (imagePageCallback != null) {
            imagePageCallback.startPlayback();
        }
    }


    @Override
    protected void adjustPoint(float[] pt, boolean isForDisplay) {
        annotationView.convertPoint(pt, isForDisplay);
    }

    @Override
    public void setPrimary(boolean isPrimary) {

        annotationView.setPrimary(isPrimary);
    }

    private void initViews(Context context) {
        // The context is kept for clampPointToPage and for attachContext on attach.
        this.context = context;
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        annotationView = (AnnotationView) findViewById(R.id.annotation_view);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        // The callback is made here as well as in onAttachedToWindow, so the annotation view has a
        // model callback before the first attach.
        imagePageCallback = new ImagePageCallbackImpl();
        annotationView.setModelCallback(imagePageCallback);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_play:
                playMedia();
                playButton.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void setPlayButtonVisible(boolean show) {
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void removeElement(String svgId) {
        if (annotationView != null) {
            annotationView.deleteElement(svgId);
        }
    }

    @Override
    public void startAudio() {
        pageControl.startAudio();
    }

    @Override
    public void stopAudio() {
        pageControl.stopAudio();
    }

    @Override
    public boolean isNetworkConnected() {
        NetworkInfo info = null;
        ConnectivityManager manager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        info = manager.getActiveNetworkInfo();
        if (info != null) {
            NetworkInfo.State state = info.getState();

            if (state == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void showPositionComments(List<PositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}",
                positionComments);
        annotationView.showPositionComments(positionComments);
    }

    @Override
    public String getCurrentElementId() {
        if (annotationView != null) {
            return annotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }

    @Override
    public void selectElement(String tagId) {
        if (annotationView != null) {
            annotationView.selectElement(tagId);
        }
    }

    @Override
    public void deselectAll() {
        if (annotationView != null) {
            annotationView.deselectAll();
        }
    }

    @Override
    public void lockAnnotations() {
        if (annotationView != null) {
            annotationView.lockAnnotations();
        }
    }

    @Override
    protected void onLongPressed(MotionEvent e) {
        if (AnnotationColors.getInstance().getMode() == 0 && annotationView != null
                && positionCommentEnabled) {
            float[] pt = new float[2];
            pt[0] = e.getX();
            pt[1] = e.getY();
            annotationView.convertPoint(pt, false);

            // Reads entity without a null check, so a page must already be resolved when a long
            // press arrives.
            long pwidth = entity.getWidth();
            long pheight = entity.getHeight();

            // a page rotated by 90 or 270 degrees swaps its width and height
            if (entity.getRotate() % 180 != 0) {
                pwidth = entity.getHeight();
                pheight = entity.getWidth();
            }

            if (pt[0] > 0 && pt[0] < pwidth && pt[1] > 0 && pt[1] < pheight) {
                clampPointToPage(pt, pwidth, pheight);
                annotationView.setTouchPoint(pt[0], pt[1]);
                pageControl.onPointSelected(pt[0], pt[1]);
            }

        }
    }

    private void clampPointToPage(float[] pt, long pwidth, long pheight) {
        // Moves a point in from any edge closer than touchMargin. If the margin converts to 40 px
        // on a 1000 px wide page, x = 10 becomes 40 and x = 990 becomes 960. The left and top
        // limits are applied before the right and bottom ones, so on a page narrower than twice
        // the margin the right and bottom limits win.
        if (pt[0] < AnnotationUtils.dipToPixels(context, touchMargin)) {
            pt[0] = AnnotationUtils.dipToPixels(context, touchMargin);
        }

        if (pt[1] < AnnotationUtils.dipToPixels(context, touchMargin)) {
            pt[1] = AnnotationUtils.dipToPixels(context, touchMargin);
        }

        if (pwidth - pt[0] < AnnotationUtils.dipToPixels(context, touchMargin)) {
            pt[0] = pwidth - AnnotationUtils.dipToPixels(context, touchMargin);
        }

        if (pheight - pt[1] < AnnotationUtils.dipToPixels(context, touchMargin)) {
            pt[1] = pheight - AnnotationUtils.dipToPixels(context, touchMargin);
        }
    }

    /**
     * Sets the touch point to (-1, -1), which lies outside the page; onLongPressed only ever sets
     * points strictly inside it.
     */
    public void cancelNewPositionComment() {
        if (annotationView != null) {
            annotationView.setTouchPoint(-1.0F, -1.0F);
        }
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        positionCommentEnabled = enable;
    }

    public void setPositionCommentDragListener(
            PositionCommentLayer.PositionCommentDragListener positionCommentDragListener) {
        if (annotationView != null) {
            annotationView.setPositionCommentDragListener(positionCommentDragListener);
        }
    }
}
