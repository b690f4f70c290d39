// Stand-in for the in-house SVG annotation model (not a public library): base of the parsed shapes; each writes itself back as an SVG tag.
package com.svg.model;

import android.graphics.Color;

import java.util.Locale;
import java.util.Map;

public abstract class SvgElement {

    public enum Type {
        svgRect, svgEllipse, svgLine, svgPath, svgText
    }

    private String id;
    private int elementType;
    private Integer strokeColor;
    private int strokeAlpha = 0xff;
    private float strokeWidth;
    private Integer fillColor;
    private int fillAlpha = 0xff;

    public abstract Type getType();

    abstract String tagName();

    /** Reads the attributes of this element's own shape. */
    abstract void readShape(Map<String, String> attrs);

    abstract void writeShape(StringBuilder out);

    /** Text content between the tags, or null for an empty element. */
    String content() {
        return null;
    }

    public String getId() {
        return id;
    }

    /** The annotation type of the element, which is kept outside the SVG tag. */
    public int getElementType() {
        return elementType;
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }

    /** The opaque stroke colour, or null when the element has no stroke. */
    public Integer getStrokeColor() {
        return strokeColor;
    }

    /** The stroke's opacity, 0 to 255. */
    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /** The opaque fill colour, or null when the element has no fill. */
    public Integer getFillColor() {
        return fillColor;
    }

    /**
     * A new element for an SVG tag name and its attributes (text content under the key ""), or
     * null for a tag name that is not modelled.
     */
    public static SvgElement fromTag(String name, Map<String, String> attrs) {
        SvgElement element;
        switch (name) {
            case "rect":
                element = new SvgRectElement();
                break;
            case "ellipse":
            case "circle":
                element = new SvgEllipseElement();
                break;
            case "line":
                element = new SvgLineElement();
                break;
            case "path":
                element = new SvgPathElement();
                break;
            case "text":
                element = new SvgTextElement();
                break;
            case "textArea":
            case "textarea":
                element = new SvgTextareaElement();
                break;
            default:
                return null;
        }
        element.read(attrs);
        return element;
    }

    void read(Map<String, String> attrs) {
        id = attrs.get("id");
        strokeColor = parseColor(attrs.get("stroke"));
        strokeAlpha = parseOpacity(attrs.get("stroke-opacity"), attrs.get("opacity"));
        strokeWidth = parseNumber(attrs.get("stroke-width"), strokeColor != null ? 1 : 0);
        fillColor = parseColor(attrs.get("fill"));
        fillAlpha = parseOpacity(attrs.get("fill-opacity"), attrs.get("opacity"));
        readShape(attrs);
    }

    /** The element as an SVG tag, e.g. {@code <rect id="r1" x="1" y="2" width="3" height="4" stroke="#ff0000"/>}. */
    public String toSvg() {
        StringBuilder out = new StringBuilder("<").append(tagName());
        if (id != null) {
            attr(out, "id", id);
        }
        writeShape(out);
        if (strokeColor != null) {
            attr(out, "stroke", colorString(strokeColor));
            attr(out, "stroke-width", strokeWidth);
            if (strokeAlpha != 0xff) {
                attr(out, "stroke-opacity", strokeAlpha / 255f);
            }
        }
        attr(out, "fill", fillColor != null ? colorString(fillColor) : "none");
        if (fillColor != null && fillAlpha != 0xff) {
            attr(out, "fill-opacity", fillAlpha / 255f);
        }
        String content = content();
        if (content == null) {
            return out.append("/>").toString();
        }
        return out.append('>').append(escape(content)).append("</").append(tagName()).append('>').toString();
    }

    static void attr(StringBuilder out, String name, String value) {
        out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    static void attr(StringBuilder out, String name, float value) {
        attr(out, name, number(value));
    }

    static String number(float value) {
        if (value == (long) value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.US, "%s", value);
    }

    static float parseNumber(String value, float fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String v = value.trim();
        if (v.endsWith("px")) {
            v = v.substring(0, v.length() - 2);
        }
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** An opaque colour; null for "none", a missing value or one that is not a colour. */
    static Integer parseColor(String value) {
        if (value == null || value.trim().isEmpty() || "none".equals(value.trim())) {
            return null;
        }
        String v = value.trim();
        try {
            if (v.startsWith("rgb(") && v.endsWith(")")) {
                String[] parts = v.substring(4, v.length() - 1).split(",");
                return Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            if (v.length() == 4 && v.charAt(0) == '#') {
                v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
            }
            return Color.parseColor(v) | 0xff000000;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int parseOpacity(String value, String groupValue) {
        float opacity = Math.max(0, Math.min(1, parseNumber(value, 1) * parseNumber(groupValue, 1)));
        return Math.round(opacity * 255);
    }

    static String colorString(int rgb) {
        return String.format("#%06x", rgb & 0xffffff);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
