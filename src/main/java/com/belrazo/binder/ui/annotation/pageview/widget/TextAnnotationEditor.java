/*
 * EditText that edits an SVG text element in place. It takes text, font and colours from the
 * element, writes each edit back into it, and asks the annotation layer to redraw. On each change
 * it remeasures and stores a new size on the element, unless the text is empty or the element is
 * of a special type. onDraw paints an optional outline pass and then the fill pass, using the
 * element's colours.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.svg.model.SvgTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.AnnotationLayerListener;
import com.belrazo.binder.ui.page.util.PageFileUtils;

public class TextAnnotationEditor extends EditText {
    private com.svg.model.SvgTextElement element;
    private AnnotationLayerListener drawCallback;

    public TextAnnotationEditor(Context context, com.svg.model.SvgTextElement element, AnnotationLayerListener listener) {
        super(context);

        this.element = element;
        this.drawCallback = listener;

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.setPadding(0, 0, 0, 0);

        // Here element is already set, so this setText runs onTextChanged: it resizes the element,
        // stores the text and requests a redraw.
        setText(element.getText());
    }

    /**
     * Reapplies colour, pixel font size, typeface and text from the element. The cursor move is
     * posted so it runs after the new text is in place and lands at its end.
     */
    public void updateSize() {
        setTextColor(element.getTextColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, element.getFontSize());
        setTypeface(element.getTypeface());
        setText(element.getText());
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().length());
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        //If TextView is empty, we cannot measure its width and height. So keep the original value
        if(element != null) {
            if (!TextUtils.isEmpty(getText()) && !PageFileUtils.isSpecialElementType(element.getElementType())) {
                // measure(0,0) passes UNSPECIFIED both ways, giving the text's natural size; 50 px
                // of extra width is added before it is stored.
                measure(0,0);
                element.setWidth(getMeasuredWidth()+50);
                element.setHeight(getMeasuredHeight());
            }

            String text_content = "";
            if(getText()!= null)
                text_content = getText().toString();

            element.setText(text_content);

            //update text bounding according to new text
            if(element.getElementType() == 90) {
                SvgTextareaElement tmpText = (SvgTextareaElement)this.element;
                tmpText.updateBounds();
            }

            // drawCallback is used without a null check, so a listener must be passed to the
            // constructor.
            drawCallback.requestRedraw();
        }
    }

	@Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // The paint's text size is set in pixels from the element on every draw.
        paint.setTextSize(element.getFontSize());
        // Optional outline pass. A null or Integer.MIN_VALUE from getStrokeColor(), or a width of zero
        // or less, skips it. The fill pass below draws over the outline.
        if(element.getStrokeColor() != null && element.getStrokeColor() != Integer.MIN_VALUE && element.getStrokeWidth() > 0) {
            setTextColor(element.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(element.getStrokeWidth());
            super.onDraw(canvas);
        }
        // The fill pass resets the style and width that the outline pass may have changed, so each
        // frame starts from the same paint state.
        setTextColor(element.getTextColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return super.onCreateInputConnection(outAttrs);
    }
}
