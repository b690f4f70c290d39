/*
 * Home-screen presenter that connects a HomeView to the profile service, two event buses, the
 * binder and conversation APIs and the meet manager. attachView registers on both buses and as a
 * profile listener and starts the meet-room subscription; detachView undoes the registrations and
 * clears view; release disposes binderInteractor and roomSync. Most operations show progress, run
 * an asynchronous call and re-check view in the callback before hiding progress or reporting,
 * because results can arrive after detachView. Shared state: meetBinder gates joinOrStartMeet,
 * roomSync and roomUsers hold the waiting-room list, and retryCount is shared by the token poll
 * and load retries. initialize must run before any method that calls binderInteractor.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.UserCategoriesInteractor;
import com.belrazo.binder.model.api.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.files.AnonymousQueries;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.ShareHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Implements BinderService.BinderListener so that profile-level changes (user, meet room, upgrade
 * state) arrive through the listener callbacks further down, once attachView has added this
 * presenter as a listener.
 */
public class HomePresenter2
        implements BinderService.BinderListener, HomePresenter {

    private static final String TAG = HomePresenter2.class.getSimpleName();

    /**
     * Null while detached. Asynchronous callbacks test it before every use because a request
     * started while attached can finish after detachView has cleared it.
     */
    private HomeView view;

    /**
     * Created by initialize and cleared by release. startPrivateChat, createBinder, acceptBinder,
     * declineBinder, acceptAndImport and acceptAndOpen call it without a null check, so initialize
     * must have run and release must not have.
     */
    private BinderApi binderInteractor;

    /**
     * Set only by a successful subscribeMeetRoom and never cleared here; joinOrStartMeet does
     * nothing beyond showing progress while it is null.
     */
    private Board2 meetBinder;

    /**
     * Manager owning the current waiting-room subscription. bindRoomUsers releases and replaces
     * it, and release disposes it; denyWaitingUsers needs it to be non-null.
     */
    private BinderManager roomSync;

    /**
     * Shared by pollBinderByToken and loadBinderByToken. It is reset to 0 on success, when a retry
     * series gives up, and on a binder query error, so a fresh series starts counting from zero.
     */
    private int retryCount = 0;

    /**
     * Local copy of the waiting users, mutated only by the callbacks set up in bindRoomUsers and
     * pushed to the view as a whole list.
     */
    List<SessionRoster> roomUsers = new ArrayList<>();

    /**
     * Sticky main-thread subscription on the greenrobot bus, so an incoming call posted before
     * attachView registered is still delivered on registration; detachView removes the sticky
     * CallEvent so the same call is not replayed on the next attach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCallEvent(CallManager.CallEvent event) {

        // Only INCOMING actions reach the view; every other call action is ignored by this
        // presenter.
        if (event.getEventAction() == CallManager.CallEventAction.INCOMING) {
            Log.i(TAG, "onCallsReceived");
            if (view != null) {
                view.showIncomingCall(event.getCall());
            }
        }
    }

    /**
     * Each call replaces binderInteractor with a new BinderApiImpl without resetting the previous
     * one; the data argument is not used.
     */
    @Override
    public void initialize(Void data) {
        binderInteractor = new BinderApiImpl();

    }

    /**
     * Registers on the app EventBus (which delivers onSubscribeEvent) and on the greenrobot
     * default bus (which delivers onCallEvent), then on the profile service, before updating the
     * view.
     */
    @Override
    public void attachView(HomeView view) {
        this.view = view;
        EventBus.getInstance().register(this);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        MyProfileInteractorImpl.getInstance().addBinderListener(this);
        // The upgrade view is hidden only when no upgrade is pending or one has finished; during
        // any other status it is left as is and onUpgrading / onUpgradeCompleted toggle it later.
        if ((MyProfileInteractorImpl.getInstance().getUpgradeStatus() == BinderService.UpgradeStatus.NONE
                || MyProfileInteractorImpl.getInstance().getUpgradeStatus()
                == BinderService.UpgradeStatus.UPGRADE_COMPLETED) && this.view != null) {
            this.view.hideUpgradeView();
        }

        // Pushes the current profile immediately; later profile changes arrive through
        // onUserUpdated.
        this.view.updateMyProfile(MyProfileInteractorImpl.getInstance().getCurrentUser());
        // subscribeMeetRoom() loads the meet room and starts the waiting-room subscription once the view is
        // attached.
        subscribeMeetRoom();
    }

    /**
     * Undoes each registration made by attachView. It keeps binderInteractor and roomSync alive,
     * so in-flight callbacks still run but find view null; disposing them is release's job.
     */
    @Override
    public void detachView() {
        MyProfileInteractorImpl.getInstance().removeBinderListener(this);
        EventBus.getInstance().unregister(this);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Clearing the sticky call event stops the next attachView from showing an incoming call
        // that was already handled.
        org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(CallManager.CallEvent.class);
        view = null;
    }

    /**
     * Disposes both managers and nulls them, so a second call is harmless; methods using
     * binderInteractor need initialize again afterwards.
     */
    @Override
    public void release() {
        if (binderInteractor != null) {
            binderInteractor.reset();
            binderInteractor = null;
        }

        if (roomSync != null) {
            roomSync.release();
            roomSync = null;
        }
    }

    /**
     * Dispatches app-bus events by their numeric id; any id not listed reaches default and is
     * ignored.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getId()) {
            case 148:
                // For this id the event data is expected to be an Integer; it is cast and unboxed,
                // so other data or null would throw here.
                int totalUnread = ((Integer) event.getData()).intValue();
                if (view != null) {
                    view.updateBadgeCount(totalUnread);
                }
                break;
            case 170: {
                if (view != null) {
                    // The view is told about the logout with a null intent, and the profile
                    // service is released even when no view is attached.
                    view.onLoggedOut(null);
                }
                MyProfileInteractorImpl.getInstance().release();
                break;
            }
            case 172: {
                if (view != null) {
                    view.showAddFileConfirm(event.getBundle());
                }
                break;
            }
            case 173: {
                if (view != null) {
                    view.showStartConversationConfirm(event.getBundle());
                }
                break;
            }
            case 174: {
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    // A missing bundle skips the poll; a missing token key passes null on to
                    // pollBinderByToken.
                    pollBinderByToken(bundle.getString("key_view_token"));
                }
                break;
            }
            case 175: {
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    joinBinderByToken(bundle.getString("key_view_token"));
                }
                break;
            }
            case 176: {
                Bundle bundle = event.getBundle();
                // openBinderFromArgs checks the bundle and the view itself, so no guard is needed
                // here.
                openBinderFromArgs(bundle);
                break;
            }
            case 177: {
                if (view != null) {
                    view.showAcceptBinderConfirm(event.getBundle());
                }
                break;
            }
            case 178: {
                if (view != null) {
                    final Bundle bundle = event.getBundle();
                    // The binder is looked up asynchronously, wrapped as a UserBinderVO and stored
                    // in the same bundle under "UserBinderVO" before the confirm is shown; query
                    // errors are silently dropped, so no confirm appears.
                    BinderUtils.queryBinder(bundle.getString("key_binder_id"), new Callbacks.Callback<Board>() {
                        @Override
                        public void onCompleted(Board binder) {
                            UserBinderVO userBinder = new UserBinderVO();
                            userBinder.fromEntity(binder);
                            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinder));
                            // Re-checked because the view may have detached while the query was
                            // running.
                            if (view != null) {
                                view.showAcceptBinderOpenConfirm(bundle);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                        }
                    });
                }
                break;
            }
            case 195: {
                if (view != null) {
                    // For this id the event data is expected to be a Boolean; it is cast and
                    // unboxed.
                    view.showHighlightsBadge(((Boolean) event.getData()).booleanValue());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void logout(final Intent intent) {
        // Precondition: logout may only be called while a view is attached, otherwise an
        // IllegalStateException is thrown before any work starts.
        if (view == null) {
            throw new IllegalStateException("mView must not be null");
        }
        view.showProgress();
        final BinderService interactor = MyProfileInteractorImpl.getInstance();
        if (interactor != null) {
            // On success the progress is hidden and the view gets the caller's intent; on failure
            // only the progress is hidden and the session stays as it was.
            interactor.logout(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                        view.onLoggedOut(intent);
                    }
                    // release runs after a successful logout even if the view has detached
                    // meanwhile.
                    MyProfileInteractorImpl.getInstance().release();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Loads a binder by id with a throwaway BinderManager and opens its user board with the given
     * extras. Only onBinderLoaded and onBinderLoadFailed act; the other listener methods are
     * empty.
     */
    @Override
    public void showBinderWithArgs(String binderId, final Bundle extras) {
        if (view != null) {
            view.showProgress();
        }
        // Local manager owned by this request; it is released from inside the listener once the
        // load finishes either way.
        final BinderService3 interactor = new BinderManager();
        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onMembersAdded(List<Member> list) {

            }

            @Override
            public void onMembersUpdated(List<Member> list) {

            }

            @Override
            public void onMembersDeleted(List<Member> list) {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onMemberTyping(Member member, long l) {

            }

            @Override
            public void onBinderLoadFailed(int error, String message) {
                if (view != null) {
                    view.hideProgress();
                }
                interactor.release();
            }

            @Override
            public void onBinderLoaded(boolean init) {
                if (view != null) {
                    view.hideProgress();
                }
                // The loaded Board2 is converted to its user-board form, the type the view's
                // openBinder accepts.
                Board2 binder = interactor.getBinder();
                Board board = binder.getUserBoard();
                if (view != null) {
                    view.openBinder(board, extras);
                }
                interactor.release();
            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }

            @Override
            public void onBinderAccessFailed(int error, String message) {

            }
        });
        // The subscription is started only after the listener is set, so the load events have
        // somewhere to go.
        interactor.subscribeBinderById(binderId, null);

    }

    /**
     * Makes sure the current user is among the invitees, by email when the invitee emails are
     * non-empty and by user id otherwise, and requires at least two participants. Example: emails
     * [a] not holding my email become [a, me], size 2, and the call proceeds; emails [me] stay
     * size 1 and the method logs and returns. It then reuses an existing conversation with these
     * invitees or creates one.
     */
    @Override
    public void startPrivateChat(Intent intent) {
        Bundle bundle = intent.getExtras();
        // The intent extras must hold an InviteesVO under InviteesVO.KEY; neither the bundle nor
        // the value is null-checked.
        final InviteesVO invitees = (InviteesVO) bundle.getParcelable(InviteesVO.KEY);

        BinderService myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myEmail = myProfileInteractor.getCurrentUser().getEmail();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();
        List<String> emails = invitees.getEmails();

        if (emails != null && !emails.isEmpty()) {
            boolean containMyself = false;
            for (String eml : emails) {
                if (eml.equals(myEmail)) {
                    containMyself = true;
                    break;
                }
            }
            // Self is appended to the list obtained from invitees so the duplicate test above
            // keeps it from appearing twice.
            if (!containMyself) {
                emails.add(myEmail);
            }

            if (emails.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                return;
            }
        } else {
            // In this branch the invitee user id list is expected to be non-null; it is iterated
            // without a check.
            List<String> userIds = invitees.getUserIds();
            boolean containMyself = false;
            for (String eml : userIds) {
                if (eml.equals(myUserId)) {
                    containMyself = true;
                    break;
                }
            }
            if (!containMyself) {
                userIds.add(myUserId);
            }
            if (userIds.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat user ids is less than one");
                return;
            }
        }

        // The existing-conversation lookup runs with the same invitees, self included, as a later
        // create would use.
        binderInteractor.retrieveConversations(invitees, new Callbacks.Callback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> response) {
                if (view != null) {
                    view.hideProgress();
                }
                // A null or empty answer means no matching conversation, so a new one is created;
                // otherwise only the first match is opened.
                boolean exists = (response != null && !response.isEmpty());
                if (!exists) {
                    createPrivateBinder(invitees);
                } else {
                    if (view != null) {
                        view.onBinderInvite(response.get(0));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Creates a conversation for the invitees and hands the new board to onBinderInvite; it
     * quietly returns if invitees or binderInteractor is null.
     */
    private void createPrivateBinder(InviteesVO invitees) {
        if (invitees == null || binderInteractor == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        binderInteractor.createConversation(invitees, new Callbacks.Callback<Board>() {

            @Override
            public void onCompleted(Board response) {
                if (view != null) {
                    view.hideProgress();
                    view.onBinderInvite(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Creates a restricted binder from the bundle and, once it exists, runs optional follow-ups. A
     * null bundle or an empty "topic_for_create_binder" stops before any request;
     * "org_member_only" defaults to false when absent, as Bundle.getBoolean does.
     */
    @Override
    public void createBinder(Bundle bundle) {
        if (bundle != null) {
            String topic = null;
            if (bundle.containsKey("topic_for_create_binder")) {
                topic = bundle.getString("topic_for_create_binder");
            }

            if (TextUtils.isEmpty(topic)) {
                Log.e(TAG, "Topic is empty when create binder.");
                return;
            }
            if (view != null) {
                view.showProgress();
            }
            boolean orgMemberOnly = bundle.getBoolean("org_member_only");
            // On success the invite, cover and category follow-ups are started without waiting for
            // them, and onBinderJoin is called right after, so the view can open the binder before
            // they finish.
            binderInteractor.createRestrictedBinder(topic, orgMemberOnly, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (bundle.containsKey("invitee_vo")) {
                        // Invitees go out only when the bundle carries "invitee_vo"; addInvitees
                        // ignores a null value.
                        InviteesVO inviteesVO = bundle.getParcelable("invitee_vo");
                        addInvitees(response, inviteesVO);
                    }
                    if (bundle.containsKey("cover_path_create_binder")) {
                        String path = bundle.getString("cover_path_create_binder");
                        // The page id may be absent and is passed as null; uploadCover only
                        // requires a non-empty path.
                        String pageId = bundle.getString("binder_cover_image");
                        uploadCover(response, path, pageId);
                    }

                    if (bundle.containsKey("UserCategoryVO")) {
                        UserCategoryVO vo = Parcels.unwrap(
                                bundle.getParcelable("UserCategoryVO"));
                        // The category is unwrapped from its Parceler wrapper and converted to the
                        // entity addCategory expects.
                        addCategory(response, vo.toEntity());
                    }

                    if (view != null) {
                        view.onBinderJoin(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode,
                            message);
                    // The error is shown through FeedUtils whether or not a view is attached; only
                    // hiding the progress depends on the view.
                    FeedUtils.showError(errorCode);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    private void addInvitees(Board board, InviteesVO invitees) {
        if (binderInteractor == null || board == null || invitees == null) {
            return;
        }
        // Fire-and-forget invitation: no callback is supplied, so its result is not observed here.
        binderInteractor.inviteMembers(board, invitees, 200, null, false, false, null);
    }

    /**
     * A cover can only be uploaded through a loaded binder, so a temporary manager first
     * subscribes to the board and the upload starts in onBinderLoaded; the manager is released
     * after the upload succeeds or fails, or when loading fails.
     */
    private void uploadCover(final Board board, final String path, final String pageId) {
        if (TextUtils.isEmpty(path) || board == null) {
            return;
        }

        final BinderService3 interactor = new BinderManager();
        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onMembersAdded(List<Member> list) {

            }

            @Override
            public void onMembersUpdated(List<Member> list) {

            }

            @Override
            public void onMembersDeleted(List<Member> list) {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onMemberTyping(Member member, long l) {

            }

            @Override
            public void onBinderLoadFailed(int error, String message) {
                if (interactor != null) {
                    interactor.release();
                }
            }

            @Override
            public void onBinderLoaded(boolean init) {
                interactor.uploadBoardCover(path, pageId, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (interactor != null) {
                            interactor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (interactor != null) {
                            interactor.release();
                        }
                    }
                });
            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }

            @Override
            public void onBinderAccessFailed(int error, String message) {

            }
        });
        // Null callback: progress is tracked only through the listener set above.
        interactor.subscribeBinder(board, null);
    }

    /**
     * Assigns the category with a fresh interactor per call and cleans it up on either outcome; a
     * null board or category does nothing.
     */
    private void addCategory(Board board, BoardCategory category) {
        if (board == null || category == null) {
            return;
        }
        final UserCategoriesInteractor userCategoriesInteractor = new UserCategoriesInteractorImpl();
        // No listener is wanted for this one-shot assignment, so it is cleared before the request.
        userCategoriesInteractor.setListener(null);
        userCategoriesInteractor.assignCategory(board, category, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (userCategoriesInteractor != null) {
                    userCategoriesInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (userCategoriesInteractor != null) {
                    userCategoriesInteractor.cleanup();
                }
            }
        });
    }

    /**
     * Refreshes the view with the current profile whenever the profile service reports a user
     * change.
     */
    @Override
    public void onUserUpdated() {
        if (view != null) {
            view.updateMyProfile(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
    }

    /**
     * Left empty: this presenter does not react to email verification, organization changes, tag
     * updates or the org becoming up to date.
     */
    @Override
    public void onEmailVerified() {
    }

    @Override
    public void onOrgChanged() {
    }

    @Override
    public void onTagUpdated(KeyValuePair tag) {
    }

    @Override
    public void onMeetRoomUpdated(Board2 board) {
        // A meet room update rebuilds the waiting-room subscription on the changed board.
        if (board != null) {
            bindRoomUsers(board);
        }
    }

    /**
     * Paired with onUpgradeCompleted and the status check in attachView to show or hide the
     * upgrade view.
     */
    @Override
    public void onUpgrading() {
        if (view != null) {
            view.showUpgradeView();
        }
    }

    @Override
    public void onUpgradeCompleted() {
        if (view != null) {
            view.hideUpgradeView();
        }
    }

    @Override
    public void onOrgUpToDate() {

    }

    /**
     * Copies every file of the source binder into userBinder using the token and the parsed
     * sequence (0 when blank or invalid), then opens the binder on the file the copy returns.
     * Error 406 shows its message; any other error only hides the progress.
     */
    @Override
    public void importPages(String oriBinderUUID, final Board userBinder, String token, final String sequence, final String clientUuid) {
        if (oriBinderUUID == null || userBinder == null) {
            Log.e(TAG, "Error, files or binder is null when import pages from binder.");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // The copy call receives the caller's clientUuid as input; its own result is a client uuid
        // as well.
        AnonymousQueries.copyAllFilesTo(oriBinderUUID, userBinder.getBoardId(), token, parseSequence(sequence), clientUuid, new Callbacks.Callback<String>() {
            @Override
            public void onCompleted(String clientUuid) {
                if (view != null) {
                    // The callback parameter shadows the method argument, so the uuid returned by
                    // the copy is the one used to locate the file.
                    openBinderView(userBinder, sequence, clientUuid);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 406) {
                        view.showErrorMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Creates a conversation with the invitees and copies the original binder's files into it,
     * then opens it. Self is added to the user ids first and at least two are required; when the
     * invitee user id list is null or empty nothing happens at all.
     */
    @Override
    public void createChatAndImport(Intent intent, final String orginalBinderId, final String viewToken, final String sequence, final String clientUuid) {
        Bundle bundle = intent.getExtras();
        final InviteesVO invitees = (InviteesVO) bundle.getParcelable(InviteesVO.KEY);

        BinderService myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myUserId = myProfileInteractor.getCurrentUser().getUserId();
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            boolean containMyself = false;
            for (String eml : userIds) {
                if (eml.equals(myUserId)) {
                    containMyself = true;
                    break;
                }
            }
            if (!containMyself) {
                userIds.add(myUserId);
            }

            if (userIds.size() <= 1) {
                Log.e(TAG, "Error startPrivateChat emails is less than one");
                return;
            }

            // The chain only starts when binderInteractor and the original binder id are present;
            // otherwise the method returns without feedback.
            if (invitees != null && binderInteractor != null && orginalBinderId != null) {
                if (view != null) {
                    view.showProgress();
                }
                binderInteractor.createConversation(invitees, new Callbacks.Callback<Board>() {
                    @Override
                    public void onCompleted(final Board userBinder) {
                        // Runs only after the conversation exists, because the copy needs the new
                        // board's id as its destination.
                        AnonymousQueries.copyAllFilesTo(orginalBinderId, userBinder.getBoardId(), viewToken, parseSequence(sequence), clientUuid, new Callbacks.Callback<String>() {
                            @Override
                            public void onCompleted(String clientUuid) {
                                if (view != null) {
                                    openBinderView(userBinder, sequence, clientUuid);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (view != null) {
                                    view.hideProgress();
                                    // As in importPages, only error 406 surfaces its message;
                                    // other copy errors just hide the progress.
                                    if (errorCode == 406) {
                                        view.showErrorMessage(message);
                                    }
                                }
                            }
                        });

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        }

    }

    /**
     * Resolves the token into a group id and group user id and offers that contact only when its
     * user id equals the current user's id; otherwise the invitation is reported invalid. Lookup
     * errors are ignored.
     */
    private void joinBinderByToken(final String token) {
        AnonymousQueries.queryAnonymousGroupByToken(token, new Callbacks.Callback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> response) {
                String group_user_id = response.get("group_user_id");
                String groupId = response.get("group_id");
                Contact userObject = new Contact(groupId, group_user_id);
                // The comparison calls equals on the current user's id, so the map value may be
                // null here and simply makes the invitation invalid.
                if (!MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(userObject.getUserId())) {
                    if (view != null) {
                        view.onInvitationInvalid(null);
                    }
                } else {
                    if (view != null) {
                        view.onUserContactSelected(userObject);
                    }
                }

            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    // Retries up to five times, one second apart, before giving up.
    private void pollBinderByToken(final String token) {
        // Counting trace: a success resets retryCount and moves on to loadBinderByToken; error 404
        // expires at once; any other error increments the counter and retries one second later
        // while it is at most 5, so the sixth consecutive failure (counter 6) resets it and
        // reports the invitation expired.
        AnonymousQueries.queryInviteInfoByToken(token, 2, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                retryCount = 0;
                loadBinderByToken(token);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "errorCode==" + errorCode + "  ,message==" + message);
                if (errorCode == 404) {
                    if (view != null) {
                        view.onInvitationExpired();
                    }
                } else {
                    retryCount++;
                    if (retryCount <= 5) {
                        // new Handler() binds to the looper of the thread running this callback,
                        // so that thread must have one.
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollBinderByToken(token);
                            }
                        }, 1000);
                    } else {
                        retryCount = 0;
                        if (view != null) {
                            view.onInvitationExpired();
                        }
                    }
                }
            }
        });
    }

    /**
     * Decodes the token into an email and a board id and, only when the email matches the current
     * user's, queries the board. A null board is retried with the shared retryCount, one second
     * apart.
     */
    private void loadBinderByToken(final String token) {
        if (view != null) {
            view.showProgress();
        }
        AnonymousQueries.decodeInvitationToken(token, new Callbacks.Callback<Map<String, String>>() {

            @Override
            public void onCompleted(Map<String, String> response) {
                String email = response.get("email");
                String boardid = response.get("boardid");
                String myEmail = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
                // Calling equals on the user's own email means a missing "email" entry compares
                // false and leads to onInvitationInvalid.
                if (myEmail.equals(email)) {
                    BinderUtils.queryBinder(boardid, new Callbacks.Callback<Board>() {
                        @Override
                        public void onCompleted(Board binder) {
                            if (binder == null) {
                                // Continues the count left by pollBinderByToken, which reset it to
                                // 0 on success: null results 1 to 5 schedule another load, the
                                // sixth gives up.
                                retryCount++;
                                if (retryCount <= 5) {
                                    Handler mHandler = new Handler();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadBinderByToken(token);
                                        }
                                    }, 1000);
                                } else {
                                    retryCount = 0;
                                    if (view != null) {
                                        view.hideProgress();
                                        // Reached only after the retries are used up, so the view
                                        // receives a null binder here.
                                        view.onBinderJoined(binder);
                                    }
                                }
                            } else {
                                if (view != null) {
                                    retryCount = 0;
                                    view.hideProgress();
                                    view.onBinderJoined(binder);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // A query error ends the series without retrying and without telling
                            // the view anything beyond hiding the progress.
                            Log.e(TAG, "querytBinder errorCode {} message {}", errorCode, message);
                            retryCount = 0;
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
                } else {
                    if (view != null) {
                        view.hideProgress();
                        // Token decoded but meant for another email address.
                        view.onInvitationInvalid(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.onInvitationInvalid(null);
                }
            }
        });
    }

    /**
     * Accepts the invitation; on success a non-meet binder is opened through onBinderJoin, while a
     * meet binder or a null one only hides the progress.
     */
    @Override
    public void acceptBinder(final Board userBinder) {
        if (view != null) {
            view.showProgress();
        }
        binderInteractor.acceptBinder(userBinder, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    view.hideProgress();
                }
                if (userBinder != null && !userBinder.isMeet()) {
                    if (view != null) {
                        view.onBinderJoin(userBinder);
                    }
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Declines a non-null binder; both outcomes only hide the progress, and a null binder is
     * ignored.
     */
    @Override
    public void declineBinder(Board userBinder) {
        if (userBinder != null) {
            if (view != null) {
                view.showProgress();
            }
            binderInteractor.declineBinder(userBinder, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Accepts the binder, then copies the viewed binder's files into it and opens it on the copied
     * file; accept errors are logged and stop the chain before any copy.
     */
    @Override
    public void acceptAndImport(final String viewBinderId, final Board userBinder, String viewToken, final String sequence, final String clientUuid) {
        if (view != null) {
            view.showProgress();
        }
        binderInteractor.acceptBinder(userBinder, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                AnonymousQueries.copyAllFilesTo(viewBinderId, userBinder.getBoardId(), viewToken, parseSequence(sequence), clientUuid, new Callbacks.Callback<String>() {
                    @Override
                    public void onCompleted(String clientUuid) {
                        if (view != null) {
                            openBinderView(userBinder, sequence, clientUuid);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                            // Same 406 handling as importPages and createChatAndImport.
                            if (errorCode == 406) {
                                view.showErrorMessage(message);
                            }
                        }
                    }
                });

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Accepts and opens on the given file without showing progress first; a meet binder is
     * accepted but not opened.
     */
    @Override
    public void acceptAndOpen(final Board userBinder, String viewToken, final String sequence, final String clientUuid) {
        binderInteractor.acceptBinder(userBinder, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (userBinder != null && !userBinder.isMeet()) {
                    if (view != null) {
                        openBinderView(userBinder, sequence, clientUuid);
                    }
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "acceptBinder errorCode {} message {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Subscribes a temporary manager to the board and, once synced, looks up the file by sequence
     * and uuid and opens it. The manager is released on each completion or error path, and the
     * progress the caller showed is hidden there too.
     */
    private void openBinderView(final Board userBinder, final String sequence, final String uuid) {
        // This local shadows the binderInteractor field, so the presenter's own API object is left
        // untouched.
        final BinderManager binderInteractor = new BinderManager();
        binderInteractor.subscribeBinder(userBinder, new Callbacks.Callback<ModelEnums.SyncState>() {
            @Override
            public void onCompleted(ModelEnums.SyncState response) {
                final Board2 binder = new Board2();
                // The Board2 carries only the object id, which is enough for the file query and
                // the view's onBinderFileOpen.
                binder.setObjectId(userBinder.getBoardId());
                AnonymousQueries.queryAnonymousFileByBoard(binder.getObjectId(), parseSequence(sequence), uuid, new Callbacks.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile response) {
                        // The file is opened only when one was found. The manager is released
                        // either way.
                        if (view != null) {
                            view.hideProgress();
                            if (response != null) {
                                view.onBinderFileOpen(binder, response);
                            }
                        }
                        if (binderInteractor != null) {
                            binderInteractor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (binderInteractor != null) {
                            binderInteractor.release();
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                if (view != null) {
                    view.hideProgress();
                }
                if (binderInteractor != null) {
                    binderInteractor.release();
                }
            }
        });
    }

    /**
     * Opens the binder named by "key_binder_id" on the file given by "key_file_sequence" and
     * "key_client_id"; it does nothing unless both the bundle and a view are present.
     */
    private void openBinderFromArgs(Bundle bundle) {
        if (bundle != null && view != null) {
            view.showProgress();
            final String orginBinderId = bundle.getString("key_binder_id");
            final String sequence = bundle.getString("key_file_sequence");
            final String clientUuid = bundle.getString("key_client_id");
            BinderUtils.queryBinder(orginBinderId, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board binder) {
                    if (view != null) {
                        openBinderView(binder, sequence, clientUuid);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "querytBinder errorCode {} message {}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Returns 0 for null, empty or unparsable input. Examples: "42" gives 42; "4x" throws
     * NumberFormatException, is caught and gives 0; "99999999999999999999" overflows long, also
     * throws and gives 0.
     */
    private long parseSequence(String sequence) {
        long mSequence = 0;
        if (!TextUtils.isEmpty(sequence)) {
            try {
                mSequence = Long.parseLong(sequence);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSequence;
    }

    /**
     * Fetches the version descriptor under domainUrl with the shared HTTPS client or a new plain
     * OkHttpClient. A domain ending in a slash yields a double slash in the path. Failures and
     * non-200 responses are only printed.
     */
    @Override
    public void checkVersion(final String domainUrl, boolean isHttps) {
        String url = domainUrl + "/client/android/version.txt";
        OkHttpClient okHttpClient = null;
        if (isHttps) {
            okHttpClient = ShareHelper.getInstance().getHttpsClient();
        } else {
            okHttpClient = new OkHttpClient();
        }

        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    try {
                        // The body is read once as a string; invalid JSON is caught below and
                        // printed. optString gives an empty string for a missing key, so the view
                        // may receive empty version or name values.
                        JSONObject json = new JSONObject(response.body().string());
                        if (json != null) {
                            final String version = json.optString("version");
                            final String name = json.optString("name");
                            // OkHttp runs enqueue callbacks on a background thread, so the view
                            // update is posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null) {
                                        view.onNewVersionAvailable(version, name);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void subscribeMeetRoom() {
        // Does nothing when the profile has no binder. On success the entity is kept in
        // meetBinder, which joinOrStartMeet depends on, and its waiting users are subscribed.
        final Board meetRoom = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        if (meetRoom != null) {
            // Subscribes by the room's meet session key; an error is only logged, leaving
            // meetBinder and roomSync as they were.
            MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetRoom.getMeetSessionKey(), new Callbacks.Callback<Board2>() {
                @Override
                public void onCompleted(Board2 response) {
                    if (response != null) {
                        meetBinder = response;
                        bindRoomUsers(response);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "onError subscribeMeetRoom with: errorCode = {}, message = {}",
                            code,
                            message);
                }
            });
        }
    }

    /**
     * Releases any previous roomSync before creating a new manager, so only one waiting-room
     * subscription is live; the callbacks are set before subscribeWaitingUsers so no change is
     * missed after the initial list.
     */
    private void bindRoomUsers(Board2 binder) {
        if (roomSync != null) {
            roomSync.release();
            roomSync = null;
        }

        roomSync = new BinderManager(binder);
        roomSync.setWaitingUsersCallback(new BinderService3.TaskListener() {
            @Override
            public void onWaitingUsersAdded(List<SessionRoster> sessionRosterList) {
                Log.i(TAG, "onRoomUsersCreated()" + sessionRosterList);
                // While a meet is in progress in the user's personal room, added users are neither
                // stored nor shown (empty branch); otherwise a non-empty batch is appended to
                // roomUsers and the whole list is pushed to the view.
                if ((MeetManager.isMeetInProgress() && MeetManager.getInstance().getSessionKey().equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getMeetSessionKey()))) {
                } else if (sessionRosterList != null && sessionRosterList.size() > 0) {
                    roomUsers.addAll(sessionRosterList);
                    if (view != null) {
                        view.updateWaitingUsers(roomUsers);
                    }
                }
            }

            @Override
            public void onWaitingUsersUpdated(List<SessionRoster> sessionRosterList) {
                Log.i(TAG, "onRoomUsersUpdated()" + sessionRosterList);
                // Each updated roster whose status is no longer pending is removed by item id.
                // Example: roomUsers [A, B] and an update saying B is denied leave [A]; an update
                // keeping B pending leaves both.
                for (SessionRoster roster : sessionRosterList) {
                    Iterator<SessionRoster> it = roomUsers.iterator();
                    while (it.hasNext()) {
                        SessionRoster sessionRoster = it.next();
                        if (sessionRoster.getItemId().equals(roster.getItemId())) {
                            if (roster.getWaitingRoomStatus() != ModelEnums.ApprovalStatus.pending) {
                                it.remove();
                            }
                        }
                    }
                }

                // The view is only refreshed when the removals emptied the list, and not during a
                // personal-room meet. Example: [A] with A approved becomes [], and the view
                // receives the empty list.
                if ((MeetManager.isMeetInProgress() && MeetManager.getInstance().getSessionKey().equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getMeetSessionKey()))) {
                } else if (roomUsers.size() == 0) {
                    if (view != null) {
                        view.updateWaitingUsers(roomUsers);
                    }
                }
            }

            @Override
            public void onWaitingUsersDeleted(List<SessionRoster> sessionRosterList) {
                Log.i(TAG, "onRoomUsersDeleted()" + sessionRosterList);
                // Deleted rosters are removed by item id regardless of their status.
                for (SessionRoster roster : sessionRosterList) {
                    Iterator<SessionRoster> it = roomUsers.iterator();
                    while (it.hasNext()) {
                        SessionRoster sessionRoster = it.next();
                        if (sessionRoster.getItemId().equals(roster.getItemId())) {
                            it.remove();
                        }
                    }
                }

                // Unlike updates, deletions push the remaining list to the view whether or not it
                // is empty, again skipped during a personal-room meet.
                if ((MeetManager.isMeetInProgress() && MeetManager.getInstance().getSessionKey().equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getMeetSessionKey()))) {
                } else if (view != null) {
                    view.updateWaitingUsers(roomUsers);
                }
            }
        });

        // The initial result replaces roomUsers. The list is cleared first and refilled only when
        // no personal-room meet is running and a view is attached, so otherwise it stays empty
        // until events arrive.
        roomSync.subscribeWaitingUsers(new Callbacks.Callback<List<SessionRoster>>() {
            @Override
            public void onCompleted(List<SessionRoster> response) {
                Log.i(TAG, "onCompleted==" + response);
                roomUsers.clear();

                if ((MeetManager.isMeetInProgress() && MeetManager.getInstance().getSessionKey().equals(MyProfileInteractorImpl.getInstance().getPersonalRoom().getMeetSessionKey()))) {
                } else if (response != null && response.size() > 0) {
                    if (view != null) {
                        roomUsers.addAll(response);
                        view.updateWaitingUsers(response);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError subscribeMeetRoom with: errorCode = {}, message = {}",
                        errorCode,
                        message);
            }
        });
    }

    @Override
    public void joinOrStartMeet(String topic) {
        if (view != null) {
            view.showProgress();
        }
        // Nothing happens unless subscribeMeetRoom() has loaded meetBinder. A started meeting is joined by its
        // session key; otherwise a new one is started with the given topic.
        if (meetBinder != null) {
            // Whether a meeting has started is read from the profile's personal room, not from
            // meetBinder.
            Board userBinder = MyProfileInteractorImpl.getInstance().getPersonalRoom();
            if (userBinder.isMeetStarted()) {
                // A running meeting is joined by the personal room's session key; success hides
                // progress and shows the call screen.
                MeetManager.getInstance().joinMeetById(userBinder.getMeetSessionKey(), new MeetManager.JoinCallback() {
                    @Override
                    public void onJoined(String s) {
                        if (view != null) {
                            view.hideProgress();
                            view.showCall(null);
                        }
                    }

                    @Override
                    public void onStateChanged(MeetManager.JoinState joinState) {

                    }

                    @Override
                    public void onError(int i, String s) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                }, null);
            } else {
                // Otherwise a new meeting is started with the given topic; success shows the call
                // screen and hides progress.
                MeetManager.getInstance().startMeetInBinder(topic, null, null, true, new MeetManager.MeetCallback() {
                    @Override
                    public void onStarted(String meetId) {
                        if (view != null) {
                            view.showCall(null);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }


        }
    }

    /**
     * Sends one denied status per roster, each hiding progress when it completes; nothing happens
     * without roomSync. roomUsers is not changed here; entries leave it through the update and
     * delete callbacks set in bindRoomUsers.
     */
    @Override
    public void denyWaitingUsers(List<SessionRoster> sessionRosters) {
        if (roomSync != null) {
            for (SessionRoster roster : sessionRosters) {
                roomSync.setWaitingUserStatus(roster, ModelEnums.ApprovalStatus.denied, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Delegates to the shared ShareHelper, which reports progress through the given listener.
     */
    @Override
    public void downloadFile(String url, String destFileDir, String destFileName, ShareHelper.DownloadListener2 listener) {
        ShareHelper.getInstance().download(url, destFileDir, destFileName, listener);
    }

    /**
     * Cancels through the same shared ShareHelper instance that downloadFile uses.
     */
    @Override
    public void cancelDownload() {
        ShareHelper.getInstance().cancelDownload();
    }

}
