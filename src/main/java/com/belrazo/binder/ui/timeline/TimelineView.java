/*
 * Declares the screen operations a presenter drives for the list of Board entries: replacing,
 * adding, updating and removing them, opening a binder or its meet details, and showing
 * categories, leave messages, a binder menu, subscriptions and connection status.
 */
package com.belrazo.binder.ui.timeline;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * MVP view of the user binders list screen
 */
public interface TimelineView extends BaseView {
    /**
     * Show binders fetched from server
     *
     * @param binders
     */
    void setBinders(List<Board> binders);

    /**
     * Show additional binders when they are created
     *
     * @param binders
     */
    void addBinders(List<Board> binders);

    /**
     * Update the Binders list
     *
     * @param binders
     */
    void updateBinders(List<Board> binders);

    /**
     * Counterpart to addBinders; the given boards are dropped from what is currently shown.
     */
    void removeBinders(List<Board> binders);

    void openBinder(Board binder);

    void openMeetDetails(Board binder);

    void showCategories(List<BoardCategory> categories);

    void showLeaveMessage(InviteesVO invitees);

    void showBinderMenu(Board binder);

    void openSubscriptions();

    void refreshBinders();

    /**
     * The int status is passed through as given; its values are not defined by this interface.
     */
    void showConnectionStatus(int status);
}
