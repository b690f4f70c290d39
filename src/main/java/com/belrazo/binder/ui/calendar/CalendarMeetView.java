/*
 * Callbacks through which CalendarMeetPresenter drives the screen: loading and progress, errors,
 * invitee lists, and the result of starting a meet or call, joining, or preparing a personal room.
 */
package com.belrazo.binder.ui.calendar;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.SortedContactItem;

import java.util.List;

/**
 * Calendar Meet view.
 *
 */
public interface CalendarMeetView extends BaseView {

    void onMeetCreated();

    void showNetworkError();

    void showError(int errCode, String errMsg);

    void showProgress();

    void showErrorDialog(int errCode, String errMsg);

    void close();

    void onMeetJoined();

    void showConnecting();

    void onCallStarted(Contact contact);

    void onInviteesUpdated(List<SortedContactItem<?>> invitees);

    void showInvitees(List<SortedContactItem<?>> invitees);

    /**
     * Called after a waiting user is created for a personal room that had none, in place of
     * joining.
     */
    void onRoomReady(Board2 board, String meetKey);

    void onAgendaLoaded(String link);
}
