/*
 * Watches a ringing meet and decides when its ring screen should end or move on. loadMeet
 * subscribes a meet session and the binder list; roster, decline, end and deletion events are
 * passed to the view as dismiss or close calls. attachView starts a 30 second timeout that
 * dismisses the ring unless detachView cancels it first. Accepting goes through checkJoin:
 * personal rooms check the waiting-room users and either join or register a waiting user and show
 * the waiting room, and other meets join as scheduled meets. release tears down every
 * subscription, the handler and any room manager.
 */
package com.belrazo.binder.ui.meet.ring;

import android.os.Handler;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetSession2;
import com.belrazo.binder.model.api.MeetSessionImpl2;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.List;

public class MeetRingPresenterImpl implements MeetSession2.MeetListener, BinderApi.BinderListener, MeetRingPresenter {

    private static final String TAG = MeetRingPresenterImpl.class.getSimpleName();

    private MeetRingView view;
    private Board meetBinder;

    /**
     * Set by loadMeet; checkJoin uses it without a null check, so loadMeet must run first.
     */
    private MeetSession2 meetSession;
    private BinderApi binderApi;

    /**
     * Bound to the looper of the thread that constructs the presenter; release nulls it, so
     * attachView and detachView must not run after release.
     */
    private Handler handler = new Handler();
    private Runnable timeoutRunnable = null;
    /**
     * Only created by checkRoomAndCall; kept so release can tear down its waiting-user
     * subscription.
     */
    private BinderManager binderManager;

    @Override
    public void loadMeet(Board meetBinder) {
        this.meetBinder = meetBinder;
        meetSession = new MeetSessionImpl2();
        meetSession.attach(meetBinder, this);
        meetSession.subscribe();
        binderApi = new BinderApiImpl();
        binderApi.setListener(this);
        binderApi.subscribe(false, null);
    }

    @Override
    public void onBindersAdded(List<Board> binders) {
        // ignore
    }

    @Override
    public void onBindersUpdated(List<Board> binders) {
        // ignore
    }

    @Override
    public void onBindersDeleted(List<Board> binders) {
        // handle the scheduled meet been deleted
        if (binders != null) {
            for (Board b : binders) {
                Log.i(TAG, "onUserBindersDeleted: binder={}, mMeetBinder={}", b, meetBinder);
                // Matches by equals against the ringing meet and stops at the first match, so the
                // view is dismissed at most once per event.
                if (view != null && b != null && b.equals(meetBinder)) {
                    view.dismissRing();
                    break;
                }
            }
        }
    }

    @Override
    public void release() {
        if (meetSession != null) {
            meetSession.unsubscribe();
            meetSession = null;
        }
        if (binderApi != null) {
            binderApi.reset();
            binderApi = null;
        }
        // Removing the timeout before nulling the handler prevents a dismiss from reaching a
        // released view.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler = null;
            timeoutRunnable = null;
        }
        if (binderManager != null) {
            binderManager.release();
            binderManager = null;
        }

    }

    @Override
    public void attachView(MeetRingView view) {
        this.view = view;
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (MeetRingPresenterImpl.this.view != null) {
                    MeetRingPresenterImpl.this.view.dismissRing();
                }
            }
        };
        // 30*1000 = 30000 ms; each attachView posts a new timeout.
        handler.postDelayed(timeoutRunnable, 30*1000);
    }

    @Override
    public void detachView() {
        view = null;
        // Clears every pending runnable and message on this handler, not just the timeout.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * On success the view opens the live meet; state changes and failures are only logged, so the
     * ring stays up.
     */
    public void joinMeet() {
        MeetManager.getInstance().joinScheduledMeet(meetBinder, new MeetManager.JoinCallback(){

            @Override
            public void onJoined(String meetId) {
                Log.i(TAG, "onMeetJoined: meetId={}", meetId);
                if (view != null) {
                    view.openMeet();
                }
            }

            @Override
            public void onStateChanged(MeetManager.JoinState status) {

            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "onMeetJoinFailed: errCode={}, errMsg={}", errCode, errMsg);
            }
        });
    }

    @Override
    public void onRosterAdded(SessionRoster roster) {
        Log.i(TAG, "onUserRosterEnter()");
        // Any roster addition closes the ring.
        if (view != null) {
            view.closeRing();
        }
    }

    @Override
    public void onRosterRemoved(SessionRoster roster) {
        Log.i(TAG, "onUserRosterLeft()");
    }

    @Override
    public void onUserNotJoined() {
        Log.i(TAG, "onUserNotJoin()");

    }

    @Override
    public void onMeetEnded() {
        Log.i(TAG, "onMeetEnded()");
        if (view != null) {
            view.onMeetEnded();
        }
    }

    @Override
    public void onUserDeclined() {
        if (view != null) {
            view.dismissRing();
        }
    }

    /**
     * Personal rooms stop listening to the meet session first, so its roster and end events no
     * longer reach the view while the room is checked; other meets join directly.
     */
    @Override
    public void checkJoin(final String sessionCode) {
        if (meetBinder != null && meetBinder.getBinder().isPersonalRoom()) {
            meetSession.unsubscribe();
            MyProfileInteractorImpl.getInstance().subscribeMeetRoom(sessionCode, new Callbacks.Callback<Board2>() {
                @Override
                public void onCompleted(Board2 response) {
                    onBinderResponse(response);
                }

                public void onBinderResponse(Board2 response) {
                    if (response != null) {
                        checkRoomAndCall(response, sessionCode);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            // join normal meet .
            joinMeet();
        }
    }

    @Override
    public void decline() {
        // Only call-flag meets send a server decline, and the ring is dismissed right away without
        // waiting for that result; errors are only logged.
        if (meetBinder != null && meetBinder.hasCallFlag()) {
            final BinderApi binderInteractor = new BinderApiImpl();
            binderInteractor.declineBinder(meetBinder, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    onDeclineCompleted(response);
                }

                public void onDeclineCompleted(Void response) {
                    Log.i(TAG, "declineBinder: completed");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "declineBinder: errorCode={}, message={}", errorCode, message);
                }
            });
        }
        if (view != null) {
            view.dismissRing();
        }
    }

    /**
     * If anyone is already in the room (list size above zero) the user joins the meet; with a null
     * or empty list a waiting user is created first and the view shows the waiting room, for
     * example 0 roster entries leads to showCall.
     */
    private void checkRoomAndCall(Board2 response, final String meetingKey) {
        final Board2 binderObject = response;
        // Replaces any earlier manager without releasing it; release only frees the latest one.
        binderManager = new BinderManager(binderObject);
        binderManager.subscribeWaitingUsers(new Callbacks.Callback<List<com.belrazo.binder.model.entity.SessionRoster>>() {
            @Override
            public void onCompleted(List<com.belrazo.binder.model.entity.SessionRoster> response) {
                onRosterLoaded(response);
            }

            public void onRosterLoaded(List<com.belrazo.binder.model.entity.SessionRoster> response) {
                if (response != null && response.size() > 0) {
                    // join meet
                    joinMeet();
                } else {
                    // room is empty: register as a waiting room user first
                    binderManager.createWaitingUser(null, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            onWaitingUserCreated(response);
                        }

                        public void onWaitingUserCreated(Void response) {
                            if (view != null) {
                                view.showCall(binderObject, meetingKey);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
                        }
                    });

                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
            }
        });

    }
}
