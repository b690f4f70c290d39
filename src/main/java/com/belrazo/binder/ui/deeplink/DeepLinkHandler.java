/*
 * Turns incoming links into app actions. getUriAction classifies the intent's URI by its query
 * parameters, and handleIntent dispatches on the result. File-view links are resolved through
 * anonymous queries into EventBus events. Meet links show a progress HUD and go through
 * checkMeetAndJoin to either enterMeetRoom or joinMeet. Invites post events and signature links
 * open a screen, failures appear as alert dialogs, and retries are re-posted one second later and
 * counted in static counters that persist across links.
 */
package com.belrazo.binder.ui.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.files.AnonymousQueries;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.signature.FileViewFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

public class DeepLinkHandler {

    private static final String TAG = DeepLinkHandler.class.getSimpleName();
    public static String APP_SCHEME = "belrazo";
    /**
     * Created when the class loads, so it posts to the looper of the thread that first touches
     * DeepLinkHandler. The HUD display and the joinMeet and checkMeetAndJoin retries all go
     * through it.
     */
    private static Handler mainHandler = new Handler();
    /**
     * One counter shared by the joinMeet online wait and the handleViewLink read retries. Each
     * path resets it to zero on success or when it gives up.
     */
    private static int retryCount = 0;
    /**
     * Counts consecutive error-300 failures of checkMeetAndJoin, and only a completed subscription
     * clears it.
     */
    static int checkJoinRetryCount = 0;


    private DeepLinkHandler() {
        // utility class should not be instantiated
    }

    /**
     * getUriAction can return each of these, but handleIntent acts only on VIEW, JOIN_MEET,
     * JOIN_BINDER, JOIN_ORG and ESIGN. The rest match no case in the switch, and handleIntent
     * returns false for them.
     */
    public static enum DeepLinkAction {
        NONE, VIEW, JOIN_BINDER, JOIN_ORG, JOIN_MEET, ADD_CONTACT, VIEW_FROM_DIGEST_EMAIL, MEET_SCHEDULE, ESIGN
    }

