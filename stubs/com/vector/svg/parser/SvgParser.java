// Stand-in for the in-house SVG renderer (not a public library): reads an SVG tag into drawable elements.
package com.vector.svg.parser;

import com.svg.model.parser.SvgTagParser;
import com.vector.svg.SvgElement;
import com.vector.svg.SvgImage;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SvgParser {
    private SvgParser() {
    }

    public static SvgImage parse(String svgTag) throws XmlPullParserException, IOException {
        SvgImage image = new SvgImage();
        for (com.svg.model.SvgElement element : SvgTagParser.parse(svgTag).getElements()) {
            image.getElements().add(new SvgElement(element));
        }
        return image;
    }
}
