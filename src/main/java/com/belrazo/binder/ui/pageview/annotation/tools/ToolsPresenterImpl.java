/*
 * Connects the tools screen to an AnnotationToolManagerImpl model: initModel creates and
 * initialises it, attachView reads the tool list and pushes it to the view at once, and saveTools
 * forwards a selection.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import java.util.List;

/**
 * Presenter class for Annotation Tools Page
 *
 */
public class ToolsPresenterImpl implements ToolsPresenter {

    private final static String TAG = ToolsPresenterImpl.class.getSimpleName();

    private ToolsView view;
    private ToolsModel model;

    @Override
    public void initModel(Context context) {
        model = new AnnotationToolManagerImpl();
        model.init(context);
    }

    @Override
    public void release() {
    }

    /**
     * initModel has to run first, since model is dereferenced here without a check.
     */
    @Override
    public void attachView(ToolsView view) {
        this.view = view;
        List<AnnotationTool> tools = model.getTools();
        this.view.showTools(tools);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void saveTools(List<AnnotationTool> tools) {
        if (model != null) {
            model.saveTools(tools);
        }
    }
}
