/*
 * Runs the guest join logic for a waiting room behind a WaitingRoomView. checkJoin looks the meet
 * up, and personal rooms go through joinWithMeetKey, which subscribes to the board's waiting users
 * and either falls back to name entry or creates this user's waiting entry. Waiting-user callbacks
 * keep this user's entry in currentRoster, reporting approval once and denial on every update. An
 * event-bus event about the host finishes a pending join. The actual joins go through MeetManager
 * with progress shown and hidden on the view, and every view call is skipped while no view is
 * attached.
 */
package com.belrazo.binder.ui.meet.waitingroom;

import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Acts as the BinderManager's waiting-users listener (the three onWaitingUsers methods) and as the
 * fragment's presenter.
 */
public class WaitingRoomPresenterImpl implements BinderService3.TaskListener, WaitingRoomPresenter {

    private static final String TAG = WaitingRoomPresenterImpl.class.getSimpleName();
    private WaitingRoomView view;
    /**
     * Set by bindBinder or joinWithMeetKey, and released and cleared only in release.
     */
    private BinderManager roomManager;
    /**
     * This user's own waiting entry, found by isMyself. leaveWaitingRoom needs it, and
     * onWaitingUsersUpdated ignores updates while it is null.
     */
    private SessionRoster currentRoster;
    /**
     * Guards onApproved so that repeated approved updates notify the view only once for this
     * presenter.
     */
    private boolean approvedNotified = false;

