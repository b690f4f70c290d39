package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

/**
 * Member and binder operations the settings screen relies on. It is bound to SettingsView with
 * UserBinderVO data.
 */
public interface BinderSettingsView extends BasePresenter<SettingsView, UserBinderVO> {

    void refreshMembers();

    void clearMembers();

    void addInvitees(InviteesVO invities, boolean allowNotify);

    void removeMember(Member member);

    void inviteMember(Member member);

    void revokeMember(Member member);

    void makeAsDelegate2(Member member, boolean isAdmin);

    void activateMember(Member member);

    void setNameText(String name);

    void showProgress();

    void hideProgress();

    MemberPrivileges getSelectedMembers();

    void showEmptyView();

    /**
     * Callers use this to decide whether member-editing actions are offered.
     */
    boolean canEditMembers();

    void deactivateMember(Member member);

    boolean isMemberProtected(Member member);
}
