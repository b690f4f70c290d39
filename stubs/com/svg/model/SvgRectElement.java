// Stand-in for the in-house SVG annotation model (not a public library): a rectangle.
package com.svg.model;

import java.util.Map;

public class SvgRectElement extends SvgElement {
    private float x;
    private float y;
    private float width;
    private float height;

    @Override
    public Type getType() {
        return Type.svgRect;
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

    @Override
    String tagName() {
        return "rect";
    }

    @Override
    void readShape(Map<String, String> attrs) {
        x = parseNumber(attrs.get("x"), 0);
        y = parseNumber(attrs.get("y"), 0);
        width = parseNumber(attrs.get("width"), 0);
        height = parseNumber(attrs.get("height"), 0);
    }

    @Override
    void writeShape(StringBuilder out) {
        attr(out, "x", x);
        attr(out, "y", y);
        attr(out, "width", width);
        attr(out, "height", height);
    }
}
