// Stand-in for the in-house SVG renderer (not a public library): draws one annotation shape or text onto a canvas; images are not drawn.
package com.vector.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrazo.binder.model.api.Callbacks;
import com.svg.model.SvgEllipseElement;
import com.svg.model.SvgLineElement;
import com.svg.model.SvgPathElement;
import com.svg.model.SvgPathSegment;
import com.svg.model.SvgPathSegmentCurveToCubic;
import com.svg.model.SvgPathSegmentCurveToQuadratic;
import com.svg.model.SvgRectElement;
import com.svg.model.SvgTextElement;
import com.svg.model.SvgTextareaElement;

public class SvgElement {
    private final com.svg.model.SvgElement element;
    private Object layerCallback;
    private String itemId;
    private Callbacks.Callback<Void> loadCallback;

    public SvgElement(com.svg.model.SvgElement element) {
        this.element = element;
    }

    /** Where the element would fetch image resources from; the shapes drawn here need none. */
    public void setLayerCallback(Object layerCallback) {
        this.layerCallback = layerCallback;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /** Told once the element has been drawn with everything it needs. */
    public void setLoadCallback(Callbacks.Callback<Void> loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void draw(Canvas canvas) {
        Paint fill = null;
        if (element.getFillColor() != null) {
            fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(element.getFillColor());
        }
        Paint stroke = null;
        if (element.getStrokeColor() != null && element.getStrokeWidth() > 0) {
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(element.getStrokeColor());
            stroke.setAlpha(element.getStrokeAlpha());
            stroke.setStrokeWidth(element.getStrokeWidth());
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
        }
        switch (element.getType()) {
            case svgRect: {
                SvgRectElement rect = (SvgRectElement) element;
                RectF r = new RectF(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
                drawShape(canvas, fill, stroke, r, false);
                break;
            }
            case svgEllipse: {
                SvgEllipseElement ellipse = (SvgEllipseElement) element;
                RectF r = new RectF(ellipse.getCx() - ellipse.getRx(), ellipse.getCy() - ellipse.getRy(),
                        ellipse.getCx() + ellipse.getRx(), ellipse.getCy() + ellipse.getRy());
                drawShape(canvas, fill, stroke, r, true);
                break;
            }
            case svgLine: {
                SvgLineElement line = (SvgLineElement) element;
                if (stroke != null) {
                    canvas.drawLine(line.getX1(), line.getY1(), line.getX2(), line.getY2(), stroke);
                }
                break;
            }
            case svgPath: {
                Path path = toPath((SvgPathElement) element);
                if (fill != null) {
                    canvas.drawPath(path, fill);
                }
                if (stroke != null) {
                    canvas.drawPath(path, stroke);
                }
                break;
            }
            default:
                drawText(canvas, (SvgTextElement) element, stroke);
                break;
        }
        if (loadCallback != null) {
            loadCallback.onCompleted(null);
        }
    }

    private static void drawShape(Canvas canvas, Paint fill, Paint stroke, RectF r, boolean oval) {
        for (Paint paint : new Paint[] {fill, stroke}) {
            if (paint == null) {
                continue;
            }
            if (oval) {
                canvas.drawOval(r, paint);
            } else {
                canvas.drawRect(r, paint);
            }
        }
    }

    private static Path toPath(SvgPathElement pathElement) {
        Path path = new Path();
        for (SvgPathSegment segment : pathElement.getSegments()) {
            switch (segment.getType()) {
                case moveTo:
                    path.moveTo(segment.getX(), segment.getY());
                    break;
                case lineTo:
                    path.lineTo(segment.getX(), segment.getY());
                    break;
                case curveToQuadratic: {
                    SvgPathSegmentCurveToQuadratic q = (SvgPathSegmentCurveToQuadratic) segment;
                    path.quadTo(q.getX1(), q.getY1(), q.getX(), q.getY());
                    break;
                }
                default: {
                    SvgPathSegmentCurveToCubic c = (SvgPathSegmentCurveToCubic) segment;
                    path.cubicTo(c.getX1(), c.getY1(), c.getX2(), c.getY2(), c.getX(), c.getY());
                    break;
                }
            }
        }
        return path;
    }

    /**
     * One line per text line: a text box has the top of its first line at y, plain text its first
     * baseline. The outline is drawn under the fill.
     */
    private static void drawText(Canvas canvas, SvgTextElement text, Paint stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(text.getFontSize());
        paint.setTypeface(text.getTypeface());
        paint.setColor(text.getTextColor());
        if (stroke != null) {
            stroke.setTextSize(text.getFontSize());
            stroke.setTypeface(text.getTypeface());
        }
        float baseline = text instanceof SvgTextareaElement ? text.getY() - paint.ascent() : text.getY();
        for (String line : text.getText().toString().split("\n", -1)) {
            if (stroke != null) {
                canvas.drawText(line, text.getX(), baseline, stroke);
            }
            canvas.drawText(line, text.getX(), baseline, paint);
            baseline += paint.getFontSpacing();
        }
    }
}
