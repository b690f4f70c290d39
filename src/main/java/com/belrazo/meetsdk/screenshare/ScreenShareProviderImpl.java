/*
 * Runs one screen share at a time for a live meeting board. As presenter it first asks to become
 * presenter, then requests a desktop sharing page, then starts a desktop sharing conference. As
 * attendee it reads the session's current sharing page and joins that conference.
 * startListeningActivities must run before starting or joining: it records the top activity whose
 * window is captured, and it subscribes to board events whose pause, resume, deselect and end
 * signals feed back here. A non-null dsProvider marks a running conference, and
 * stopScreenShareComponent is the common teardown that clears it, notifies the listener and runs
 * the one-shot cleanup task.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrazo.binder.model.api.BinderEventSubscriber;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MeetingService;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.ScreenShareSession;
import com.belrazo.meetsdk.network.ProxyConfig;
import com.belrazo.meetsdk.error.ErrorCodes;
import com.belrazo.meetsdk.session.ActivityTracker;
import com.belrazo.meetsdk.session.ShareComponent;
import com.belrazo.meetsdk.share.FileShareFragment;
import com.belrazo.meetsdk.share.LongSize;
import com.belrazo.mxds.MXDSConfConfig;
import com.belrazo.mxds.MXDSProvider;
import com.belrazo.mxds.OnDSEventListener;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs a desktop sharing conference through {@link MXDSProvider} for a live session.
 */

public class ScreenShareProviderImpl implements ShareComponent, ScreenShareProvider {

    /**
     * Log tag taken from the simple class name, used for local logcat output next to the server
     * log.
     */
    private static final String TAG = ScreenShareProviderImpl.class.getSimpleName();

    /**
     * Kept current by the ActivityTracker listener; the presenter captures its decor view once the
     * Started state is published, and capture is skipped while it is null.
     */
    private Activity topActivity;
    /**
     * Page the conference belongs to. It is built from the create response for a presenter or
     * copied from the session for an attendee, and startDsProvider refuses to start without it.
     */
    private Page sharingPage;
    /**
     * Set true on the join path and false on the start path, on listener setup and on cleanup.
     */
    private boolean isAttendee;
    /**
     * Local copy of the state last published to the session; pause publishes only from Started or
     * Resumed and resume only from Paused.
     */
    private ScreenShareState state = ScreenShareState.Stopped;
    /**
     * Becomes true only when a conference reports started (attendee) or its Started state is
     * published (presenter). While false, stop, force end, pause and resume fail with error 260,
     * and fragment or container creation yields null. Only cleanup sets it back to false.
     */
    private boolean componentValid = false;
    /**
     * Meeting session used for board id, presenter role, pages and state publishing; cleanup nulls
     * it, so later calls hit the null guards.
     */
    private MeetingService sessionInteractor = null;

    /**
     * Client used to send the create-sharing request and to read the board's desktop sharing
     * properties.
     */
    private IsdkClient binderSdk;
    /**
     * Told when sharing stops or disconnects; replaced by every start or join call.
     */
    private ScreenShareSession.ScreenShareListener screenShareListener;
    /**
     * Separate listener for pause and resume events arriving from the board subscriber.
     */
    private ScreenShareProvider.PauseListener shareStateListener;
    private ScreenShareAnnotator annotator = null;
    /**
     * Kept so the list can be applied when capture begins, and pushed straight to a running
     * conference when set.
     */
    private List<String> ignoredViews;
    /**
     * Shared by start and join; a new call overwrites any unanswered callback, and each answer
     * through this field clears it.
     */
    private ActionCallback<Void> startCallback;                                      // start sharing callback
    /**
     * Held until teardown with no running conference answers it, or a page sharing stop failure
     * fails it.
     */
    private ActionCallback<Void> stopCallback;                                       // stop sharing callback

    /**
     * Board event subscriber, created once by startListeningActivities and released only by
     * cleanup.
     */
    private BinderEventSubscriber screenShareCore;
    /**
     * Item id of the page this share uses; onPageDeselected ignores deselects for any other
     * non-null id.
     */
    private String dsPageId;
    /**
     * Render target for the conference; annotations are only sent when both this view and a
     * conference exist.
     */
    private ScreenShareView screenShareView;
    /**
     * The running desktop sharing conference, or null when none is running; teardown nulls it
     * before notifying anyone.
     */
    private MXDSProvider dsProvider;
    /**
     * One-shot task run by the next teardown and then cleared, so it fires at most once per set.
     */
    private Task cleanupListener;
    /**
     * Passed to MXDSProvider when a conference is created.
     */
    Context context;

