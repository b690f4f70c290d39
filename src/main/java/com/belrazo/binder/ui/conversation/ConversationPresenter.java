/*
 * Declares the presenter behind ChatView for one Board. initialize takes the binder and attachView
 * the screen. The create and upload methods add photos, videos, files and locations to a Folder2,
 * and the invite, call and meet methods act on the binder's members. The canShow and isChatEnabled
 * queries answer which actions the screen may offer.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.image.ImageSizeUtils;

import java.util.List;

/**
 * Presenter of the conversation screen: loads the binder, adds files to it, invites people and
 * starts calls and meets in it.
 */
public interface ConversationPresenter extends BasePresenter<ChatView, Board> {

    void initialize(Board binder);

    void attachView(ChatView view);

    void createFile(Folder2 folder, int width, int height, String fileName);

    void uploadResourceFile(Folder2 folder, String filePath, String fileName);

    void createVideo(ImageSizeUtils.ProcessDataInfo processedData, Folder2 folder);

    void createPhoto(ImageSizeUtils.PhotoInfo photoInfo, Folder2 folder);

    void createImageWithGroup(List<ImageSizeUtils.PhotoInfo> photos, Folder2 folder);

    void createLocationFile(ImageSizeUtils.PhotoInfo photoInfo, Folder2 folder, String place);

    /**
     * @return true when the host app took over adding more files
     */
    boolean openMoreFiles(Context context, Folder2 destFolder);

    boolean isChatEnabled();

    void inviteMembers(InviteesVO invitees);

    void inviteByPhone(String phoneNumber);

    void startAudioCall();

    void refreshMembers();

    void startScheduledMeet(Board meet);

    void joinMeet(Board meet);

    /**
     * Finds the entity of the type ("flow", "todo", "feed", "page") with this sequence and shows
     * it.
     */
    void fetchEntityBySequence(String type, long sequence);

    boolean canShowAddFile();

    boolean canShowMeetNow();

    boolean canShowScheduleMeet();
}
