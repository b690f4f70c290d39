// Stand-in for the in-house SVG annotation model (not a public library): a text annotation; its fill is the text colour, its stroke the outline.
package com.svg.model;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.Map;

public class SvgTextElement extends SvgElement {
    private float x;
    private float y;
    private float width;
    private float height;
    private float fontSize;
    private String fontFamily;
    private boolean bold;
    private boolean italic;
    private String text = "";

    @Override
    public Type getType() {
        return Type.svgText;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The fill as the text colour, black when there is none. */
    public int getTextColor() {
        return getFillColor() != null ? getFillColor() : Color.BLACK;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Typeface getTypeface() {
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        return Typeface.create(fontFamily, style);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The bottom edge, rounded up to whole pixels. */
    public int getBottom() {
        return (int) Math.ceil(y + height);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    String tagName() {
        return "text";
    }

    @Override
    void readShape(Map<String, String> attrs) {
        x = parseNumber(attrs.get("x"), 0);
        y = parseNumber(attrs.get("y"), 0);
        width = parseNumber(attrs.get("width"), 0);
        height = parseNumber(attrs.get("height"), 0);
        fontSize = parseNumber(attrs.get("font-size"), 16);
        fontFamily = attrs.get("font-family");
        bold = "bold".equals(attrs.get("font-weight"));
        italic = "italic".equals(attrs.get("font-style"));
        setText(attrs.get(""));
    }

    @Override
    void writeShape(StringBuilder out) {
        attr(out, "x", x);
        attr(out, "y", y);
        if (width > 0 || height > 0) {
            attr(out, "width", width);
            attr(out, "height", height);
        }
        attr(out, "font-size", fontSize);
        if (fontFamily != null) {
            attr(out, "font-family", fontFamily);
        }
        if (bold) {
            attr(out, "font-weight", "bold");
        }
        if (italic) {
            attr(out, "font-style", "italic");
        }
    }

    @Override
    String content() {
        return text;
    }
}
