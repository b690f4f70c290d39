/*
 * Pairs the read-only profile screen, which shows the user, the org title line and units, with a
 * presenter that adds nothing to BasePresenter.
 */
package com.belrazo.binder.ui.settings;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.base.BaseView;

public interface MyProfileContract {
    interface MyProfileView extends BaseView {
        void showUser(OrgUser user);

        void showOrgTitle(Contact user);

        void showUnits(String units);
    }

    interface MyProfilePresenter extends BasePresenter<MyProfileView, Void> {

    }
}
