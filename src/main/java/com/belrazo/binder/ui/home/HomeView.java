/*
 * Callbacks the home presenter uses to update the screen: progress, the upgrade prompt, badges,
 * calls, profile and contact updates, binder invitations and joins, confirmation dialogs, logout
 * and errors. The confirm and invitation calls receive a Bundle describing the binder action in
 * question.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

public interface HomeView extends BaseView
{
    void hideProgress();
    void showProgress();
    /**
     * Receives meeting rosters that the presenter can later reject through denyWaitingUsers.
     */
    void updateWaitingUsers(List<SessionRoster> sessionRosters);
    void hideUpgradeView();

    void showUpgradeView();

    void onInvitationExpired();
    void showHighlightsBadge(boolean show);

    void updateBadgeCount(int count);
    void showCall(Call call);
    void showIncomingCall(Call call);
    /**
     * Carries the version name and package file name found by checkVersion.
     */
    void onNewVersionAvailable(String versionName, String apkName);
    void onUserContactSelected(Contact contact);
    void updateMyProfile(Contact contact);
    void onBinderFileOpen(Board2 binder, BinderFile messageFile);
    void onBinderJoin(Board binder);
    void onBinderInvite(Board binder);
    void onBinderJoined(Board binder);
    void onLoggedOut(Intent intent);
    void openBinder(Board binder, Bundle args);
    void showAddFileConfirm(Bundle args);
    void showStartConversationConfirm(Bundle args);
    /**
     * The Open variant corresponds to acceptAndOpen, and the plain one to acceptAndImport.
     */
    void showAcceptBinderConfirm(Bundle args);
    void showAcceptBinderOpenConfirm(Bundle args);
    void onInvitationInvalid(Bundle args);
    void showErrorMessage(String message);
}
