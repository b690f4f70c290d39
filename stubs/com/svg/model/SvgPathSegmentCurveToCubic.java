// Stand-in for the in-house SVG annotation model (not a public library): a cubic curve through (x1, y1) and (x2, y2) to (x, y).
package com.svg.model;

public class SvgPathSegmentCurveToCubic extends SvgPathSegment {
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;

    public SvgPathSegmentCurveToCubic(float x1, float y1, float x2, float y2, float x, float y) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public Type getType() {
        return Type.curveToCubic;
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
    String toPathData() {
        return "C " + SvgElement.number(x1) + " " + SvgElement.number(y1) + " " + SvgElement.number(x2) + " "
                + SvgElement.number(y2) + " " + SvgElement.number(getX()) + " " + SvgElement.number(getY());
    }
}
