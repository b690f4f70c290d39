// Stand-in for the in-house SVG annotation model (not a public library): the elements read from one SVG tag, in document order.
package com.svg.model;

import java.util.ArrayList;
import java.util.List;

public class SvgGroup {
    private final List<SvgElement> elements = new ArrayList<>();

    public List<SvgElement> getElements() {
        return elements;
    }

    /** The elements written back as one SVG tag, wrapped in a g element when there are several. */
    public String toSvg() {
        if (elements.size() == 1) {
            return elements.get(0).toSvg();
        }
        StringBuilder out = new StringBuilder("<g>");
        for (SvgElement element : elements) {
            out.append(element.toSvg());
        }
        return out.append("</g>").toString();
    }
}
