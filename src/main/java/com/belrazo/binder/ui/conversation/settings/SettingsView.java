/*
 * The view callbacks that ConversationSettingsPresenter drives. It calls them only after checking
 * that mView is non-null, since they may fire from async callbacks after detach.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SettingsView extends BaseView {

    void showError(int errorCode, String message);

    void showCategory(BoardCategory category);

    void confirmDeleteBinder(Board2 binder);

    void showBinderInfoWithFlag(Board2 binder, boolean show);

    void showBinderEmail(String email);

    /**
     * The presenter passes interactor.canWrite() as the second argument, both here and for
     * showBotMembers.
     */
    void showBinderMembers(List<Member> members, boolean subscribed);

    void onUserBinderUpdated(Board userBinder);

    void updateBinderInfo(Board2 binder);

    void showBotMembers(List<Member> members, boolean subscribed);

    /**
     * The presenter only ever passes false, after the bot fetch returns nothing or fails.
     */
    void showOwnerDelegate(boolean hide);

    void onBinderDeleted();

    void showUserBinderName(Board userBinder);

    void showBinderName(String name);

    void clearMembers();

    void showCoverPath(String path);

    void onBinderDuplicated();

    void showNoMemberWarning();

    void showOwnerDelegateOff();

    void showOwnerDelegateOn();

    void showPrivileges();

    void showEmailHidden();
}
