// Stand-in for the in-house SVG annotation model (not a public library): one absolute step of a path, ending at (x, y).
package com.svg.model;

public abstract class SvgPathSegment {

    public enum Type {
        moveTo, lineTo, curveToQuadratic, curveToCubic
    }

    private final float x;
    private final float y;

    SvgPathSegment(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public abstract Type getType();

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** The segment in path data, e.g. "L 10 20". */
    abstract String toPathData();
}
