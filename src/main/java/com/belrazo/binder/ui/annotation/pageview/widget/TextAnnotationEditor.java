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

import com.a.a.ae;
import com.belrazo.binder.ui.annotation.pageview.layer.common.AnnotationLayerListener;
import com.belrazo.binder.ui.page.util.PageFileUtils;

/**
 * Edits an element in place. Every text change is passed to the element and triggers a redraw.
 */
public class TextAnnotationEditor extends EditText {
    private com.a.a.b_2 element;
    private AnnotationLayerListener drawCallback;

    public TextAnnotationEditor(Context context, com.a.a.b_2 element, AnnotationLayerListener listener) {
        super(context);

        this.element = element;
        this.drawCallback = listener;

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.setPadding(0, 0, 0, 0);

        setText(element.n());
    }

    /**
     * The selection moves to the end in a posted runnable, after setText has finished applying.
     */
    public void refreshFromElement() {
        setTextColor(element.C());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, element.m());
        setTypeface(element.A());
        setText(element.n());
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
            if (!TextUtils.isEmpty(getText()) && !PageFileUtils.isSpecialElementType(element.g())) {
                // Zero specs are UNSPECIFIED, so this measures the text's natural size; 50px is
                // added to the width.
                measure(0,0);
                element.d(getMeasuredWidth()+50);
                element.c(getMeasuredHeight());
            }

            String text_content = "";
            if(getText()!= null)
                text_content = getText().toString();

            element.e(text_content);

            //update text bounding according to new text
            if(element.g() == 90) {
                ae tmpText = (ae)this.element;
                tmpText.ad();
            }

            // drawCallback must be non-null whenever element is set.
            drawCallback.requestRedraw();
        }
    }

	@Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setTextSize(element.m());
        // Optional outline pass. A null or Integer.MIN_VALUE from O(), or a width of zero or less,
        // skips it. The fill pass below draws over the outline.
        if(element.O() != null && element.O() != Integer.MIN_VALUE && element.Q() > 0) {
            setTextColor(element.O());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(element.Q());
            super.onDraw(canvas);
        }
        // The paint is shared, so style and width are reset before the fill pass.
        setTextColor(element.C());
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
