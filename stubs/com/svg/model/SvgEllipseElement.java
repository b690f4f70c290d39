// Stand-in for the in-house SVG annotation model (not a public library): an ellipse (a circle is read as one).
package com.svg.model;

import java.util.Map;

public class SvgEllipseElement extends SvgElement {
    private float cx;
    private float cy;
    private float rx;
    private float ry;

    @Override
    public Type getType() {
        return Type.svgEllipse;
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    @Override
    String tagName() {
        return "ellipse";
    }

    @Override
    void readShape(Map<String, String> attrs) {
        cx = parseNumber(attrs.get("cx"), 0);
        cy = parseNumber(attrs.get("cy"), 0);
        float r = parseNumber(attrs.get("r"), 0);
        rx = parseNumber(attrs.get("rx"), r);
        ry = parseNumber(attrs.get("ry"), r);
    }

    @Override
    void writeShape(StringBuilder out) {
        attr(out, "cx", cx);
        attr(out, "cy", cy);
        attr(out, "rx", rx);
        attr(out, "ry", ry);
    }
}
