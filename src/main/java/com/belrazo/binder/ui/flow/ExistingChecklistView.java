package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 *   View interface for exist checklist
 *   @see com.belrazo.binder.ui.flow.ExistingChecklistFragment
 */
public interface ExistingChecklistView extends BaseView {
    /**
     * Replaces the displayed list with the given templates.
     */
    void showTemplates(List<Checklist> templates);
}
