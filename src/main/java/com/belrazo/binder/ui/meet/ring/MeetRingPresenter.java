package com.belrazo.binder.ui.meet.ring;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BasePresenter;

/**
 * Presenter for the ring screen; its model is the ringing Board.
 */
public interface MeetRingPresenter extends BasePresenter<MeetRingView, Board> {

    /**
     * Follows the ringing meet (its session and binder) until release.
     */
    void loadMeet(Board meetBinder);

    void checkJoin(String sessionCode);

    void decline();

}
