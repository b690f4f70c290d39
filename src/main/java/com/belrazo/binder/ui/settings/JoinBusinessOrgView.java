/*
 * Screen actions the join presenter triggers: open email verification or close.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.ui.base.BaseView;

public interface JoinBusinessOrgView extends BaseView {
    void navigateToEmailVerification();

    void close();
}
