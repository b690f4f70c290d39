/*
 * Presenter contract for global search: loading one binder's content for search, and inviting a
 * user.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

public interface GlobalSearchPresenter extends BasePresenter<GlobalSearchView, Void> {
    void loadBinderContent(Board binder);
    void inviteUser(String email, String userId);
}
