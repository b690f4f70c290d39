/*
 * Declares what the meet UI asks of its presenter over a MeetView. This covers starting, joining,
 * leaving and ending the session, and sharing files, photos, video, web pages, web notes,
 * whiteboards and the screen. It also covers audio and VoIP, camera and video, moderation such as
 * muting, locking and removing participants, and recording. The boolean queries let the UI decide
 * which controls to show. Operations whose outcome arrives later take an ActionCallback<Void> in
 * place of a return value.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.session.SessionCore;

import java.util.List;

/**
 * The interface to control the Meet session.
 */
public interface MeetController<T> extends BasePresenter<MeetView, Void> {

    void stopSharing(boolean screenShare);

    boolean isMeetActive();

    boolean isVideoEnabled();

    void setLayoutMode(int layoutMode);

    void shareAgentFile(Device device, FileEntry entry);

    void setImageOptions(ImageSizeUtils.Options options, String value);

    void handleImageResult(ImageSizeUtils.Result result);

    /**
     * The outcome is reported through the callback, since the method returns nothing.
     */
    void startMeet(ActionCallback<Void> callback);

    void setTitle(String title);

    void setNameAndAvatar(String name, String url);

    void shareBinderFiles(String binderId, List<BinderFile> files);

    void setSharing(boolean start);

    boolean isFileSharing();

    void resetState();

    void stopMeet(ActionCallback<Void> callback);

    void removeParticipant(final String idToRemove);

    void updateAvatar(String userId, String thumbUrl);

    void setCameraOn(final boolean bOn);

    void leaveMeet();

    void setLocalVideo(final boolean show);

    void showError(String errMsg);

    boolean hasVideo();

    boolean isMeetLocked();

    void resumeVideo();

    void setSpeakerOn(final boolean on);

    void showMenu();

    SessionRoster getMyRoster();

    void refreshUi();

    boolean canControl();

    boolean isScreenSharing();

    void hideControls();

    void showControls();

    boolean isHost();

    boolean isRecordingActive();

    void switchCamera();

    /**
     * Returns the SDK's RecordState value, while isRecordingActive gives only a boolean.
     */
    SessionCore.RecordState getRecordingStatus();

    void pauseVideo();

    void startTimer();

    void stopTimer();

    void onMeetJoined();

    void onMeetLeft();

    boolean isAudioConnected();

    void showLoading();

    boolean canSaveMeet();

    boolean hasCamera();

    boolean isAudioEnabled();

    boolean isAutoJoinEnabled();

    boolean isSessionActive();

    boolean isSharingEnabled();

    boolean isSharingPresenter();

    boolean isVideoCall();

    void createWhiteboard(String name);

    void shareFile(String filePath);

    void sharePhoto(ImageSizeUtils.PhotoInfo photoInfo, String captureUri);

    void shareVideo(ImageSizeUtils.ProcessDataInfo processDataInfo);

    void shareWebPage(String url, String fileName);

    void shareWebNote(String url, String fileName);

    void startScreenShare();

    /**
     * Stopping another participant's screen or file share reports its result through the given
     * callback.
     */
    void stopOthersScreenShare(ActionCallback<Void> callback);

    void stopOthersFileShare(ActionCallback<Void> callback);

    void startRecording();

    void stopRecording();

    void startVideo(int cameraId);

    void stopVideo();

    void setVideoOn(boolean on);

    /**
     * The muted flag is passed when joining, and muteSelf and unmuteSelf change the state
     * afterwards.
     */
    void joinVoip(boolean muted);

    void setAutoJoin(boolean autoJoin);

    void leaveAudio();

    void muteSelf();

    void unmuteSelf();

    void muteAll();

    void lockMeet();

    void unlockMeet();

    /**
     * The digits are passed as a single String.
     */
    void sendDtmf(String digits);

    void endCall();

    void endMeet();

    void onViewResumed();

    void onChatShown();

    void onAddFileStarted();

}
