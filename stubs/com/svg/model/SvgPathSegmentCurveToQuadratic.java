// Stand-in for the in-house SVG annotation model (not a public library): a quadratic curve through control point (x1, y1) to (x, y).
package com.svg.model;

public class SvgPathSegmentCurveToQuadratic extends SvgPathSegment {
    private final float x1;
    private final float y1;

    public SvgPathSegmentCurveToQuadratic(float x1, float y1, float x, float y) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public Type getType() {
        return Type.curveToQuadratic;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    @Override
    String toPathData() {
        return "Q " + SvgElement.number(x1) + " " + SvgElement.number(y1) + " "
                + SvgElement.number(getX()) + " " + SvgElement.number(getY());
    }
}
