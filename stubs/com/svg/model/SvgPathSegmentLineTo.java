// Stand-in for the in-house SVG annotation model (not a public library): a path line to (x, y).
package com.svg.model;

public class SvgPathSegmentLineTo extends SvgPathSegment {

    public SvgPathSegmentLineTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.lineTo;
    }

    @Override
    String toPathData() {
        return "L " + SvgElement.number(getX()) + " " + SvgElement.number(getY());
    }
}
