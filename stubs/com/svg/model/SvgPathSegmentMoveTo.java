// Stand-in for the in-house SVG annotation model (not a public library): a path move to (x, y).
package com.svg.model;

public class SvgPathSegmentMoveTo extends SvgPathSegment {

    public SvgPathSegmentMoveTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.moveTo;
    }

    @Override
    String toPathData() {
        return "M " + SvgElement.number(getX()) + " " + SvgElement.number(getY());
    }
}
