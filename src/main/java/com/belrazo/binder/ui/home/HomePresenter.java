/*
 * Lists the actions the home screen asks of its presenter: importing or opening invited binders,
 * accepting or declining binders, downloads, logout, private chats, version checks, meetings and
 * waiting users. Results come back through the HomeView callbacks.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.util.ShareHelper;

import java.util.List;

public interface HomePresenter extends BasePresenter<HomeView, Void>
{
    /**
     * The invite token, sequence and client UUID travel together through the import and accept
     * calls below.
     */
    void importPages(String oriBinderUUID, Board userBinder, String token, String sequence, String clientUuid);

    void downloadFile(String url, String destFileDir, String destFileName, ShareHelper.DownloadListener2 listener);

    void logout(Intent intent);
    void startPrivateChat(Intent intent);

    void checkVersion(String domainUrl, boolean isHttps);
    void acceptAndImport(String viewBinderId, Board userBinder, String viewToken, String sequence, String clientUuid);
    /**
     * Unlike acceptAndImport, this call takes no source binder id, because it opens the user
     * binder rather than importing pages into it.
     */
    void acceptAndOpen(Board userBinder, String viewToken, String sequence, String clientUuid);
    void createChatAndImport(Intent intent, String orginalBinderId, String viewToken, String sequence, String clientUuid);
    void createBinder(Bundle args);

    void showBinderWithArgs(String binderId, Bundle extras);
    void joinOrStartMeet(String topic);
    void declineBinder(Board board);
    void acceptBinder(Board binder);
    void denyWaitingUsers(List<SessionRoster> sessionRosters);
    /**
     * Pairs with downloadFile and stops a download that is still in progress.
     */
    void cancelDownload();
}
