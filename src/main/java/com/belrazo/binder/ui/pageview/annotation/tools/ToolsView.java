/*
 * View side of the tools screen, which receives the tool list to display.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * Dispatch Event/Action from View
 *
 */
public interface ToolsView extends BaseView {

    void showTools(List<AnnotationTool> tools);
}
