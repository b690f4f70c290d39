// Stand-in for the in-house SVG renderer (not a public library): the drawable elements of one SVG tag.
package com.vector.svg;

import java.util.ArrayList;
import java.util.List;

public class SvgImage {
    private final List<SvgElement> elements = new ArrayList<>();

    public List<SvgElement> getElements() {
        return elements;
    }
}
