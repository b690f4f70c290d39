// Stand-in for the in-house SVG annotation model (not a public library): a text box (SVG textArea), e.g. a form field to sign.
package com.svg.model;

import android.graphics.Paint;

public class SvgTextareaElement extends SvgTextElement {
    private boolean localSigned;

    /** True once the field was signed on this device and not yet uploaded. */
    public boolean isLocalSigned() {
        return localSigned;
    }

    /** Fits width and height to the text: its widest line, and one font spacing per line. */
    public void updateBounds() {
        Paint paint = new Paint();
        paint.setTextSize(getFontSize());
        paint.setTypeface(getTypeface());
        String[] lines = getText().toString().split("\n", -1);
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, paint.measureText(line));
        }
        setWidth((int) Math.ceil(widest));
        setHeight((int) Math.ceil(lines.length * paint.getFontSpacing()));
    }

    @Override
    String tagName() {
        return "textArea";
    }
}
