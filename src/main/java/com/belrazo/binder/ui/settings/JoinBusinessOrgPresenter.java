package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BasePresenter;

/**
 * The presenter to control joining the business org
 */
public interface JoinBusinessOrgPresenter extends BasePresenter<JoinBusinessOrgView, Void> {
    /**
     * An empty orgId is only logged, and no callback reaches the view.
     */
    void joinOrg(String orgId);

    void declineOrg(String orgId);
}
