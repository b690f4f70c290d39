/*
 * Presenter contract for the tools screen: besides attach and detach, it initialises the model and
 * saves a tool selection.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import com.belrazo.binder.ui.base.BasePresenter;

import java.util.List;

/**
 * Presenter class for Annotation Tools
 *
 */
public interface ToolsPresenter extends BasePresenter<ToolsView, Context> {

    void initModel(Context context);


    void saveTools(List<AnnotationTool> tools);
}
