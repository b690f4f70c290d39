/*
 * Turns newly created meets into incoming rings: while ringing is enabled, a repo from the client
 * delegate reports created meets, and the first one rings if it is live and owned by someone else.
 * The constructor registers this instance with the shared ActionListenerManager under the
 * controller's simple class name, and cleanup removes that entry, so cleanup should follow
 * construction to drop the registration.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.meet.ring.MeetRingManager;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.repo.MeetRepo;

import java.util.List;

public class MeetRingControllerImpl implements MeetRingController {

    private MeetRepo meetRepo;

    private ActionListener<Meet> acceptActionListener;

    public MeetRingControllerImpl() {
        ActionListenerManager.getInstance().putObject(
                null, MeetRingController.class.getSimpleName(), this);
    }

    @Override
    public void cleanup() {
        setAcceptActionListener(null);
        // The null check lets cleanup run even when ringing was never enabled.
        if (meetRepo != null) {
            meetRepo.cleanup();
            meetRepo = null;
        }
        ActionListenerManager.getInstance().removeObject(
                null, MeetRingController.class.getSimpleName());
    }

    @Override
    public void setAcceptActionListener(ActionListener<Meet> listener) {
        acceptActionListener = listener;
    }

    @Override
    public void setMeetRingEnabled(boolean enabled) {
        if (enabled) {
            // Enabling again while already enabled keeps the existing repo and listener instead of
            // creating a second subscription.
            if (meetRepo == null) {
                meetRepo = ChatClient.getClientDelegate().createMeetRepo();
                meetRepo.setOnChangedListener(new BaseRepo.OnRepoChangedListener<Meet>() {
                    @Override
                    public void onCreated(List<Meet> items) {
                        if (items != null && !items.isEmpty()) {
                            // Only the first item of a created batch is checked, so any further
                            // meets in the same batch never ring.
                            Board meet = ((MeetImpl)items.get(0)).getUserBinder();
                            // Rings only for a meet that has started, has not ended, and whose
                            // owner is not the current user.
                            if (meet.isMeetStarted() && !meet.isMeetEnded()
                                    && !meet.getOwner().isMyself()) {
                                MeetRingManager.getInstance().startRing(meet);
                            }
                        }
                    }

                    @Override
                    public void onUpdated(List<Meet> items) {

                    }

                    @Override
                    public void onDeleted(List<Meet> items) {

                    }
                });
            }
        } else {
            // Disabling releases the repo, so enabling later builds a fresh repo and listener.
            if (meetRepo != null) {
                meetRepo.cleanup();
                meetRepo = null;
            }
        }
    }

    public ActionListener<Meet> getAcceptActionListener() {
        return acceptActionListener;
    }
}
