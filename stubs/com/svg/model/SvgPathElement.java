// Stand-in for the in-house SVG annotation model (not a public library): a path, its data read into absolute segments.
package com.svg.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SvgPathElement extends SvgElement {
    private final List<SvgPathSegment> segments = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.svgPath;
    }

    public List<SvgPathSegment> getSegments() {
        return segments;
    }

    @Override
    String tagName() {
        return "path";
    }

    @Override
    void readShape(Map<String, String> attrs) {
        segments.clear();
        String d = attrs.get("d");
        if (d != null) {
            parse(d);
        }
    }

    @Override
    void writeShape(StringBuilder out) {
        StringBuilder d = new StringBuilder();
        for (SvgPathSegment segment : segments) {
            d.append(d.length() > 0 ? " " : "").append(segment.toPathData());
        }
        attr(out, "d", d.toString());
    }

    /**
     * Reads M, L, H, V, Q, C and Z, absolute and relative; other commands end the path. H, V and
     * Z become lines.
     */
    private void parse(String d) {
        List<String> tokens = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[MmLlHhVvQqCcZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?").matcher(d);
        while (m.find()) {
            tokens.add(m.group());
        }
        float x = 0;
        float y = 0;
        float startX = 0;
        float startY = 0;
        char command = 0;
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    segments.add(new SvgPathSegmentLineTo(startX, startY));
                    x = startX;
                    y = startY;
                }
                continue;
            }
            boolean rel = Character.isLowerCase(command);
            float ox = rel ? x : 0;
            float oy = rel ? y : 0;
            int n;
            switch (Character.toUpperCase(command)) {
                case 'M':
                case 'L':
                    n = 2;
                    break;
                case 'H':
                case 'V':
                    n = 1;
                    break;
                case 'Q':
                    n = 4;
                    break;
                case 'C':
                    n = 6;
                    break;
                default:
                    return;
            }
            if (i + n > tokens.size()) {
                return;
            }
            float[] v = new float[n];
            for (int k = 0; k < n; k++) {
                v[k] = Float.parseFloat(tokens.get(i + k));
            }
            i += n;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + v[0];
                    y = oy + v[1];
                    startX = x;
                    startY = y;
                    segments.add(new SvgPathSegmentMoveTo(x, y));
                    // Further pairs after a move are lines.
                    command = rel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + v[0];
                    y = oy + v[1];
                    segments.add(new SvgPathSegmentLineTo(x, y));
                    break;
                case 'H':
                    x = ox + v[0];
                    segments.add(new SvgPathSegmentLineTo(x, y));
                    break;
                case 'V':
                    y = oy + v[0];
                    segments.add(new SvgPathSegmentLineTo(x, y));
                    break;
                case 'Q':
                    segments.add(new SvgPathSegmentCurveToQuadratic(ox + v[0], oy + v[1], ox + v[2], oy + v[3]));
                    x = ox + v[2];
                    y = oy + v[3];
                    break;
                default:
                    segments.add(new SvgPathSegmentCurveToCubic(ox + v[0], oy + v[1], ox + v[2], oy + v[3],
                            ox + v[4], oy + v[5]));
                    x = ox + v[4];
                    y = oy + v[5];
                    break;
            }
        }
    }
}