    /**
     * Anonymous join under the given name. Progress is hidden on either outcome before the view is
     * told.
     */
    @Override
    public void joinWithName(String username, String sessioncode) {
        //Show loading
        if (view != null) {
            view.showProgress();
        }
        MeetManager.getInstance().joinSessionAsAnonymous(sessioncode, username, new MeetManager.JoinCallback() {
            @Override
            public void onJoined(String meetId) {
                Log.i(TAG, "onMeetJoined(), meetId={}", meetId);
                if (view != null) {
                    view.hideProgress();
                    view.onJoinSuccess();
                }
            }

            @Override
            public void onStateChanged(MeetManager.JoinState status) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                    // Only these two codes go to onJoinError, where the fragment shows the
                    // max-participant alert. Any other code, e.g. 404, gets the generic
                    // onJoinFailed alert.
                    if (errCode == 413 || errCode == 130) {
                        view.onJoinError(errCode, errMsg);
                    } else {
                        view.onJoinFailed();
                    }
                }
            }
        });
    }

    /**
     * With a board, subscribes to its waiting users and scans the first list for this user's
     * entry. Registration on the event bus happens even for a null board, so release must always
     * run to unregister.
     */
    @Override
    public void bindBinder(Board2 domain) {
        if (domain != null) {
            roomManager = new BinderManager(domain);
            roomManager.setWaitingUsersCallback(this);
            roomManager.subscribeWaitingUsers(new Callbacks.AsyncCallback<List<SessionRoster>>() {
                @Override
                public void onCompleted(List<SessionRoster> response) {
                    Log.i(TAG, "subscribeRoomUsers==" + response);
                    if (response != null) {
                        // If more than one entry reports isMyself, the last one in the list is
                        // kept.
                        for (SessionRoster roster : response) {
                            if (roster.isMyself()) {
                                currentRoster = roster;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
        MeetEventBus.register(this);
    }

    @Override
    public void release() {
        if (roomManager != null) {
            roomManager.release();
            roomManager = null;
        }
        MeetEventBus.unregister(this);
    }

    @Override
    public void attachView(WaitingRoomView view) {
        this.view = view;
    }

    @Override
    public void detachView() {

    }

    /**
     * Only event id 1025 is acted on. When its roster entity is the host, the pending join is
     * finished and the view treated as joined, and all other ids are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.EntityEvent evt) {
        int id = evt.getEventId();
        switch (id) {
            case 1025:
                SessionRoster roster = evt.entity;
                if (roster != null && roster.isHost()) {
                    MeetManager.getInstance().finishPendingJoin();
                    if (view != null) {
                        view.onJoinSuccess();
                    }
                }
                break;
        }
    }

    /**
     * Does nothing until this user's entry and a board manager both exist, and the server's answer
     * is only logged.
     */
    @Override
    public void leaveWaitingRoom() {
        if (currentRoster != null && roomManager != null) {
            roomManager.leaveWaitingRoom(currentRoster, new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "leaveMeetRoom");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Adopts this user's entry as soon as it appears, which later updates need.
     */
    @Override
    public void onWaitingUsersAdded(List<SessionRoster> entities) {
        Log.i(TAG, "onRoomUsersCreated==" + entities);
        if (entities != null) {
            for (SessionRoster roster : entities) {
                if (roster.isMyself()) {
                    currentRoster = roster;
                }
            }
        }
    }

    /**
     * When this user's entry turns approved, the view gets onApproved once, and a denied entry
     * calls onDenied on every such update. E.g. two approved updates in a row produce one
     * onApproved.
     */
    @Override
    public void onWaitingUsersUpdated(List<SessionRoster> entities) {
        Log.i(TAG, "onRoomUsersUpdated==" + entities);
        if (entities != null && currentRoster != null) {
            for (SessionRoster roster : entities) {
                if (roster.isMyself()) {
                    currentRoster = roster;
                    if (currentRoster.getWaitingRoomStatus() == ModelEnums.ApprovalStatus.approved) {
                        if (!approvedNotified) {
                            if (view != null) {
                                view.onApproved();
                            }
                            approvedNotified = true;
                        }
                    } else if (currentRoster.getWaitingRoomStatus() == ModelEnums.ApprovalStatus.denied) {
                        if (view != null) {
                            view.onDenied();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any deletion clears the stored entry, whichever users the list names, so leaveWaitingRoom
     * does nothing afterwards until an add or update sets it again.
     */
    @Override
    public void onWaitingUsersDeleted(List<SessionRoster> entities) {
        Log.i(TAG, "onRoomUsersDeleted==" + entities);
        currentRoster = null;
    }

    /**
     * Joins by meet id without a name. Unlike joinWithName, every error code goes to onJoinError.
     */
    @Override
    public void joinWithoutName(String sessioncode) {
        //Show loading
        if (view != null) {
            view.showProgress();
        }
        MeetManager.getInstance().joinMeetById(sessioncode, new MeetManager.JoinCallback() {
            @Override
            public void onJoined(String meetId) {
                if (view != null) {
                    view.hideProgress();
                    view.onJoinSuccess();
                }
            }

            @Override
            public void onStateChanged(MeetManager.JoinState status) {

            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.onJoinError(errCode, errMsg);
                }
            }
        }, null);
    }

    /**
     * A null board produces no callback at all, and lookup errors go to onJoinError for the
     * fragment's code-to-message mapping.
     */
    @Override
    public void checkJoin(final String meetKey) {
        //If it is not personal room, need guest to input name.
        //For personal room, need enter the waiting room.
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetKey, new Callbacks.AsyncCallback<Board2>() {
            @Override
            public void onCompleted(Board2 response) {
                if (response != null) {
                    if (view != null) {
                        if (response.isPersonalRoom()) {
                            view.onAwaitingApproval(meetKey, response);
                        } else {
                            view.onNeedGuestName(meetKey);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onJoinError(errorCode, message);
                }
                Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Progress is shown here and hidden on either error or after the host is notified. On the
     * non-empty-list branch it stays visible until the name join started by onNeedGuestName hides
     * it.
     */
    @Override
    public void joinWithMeetKey(final String meetKey, final Board2 binderObject, final String username) {
        //If personal room, check waiting room.
        if (view != null) {
            view.showProgress();
        }
        roomManager = new BinderManager(binderObject);
        roomManager.setWaitingUsersCallback(this);
        roomManager.subscribeWaitingUsers(new Callbacks.AsyncCallback<List<SessionRoster>>() {
            @Override
            public void onCompleted(List<SessionRoster> response) {
                // A non-empty waiting list sends the guest to name entry. Only an empty list
                // creates a new waiting entry named with the given username.
                if (response != null && response.size() > 0) {
                    if (view != null) {
                        view.onNeedGuestName(meetKey);
                    }
                } else {
                    //notify host to join.
                    roomManager.createWaitingUser(username, new Callbacks.AsyncCallback<Void>() {

                        @Override
                        public void onCompleted(Void data) {
                            if (view != null) {
                                // The view switches to the waiting panel before progress is
                                // hidden.
                                view.onHostNotified(binderObject, meetKey);
                                view.hideProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }
}
