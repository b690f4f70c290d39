// Stand-in for the in-house SVG annotation model (not a public library): a straight line.
package com.svg.model;

import java.util.Map;

public class SvgLineElement extends SvgElement {
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    @Override
    public Type getType() {
        return Type.svgLine;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    @Override
    String tagName() {
        return "line";
    }

    @Override
    void readShape(Map<String, String> attrs) {
        x1 = parseNumber(attrs.get("x1"), 0);
        y1 = parseNumber(attrs.get("y1"), 0);
        x2 = parseNumber(attrs.get("x2"), 0);
        y2 = parseNumber(attrs.get("y2"), 0);
    }

    @Override
    void writeShape(StringBuilder out) {
        attr(out, "x1", x1);
        attr(out, "y1", y1);
        attr(out, "x2", x2);
        attr(out, "y2", y2);
    }
}
