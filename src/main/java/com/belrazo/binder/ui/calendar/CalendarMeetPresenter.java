/*
 * Backs the calendar meet screen: it collects the starting invitees, starts a meet or a one-to-one
 * audio call, and joins existing meets, reporting each outcome to a CalendarMeetView. loadInvitees
 * has to run first, because it registers on the event bus and creates meetModel. attachView then
 * shows the collected invitees, and release tears down the models and unregisters. Every
 * asynchronous callback shares the view field and checks it for null, so results that arrive after
 * detachView make no view calls. startMeet falls back to startPersonalRoomMeet on one error code,
 * and joinMeet sends personal rooms through setupRoomUsers before joining.
 */
package com.belrazo.binder.ui.calendar;

import android.text.TextUtils;

import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.api.BinderApi2;

import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GuestUser;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.call.AudioCallStarter;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for starting and joining meets.
 */
public class CalendarMeetPresenter implements MeetJoinPresenter {

    private final static String TAG = CalendarMeetPresenter.class.getSimpleName();
    /**
     * Null before attachView and after detachView. Every use is guarded, so a callback that
     * completes while detached skips its view calls.
     */
    private CalendarMeetView view;
    /**
     * Created by loadInvitees and cleared by release. The agenda update in startMeet reads it only
     * when the binder fetch returns, so a release before then skips the update.
     */
    private BinderApi2 meetModel;
    private BinderService dataModel;
    /**
     * Set only by setupRoomUsers and freed in release, so a personal-room join keeps it alive
     * until then.
     */
    private BinderManager roomUserManager;
    /**
     * Wrapped forms of inviteeMembers, shown by attachView. loadInvitees appends to both lists and
     * nothing clears them, so a second call adds the same invitees again.
     */
    List<SortedContactItem<?>> inviteeVos = new ArrayList<>();
    /**
     * Compared with the participants in startMeet to decide whether the original binder id can be
     * reused.
     */
    List<Member> inviteeMembers = new ArrayList<>();

    /**
     * Registering here pairs with the unregister in release and lets onSubscribeEvent receive bus
     * events. Only BinderMemberVO entries are kept, and a member is added when it is an editor or
     * is not the current user. The current user is therefore dropped unless it is an editor.
     * Example: the own non-editor member, another member and a non-member item yield one invitee.
     */
    @Override
    public void loadInvitees(List<ObjectItemVO> argInvitees) {
        EventBus.getInstance().register(this);
        meetModel = createMeetModel();
        dataModel = MyProfileInteractorImpl.getInstance();
        if (argInvitees != null) {
            for (ObjectItemVO item : argInvitees) {
                if (item instanceof BinderMemberVO) {
                    Member m = ((BinderMemberVO) item).toEntity();
                    if (m.isEditor() || !m.isMyself()) {
                        inviteeMembers.add(m);
                        inviteeVos.add(SortedContactItem.wrapUser(m));
                    }
                }
            }
        }
    }

    /**
     * Returns the model-layer MeetManager, a different class from the ui.meet MeetManager
     * singleton used to start, join and invite.
     */
    BinderApi2 createMeetModel() {
        return new com.belrazo.binder.model.api.MeetManager();
    }

    /**
     * Shows whatever loadInvitees collected right away. If loadInvitees has not run, the list is
     * empty.
     */
    @Override
    public void attachView(CalendarMeetView view) {
        this.view = view;
        if (this.view != null) {
            this.view.showInvitees(inviteeVos);
        }
    }

    /**
     * Pending callbacks still run afterwards but skip their view calls.
     */
    @Override
    public void detachView() {
        view = null;
    }

    /**
     * dataModel is only dropped, with no cleanup call, while meetModel and roomUserManager are
     * cleared or released. Unregistering last stops bus events from reaching onSubscribeEvent.
     */
    @Override
    public void release() {
        if (meetModel != null) {
            meetModel.clear();
            meetModel = null;
        }

        if (dataModel != null) {
            dataModel = null;
        }

        if (roomUserManager != null) {
            roomUserManager.release();
            roomUserManager = null;
        }

        EventBus.getInstance().unregister(this);
    }

