/*
 * Contract for the binder settings presenter, bound through BasePresenter to a SettingsView and a
 * UserBinderVO. It covers deleting or leaving a binder, inviting and managing members and their
 * roles, copying, opening email, loading data and queries on privileges and invite limits. The
 * settings fragments call it to turn user actions into binder operations.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

public interface BinderSettingsView extends BasePresenter<SettingsView, UserBinderVO> {

    void deleteOrLeaveBinder();

    void handleAdd();

    void addInvitees(InviteesVO invities, boolean allowNotify);

    void removeMember(Member member);

    void reinviteMember(Member member);

    void transferOwner(Member member);

    void setOwnerDelegate(Member member, boolean isAdmin);

    void changeToEditor(Member member);

    void copyBinder(String name);

    void openBinderEmail();

    void removeBinder();

    MemberPrivileges getPrivileges();

    void loadData();

    /**
     * Callers use this to decide whether inviting members is restricted.
     */
    boolean isInviteRestricted();

    void changeToViewer(Member member);

    boolean interceptProfileClick(Member member);
}
