/*
 * Declares the actions CallLogFragment asks of its presenter: reload, refresh, remove a call log,
 * start a call and open voicemail.
 */
package com.belrazo.binder.ui.call.uc.logs;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk2.meet.model.Call;

public interface CallLogPresenter extends BasePresenter<CallLogView, Void> {
    void reloadCallLogs();

    void openVoiceMail();

    void removeCallLog(Call call);

    void startCall(Call call);

    void refreshCallLogs();
}