    /**
     * Handles only bus event id 166. Its data is cast unchecked to an invitee list and passed to
     * an attached view; every other id is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int eventId = event.getId();
        switch (eventId) {
            case 166:
                List<SortedContactItem<?>> inviteeList = (List<SortedContactItem<?>>) event.getData();
                if (view != null) {
                    view.onInviteesUpdated(inviteeList);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ends in one of three outcomes: an audio call to a single contact, nothing when the invitee
     * limit is exceeded, or a new meet followed by invites and an optional agenda. The original
     * binder id is reused only when originalBinder is given and the loaded inviteeMembers match
     * the participants. Otherwise uniqueBinderId stays null.
     */
    @Override
    public void startMeet(final String topic,
                          Board originalBinder,
                          final String agenda,
                          final boolean enablePersonalRoom,
                          AudioCallStarter.CallConfig config,
                          final List<SortedContactItem<?>> participants) {
        //check if invitees are changed.
        String uniqueBinderId = null;
        if (originalBinder != null && BinderUtils.hasSameMembers(inviteeMembers, participants)) {
            uniqueBinderId = originalBinder.getBoardId();
        }

        boolean startCall = false;
        // A call is considered only for exactly one participant. A Group or an editor Member leads
        // to a meet, a Contact or ContactInfo leads to a call, and any other object type leads to
        // a meet.
        if (participants != null && participants.size() == 1) {
            SortedContactItem<?> item = participants.get(0);
            Object obj = item.getUserObject();
            if (obj instanceof Group) {
                startCall = false;
            } else if (obj instanceof Member && ((Member) obj).isEditor()) {
                startCall = false;
            } else if (obj instanceof Contact) {
                startCall = true;
            } else if (obj instanceof ContactInfo) {
                startCall = true;
            }
        }

        // With the call feature off, a single contact falls through to the checks below. If
        // isInviteeLimitExceeded holds for one participant, nothing is started; otherwise a meet is
        // started.
        if (startCall && FeatureFlags.isAudioCallEnabled()) {
            // participants is non-null with one entry here, since startCall is set true only
            // inside the single-participant block.
            SortedContactItem<?> item = participants.get(0);
            Object obj = item.getUserObject();
            Contact contact = null;
            if (obj instanceof Contact) {
                contact = (Contact) obj;
            } else if (obj instanceof ContactInfo) {
                // A ContactInfo becomes a GuestUser that carries only its email and display name;
                // the other three arguments are empty strings.
                contact = new GuestUser("", "", ((ContactInfo) obj).getEmail(), ((ContactInfo) obj).getDisplayName(), "");
            }
            if (contact != null) {
                if (view != null) {
                    view.showConnecting();
                }
                // Without a config the call starts with no binder attached. Otherwise
                // config.binder is set to originalBinder, which may be null.
                if (config != null)
                    config.binder = originalBinder;
                final Contact finalContact = contact;
                MeetManager.getInstance().startAudioCallWithTopic(topic,
                        new UserImpl(contact), config, new ApiCallback<CallSession>() {
                            @Override
                            public void onCompleted(CallSession callSession) {
                                onResult(callSession);
                            }

                            public void onResult(CallSession callSession) {
                                // The session is stored before the view check, so it is kept even
                                // if the view has detached.
                                CallSessionManager.getInstance().setCallSession(callSession);
                                if (view != null) {
                                    view.onCallStarted(finalContact);
                                    view.hideLoading();
                                    view.close();
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                // A failed call only hides loading and shows no error message.
                                if (view != null)
                                    view.hideLoading();
                            }
                        });
            }
        } else if (participants != null && participants.size() > 0 &&
                FeedUtils.isInviteeLimitExceeded(true, participants.size())) {
            // No meet is started in this case.
        } else {
            // Cleared later by hideLoading in the invite, no-participant and error paths.
            if (view != null) {
                view.showProgress();
            }
            // Recording is off when config is null. The same flag is passed to updateMeet below
            // when the agenda is added.
            final boolean isRecordOn = config != null && config.autoRecord; //Record on or off when start meet
            MeetManager.getInstance().startMeetWithOptions(topic, null, uniqueBinderId, enablePersonalRoom, isRecordOn, new MeetManager.MeetCallback() {
                // Starts the invites and the agenda update, then reports the new meet to the view
                // and closes it at once. It does not wait for either request to finish, and their
                // callbacks check the view again.
                @Override
                public void onStarted(final String strMeetId) {
                    if (participants != null && participants.size() > 0) {
                        //Invite to Meet
                        List<String> emails = new ArrayList<>();
                        List<String> userList = new ArrayList<>();//User ids
                        List<String> groupList = new ArrayList<>();//Group/Team ids
                        List<String> uniqueIds = new ArrayList<>();

                        // Null entries are skipped. Example: a Group g1, an editor Member of group
                        // g2, an item with secondary name E and one with only user id U give team
                        // ids [g1, g2], emails [E] and user ids [U]. An editor Member whose
                        // getGroup is null is not invited.
                        for (SortedContactItem<?> item : participants) {
                            if (item != null) {
                                Object obj = item.getUserObject();
                                if (obj instanceof Group) {
                                    groupList.add(((Group) obj).getId());
                                } else if (obj instanceof Member && ((Member) obj).isEditor()) {
                                    Group group = ((Member) obj).getGroup();
                                    if (group != null) {
                                        groupList.add(group.getId());
                                    }
                                } else {
                                    // Entries that are neither a Group nor an editor Member are
                                    // routed by their first non-empty field: secondary name as
                                    // email, user id, then unique id. An entry
                                    // with all three empty is not invited.
                                    String email = item.getSecondaryName();
                                    String userid = item.getUserId();
                                    String uniqueid = item.getUniqueId();
                                    if (!TextUtils.isEmpty(email)) {
                                        emails.add(email);
                                    } else if (!TextUtils.isEmpty(userid)) {
                                        userList.add(userid);
                                    } else if (!TextUtils.isEmpty(uniqueid)) {
                                        uniqueIds.add(uniqueid);
                                    }
                                }
                            }
                        }

                        // All four lists are set, including empty ones.
                        InviteesVO inviteesVO = new InviteesVO();
                        inviteesVO.setEmails(emails);
                        inviteesVO.setUserIds(userList);
                        inviteesVO.setTeamIds(groupList);
                        inviteesVO.setUniqueIds(uniqueIds);

                        //invite meet
                        MeetManager.getInstance().inviteToMeetVO(inviteesVO, null,
                                new ActionCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void aVoid) {
                                        onResult(aVoid);
                                    }

                                    public void onResult(Void aVoid) {
                                        if (view != null) {
                                            view.hideLoading();
                                        }
                                    }

                                    // A failed invite hides loading and shows an error by its
                                    // code; the meet that already started is not ended here.
                                    @Override
                                    public void onFailed(MeetError error) {
                                        if (view != null) {
                                            view.hideLoading();
                                        }
                                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                                        FeedUtils.showError(error.getErrorCode());
                                    }
                                });
                    } else {
                        // With no participants nothing is invited, so loading is cleared right
                        // away.
                        if (view != null) {
                            view.hideLoading();
                        }
                    }

                    //add agenda to meet and update meet
                    if (!TextUtils.isEmpty(agenda)) {
                        // The agenda goes through the model layer. The binder for the new meet id
                        // is fetched, then updateMeet sets the agenda with the same record flag,
                        // zero for both long values and null for the other optional fields. A
                        // failed fetch is silent, and the update only logs its errors.
                        BinderApiImpl dataApi = new BinderApiImpl();
                        dataApi.fetchBinderByMeetId(strMeetId, new Callbacks.Callback<Board>() {
                            @Override
                            public void onCompleted(Board board) { onResult(board); }

                            public void onResult(Board board) {
                                // meetModel is null once release has run, and the update is then
                                // skipped.
                                if (meetModel != null && !TextUtils.isEmpty(agenda)) {
                                    meetModel.updateMeet(board, null, 0L, 0L, agenda, isRecordOn, null, new Callbacks.Callback<Board>() {
                                        @Override
                                        public void onCompleted(Board board) { onResult(board); }

                                        public void onResult(Board board) {
                                            //Update meet by no view feedback.
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            Log.e(TAG, "onError updateMeet: errorCode = {}, message = {}", errCode, errMsg);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int errCode, String errMsg) { }
                        });
                    }
                    if (view != null) {
                        view.onMeetCreated();
                        view.close();
                    }
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // Only error code 409 together with enablePersonalRoom falls back to the
                    // personal room. Every other error dismisses the HUD and reports a network
                    // error.
                    if (errCode == 409 && enablePersonalRoom) {
                        startPersonalRoomMeet(participants);
                    } else {
                        ProgressHud.dismiss();
                        if (view != null) {
                            view.showNetworkError();
                            view.hideLoading();
                        }
                    }
                }
            });
        }
    }

    //Start Personal Room Meet
    private void startPersonalRoomMeet(final List<SortedContactItem<?>> participants) {
        // Joins the user's personal room by its meet session key instead of creating a meet. When
        // the profile has no personal room, the method returns without calling the view.
        if (MyProfileInteractorImpl.getInstance().getPersonalRoom() != null) {
            MeetManager.getInstance().joinMeetWithSpeaker(MyProfileInteractorImpl.getInstance().getPersonalRoom().getMeetSessionKey(), true, new MeetManager.JoinCallback() {
                @Override
                public void onJoined(String strMeetid) {
                    // Invites are sent only while a view is attached. If the view has detached by
                    // the time the join completes, no participant is invited.
                    if (view != null) {
                        if (participants != null && participants.size() > 0) {
                            //Invite to Meet
                            List<String> emails = new ArrayList<>();
                            List<String> userList = new ArrayList<>();//User ids
                            List<String> groupList = new ArrayList<>();//Group/Team ids
                            List<String> uniqueIds = new ArrayList<>();

                            // Participants are sorted into emails, user ids, team ids and unique
                            // ids by the same rules as in onStarted of startMeet.
                            for (SortedContactItem<?> item : participants) {
                                if (item != null) {
                                    Object obj = item.getUserObject();
                                    if (obj instanceof Group) {
                                        groupList.add(((Group) obj).getId());
                                    } else if (obj instanceof Member && ((Member) obj).isEditor()) {
                                        Group group = ((Member) obj).getGroup();
                                        if (group != null) {
                                            groupList.add(group.getId());
                                        }
                                    } else {
                                        String email = item.getSecondaryName();
                                        String userid = item.getUserId();
                                        String uniqueid = item.getUniqueId();
                                        if (!TextUtils.isEmpty(email)) {
                                            emails.add(email);
                                        } else if (!TextUtils.isEmpty(userid)) {
                                            userList.add(userid);
                                        } else if (!TextUtils.isEmpty(uniqueid)) {
                                            uniqueIds.add(uniqueid);
                                        }
                                    }
                                }
                            }

                            InviteesVO inviteesVO = new InviteesVO();
                            inviteesVO.setEmails(emails);
                            inviteesVO.setUserIds(userList);
                            inviteesVO.setTeamIds(groupList);
                            inviteesVO.setUniqueIds(uniqueIds);

                            //Invite to Meet
                            MeetManager.getInstance().inviteToMeetVO(inviteesVO, null,
                                    new ActionCallback<Void>() {
                                        @Override
                                        public void onCompleted(Void aVoid) {
                                            onResult(aVoid);
                                        }

                                        public void onResult(Void aVoid) {
                                        }

                                        // A failed invite logs and shows an error by code without
                                        // any view call; success does nothing.
                                        @Override
                                        public void onFailed(MeetError error) {
                                            Log.e(TAG, "onError called with: errorCode = {}, message = {}", error.getErrorCode(), error.getErrorMessage());
                                            FeedUtils.showError(error.getErrorCode());
                                        }
                                    }
                            );
                        }
                        // The view is notified and closed right after the invite is sent, not
                        // after it completes. Unlike the startMeet path, hideLoading is not called
                        // on success.
                        view.onMeetCreated();
                        view.close();
                    }
                }

                // Join state changes are ignored.
                @Override
                public void onStateChanged(MeetManager.JoinState state) {
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    ProgressHud.dismiss();
                    if (view != null) {
                        view.showNetworkError();
                        view.hideLoading();
                    }
                }
            }, null);
        }
    }

    /**
     * Subscribes to the meet room before joining. A null room from the subscription ends the flow
     * with no join and no view call.
     */
    @Override
    public void joinMeet(final String meetKey) {
        if (view != null) {
            view.showLoading();
        }
        // personal rooms set up room users before joining
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetKey, new Callbacks.Callback<Board2>() {
            @Override
            public void onCompleted(Board2 object) {
                onResult(object);
            }

            public void onResult(Board2 object) {
                if (object != null) {
                    if (object.isPersonalRoom()) {
                        setupRoomUsers(object, meetKey);
                    } else {
                        joinMeet(meetKey, null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Subscription failures go to the error dialog, while failures of the join itself
                // go to showError.
                if (view != null) {
                    view.hideLoading();
                    view.showErrorDialog(errorCode, message);
                }
                Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Wraps the room in a BinderManager kept in roomUserManager, so release can free it; the
     * waiting-users listener only logs. If the subscription reports at least one waiting user, the
     * meet is joined at once. If it reports none or null, a waiting user is created and the view
     * gets onRoomReady instead of a join. Example: two rosters lead to joinMeet(meetKey, null),
     * and an empty list leads to createWaitingUser.
     */
    private void setupRoomUsers(Board2 binderObject, String meetKey) {
        this.roomUserManager = new BinderManager(binderObject);
        this.roomUserManager.setWaitingUsersCallback(new BinderService3.TaskListener() {
            @Override
            public void onWaitingUsersAdded(List<SessionRoster> list) {
                Log.i(TAG, "onRoomUsersCreated==" + list);
            }

            @Override
            public void onWaitingUsersUpdated(List<SessionRoster> list) {
                Log.i(TAG, "onRoomUsersUpdated==" + list);

            }

            @Override
            public void onWaitingUsersDeleted(List<SessionRoster> list) {
                Log.i(TAG, "onRoomUsersDeleted==" + list);

            }
        });


        roomUserManager.subscribeWaitingUsers(new Callbacks.Callback<List<SessionRoster>>() {
            @Override
            public void onCompleted(List<SessionRoster> object) {
                onResult(object);
            }

            public void onResult(List<SessionRoster> object) {
                if (object != null && object.size() > 0) {
                    joinMeet(meetKey, null);
                } else {

                    // Called with a null first argument. On success loading is hidden and the
                    // board and key go to the view.
                    roomUserManager.createWaitingUser(null, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void object) {
                            onResult(object);
                        }

                        public void onResult(Void data) {
                            if (view != null) {
                                view.hideLoading();
                                view.onRoomReady(binderObject, meetKey);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
                            if (view != null) {
                                view.hideLoading();
                                view.showErrorDialog(errorCode, message);
                            }
                        }
                    });


                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                    view.showErrorDialog(errorCode, message);
                }

            }
        });
    }

    /**
     * Joins by meet id, showing loading on entry and clearing it on both outcomes. A join error
     * passes the raw code and message to showError.
     */
    public void joinMeet(String strMeetId, AudioCallStarter.CallConfig config) {
        if (view != null) {
            view.showLoading();
        }
        MeetManager.getInstance().joinMeetById(strMeetId, new MeetManager.JoinCallback() {
            @Override
            public void onJoined(String strMeetid) {
                if (view != null) {
                    view.hideLoading();
                    view.onMeetJoined();
                }
            }

            @Override
            public void onStateChanged(MeetManager.JoinState state) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(errCode, errMsg);
                }
            }
        }, null);
    }

    /**
     * Requests a personal room for the given topic and passes a non-null returned string to
     * onAgendaLoaded. Nothing is shown when the view is detached.
     */
    @Override
    public void showPersonalMeetTip(String topic) {
        MyProfileInteractorImpl.getInstance().createPersonalRoom(new Callbacks.Callback<String>() {
            @Override
            public void onCompleted(String s) {
                onResult(s);
            }

            public void onResult(String link) {
                if (link != null && view != null) {
                    view.onAgendaLoaded(link);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                //Ignore when the link can't be fetched.
            }
        }, topic);
    }
}
