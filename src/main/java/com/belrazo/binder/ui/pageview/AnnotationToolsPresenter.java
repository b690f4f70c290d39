/*
 * Presenter contract for annotation tools. It is initialised with an Android Context, drives an
 * AnnotationToolsView and returns the list of available tools.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;

import java.util.List;

public interface AnnotationToolsPresenter extends BasePresenter<AnnotationToolsView, Context> {
    List<AnnotationTool> getAnnotationTools();
}
