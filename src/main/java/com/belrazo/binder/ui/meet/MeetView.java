/*
 * Callbacks the meet presenter drives on its screen. They cover session changes such as leaving,
 * ending, host and presenter changes, and sharing, screen share, audio and video state. Failures
 * arrive as an integer code with a message, and errors as MeetError objects. The interface also
 * covers annotation context menus, undo/redo and chat counts, plus requests for UI actions such as
 * picking an image or showing participants. It extends Stopwatch.ProgressListener, so the same
 * view also gets timer progress.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.util.Stopwatch;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.sdk2.meet.model.CallState;

/**
 * The interface for the Meet View.
 */
public interface MeetView extends BaseView, Stopwatch.ProgressListener {

    void showMeetControlPanel();

    void onSharingResumed();

    void  onMeetLeft();

    void onHostAssigned();

    void onMeetEnded();

    /**
     * Failure callbacks in this interface pass an integer code together with a message string.
     */
    void onLeaveMeetFailed(int code, final String message);

    /**
     * area gives the menu's target rectangle, and currentAnnotationInfo describes the annotation
     * it applies to.
     */
    void showSelectContextMenu(RectF area, AnnotationInfo currentAnnotationInfo, boolean blackAnno);

    void onPresenterChanged(final SessionRoster meetEntity);

    void setRecordingStatus(MeetErrorSource.RecordingStatus meetStatus);


    void onMeetError(MeetError error);

    void onAddBubbleTag(final Object data);

    void setCalleeAvatar(final String path, final String name);

    void onTelephonyEnabled(final boolean bEnabled);

    /**
     * frame positions the indicator when show is true.
     */
    void showBubblePlayIndicator(final boolean show, final RectF frame);

    void setUndoRedoEnabled(final boolean isUndoEnabled, boolean isRedoEnabled);

    /**
     * Implementations may reject the count with MeetException, which callers must handle.
     */
    void setUnreadChatCount(int count) throws MeetException;

    /**
     * A member class of an interface is implicitly public and static. It extends Exception, so it
     * is checked, and callers of setUnreadChatCount must catch or declare it.
     */
    class MeetException extends Exception {
        public MeetException() {}

        public MeetException(String detailMessage) {
            super(detailMessage);
        }
    }

    void onVideoFailed(final int code, final String message);

    void setAudioButtonStatus(SessionRoster meetEntity);

    void showMeetError(MeetError error);

    void onCallStateChanged(CallState state);

    void onEditBubbleTag(final Object data);



    void onConferenceEnabled(boolean bEnable);

    void onSharingFailed(int errorCode, final String errorMsg);

    void setMeetLink(final String shortMeetUrl);

    void setSharingEnabled(boolean enabled);

    void switchPanel(int panelID);

    void onVideoJoined();

    void onShareFileFailed(int errorCode, final String errorMsg);

    void updateCallId(final String callId);

    void onSpeakerChanged(boolean bRouted);

    void showMessage(final int resId);

    void onVideoLeft();

    void onSaveFailed(int errorCode, final String errorMsg);

    void setCalleeName(final String name);

    /**
     * assignedToMe tells the view whether the presenter role went to the local user.
     */
    void onPresenterAssigned(boolean assignedToMe);

    void hideSelectContextMenu();

    void setSharingSelected(boolean localOn);

    void onMyVideoStarted();

    void setLockIndicatorVisible(boolean show);

    void onMyVideoStopped();

    /**
     * The flag gives the new host state to the view.
     */
    void onHostChanged(boolean host);

    void onScreenShareStarted();

    void onScreenShareEnded();

    void onFileShareStarted();

    void onFileShareEnded();

    void showVoiceProgress();

    void hideVoiceProgress();

    void pickImage();

    void showParticipants();

    void pickSignature();

    void switchToFloatingView();

    void onUseVoipClicked();
    void onDialInClicked();

    void onPreviewNotAvailable();

    void onSaveSucceeded();
}
