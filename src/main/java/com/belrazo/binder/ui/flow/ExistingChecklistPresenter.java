/*
 * Contract for the presenter behind the existing-checklist screen, adding template selection to
 * the base presenter over a Flow.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.base.BasePresenter;

/*
 *  Presenter interface of exist checklist.
 *  @see com.belrazo.binder.ui.flow.ExistingChecklistPresenterImpl
 *  @see com.belrazo.binder.ui.flow.ExistingChecklistView
 */
public interface ExistingChecklistPresenter extends BasePresenter<ExistingChecklistView, Flow> {
    /**
     * Receives the template the user tapped.
     */
    void selectTemplate(Checklist template);
}
