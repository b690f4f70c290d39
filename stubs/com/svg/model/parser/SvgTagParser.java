// Stand-in for the in-house SVG annotation model (not a public library): reads an annotation's SVG tag into model elements.
package com.svg.model.parser;

import android.util.Xml;

import com.svg.model.SvgElement;
import com.svg.model.SvgGroup;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class SvgTagParser {
    private static final java.util.Set<String> INHERITED = new java.util.HashSet<>(java.util.Arrays.asList("stroke",
            "stroke-width", "stroke-opacity", "fill", "fill-opacity", "opacity", "font-size", "font-family",
            "font-weight", "font-style"));
    private SvgTagParser() {
    }

    /**
     * Reads rect, ellipse, circle, line, path, text and textArea elements at any depth; svg and g
     * wrappers and other elements are passed over. Attributes of enclosing g elements apply to the
     * elements inside unless they set their own.
     */
    public static SvgGroup parse(String svgTag) throws XmlPullParserException, IOException {
        SvgGroup group = new SvgGroup();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(svgTag));
        java.util.ArrayDeque<Map<String, String>> inherited = new java.util.ArrayDeque<>();
        inherited.push(new HashMap<String, String>());
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && ("g".equals(parser.getName()) || "svg".equals(parser.getName()))) {
                inherited.pop();
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            Map<String, String> attrs = new HashMap<>(inherited.peek());
            attrs.remove("id");
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            if ("g".equals(name) || "svg".equals(name)) {
                attrs.keySet().retainAll(INHERITED);
                inherited.push(attrs);
                continue;
            }
            if ("text".equals(name) || "textArea".equals(name) || "textarea".equals(name)) {
                attrs.put("", readText(parser));
            }
            SvgElement element = SvgElement.fromTag(name, attrs);
            if (element != null) {
                group.getElements().add(element);
            }
        }
        return group;
    }

    /** The text inside the current element; tbreak elements become line breaks. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
                if ("tbreak".equals(parser.getName())) {
                    text.append('\n');
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString();
    }
}
