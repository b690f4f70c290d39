/*
 * Declares the calls a member-profile presenter makes into its screen: showing the contact and the
 * shared binders, progress and error states, and the navigations that follow a chat, meet, call or
 * removal.
 */
package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * A member's profile screen, as {@link MemberProfilePresenter} drives it: the profile and the
 * binders shared with the member, and the chat, meet and call the user starts from there.
 */
public interface MemberProfileView extends BaseView {

    void showProfile(Contact user);

    void showUnits(String content);

    void showVerified(boolean show);

    void onVerificationError(int errorCode);

    void setSharedBinders(List<Board> sharedBinders);

    void openPrivateChat(InviteesVO invitees, Contact user);

    void navigateToPeerMeet(Contact user);

    void navigateToMeet();

    void navigateToCall(Contact peer, String number);

    void navigateBack();

    void showErrorAlert();

    /**
     * Used before a meet without audio; showConnectingProgress is used before audio and phone
     * calls. Either one is ended by hideProgress from BaseView.
     */
    void showStartingProgress();

    void showConnectingProgress();
}
