/*
 * Screen operations the call log presenter drives: replacing, adding, updating or removing listed
 * calls, empty and error states, the voicemail entry with its unread badge, and navigation to a
 * PBX call by user or number.
 */
package com.belrazo.binder.ui.call.uc.logs;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

public interface CallLogView extends BaseView {

    void navigateToPBXCall(User peer);

    void navigateToPBXCall(String number);

    void showCallLogs(List<Call> logs);

    void showVoiceMailEntry(boolean show);

    void showVoiceMailBadge(int remainedVoiceMail);

    void addCallLogs(List<Call> logs);

    void updateCallLogs(List<Call> logs);

    void removeCallLogs(List<Call> logs);

    void showPbxConnectionFailed();

    void showRetry();

    void showNoCallLogs();

    void showNoSipConfig();

    void showCallFailed();
}
