package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.util.ShareHelper;

import java.util.List;

/**
 * Presenter contract for the home screen. HomeView is the view it drives, and Void is the second
 * BasePresenter type argument. Calls take binder ids, boards, intents or bundles and hand the
 * resulting screens to the view.
 */
public interface HomePresenter extends BasePresenter<HomeView, Void>
{
    void importPages(String binderId, Board binder, String type, String chatId, String seId);

    void downloadFile(String chatId, String binderId, String name, ShareHelper.DownloadListener2 listener);

    void logout(Intent intent);
    void startPrivateChat(Intent intent);

    void checkVersion(String binderId, boolean isUpdate);
    void acceptAndImport(String text, Board binder, String type, String seId, String chatId);
    void acceptAndOpen(Board binder, String binderName, String type, String seId);
    void createChatAndImport(Intent intent, String self_invite_token, String type, String seId, String chatId);
    void createBinder(Bundle args);

    void showBinderWithArgs(String extra, Bundle args);
    void joinOrStartMeet(String extra);
    void declineBinder(Board board);
    void acceptBinder(Board binder);
    void denyWaitingUsers(List<SessionRoster> binders);
    void cancelDownload();
}
