package com.belrazo.binder.ui.meet.waitingroom;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.base.BasePresenter;

/**
 * Actions the waiting-room screen asks of its presenter; results return through WaitingRoomView.
 */
public interface WaitingRoomPresenter extends BasePresenter<WaitingRoomView, Board2> {

    /**
     * Follows the waiting users of the meet's board; null (the name-form path) follows nothing.
     */
    void bindBinder(Board2 binderObject);

    void leaveWaitingRoom();

    void joinWithoutName(String sessioncode);

    void joinWithMeetKey(String meetKey, Board2 binderObject, String username);

    void joinWithName(String name, String sessioncode);

    void checkJoin(String meetKey);
}