    /**
     * Asks a running conference to redraw its sharing; does nothing when no conference exists.
     */
    @Override
    public void refreshSharingInfo() {
        log("refreshSharingInfo mDSModel= " + dsProvider);
        if (dsProvider != null) {
            dsProvider.refreshSharing();
        }
    }

    /**
     * Only stores its collaborators; no subscription or conference starts until
     * startListeningActivities and start or join are called.
     */
    public ScreenShareProviderImpl(Context context, IsdkClient sdkClient, MeetingService interactor) {
        this.context = context;
        this.binderSdk = sdkClient;
        sessionInteractor = interactor;
    }

    /**
     * Returns the object to its detached state. The conference is stopped directly rather than
     * through stopScreenShareComponent, so the stop listener, cleanup task and stop callback are
     * not invoked here.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        // Logged before sessionInteractor is cleared below, so this message still goes to the
        // server log.
        log("cleanup");
        componentValid = false;
        sharingPage = null;
        dsPageId = null;
        topActivity = null;
        isAttendee = false;
        if (screenShareCore != null) {
            screenShareCore.cleanup();
            screenShareCore = null;
        }
        if (dsProvider != null) {
            dsProvider.StopDSConference();
            dsProvider = null;
        }
        ignoredViews = null;
        // After this, isScreenShareInProgress reports false and log falls back to local output.
        sessionInteractor = null;
        binderSdk = null;
        screenShareView = null;
    }

    /**
     * Sends messages to the server log while a session is attached and to a local warning
     * afterwards.
     */
    public void log(String msg) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog("ScreenShareProviderImpl", msg);
        } else {
            Log.w("ScreenShareProviderImpl", msg);
        }
    }

    /**
     * Each call registers another activity listener. The board event subscriber, by contrast, is
     * created and subscribed only when none exists yet.
     */
    public void startListeningActivities() {
        if (ActivityTracker.getInstance() != null) {
            ActivityTracker.getInstance().addListener(new ActivityTracker.ActivityListener() {
                @Override
                public void onTopActivityChanged(boolean isBackground, Activity topActivity) {
                    Log.w(TAG, "onActivityChanged isAppBackground=" + isBackground + " topActivity=" + topActivity);
                    log("onActivityChanged isAppBackground=" + isBackground + " topActivity=" + topActivity);
                    ScreenShareProviderImpl.this.topActivity = topActivity;
                }

                @Override
                public void onAppStateChanged(boolean isBackground, Activity activity) {
                }
            });

            // Seeds topActivity from the tracker now rather than waiting for the first change
            // callback.
            topActivity = ActivityTracker.getInstance().getTopActivity();
        }
        // Requires sessionInteractor to be set, since the subscriber is keyed by its board id.
        isAttendee = false;
        if (screenShareCore == null) {
            screenShareCore = new BinderEventSubscriber(binderSdk, sessionInteractor.getBoardId());
            screenShareCore.setPageSharingListener(new BinderEventSubscriber.PageSharingListener() {
                @Override
                public void onConfStarted() {
                    log("ScreenShareProvider");
                }

                @Override
                public void onConfUpdated() {
                    log("onScreenShareConfUpdated");
                }

                @Override
                public void onConfEnded() {
                    log("onScreenShareConfEnded");
                    // If a conference was running, stopScreenShareComponent already calls
                    // onScreenShareStopped; otherwise it is called here, so the listener hears the
                    // end in either case.
                    boolean wasRunning = dsProvider != null;
                    stopScreenShareComponent();
                    if (!wasRunning && screenShareListener != null) {
                        screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onPageSelected(String pageItemId) {
                    log("onScreenShareStarted pageItemId= " + pageItemId + " mDsPageId=" + dsPageId);
                    // A mismatch between the selected page and dsPageId is only logged; no state
                    // changes.
                    if (!pageItemId.equals(dsPageId)) {
                        log("onScreenShareStarted pageId is different!!!");
                    }
                }

                @Override
                public void onSharingPaused() {
                    log("onScreenSharePaused");
                    if (shareStateListener != null) {
                        shareStateListener.onScreenSharePaused(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onSharingResumed() {
                    log("onScreenShareResumed");
                    if (shareStateListener != null) {
                        shareStateListener.onScreenShareResumed(ScreenShareProviderImpl.this);
                    }
                }

                @Override
                public void onPageDeselected(String pageItemId) {
                    Log.i(TAG, "onScreenShareStopped pageItemId=" + pageItemId);
                    log("onScreenShareStopped pageItemId=" + pageItemId);
                    // A null id is ignored for the session presenter and stops the share for
                    // everyone else. A non-null id stops it only when it matches dsPageId; with
                    // dsPageId "p1", a deselect of "p2" is ignored and one of "p1" stops.
                    if (pageItemId == null) {
                        if (sessionInteractor.isPresenter()) {
                            return;
                        }
                    } else if (!TextUtils.equals(dsPageId, pageItemId)) {
                        Log.i(TAG, "onScreenShareStopped current pageItemId is " + dsPageId + "! just ignore it!");
                        log("onScreenShareStopped current pageItemId is " + dsPageId + "! just ignore it!");
                        return;
                    }
                    stopScreenShareComponent();
                    if (screenShareListener != null) {
                        screenShareListener.onScreenShareStopped(ScreenShareProviderImpl.this);
                    }
                }
            });
            // Subscribes only after the listener above is attached.
            screenShareCore.subscribeEvents();
        }
    }

    /**
     * Stores the listener and callback before the check, so even the rejection answers the new
     * callback. It rejects with 514 when the board already reports a share in progress.
     */
    public void startScreenShare(ScreenShareSession.ScreenShareListener listener, ActionCallback<Void> callback) {
        log("startScreenShare listener=" + listener);
        screenShareListener = listener;
        startCallback = callback;
        if (isScreenShareInProgress()) {
            if (startCallback != null) {
                startCallback.onFailed(ErrorCodes.create(514));
                startCallback = null;
            }
            log("Start screen share failed because another screen share already in progress!");
            Log.e(TAG, "Start screen share failed because another screen share already in progress!");
        } else {
            startShare();
        }
    }

    /**
     * Mirror of startScreenShare: joining needs a share already in progress and fails with 515
     * otherwise.
     */
    public void joinScreenShare(ScreenShareSession.ScreenShareListener listener, ActionCallback<Void> callback) {
        log("joinScreenShare listener=" + listener);
        screenShareListener = listener;
        startCallback = callback;
        if (!isScreenShareInProgress()) {
            if (startCallback != null) {
                startCallback.onFailed(ErrorCodes.create(515));
                startCallback = null;
            }
            Log.e(TAG, "Join screen share failed because of no screen share in progress!");
            log("Join screen share failed because of no screen share in progress!");
        } else {
            joinShare();
        }
    }

    /**
     * Becomes presenter first, allowing an in-flight request to be taken over, and then checks the
     * board again, since a share may have begun meanwhile.
     */
    private void startShare() {
        log("startShare");
        isAttendee = false;
        forceToBePresenter(true, new Callbacks.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                handleResponse(aBoolean);
            }

            public void handleResponse(Boolean success) {
                if (!isScreenShareInProgress()) {
                    createAndSwitchPage();
                } else {
                    if (startCallback != null) {
                        startCallback.onFailed(ErrorCodes.create(514));
                        startCallback = null;
                    }
                    Log.w(TAG, "startShare, Sharing already started");
                }
            }

            // Any failure to become presenter is reported to the start callback as 516.
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (startCallback != null) {
                    startCallback.onFailed(ErrorCodes.create(516));
                    startCallback = null;
                }
                Log.e(TAG, "startShare onError errorCode=" + errorCode + " message=" + errorMsg);
            }
        });
    }

    /**
     * Asks the server to create and start a desktop sharing page for the board. On success it
     * records the returned page and starts the conference; on failure it fails the start callback
     * with 517 and the response text.
     */
    private void createAndSwitchPage() {
        if (sessionInteractor == null) {
            Log.w(TAG, "createAndSwitchPage return for mLiveSessionInteractor is null!");
            return;
        }

        Log.w(TAG, "createAndSwitchPage");
        log("createAndSwitchPage");

        ApiRequest req = new ApiRequest("CREATE_AND_START_DESKTOP_SHARING");
        // A fresh random request id is generated for each request.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.sessionInteractor.getBoardId());
        binderSdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse res, String requestId) {
                if (res.isSuccess()) {
                    // If cleanup ran while the request was in flight, the response is dropped and
                    // the start callback is left as it is.
                    if (sessionInteractor == null || binderSdk == null) return;
                    sharingPage = new Page();
                    sharingPage.setObjectId(sessionInteractor.getBoardId());
                    sharingPage.setItemId(res.getData().getString("page_id"));
                    // dsPageId follows the new page so later deselect events for it are
                    // recognised.
                    dsPageId = sharingPage.getItemId();
                    startDsProvider();
                } else {
                    if (startCallback != null) {
                        startCallback.onFailed(ErrorCodes.create(517, res.toString()));
                        startCallback = null;
                    }
                    log("createAndSwitchPage failed to start DesktopShare response=" + res);
                }
            }
        });

    }

    /**
     * Attendee path: takes the session's current sharing page, failing with 513 when there is
     * none, then joins that page's conference.
     */
    private void joinShare() {
        Log.w(TAG, "joinShare");
        isAttendee = true;
        if (!initAttendeeView()) {
            if (startCallback != null) {
                startCallback.onFailed(ErrorCodes.create(513, "There isn't sharing page!"));
                startCallback = null;
            }
            Log.e(TAG, "joinShare fail to init attendee View");
        } else {
            startDsProvider();
        }
    }

    /**
     * Fails with 260 before any conference has become valid. Otherwise the callback waits in
     * stopCallback until the stop sequence completes.
     */
    @Override
    public void stopShare(ActionCallback<Void> callback) {
        Log.w(TAG, "stopShare result=" + callback);
        log("quitShare");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(260));
            }
        } else {
            stopCallback = callback;
            stopScreenShareSession();
        }
    }

    /**
     * Takes presenter without taking over an in-flight request, then runs the normal stop
     * sequence. Failure to become presenter answers the given callback with 516.
     */
    @Override
    public void forceEndShare(final ActionCallback<Void> callback) {
        Log.i(TAG, "forceEndShare mComponentValid=" + componentValid);
        log("forceEndShare");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(260));
            }
        } else {
            stopCallback = callback;
            forceToBePresenter(false, new Callbacks.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    handleResponse(aBoolean);
                }

                public void handleResponse(Boolean aBoolean) {
                    stopScreenShareSession();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onFailed(ErrorCodes.create(516));
                    }
                }
            });
            // Cleared right after the presenter request is issued, not when it completes.
            sharingPage = null;
        }
    }

    /**
     * Returns null while no conference is valid. Otherwise it returns a non-file-share fragment
     * pointed at the session's current sharing page; if the session has no page, the fragment is
     * returned without ids.
     */
    @Override
    public Fragment createScreenShareFragment() {
        log("createScreenShareFragment mComponentValid = " + componentValid);
        FileShareFragment fragShareDisp = null;
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null fragment!");
        } else {
            fragShareDisp = new FileShareFragment();
            fragShareDisp.setFileShare(false);
            Page page = this.sessionInteractor.getSharingPage();
            if (page != null) {
                fragShareDisp.setObjectId(page.getObjectId());
                fragShareDisp.setPageId(page.getItemId());
            } else {
                Log.e(TAG, "createScreenShareFragment sharing Page is null!");
                log("createScreenShareFragment sharing Page is null!");
            }
        }
        return fragShareDisp;
    }

    /**
     * The three reconnect hooks only log; a reconnect neither stops nor restarts the conference.
     */
    @Override
    public void onSessionReconnecting() {
        log("onSessionReconnecting");
    }

    @Override
    public void onSessionReconnected() {
        log("onSessionReconnected");
    }

    @Override
    public void onSessionReconnectingTimeout() {
        log("onSessionReconnectingTimeout");
    }

    /**
     * Builds a ScreenShareView and routes it through setContainer, so a running conference renders
     * into it at once; returns null while the component is invalid.
     */
    @Override
    public ViewGroup createContainer(Context context) {
        ViewGroup container = null;
        if (componentValid) {
            container = new ScreenShareView(context);
            setContainer(container);
        }
        return container;
    }

    /**
     * Stored for later capture starts and applied immediately when a conference exists.
     */
    public void setIgnoredViews(List<String> views) {
        log("setIgnoreViews views = " + views);
        ignoredViews = views;
        if (dsProvider != null) {
            dsProvider.setIgnoredViews(views);
        }
    }

    /**
     * Checks run in order: invalid component gives 260, non-presenter 516, no conference 261.
     * Capture is paused and the callback completed before any state is published.
     */
    @Override
    public void pauseShare(boolean notifyDSServer, ActionCallback<Void> callback) {
        Log.w(TAG, "pauseShare callback=" + callback);
        log("pauseShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(260));
            }
        } else if (!sessionInteractor.isPresenter()) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(516));
            }
        } else if (dsProvider != null) {
            dsProvider.PauseCapture(true);
            if (callback != null) {
                callback.onCompleted(null);
            }
            // With state Started, a notified pause publishes Paused; a second notified pause finds
            // Paused and publishes nothing, though capture is paused again.
            if (notifyDSServer && (ScreenShareState.Started == state || ScreenShareState.Resumed == state)) {
                state = ScreenShareState.Paused;
                sessionInteractor.setScreenShareState(ScreenShareState.Paused, null);
            }
        } else {
            log(ErrorCodes.create(261).toString());
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(261));
            }
        }
    }

    /**
     * The mirror of pauseShare. It resumes capture, and with notifyDSServer set it changes
     * the state only from Paused to Resumed.
     */
    @Override
    public void resumeShare(boolean notifyDSServer, ActionCallback<Void> callback) {
        // Uses the same check order and error codes as pauseShare.
        Log.w(TAG, "resumeShare callback=" + callback);
        log("resumeShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(260));
            }
        } else if (!sessionInteractor.isPresenter()) {
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(516));
            }
        } else if (dsProvider != null) {
            dsProvider.PauseCapture(false);
            if (callback != null) {
                callback.onCompleted(null);
            }
            // After a notified pause the state is Paused, so this publishes Resumed; from Started,
            // or after an unnotified pause, nothing is published.
            if (notifyDSServer && ScreenShareState.Paused == state) {
                state = ScreenShareState.Resumed;
                sessionInteractor.setScreenShareState(ScreenShareState.Resumed, null);
            }
        } else {
            log(ErrorCodes.create(261).toString());
            if (callback != null) {
                callback.onFailed(ErrorCodes.create(261));
            }
        }
    }

    /**
     * Registers the pause and resume listener, separate from the start and stop listener.
     */
    public void setScreenShareListener(ScreenShareProvider.PauseListener listener) {
        this.shareStateListener = listener;
    }

    /**
     * Undo and redo send only their event type, with zero colour, zero weight and an empty point
     * list.
     */
    @Override
    public void undo() {
        sendAnnotationEvent(AnnotationEventType.DS_ANNOTATIONEVENT_UNDO, 0, 0, new ArrayList<Point>());
    }

    @Override
    public void redo() {
        sendAnnotationEvent(AnnotationEventType.DS_ANNOTATIONEVENT_REDO, 0, 0, new ArrayList<Point>());
    }

    /**
     * The eraser sends one point with zero colour and weight.
     */
    @Override
    public void sendErasePoint(Point pt) {
        List<Point> pts = new ArrayList<>();
        pts.add(pt);
        sendAnnotationEvent(AnnotationEventType.DS_ANNOTATIONEVENT_ERASER, 0, 0, pts);
    }

    /**
     * The indicator sends one point in the given colour with zero weight.
     */
    @Override
    public void sendIndicator(Point pt, int color) {
        List<Point> pts = new ArrayList<>();
        pts.add(pt);
        sendAnnotationEvent(AnnotationEventType.DS_ANNOTATIONEVENT_INDICATOR, color, 0, pts);
    }

    @Override
    public void sendAnnotationEvent(AnnotationEventType type, int argb, int weight, List<Point> points) {
        Log.d(TAG, "annoElement: " + type + ", argb=" + Integer.toHexString(argb) + ", weight=" + weight + ", " + points);
        if (dsProvider != null && screenShareView != null) {
            // swap the red and blue bytes: ARGB -> ABGR
            int abgr = (0xFF00FF00 & argb) + ((argb & 0xFF) << 16) + ((0xFF0000 & argb) >> 16);
            // For argb 0xFF112233, alpha and green give 0xFF002200, red 0x11 moves down and blue
            // 0x33 moves up, giving 0xFF332211. The masked parts never overlap, so the additions
            // act like bitwise OR.
            dsProvider.sendAnnotationCommand(type.getValue(), abgr, weight, points);
        }
    }


    /**
     * The cast throws ClassCastException for any container that is not a ScreenShareView; null is
     * accepted. When no conference is running, the view is only stored.
     */
    @Override
    public void setContainer(ViewGroup container) {
        screenShareView = (ScreenShareView) container;
        if (dsProvider != null && screenShareView != null) {
            dsProvider.SetViewContainer(screenShareView);
            dsProvider.refreshSharing();
        }
    }

    /**
     * With no provider, both pending callbacks are answered right away. With a provider, the
     * presenter of a special sharing page first removes the page and stops page sharing. An
     * attendee, or a share without such a page, only stops the local conference. In those branches
     * stopCallback is not answered directly; it waits for stopScreenShareComponent to run with a
     * null provider.
     */
    private void stopScreenShareSession() {
        // Each branch below depends on dsProvider, which teardown clears.
        Log.w(TAG, "stopScreenShareSession()");
        if (dsProvider == null) {
            Log.e(TAG, "stopScreenShareSession(), mDSModel is null");
            log("stopScreenShareSession mDSModel is already null!");
            // Nothing is running, so the cleanup task and the stop callback are answered as if
            // teardown had just finished.
            if (cleanupListener != null) {
                cleanupListener.run();
                cleanupListener = null;
            }
            if (stopCallback != null) {
                stopCallback.onCompleted(null);
                stopCallback = null;
            }
        } else if (hasScreenSharePage()) {
            if (sessionInteractor.isPresenter()) {
                if (sessionInteractor != null) {
                    log("stopScreenShareSession there is ScreenShare Page,need deletePage for presenter");
                    // Remove the sharing page when desktop sharing stopped.
                    sessionInteractor.deletePage(null);
                    // Only when page sharing stops does the state become Stopped and the
                    // conference get torn down; on error the stop callback fails with code 1 and
                    // the conference keeps running.
                    sessionInteractor.stopPageSharing(new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            handleResponse(aVoid);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            log("stopScreenShareSession fail to stopPageSharing errorCode=" + errorCode + " message=" + message);
                            if (stopCallback != null) {
                                stopCallback.onFailed(ErrorCodes.create(1, "Delete screen share page or broadcast screen share stopping status failed!"));
                                stopCallback = null;
                            }
                        }

                        public void handleResponse(Void result) {
                            log("Stop screen sharing successfully");
                            sharingPage = null;
                            state = ScreenShareState.Stopped;
                            stopScreenShareComponent();
                        }
                    });
                }
            } else {
                Log.w(TAG, "stopScreenShareSession(), called by Attendee");
                log("stopScreenShareSession for attendee, just stop ScreenShare Core");
                stopScreenShareComponent();
            }
        } else {
            log("stopScreenShareSession no ScreenShare Page, just stop ScreenShare Core");
            if (dsProvider != null) {
                Log.w(TAG, "stopScreenShareSession(), called by Presenter");
                stopScreenShareComponent();
            }
        }
    }

    /**
     * True only when the session has a sharing page and that page reports itself special.
     */
    public boolean hasScreenSharePage() {
        if (sessionInteractor != null && sessionInteractor.getSharingPage() != null) {
            return sessionInteractor.getSharingPage().isSpecialPage();
        }
        return false;
    }

    /**
     * With no conference, it runs the cleanup task and completes the stop callback. With one, it
     * stops and clears the provider, then notifies the stop listener and runs the cleanup task.
     * The component stays valid either way, and only cleanup resets it.
     */
    protected void stopScreenShareComponent() {
        Log.i(TAG, "stopScreenShareComponent()");
        log("stopScreenShareComponent mDSModel=" + dsProvider);
        if (dsProvider == null) {
            if (cleanupListener != null) { // cleanup
                cleanupListener.run();
                cleanupListener = null;
            }
            if (stopCallback != null) { // stop by app
                stopCallback.onCompleted(null);
                stopCallback = null;
            }
        } else {
            if (dsProvider != null) {
                dsProvider.StopDSConference();
                // Cleared before the listener and cleanup task run, so any re-entry from them
                // takes the no-conference branch.
                dsProvider = null;
            }
            if (screenShareListener != null) {
                screenShareListener.onScreenShareStopped(this);
            }
            if (cleanupListener != null) { // cleanup
                cleanupListener.run();
                cleanupListener = null;
            }
            sharingPage = null;
        }
    }

    /**
     * Reads the board's desktop sharing flag and reports false once cleanup has detached the
     * client or session.
     */
    private boolean isScreenShareInProgress() {
        if (binderSdk != null && sessionInteractor != null) {
            return binderSdk.getBooleanProperty(sessionInteractor.getBoardId(), "", "desktop_share_is_in_progress");
        }
        return false;
    }

    /**
     * Starts or joins a conference only when a sharing page of type 80 and a session both exist;
     * otherwise it returns without answering the start callback.
     */
    private void startDsProvider() {
        if (sharingPage == null) {
            Log.w(TAG, "checkScreenShareState failed for mDSPage is null");
            return;
        } else if (sharingPage.getPageType() != 80) {
            // only desktop sharing pages start a DS conference
            return;
        } else if (sessionInteractor == null) {
            Log.w(TAG, "checkScreenShareState failed for mLiveSessionInteractor is null");
            return;
        }

        OnDSEventListener dsProviderCallback = new OnDSEventListener() {
            @Override
            public void OnDSStarting() {
                Log.w(TAG, "******************** ds starting **********************");
            }

            // An attendee conference is valid as soon as it starts. A presenter conference must
            // still belong to the session presenter, and becomes valid only after the Started
            // state is published.
            @Override
            public void OnDSStarted() {
                if (dsProvider == null) return;
                if (!dsProvider.IsPresenter()) {
                    componentValid = true;
                    if (startCallback != null) {
                        startCallback.onCompleted(null);
                        startCallback = null;
                    }
                } else {
                    Log.w(TAG, "******************** OnConnected, setDesktopShare Status Started **********************");
                    if (sessionInteractor == null) return;
                    // If presenter rights moved elsewhere while connecting, the start fails with
                    // 517 and the conference is torn down.
                    if (!sessionInteractor.isPresenter()) {
                        Log.e(TAG, "OnConnected, presenter changed!");
                        if (startCallback != null) {
                            startCallback.onFailed(ErrorCodes.create(517));
                            startCallback = null;
                        }
                        stopScreenShareComponent();
                        return;
                    }
                    sessionInteractor.setScreenShareState(ScreenShareState.Started, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            handleResponse(aVoid);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            log("OnConnected errorCode =" + errorCode + " message=" + message);
                            if (startCallback != null) {
                                startCallback.onFailed(ErrorCodes.create(1, "Publish screen share status failed!"));
                                startCallback = null;
                            }
                        }

                        public void handleResponse(Void result) {
                            log("OnConnected setDesktopShareStatus onCompleted");
                            // A teardown during publishing leaves dsProvider null, so nothing is
                            // captured and the start callback is not answered.
                            if (dsProvider == null) return;
                            state = ScreenShareState.Started;
                            componentValid = true;
                            // Without a top activity capture is not started, yet the start is
                            // still reported complete.
                            if (topActivity != null) {
                                dsProvider.StartCaptureView(topActivity.getWindow().getDecorView());
                                dsProvider.setIgnoredViews(ignoredViews);
                            }
                            if (startCallback != null) {
                                startCallback.onCompleted(null);
                                startCallback = null;
                            }
                        }
                    });
                }
            }

            @Override
            public void OnDSStopped() {
                Log.w(TAG, "******************** ds stopped **********************");
                // If this arrives after the provider was cleared, teardown takes the no-conference
                // branch and answers a waiting stop callback.
                stopScreenShareComponent();
                Log.e(TAG, "onDSStopped");
                log("onDSStopped");
            }

            @Override
            public void OnDSError(int code, int type) {
                Log.w(TAG, "******************** ds error code[" + code + "] type[" + type + "]**********************");
                // Teardown runs first. Code 13 is reported as error 3 to a pending start, or as a
                // disconnect to the listener once the start was already answered; other codes only
                // fail a pending start.
                stopScreenShareComponent();
                if (code == 13) {
                    Log.e(TAG, "OnProxyFailed need set proxy");
                    log("OnProxyFailed mStartSharingCallback=" + startCallback);
                    if (startCallback != null) {
                        startCallback.onFailed(ErrorCodes.create(3));
                        startCallback = null;
                    } else if (screenShareListener != null) {
                        screenShareListener.onScreenShareDisconnected(ScreenShareProviderImpl.this, ErrorCodes.create(3));
                    }
                } else {
                    log("OnConnected errorCode =" + code + " type=" + type);
                    if (startCallback != null) {
                        startCallback.onFailed(ErrorCodes.create(1, "Publish screen share status failed!"));
                        startCallback = null;
                    }
                }
            }

            @Override
            public void OnDSAttendeeSize(int width, int height) {
                Log.e(TAG, "attendee size width:" + width + " height:" + height);
                if (screenShareView != null) {
                    // Passes the presenter's reported screen size to the view so it can size the
                    // page.
                    screenShareView.setPageSize(new LongSize(width, height));
                }
            }

        };

        try {
            // If construction throws, the trace is printed and no conference is started.
            dsProvider = new MXDSProvider(context, dsProviderCallback);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String serverAddr = binderSdk.getStringProperty(sessionInteractor.getBoardId(), "", "desktop_share_conf_address");
        String serverUrl = binderSdk.getStringProperty(sessionInteractor.getBoardId(), "", "desktop_share_conf_url");
        // The port is stored as a long property and narrowed to int.
        int port = (int) binderSdk.getLongProperty(sessionInteractor.getBoardId(), "", "desktop_share_conf_port");
        String token = binderSdk.getStringProperty(sessionInteractor.getBoardId(), "", "desktop_share_conf_token");

        // construct mds config item
        MXDSConfConfig mDsConfConfig = new MXDSConfConfig();
        mDsConfConfig.IsPresenter = sessionInteractor.isPresenter();
        mDsConfConfig.DsId = binderSdk.getStringProperty(sessionInteractor.getBoardId(), "", "desktop_share_id");
        mDsConfConfig.tpConfig.meetId = binderSdk.getStringProperty(sessionInteractor.getBoardId(), "", "desktop_share_conf_id");
        mDsConfConfig.tpConfig.rosterId = sessionInteractor.getMyRoster().getId();
        // The configured host is wrapped in a secure WebSocket scheme with a /ds path.
        mDsConfConfig.tpConfig.serverAddr = String.format("wss://%s/ds", serverAddr);
        mDsConfConfig.tpConfig.serverUrl = serverUrl;
        // With meeting id "m1" and token "t1", this yields "MDS m1:t1".
        mDsConfConfig.tpConfig.token = "MDS " + mDsConfConfig.tpConfig.meetId + ":" + token;
        mDsConfConfig.tpConfig.tcpPort = port;

        // The presenter's roster id is passed whether starting or joining.
        String mPresenterRosterId = sessionInteractor.getPresenter().getId();
        NetworkProxy proxy = null;
        // The proxy settings are copied only when a proxy host is configured; otherwise null is
        // passed.
        if (ProxyConfig.getInstance().getNetworkProxy() != null && !TextUtils.isEmpty(ProxyConfig.getInstance().getNetworkProxy().proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = ProxyConfig.getInstance().getNetworkProxy().proxy;
            proxy.port = ProxyConfig.getInstance().getNetworkProxy().port;
            proxy.authorization = ProxyConfig.getInstance().getNetworkProxy().authorization;
            proxy.name = ProxyConfig.getInstance().getNetworkProxy().name;
            proxy.pass = ProxyConfig.getInstance().getNetworkProxy().pass;
            proxy.httpEnabled = ProxyConfig.getInstance().getNetworkProxy().httpEnabled;
            proxy.httpsEnabled = ProxyConfig.getInstance().getNetworkProxy().httpsEnabled;
            proxy.socket5Enabled = ProxyConfig.getInstance().getNetworkProxy().socket5Enabled;
        }
        // The session role at this moment decides between starting and joining.
        if (mDsConfConfig.IsPresenter) {
            dsProvider.StartDSConference(mDsConfConfig, proxy, mPresenterRosterId);
        } else {
            dsProvider.JoinDSConference(mDsConfConfig, proxy, mPresenterRosterId);
        }
    }

    /**
     * Returns null when no conference exists.
     */
    public Bitmap getAttendeeBitmap() {
        return dsProvider != null ? dsProvider.getAttendeeBitmap() : null;
    }

    /**
     * Replaces any pending task; the next teardown runs it once and clears it.
     */
    public void setCleanupListener(Task task) {
        cleanupListener = task;
    }

    @Override
    public void setAnnotator(ScreenShareAnnotator annotator) {
        this.annotator = annotator;
    }

    @Override
    public ScreenShareAnnotator getAnnotator() {
        return annotator;
    }

    /**
     * Ends drawing on the shared screen; the annotator, if any, stops taking strokes.
     */
    @Override
    public void stopAnnotation() {
        if (annotator != null) {
            annotator.stop();
        }
    }

    /**
     * Copies the session's sharing page and keeps dsPageId in step with it. Returns false when
     * detached or when no page is shared.
     */
    private boolean initAttendeeView() {
        boolean canInit = false;
        if (sessionInteractor != null) {
            sharingPage = sessionInteractor.getSharingPage();
            if (sharingPage == null) {
                Log.e(TAG, "initAttendeeView there isn't sharing page!");
            } else {
                if (!TextUtils.equals(dsPageId, sharingPage.getItemId())) {
                    dsPageId = sharingPage.getItemId();
                }
                canInit = true;
            }
        }
        return canInit;
    }

    /**
     * A missing session answers onError with the code and message of 260, and a non-presenter
     * sends a presenter request. A current presenter completes with true at once, synchronously.
     */
    private void forceToBePresenter(boolean grabInflight, Callbacks.Callback<Boolean> callback) {
        log("forceToBePresenter");
        if (sessionInteractor == null) {
            if (callback != null) {
                callback.onError(ErrorCodes.create(260).getCode(), ErrorCodes.create(260).getMessage());
            }
        } else if (!sessionInteractor.isPresenter()) {
            sessionInteractor.requestPresenter(grabInflight, callback);
        } else {
            callback.onCompleted(true);
        }
    }
}
