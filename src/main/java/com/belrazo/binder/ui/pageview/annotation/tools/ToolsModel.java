/*
 * Contract for the source of annotation tools: initialise with a context, fetch the tool list,
 * save a chosen list, or reset.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.content.Context;

import com.belrazo.binder.model.api.Callbacks;

import java.util.List;

/**
 * <p>
 * ToolsModel Interface.
 * </p>
 *
 */
public interface ToolsModel extends Callbacks {

    void init(Context context);

    List<AnnotationTool> getTools();

    void saveTools(List<AnnotationTool> tools);

    void reset();
}
