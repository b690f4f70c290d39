/*
 * A single-method callback that names, by id, the element a tap selected.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.callback;

/**
 * Hears a tap that selects an annotation element.
 */
public interface SelectCallback {
    void onElementSelected(String elementId);
}
