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

    void refreshState();

    void updateControls();

    void  onConnectionLost();

    void onMeetReady();

    void onMeetEnded();

    void showErrorCode(int code, final String message);

    void showAnnotation(RectF area, AnnotationInfo currentAnnotationInfo, boolean blackAnno);

    void showMeetEntity(final SessionRoster meetEntity);

    void onMeetStatus(MeetErrorSource.RecordingStatus meetStatus);


    void onParticipantChanged(MeetError error);

    void onDataUpdated(final Object data);

    void showMessage(final String title, final String message);

    void setMicEnabled(final boolean bEnabled);

    void setAnnotationArea(final boolean b, final RectF rectF);

    void setControlsVisible(final boolean bVisible, boolean toggle);

    /**
     * Implementations may reject the position with MeetException, which callers must handle.
     */
    void selectParticipant(int pos) throws MeetException;

    /**
     * Checked exception nested in the interface, so it is implicitly public and static and needs
     * no outer instance.
     */
    class MeetException extends Exception {
        public MeetException() {}

        public MeetException(String detailMessage) {
            super(detailMessage);
        }
    }

    void showWarning(final int code, final String message);

    void updateMeetEntity(SessionRoster meetEntity);

    void onParticipantRemoved(MeetError error);

    void onMeetModelChanged(CallState state);

    void onDataRemoved(final Object data);



    void setCameraEnabled(boolean bEnable);

    void showToast(int toastType, final String message);

    void showTitle(final String title);

    void setScreenShareEnabled(boolean bActive);

    void onPageChanged(int pageType);

    void onBackPressed();

    void showDialog(int dialogType, final String url);

    void showSubtitle(final String subTitle);

    void setAudioRouted(boolean bRouted);

    void onPageSelected(final int selectType);

    void onRefresh();

    void showStatusMessage(int statusCode, final String message);

    void showNameLabel(final String label);

    void setRecordingEnabled(boolean bEnabled);

    void onLayoutReset();

    void setFullscreen(boolean bFullscreen);

    void clearView();

    void setLocked(boolean bLock);

    void onDisconnected();

    void setHandRaised(boolean bRaised);

    void closeView();

    void onSessionStart();

    void showEmptyState();

    void hideEmptyState();

    void showSplash();

    void hideSplash();

    void onRotate();

    void showParticipants();

    void hideParticipants();

    void onAnnotationStart();

    void onAnnotationEnd();
    void finishView();

    void showRecording();

    void hideRecording();
}
