/*
 * Shows a single in-place text editor over the page for one SVG textarea element. showTextEditor
 * replaces any previous editor, places it at the element's x/y and, for element types that
 * PageFileUtils treats as special, gives it a highlight background, single-line input and a
 * minimum width. The soft keyboard opens after a short delay. The keyboard's done action writes
 * the text back, notifies the draw callback, hides the keyboard and, in mode 2, re-selects special
 * elements. hideTextEditor removes the editor, tells the page control that editing finished, and
 * hides the layer. The page gesture and element-change callbacks do nothing here.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.listener.PageViewListener;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerListener;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.widget.TextAnnotationEditor;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.svg.model.SvgElement;
import com.svg.model.SvgTextareaElement;

import java.util.List;

public class TextInputLayer extends FrameLayout implements PageViewListener, PageLayer, PageLayer.PageLayerListener {

    private PageControl pageControl;

    private TextAnnotationEditor textEditor;

    /**
     * The element being edited; updateEditorLayout and the done action read it.
     */
    private SvgTextareaElement textareaElement;
    private AnnotationLayerListener drawCallback;
    private SelectCallback selectCallback;
    private Matrix displayMatrix;

    public TextInputLayer(Context context) {
        super(context);
    }

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    public void setDrawCallback(AnnotationLayerListener drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void showTextEditor(final SvgTextareaElement svgTextareaElement) {
        // Lets the layer itself take focus ahead of its children, so the new editor does not grab
        // focus during setup.
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        requestFocus();

        // Only one editor exists at a time; a new call discards the old one without copying its
        // text back.
        if (textEditor != null) {
            this.removeView(textEditor);
            textEditor = null;
        }

        textareaElement = svgTextareaElement;
        textEditor = new TextAnnotationEditor(getContext(), svgTextareaElement, this.drawCallback);
        textEditor.setBackgroundResource(android.R.color.transparent);

        textEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Special elements get a yellow background, or a drawable when isLocalSigned is true, and
        // are limited to one line.
        if (PageFileUtils.isSpecialElementType(this.textareaElement.getElementType())) {
            if (!textareaElement.isLocalSigned()) {
                textEditor.setBackgroundColor(Color.parseColor("#FFC107"));
            } else {
                textEditor.setBackgroundResource(R.drawable.sign_localsigned_focus);
            }
            textEditor.setSingleLine(true);
            // The minimum width is 100 units scaled by the shared AnnotationColors scale.
            textEditor.setMinimumWidth((int) (AnnotationColors.getInstance().getScale() * 100));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The listener reads the textareaElement and textEditor fields when it runs, not the
        // values captured at this call.
        textEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The text is copied to the element before onTextEditDone, so the callback
                    // sees the edited text.
                    textareaElement.setText(textEditor.getText().toString());
                    drawCallback.onTextEditDone();
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);

                    if (textareaElement != null && PageFileUtils.isSpecialElementType(textareaElement.getElementType())
                            && AnnotationColors.getInstance().getMode() == 2) {
                        selectCallback.onElementSelected(textareaElement.getId());
                    }

                    return true;
                }
                return false;
            }
        });
        // The editor must be added before updateEditorLayout, which reads the params back through
        // getLayoutParams.
        this.addView(textEditor, params);

        updateEditorLayout();
        // Focus is cleared here and requested again after 300 ms, when the editor has been laid
        // out and the soft keyboard can attach to it.
        textEditor.clearFocus();
        this.clearFocus();

        // Show the soft keyboard once the editor has been laid out.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                textEditor.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

        // Outside modes 2 and 4 the page scrolls to the element's bottom and x; pageControl must
        // be set before this call.
        if (AnnotationColors.getInstance().getMode() != 2 &&
                AnnotationColors.getInstance().getMode() != 4) {
            pageControl.scrollToPosition(textareaElement.getBottom(), textareaElement.getX(), 0);
        }
    }

    public void updateEditorLayout() {
        if (textEditor != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textEditor.getLayoutParams();

            // The element's coordinates are used directly as margins, without the display matrix.
            params.leftMargin = (int) textareaElement.getX();
            params.topMargin = (int) textareaElement.getY();
            if (PageFileUtils.isSpecialElementType(this.textareaElement.getElementType())) {
                this.textEditor.setGravity(Gravity.TOP | Gravity.LEFT);
                // Only special elements get a fixed height from the element; others keep
                // wrap_content height.
                params.height = (int) textareaElement.getHeight();
            }
            // updateSize is called after the params are changed, so the editor sizes itself from
            // the new values.
            textEditor.updateSize();
        }
    }

    public void hideTextEditor() {
        // The page control is told that editing finished only when an editor exists, but the layer
        // is hidden in every case.
        if (textEditor != null) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
            removeView(textEditor);

            pageControl.onFinishEditing();
        }
        setVisibility(GONE);
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void onGestureBegin() {

    }

    @Override
    public void onGestureEnd() {

    }

    /**
     * The gesture callbacks return false, so page gestures pass through this layer.
     */
    @Override
    public boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor) {
        return false;
    }

    @Override
    public boolean onScroll(float dx, float dy) {
        return false;
    }

    @Override
    public boolean onLongPress(float curX, float curY) {
        return false;
    }

    @Override
    public boolean onSingleTap(float curX, float curY) {
        return false;
    }

    @Override
    public boolean onRotate(int rotation) {
        return false;
    }

    @Override
    public void onPageSizeChanged(float width, float height) {

    }

    @Override
    public void onElementBeforeChange(int type, SvgElement oldSvgElement) {

    }

    @Override
    public void onElementsBeforeChange(int type, List<SvgElement> oldSvgElementList) {

    }

    @Override
    public void onElementAfterChange(int type, SvgElement newSvgElement) {

    }

    @Override
    public void onElementsAfterChange(int type, List<SvgElement> newSvgElementList) {

    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        // The matrix is only stored; updateEditorLayout does not use it.
        this.displayMatrix = matrix;
    }
}
