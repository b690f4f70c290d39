/*
 * View contract that receives the list of annotation tools to show as active.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.pageview.annotation.tools.AnnotationTool;

import java.util.List;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<AnnotationTool> tools);
}