    /**
     * The result is true only for JOIN_MEET, and a null intent or any other action gives false.
     */
    public static boolean handleIntent(Context context, Intent intent) {
        boolean offsetFlag = false;

        if (intent == null) {
            Log.w(TAG, "process(), intent is empty");
            return offsetFlag;
        } else {
            DeepLinkAction action = getUriAction(intent);
            switch (action) {
                case VIEW:
                    // VIEW is only returned for a non-null URI, so handleViewLink gets a usable
                    // URI here.
                    Uri uri = intent.getData();
                    handleViewLink(uri);
                    break;
                case JOIN_MEET:
                    Uri uriJoinMeet = intent.getData();
                    if (uriJoinMeet == null) {
                        offsetFlag = true;
                        break;
                    }
                    // The HUD is posted rather than shown inline, so it appears on mainHandler's
                    // thread after this call returns. The meet paths below dismiss it when they
                    // finish.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressHud.show(context, BinderAppDelegate.getBrandedString(R.string.Joining));
                        }
                    });
                    // The same sessioncode parameter that getUriAction checked becomes the meet
                    // key, while joinMeet later reads it again from the intent.
                    String session_key = uriJoinMeet.getQueryParameter("sessioncode");
                    checkMeetAndJoin(context, intent, session_key);
                    offsetFlag = true;
                    break;
                case JOIN_BINDER:
                    openJoinBinder(intent);
                    break;
                case JOIN_ORG:
                    openJoinOrg(intent);
                    break;
                case ESIGN:
                    openSignatureView(intent);
                    break;
            }
        }
        return offsetFlag;
    }

    private static void openSignatureView(Intent intent) {
        Intent srcIntent = intent;
        Bundle args = new Bundle();
        // The entire link string, not a single query parameter, is passed as the view token, with
        // the chat flag set.
        args.putString("key_view_token", srcIntent.getDataString());
        args.putBoolean("chat", true);
        ActivityUtils.startFragmentWithOptions(BinderAppDelegate.getContext(), ActivityNavigator.getActivityClass(8), FileViewFragment.class.getName(), args, null);
    }

    /**
     * Joins the meet named by the intent's sessioncode. With the binder model ready it waits for
     * the client to be ONLINE and joins as the signed-in user; otherwise it joins anonymously
     * under username. A successful join dismisses the HUD and opens the live meet.
     */
    private static void joinMeet(Context context, String username, Intent intent) {
        if (context == null || intent == null) {
            Log.w(TAG, "joinMeet(), <context> or <intent> cannot be null!");
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            final String session_key = uri.getQueryParameter("sessioncode");
            Log.i(TAG, "joinMeet(), session_key = {}", session_key);
            if (BinderAppDelegate.isBinderModelReady()) {
                // not online yet: retry every second, give up after 5 tries
                if (ClientProvider.getInstance().getConnectionState() != IsdkClient.ConnectionState.ONLINE) {
                    retryCount++;
                    // Counting from zero, offline checks one to five each reschedule, so the sixth
                    // offline check in a row gives up. At that point the counter is reset, the HUD
                    // dismissed and a not-online alert shown.
                    if (retryCount > 5) {
                        Log.w(TAG, "joinMeet: try 5 times, failed!");
                        retryCount = 0;
                        ProgressHud.dismiss();
                        MXAlertDialog.showMessageAlert(context, BinderAppDelegate.getBrandedString(R.string.Err_User_Not_Online), null);
                    } else {
                        // The retry re-runs the whole method with the same arguments, so the
                        // session code is read from the intent again.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                joinMeet(context, username, intent);
                            }
                        }, 1000);
                    }
                } else {
                    // Clearing the shared counter here also gives a later handleViewLink failure
                    // its full set of retries.
                    retryCount = 0;
                    MeetManager.getInstance().joinMeetById(session_key, new MeetManager.JoinCallback() {
                        @Override
                        public void onJoined(String meetId) {
                            Log.i(TAG, "onMeetJoined(), meetId={}", meetId);
                            ProgressHud.dismiss();
                            ActivityNavigator.navigateToLiveMeetWithBundle(context, null);
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                            ProgressHud.dismiss();
                            // For the signed-in join, errors 413 and 130 end with only the HUD
                            // dismissed, and any other code shows the check-meet-ID alert.
                            if (errCode != 413 && errCode != 130)
                                MXAlertDialog.showAlert(context, BinderAppDelegate.getBrandedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                        }

                        @Override
                        public void onStateChanged(MeetManager.JoinState status) {
                            // For the WAITING state only, the HUD is dismissed and the waiting
                            // room opens with empty arguments.
                            if (status == MeetManager.JoinState.WAITING) {
                                ProgressHud.dismiss();
                                ActivityUtils.startFragment(BinderAppDelegate.getContext(), ActivityNavigator.getActivityClass(8),
                                        WaitingRoomFragment.class.getName(), new Bundle());

                            }
                        }
                    }, null);
                }
            } else {
                // The anonymous join needs no online check. Here 413 or 130 show the
                // participant-limit message instead of being passed over.
                MeetManager.getInstance().joinSessionAsAnonymous(session_key, username, new MeetManager.JoinCallback() {
                    @Override
                    public void onJoined(String meetId) {
                        Log.i(TAG, "onMeetJoined(), meetId={}", meetId);
                        ProgressHud.dismiss();
                        ActivityNavigator.navigateToLiveMeetWithBundle(context, null);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.w(TAG, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, errMsg);
                        ProgressHud.dismiss();
                        if (errCode == 413 || errCode == 130)
                            MXAlertDialog.showAlert(context, BinderAppDelegate.getBrandedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), R.string.OK, null);
                        else
                            MXAlertDialog.showAlert(context, BinderAppDelegate.getBrandedString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                    }

                    @Override
                    public void onStateChanged(MeetManager.JoinState status) {
                    }
                });
            }

        }
    }

    /**
     * Reads the link's token and, once the anonymous read returns its data map, hands the map and
     * the link to openSharedFile. Starting from a counter of zero, errors one to four each re-post
     * this method a second later. The fifth error resets the counter and shows a generic alert.
     */
    private static void handleViewLink(Uri url) {
        final String token = url.getQueryParameter("token");
        AnonymousQueries.readViewBinder(token, new Callbacks.AsyncCallback<Map<String, String>>() {
            @Override
            public void onCompleted(Map<String, String> dataMaps) {
                retryCount = 0;
                openSharedFile(url, dataMaps);
            }

            @Override
            public void onError(int code, String s) {
                Log.d(TAG, "errorCode=" + code + " message==" + s);
                retryCount++;
                if (retryCount < 5) {
                    // A fresh Handler bound to the current thread's looper paces this retry, not
                    // mainHandler.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleViewLink(url);
                        }
                    }, 1000);
                } else {
                    retryCount = 0;
                    MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Something_went_wrong_Please_try_again), null);

                }
            }
        });
    }

    /**
     * Turns the link's sequence into a long: "42" gives 42, while null, "" or "4x" gives 0. A
     * parse failure is printed, not thrown.
     */
    private static long parseSequence(String sequence) {
        long mSequence = 0L;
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
     * Resolves a shared file in chained calls. It first looks up the binder from the map's
     * original_board_id, then the file in access_board_id at the link's sequence and client_uuid,
     * and then branches on that binder's status. Status 10 posts event 178 with the view token,
     * and status 0 posts event 176 without it. Any other status fetches the access board's
     * anonymous member and continues in handleBinderInvite.
     */
    private static void openSharedFile(final Uri uri, final Map<String, String> maps) {
        final String originalBoardId = maps.get("original_board_id");
        final String sequence = uri.getQueryParameter("sequence");
        final String client_uuid = uri.getQueryParameter("client_uuid");

        BinderUtils.queryBinder(originalBoardId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                // The sequence is parsed only for this query, while the bundles below keep the raw
                // string. A non-numeric sequence therefore queries 0 but is forwarded unchanged.
                AnonymousQueries.queryAnonymousFileByBoard(maps.get("access_board_id"), parseSequence(sequence), client_uuid, new Callbacks.AsyncCallback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        // The status tested is that of the binder from the first query, not
                        // anything from the file result.
                        if (userBinder.getStatus() == 10) {
                            BusEvent evt = new BusEvent(178);
                            Bundle bundle = new Bundle();
                            bundle.putString("key_binder_id", originalBoardId);
                            bundle.putString("key_file_sequence", sequence);
                            bundle.putString("key_client_id", client_uuid);
                            bundle.putString("key_view_token", uri.getQueryParameter("token"));
                            evt.setBundle(bundle);
                            EventBus.getInstance().post(evt);
                        } else if (userBinder.getStatus() == 0) {
                            BusEvent evt = new BusEvent(176);
                            Bundle bundle = new Bundle();
                            bundle.putString("key_binder_id", originalBoardId);
                            bundle.putString("key_file_sequence", sequence);
                            bundle.putString("key_client_id", client_uuid);
                            evt.setBundle(bundle);
                            EventBus.getInstance().post(evt);
                        } else {
                            AnonymousQueries.fetchAnonymousUser(maps.get("access_board_id"), new Callbacks.AsyncCallback<Member>() {
                                @Override
                                public void onCompleted(Member binderMember) {
                                    // A null member ends the flow with no event and no alert.
                                    if (binderMember != null) {
                                        handleBinderInvite(binderMember, uri, maps.get("access_board_id"));
                                    }
                                }

                                @Override
                                public void onError(int i, String s) {
                                    MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Something_went_wrong_Please_try_again), null);
                                }
                            });

                        }

                    }

                    @Override
                    public void onError(int i, String s) {
                        // Any failure of the file lookup is reported as the document no longer
                        // being available, whatever the error code.
                        MXAlertDialog.showAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Sorry_this_document_is_not_available_anymore), R.string.OK, null);
                    }
                });
            }

            @Override
            public void onError(int code, String s) {
                MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Something_went_wrong_Please_try_again), null);
            }
        });
    }

    /**
     * Looks up the conversation between the current user and the inviter and posts
     * the matching invite event, depending on whether one exists and on its status.
     */
    private static void handleBinderInvite(final Member binderMember, final Uri uri, final String accessBinderId) {
        BinderApi interactor = new BinderApiImpl();
        BinderService myProfileInteractor = MyProfileInteractorImpl.getInstance();
        String myEmail = myProfileInteractor.getCurrentUser().getEmail();

        InviteesVO inviteesVO = new InviteesVO();
        List<String> userids = new ArrayList<>();
        // The search lists the current user's email and the inviter's, each only when non-empty,
        // so it can run with one or even zero ids.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(myEmail))
            userids.add(myEmail);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(binderMember.getEmail()))
            userids.add(binderMember.getEmail());

        inviteesVO.setUserIds(userids);
        interactor.retrieveConversations(inviteesVO, new Callbacks.AsyncCallback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> binders) {
                if (binders != null && !binders.isEmpty()) {
                    // Only the first returned conversation is used. Status 10 picks event 177 and
                    // any other status picks 172, and both carry the same keys.
                    Board userBinder = binders.get(0);
                    if (userBinder.getStatus() == 10) {
                        BusEvent evt = new BusEvent(177);
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.fromEntity(userBinder);
                        Bundle bundle = new Bundle();
                        bundle.putString("key_inviter_name", binderMember.getDisplayName());
                        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        bundle.putString("key_binder_id", accessBinderId);
                        bundle.putString("key_view_token", uri.getQueryParameter("token"));
                        bundle.putString("key_file_sequence", uri.getQueryParameter("sequence"));
                        bundle.putString("key_client_id", uri.getQueryParameter("client_uuid"));
                        evt.setBundle(bundle);
                        EventBus.getInstance().post(evt);
                    } else {
                        BusEvent evt = new BusEvent(172);
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.fromEntity(userBinder);
                        Bundle bundle = new Bundle();
                        bundle.putString("key_inviter_name", binderMember.getDisplayName());
                        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        bundle.putString("key_binder_id", accessBinderId);
                        bundle.putString("key_view_token", uri.getQueryParameter("token"));
                        bundle.putString("key_file_sequence", uri.getQueryParameter("sequence"));
                        bundle.putString("key_client_id", uri.getQueryParameter("client_uuid"));
                        evt.setBundle(bundle);
                        EventBus.getInstance().post(evt);
                    }
                } else {
                    // With no conversation there is no UserBinderVO to send, so the inviter's
                    // email travels instead with event 173.
                    BusEvent evt = new BusEvent(173);
                    Bundle bundle = new Bundle();
                    bundle.putString("key_inviter_name", binderMember.getDisplayName());
                    bundle.putString("key_inviter_email", binderMember.getEmail());
                    bundle.putString("key_binder_id", accessBinderId);
                    bundle.putString("key_view_token", uri.getQueryParameter("token"));
                    bundle.putString("key_file_sequence", uri.getQueryParameter("sequence"));
                    bundle.putString("key_client_id", uri.getQueryParameter("client_uuid"));
                    evt.setBundle(bundle);
                    EventBus.getInstance().post(evt);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "onError: errorCode={}, message={}", errCode, errMsg);
                MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Something_went_wrong_Please_try_again), null);
            }
        });
    }

    /**
     * Posts event 174 with the link's token, and does nothing when the intent has no data. Through
     * handleIntent the token is known to be non-empty, but a direct call may forward a null token.
     */
    public static void openJoinBinder(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            final String token = uri.getQueryParameter("token");
            BusEvent evt = new BusEvent(174);
            Bundle bundle = new Bundle();
            bundle.putString("key_view_token", token);
            evt.setBundle(bundle);
            EventBus.getInstance().post(evt);
        }
    }

    /**
     * Works like openJoinBinder but posts event 175.
     */
    public static void openJoinOrg(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            final String token = uri.getQueryParameter("token");
            BusEvent evt = new BusEvent(175);
            Bundle bundle = new Bundle();
            bundle.putString("key_view_token", token);
            evt.setBundle(bundle);
            EventBus.getInstance().post(evt);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins. The action is compared ignoring case
     * for fileShare, join, joinOrg and signature, but exactly for add_contact and meetschedule. A
     * join, joinOrg or add_contact link without a token falls through. So
     * action=join&sessioncode=abc yields JOIN_MEET, and action=join&binderid=7 yields
     * VIEW_FROM_DIGEST_EMAIL.
     */
    public static DeepLinkAction getUriAction(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null)
            return DeepLinkAction.NONE;
        String action = uri.getQueryParameter("action");
        Log.i(TAG, "getUriAction(), action = " + action);
        if ("fileShare".equalsIgnoreCase(action)) { // View a file
            return DeepLinkAction.VIEW;
        }

        if ("join".equalsIgnoreCase(action)) { // invite to binder
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                return DeepLinkAction.JOIN_BINDER;
            }
        }

        if ("joinOrg".equalsIgnoreCase(action)) { // invite to org
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                return DeepLinkAction.JOIN_ORG;
            }
        }
        if ("signature".equalsIgnoreCase(action)) { // e-signature
            return DeepLinkAction.ESIGN;
        }

        if ("add_contact".equals(action)) { // add a contact
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) {
                return DeepLinkAction.ADD_CONTACT;
            }
        }

        if ("meetschedule".equals(action)) {
            return DeepLinkAction.MEET_SCHEDULE;
        }

        // Once no action has matched, any link carrying a non-empty sessioncode is a meet join,
        // whatever its other parameters.
        String sessioncode = uri.getQueryParameter("sessioncode");
        if (!TextUtils.isEmpty(sessioncode)) {
            return DeepLinkAction.JOIN_MEET;
        }

        String binderid = uri.getQueryParameter("binderid");
        if (!TextUtils.isEmpty(binderid)) {
            return DeepLinkAction.VIEW_FROM_DIGEST_EMAIL;
        }
        return DeepLinkAction.NONE;
    }

    /**
     * A personal room goes to the waiting-room flow and anything else goes to joinMeet, both with
     * an empty username. A null result only dismisses the HUD. Only error 300 retries: errors
     * 1 to 4 reschedule one second later.
     */
    public static void checkMeetAndJoin(final Context context, final Intent intent, final String meetKey) {
        // The subscription result picks the join path; meetKey names the room, while joinMeet
        // reads the code from the intent.
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetKey, new Callbacks.AsyncCallback<Board2>() {
            @Override
            public void onCompleted(final Board2 binderObject) {
                checkJoinRetryCount = 0;
                if (binderObject != null) {
                    if (binderObject.isPersonalRoom()) {
                        enterMeetRoom(meetKey, binderObject, "");
                    } else {
                        joinMeet(context, "", intent);
                    }
                } else {
                    ProgressHud.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError checkJoin with: errorCode = {}, message = {}", errorCode, message);
                // After a fifth consecutive error 300 no retry is posted. The HUD is dismissed on
                // every error, including retried ones, so a retry runs without it.
                if (errorCode == 300) {
                    checkJoinRetryCount++;
                    if (checkJoinRetryCount < 5) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkMeetAndJoin(context, intent, meetKey);
                            }
                        }, 1000);
                    }
                }
                ProgressHud.dismiss();
            }
        });
    }

    /**
     * A waiting user is created and the waiting room opened only when the subscription returns a
     * null or empty roster. A non-empty roster, create success, create failure and subscribe
     * failure each dismiss the HUD and release the BinderManager.
     */
    public static void enterMeetRoom(final String meetKey, final Board2 binderObject, final String username) {
        // Each call gets its own BinderManager, and every terminal callback below releases it.
        final BinderManager mBinderInteractor = new BinderManager(binderObject);
        mBinderInteractor.subscribeWaitingUsers(new Callbacks.AsyncCallback() {
            @Override
            public void onCompleted(Object binderObjects) {
                // The untyped callback result is cast to a roster list. A null or empty list is
                // the only case that adds a waiting user.
                List<SessionRoster> sessionRosterList = (List<SessionRoster>) binderObjects;
                if (sessionRosterList == null || sessionRosterList.size() <= 0) {
                    mBinderInteractor.createWaitingUser(username, new Callbacks.AsyncCallback() {
                        @Override
                        public void onCompleted(Object object) {
                            Bundle bundle = new Bundle();
                            BinderObjectVO binderObjectVO = new BinderObjectVO();
                            binderObjectVO.fromEntity(binderObject);
                            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                            // The waiting room receives the room's VO and the meet key under
                            // sessioncode.
                            bundle.putString("sessioncode", meetKey);
                            ActivityUtils.startFragment(BinderAppDelegate.getContext(), ActivityNavigator.getActivityClass(8),
                                    WaitingRoomFragment.class.getName(), bundle);
                            ProgressHud.dismiss();
                            if (mBinderInteractor != null) mBinderInteractor.release();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
                            ProgressHud.dismiss();
                            if (mBinderInteractor != null) mBinderInteractor.release();
                        }
                    });
                } else {
                    ProgressHud.dismiss();
                    mBinderInteractor.release();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                ProgressHud.dismiss();
                if (mBinderInteractor != null) mBinderInteractor.release();
            }
        });
    }
}
