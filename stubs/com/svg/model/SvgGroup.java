// Stand-in for the in-house SVG annotation model (not a public library): the elements read from one SVG tag, in document order.
package com.svg.model;

import java.util.ArrayList;
import java.util.List;

public class SvgGroup {
    private final List<SvgElement> elements = new ArrayList<>();

    public List<SvgElement> getElements() {
        return elements;
    }
}
