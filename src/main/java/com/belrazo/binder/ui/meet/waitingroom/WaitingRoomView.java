/*
 * Callbacks through which the presenter reports each join step and result back to the fragment;
 * progress display comes from BaseView.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.base.BaseView;

public interface WaitingRoomView extends BaseView {

    void onJoinSuccess();

    void onJoinError(int errCode, String msg);

    void onHostNotified(Board2 binderObject, String meetKey);

    void onNeedGuestName(String meetKey);

    void onAwaitingApproval(String meetKey, Board2 binderObject);

    void onJoinFailed();

    void onApproved();

    void onDenied();
}
