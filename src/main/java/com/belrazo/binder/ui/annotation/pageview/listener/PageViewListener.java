/*
 * Each notification comes in a single-element and a list form, and each is tagged with an int
 * element type.
 */
package com.belrazo.binder.ui.annotation.pageview.listener;

import com.svg.model.SvgElement;

import java.util.List;

/**
 * Hears changes to the annotation elements of a page, before and after each change.
 */
public interface PageViewListener {
    void onElementBeforeChange(int type, SvgElement oldElement);

    void onElementsBeforeChange(int type, List<SvgElement> oldElements);

    void onElementAfterChange(int type, SvgElement newElement);

    void onElementsAfterChange(int type, List<SvgElement> newElements);
}
