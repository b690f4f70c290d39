/*
 * Implements the ChatDetail operations for one chat by driving a BinderService3 interactor through
 * nested asynchronous callbacks. Each public operation first calls UserBinderUtils.loadBinder with
 * the chat's id. Only inside that load's success callback does it read or change the binder
 * through the same interactor, so every server request is ordered after the load. Each branch ends
 * in one call to the caller's ApiCallback, and server failures pass through ErrorCodeUtils to
 * become an SDK code and message. The invite paths also fetch user capabilities and check the
 * board member limit against the userBinder taken from the ChatImpl at construction.
 */
package com.belrazo.sdk.chat.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserCapManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ThumbnailItem;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Wraps one Chat and one interactor per instance. Most operations reload the binder before acting
 * instead of trusting earlier state, so a call works on the server's current member list and
 * fields. The exception is the member limit check in the invite paths, which reads the member list
 * captured in userBinder.
 */
public class ChatDetailImpl implements ChatDetail {

    private final static String TAG = ChatDetailImpl.class.getSimpleName();

    /**
     * Its id selects the binder each operation loads. The constructor and inviteWithUsers cast it
     * to ChatImpl, so it must be that type.
     */
    private final Chat chat;
    /**
     * Used both to load the binder and for every read or change. getBinder() on it is only read
     * after loadBinder has reported success.
     */
    private final BinderService3 binderInteractor;
    /**
     * Taken from the chat once, in the constructor. Only the two invite paths read it, to count
     * existing members against the board user limit. They skip that check when it or its inner
     * binder is null.
     */
    private Board userBinder;

    /**
     * The cast to ChatImpl throws ClassCastException for any other Chat implementation. The
     * interactor comes from the shared InteractorFactory. userBinder is captured here once rather
     * than re-read on each call.
     */
    public ChatDetailImpl(Chat chat) {
        this.chat = chat;
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        userBinder = ((ChatImpl) this.chat).getUserBinder();
    }

    /**
     * Answers with the description of the freshly loaded binder. Nothing is cached between calls,
     * so every call makes its own load request.
     */
    @Override
    public void getChatDescription(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "getChatDescription() called with callback = {}", apiCallback);
        // Load first so that getBinder() below returns this chat's binder. The value is read from
        // the interactor, not from the Board2 argument of the callback.
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "getChatDescription() loadBinder() success!");
                        apiCallback.onCompleted(binderInteractor.getBinder().getDescription());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "getChatDescription() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        // The raw code is converted first, and the message is then rebuilt from
                        // the converted code. The server's own message therefore only reaches the
                        // log, never the caller.
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }



    /**
     * Same load-then-read pattern as getChatDescription, returning the loaded binder's email
     * address as a String.
     */
    @Override
    public void getChatEmailAddress(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "getChatEmailAddress() called with callback = {}", apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "getChatEmailAddress() loadBinder() success!");
                        apiCallback.onCompleted(binderInteractor.getBinder().getEmailAddress());
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "getChatEmailAddress() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Two chained requests: load the binder, then update its description. The caller hears back
     * once, from whichever step ends the chain.
     */
    @Override
    public void updateChatDescription(final String description, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateChatDescription() called with new description = {}, callback = {}", description, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "updateChatDescription() loadBinder() success!");
                        // The update sits inside the load's success path, so it applies to the
                        // binder just loaded for chat.getId(). A failed load never reaches it.
                        binderInteractor.updateDescription(description, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "updateChatDescription() updateDescription() success!");
                                // response is a Void, so this forwards null, the same value the
                                // other update methods pass explicitly.
                                apiCallback.onCompleted(response);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "updateChatDescription() updateDescription() failed, errorCode={}, message={}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A load failure skips the update entirely. It is converted the same way
                        // as a failure of the update itself, so the caller cannot tell which step
                        // failed from the code alone.
                        Log.e(TAG, "updateChatDescription() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Changes the chat's topic by renaming the underlying binder after loading it.
     */
    @Override
    public void updateChatTopic(final String topic, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateChatTopic() called with new topic = {}, callback = {}", topic, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "updateChatTopic() loadBinder() success!");
                        // The new topic string is passed straight to renameBinder with no check in
                        // this method, so any empty or null topic is left for the interactor to
                        // handle.
                        binderInteractor.renameBinder(topic, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "updateChatTopic() renameBinder() success!");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "updateChatTopic() renameBinder() failed, errorCode={}, message={}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateChatTopic() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Uploads a local file as the chat cover after loading the binder. The file path is handed on
     * unchanged.
     */
    @Override
    public void updateChatCover(final String filePath, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateChatCover() called with new filePath = {}, callback = {}", filePath, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "updateChatCover() loadBinder() success!");
                        // The second argument of uploadBoardCover is always null from this method.
                        // Only filePath and the callback vary.
                        binderInteractor.uploadBoardCover(filePath, null, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "updateChatCover() updateChatCover() success!");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "updateChatCover() updateChatCover() failed, errorCode={}, message={}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateChatCover() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Declines a signature file in this chat, giving a reason, after loading the binder.
     */
    @Override
    public void declineSignFile(final SignFile signFile, final String reason, final ApiCallback<Void> apiCallback) {
        // signFile is dereferenced here for logging, so a null signFile throws before any load
        // starts.
        Log.i(TAG, "declineSignFile() called with new signFile = {}, reason = {}, callback = {}", signFile.getName(), reason, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "declineSignFile() loadBinder() success!");
                        // The SDK-level SignFile must be a SignFileImpl so that its underlying
                        // signature file can be unwrapped. The reason text is passed on unchanged.
                        binderInteractor.declineSignatureFile(((SignFileImpl) signFile).getSignatureFile(), reason, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "declineSignFile - onCompleted() called with: response = {}", response);
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "declineSignFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "declineSignFile() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Finds the given user among the loaded binder's members and sets that member's role from the
     * requested access type.
     */
    @Override
    public void updateUserAccessType(final User user,
                                     final Chat.MemberAccessType accessType,
                                     final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "updateUserAccessType() called with new user = {}, type = {}, callback = {}", user, accessType, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "updateUserAccessType() loadBinder() success!");
                        // Looks for the member whose group id equals the user's org id and whose
                        // unique id equals the user's unique id. StringUtils.equals treats two
                        // nulls as equal, so a user with a null org id matches a member with a
                        // null group id.
                        List<Member> bmList = binderInteractor.getBinder().getAllMembers();
                        Member binderMember = null;
                        for (Member bm : bmList) {
                            if (StringUtils.equals(bm.getGroupId(), user.getOrgId())
                                    && StringUtils.equals(bm.getUniqueId(), user.getUniqueId())) {
                                binderMember = bm;
                                break;
                            }
                        }
                        // With no matching member no server request is made. Code 7 goes to the
                        // caller directly with a fixed message rather than one built by
                        // ErrorCodeUtils.
                        if (binderMember == null) {
                            Log.e(TAG, "updateUserAccessType() - the user is not found.");
                            int errCode = 7;
                            String errMsg = "Some object related with the request is invalid";
                            apiCallback.onError(errCode, errMsg);
                            return;
                        }
                        // Maps the access type to the number passed to changeMemberRole: OWNER
                        // gives 300, EDITOR 200 and VIEWER 100. Any other value, such as NONE,
                        // falls to the default and gives 0.
                        int role = 0;
                        switch (accessType) {
                            case OWNER:
                                role = 300;
                                break;
                            case EDITOR:
                                role = 200;
                                break;
                            case VIEWER:
                                role = 100;
                                break;
                            default:
                                role = 0;
                                break;
                        }
                        // Only the first matching member, found by the loop above, has its role
                        // changed. The chosen number is sent as it is.
                        binderInteractor.changeMemberRole(binderMember, role, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "updateUserAccessType - onCompleted() called");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "updateUserAccessType() change member role - onError() called with: errorCode = {}, message = {}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    } // end of onCompleted

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateUserAccessType() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Copies the loaded binder under a new name and hands the copy back as a Chat.
     */
    @Override
    public void duplicateChat(final String newName, final ApiCallback<Chat> apiCallback) {
        Log.i(TAG, "duplicateChat() called with new new name = {}, callback = {}", newName, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "duplicateChat() loadBinder() success!");
                        // The copy is made from the binder just loaded for this chat, using
                        // newName as given.
                        binderInteractor.duplicateBinder(newName, new Callbacks.AsyncCallback<Board>() {
                            @Override
                            public void onCompleted(Board response) {
                                Log.i(TAG, "duplicateChat() duplicateBinder() success!");
                                // The returned Board is wrapped in a new ChatImpl, so the caller
                                // gets a Chat object separate from this one, with its own
                                // userBinder.
                                apiCallback.onCompleted(new ChatImpl(response));
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "duplicateChat() duplicateBinder() failed, errorCode={}, message={}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "duplicateChat() loadBinder() failed, errorCode={}, message={}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Invites users by unique id, optionally within one org. The binder is loaded first, then the
     * work moves to inviteUsersWithOrgId.
     */
    @Override
    public void inviteMembers(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteMembers() called with: orgId = {}, uniqueIds = {}, apiCallback = {}",
                orgId, uniqueIds, apiCallback);

        // Loading comes before inviteUsersWithOrgId so that the binderInteractor.inviteMembers
        // call inside it targets this chat's binder.
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "inviteMembers() load success.");
                        //continue to invite members
                        inviteUsersWithOrgId(orgId, uniqueIds, apiCallback);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Validates the request, fetches user capabilities, checks the member limit against userBinder
     * and then sends one invite request. Each failing step reports to apiCallback and stops the
     * chain.
     */
    private void inviteUsersWithOrgId(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteUsersWithOrgId() called with: orgId = {}, uniqueIds = {}, apiCallback = {}",
                orgId, uniqueIds, apiCallback);

        // These checks run before any capability fetch or invite. An individual chat is rejected
        // with code 9, and a null or empty uniqueIds list with code 7.
        if (chat.isIndividualChat()) {
            Log.e(TAG, "inviteUsersWithOrgId: can't invite member for individual chat");
            int errCode = 9;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
        } else if (uniqueIds == null || uniqueIds.isEmpty()) {
            Log.e(TAG, "inviteUsersWithOrgId: no uniqueId specified.");
            int errCode = 7;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
        } else {
            // The rest runs only after fetchUserCap completes, so FeedUtils.getBoardUsersMax()
            // below is read after the capabilities have been fetched.
            UserCapManager.getInstance().fetchUserCap(new Callbacks.AsyncCallback<Void>() {
                @Override
                public void onCompleted(Void t) {
                    // When userBinder or its inner binder is null, the limit check is skipped and
                    // the invite goes ahead.
                    if (userBinder != null && userBinder.getBinder() != null) {
                        ThumbnailItem innerBinder = userBinder.getBinder();
                        List<Member> members = innerBinder.getAllMembers();

                        int invitedMemberSize = 0;
                        // The labelled loop counts members whose group id differs from orgId and
                        // whose unique id matches none of uniqueIds. continue nextMember moves to
                        // the next member as soon as one requested id matches.
                        nextMember:
                        for (Member bm : members) {
                            if (UrlUtils.isEqual(orgId, bm.getGroupId())) {
                                continue;
                            }
                            for (String uniqueId : uniqueIds) {
                                if (UrlUtils.isEqual(uniqueId, bm.getUniqueId())) {
                                    continue nextMember;
                                }
                            }

                            invitedMemberSize++;
                        }
                        long boardUsersMax = FeedUtils.getBoardUsersMax();
                        // A max of zero or less turns the check off. Otherwise the requested ids
                        // plus the counted members must stay below the max. With a max of 10, 3
                        // ids and 6 counted members, 9 < 9 is false and the invite proceeds. With
                        // 7 counted members, 9 < 10 is true and code 4 is reported.
                        if (boardUsersMax > 0 && boardUsersMax - 1 < uniqueIds.size() + invitedMemberSize) {
                            Log.e(TAG, "inviteUsersWithOrgId: exceeded max user limit");
                            int errCode = 4;
                            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                            apiCallback.onError(errCode, errMsg);
                            // The return ends the callback, so no invite request is sent after the
                            // limit error.
                            return;
                        }
                    }

                    InviteesVO vo = new InviteesVO();
                    // TextUtils.isEmpty is true for null or an empty string. In that case the ids
                    // are sent without an org; otherwise they are keyed under orgId in a one-entry
                    // map.
                    if (!TextUtils.isEmpty(orgId)) {
                        Map<String, List<String>> orgUniqueIdMap = new HashMap<>();
                        orgUniqueIdMap.put(orgId, uniqueIds);
                        vo.setOrgUniqueIds(orgUniqueIdMap);
                    } else {
                        vo.setUniqueIds(uniqueIds);
                    }

                    // 200 is the same number updateUserAccessType uses for EDITOR. The null and
                    // two true arguments are the same at both invite call sites in this class.
                    binderInteractor.inviteMembers(vo, 200, null, true, true, new Callbacks.AsyncCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "inviteUsersWithOrgId success");
                            apiCallback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "inviteUsersWithOrgId: inviteMembers onError() called with: errorCode = {}, message = {}", errorCode, message);
                            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                            apiCallback.onError(errorCode, message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "inviteUsersWithOrgId: fetchUserCap onError() called with: errorCode = {}, message = {}", errorCode, message);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(errorCode, message);
                }
            });

        }
    }

    /**
     * Invites a list of users, each carrying its own org id and unique id, after loading the
     * binder.
     */
    @Override
    public void inviteMembers(final List<User> users, final ApiCallback<Void> apiCallback) {
        // users may be null here. The log prints 0 in that case, and inviteWithUsers rejects it
        // after the load.
        Log.i(TAG, "inviteMembers called with user size = {}, callback = {}", users == null ? 0 : users.size(), apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "inviteMembers() load success.");
                        //continue to invite members
                        inviteWithUsers(users, apiCallback);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    private void inviteWithUsers(final List<User> users, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "inviteWithUsers called with user size = {}, callback = {}", users == null ? 0 : users.size(), apiCallback);
        // A null or empty list is rejected with code 7 before any capability fetch or invite
        // request is made.
        if (users == null || users.size() == 0) {
            Log.e(TAG, "inviteWithUsers invite members can not be null or empty!");
            int errCode = 7;
            String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
            apiCallback.onError(errCode, errMsg);
            return;
        }
        ((ChatImpl) chat).getUserBinder();
        UserCapManager.getInstance().fetchUserCap(new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void t) {
                if (userBinder != null && userBinder.getBinder() != null) {
                    ThumbnailItem innerBinder = userBinder.getBinder();
                    List<Member> members = innerBinder.getAllMembers();
                    int invitedMemberSize = 0;

                    // Counts existing members that match no invitee. A member is skipped as soon
                    // as its group id equals any user's org id, or its unique id equals any user's
                    // unique id.
                    nextMember:
                    for (Member bm : members) {
                        for (User user : users) {
                            if (StringUtils.equals(user.getOrgId(), bm.getGroupId()) ||
                                    StringUtils.equals(user.getUniqueId(), bm.getUniqueId()))
                                continue nextMember;
                        }
                        invitedMemberSize++;
                    }

                    long boardUsersMax = FeedUtils.getBoardUsersMax();
                    // Same limit rule as inviteUsersWithOrgId, with the number of users as the
                    // requested count. A max of zero or less skips it.
                    if (boardUsersMax > 0 && boardUsersMax - 1 < users.size() + invitedMemberSize) {
                        Log.e(TAG, "inviteWithUsers: exceeded max user limit");
                        int errCode = 4;
                        String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                        apiCallback.onError(errCode, errMsg);
                        return;
                    }
                }

                // Groups the users by org id, keeping list order within each org. Users (o1,u1),
                // (o1,u2) and (o2,u3) give {o1: [u1, u2], o2: [u3]}. A repeated user adds its
                // unique id to the list again.
                Map<String, List<String>> orgUniqueIdMap = new HashMap<>();
                for (User user : users) {
                    String orgId = user.getOrgId();
                    String uniqueId = user.getUniqueId();
                    Set<String> keys = orgUniqueIdMap.keySet();
                    if (keys.contains(orgId)) {
                        orgUniqueIdMap.get(orgId).add(uniqueId);
                    } else {
                        List<String> uniqueIds = new ArrayList<>();
                        uniqueIds.add(uniqueId);
                        orgUniqueIdMap.put(orgId, uniqueIds);
                    }
                }
                InviteesVO vo = new InviteesVO();
                // Unlike inviteUsersWithOrgId, the ids are always sent keyed by org here, with no
                // fallback to plain unique ids.
                vo.setOrgUniqueIds(orgUniqueIdMap);

                binderInteractor.inviteMembers(vo, 200, null, true, true, new Callbacks.AsyncCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "inviteWithUsers success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "inviteWithUsers: inviteMembers onError() called with: errorCode = {}, message = {}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "inviteWithUsers: fetchUserCap onError() called with: errorCode = {}, message = {}", errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    /**
     * Removes the single member matching both ids after loading the binder, or reports code 7 when
     * none matches.
     */
    @Override
    public void removeMember(final String uniqueId, final String orgId, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "removeMember() called with: uniqueId = {}, orgId = {}, apiCallback = {}", uniqueId, orgId, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Board2>() {
            @Override
            public void onCompleted(Board2 binder) {
                Log.i(TAG, "removeMember() load success.");
                // The member list is read from binderInteractor after loading, not from userBinder
                // as the invite paths do.
                List<Member> members = binderInteractor.getBinder().getAllMembers();
                for (Member member : members) {
                    // The first member whose unique id and group id both equal the arguments is
                    // removed. uniqueId and orgId must be non-null because equals is called on
                    // them.
                    if (uniqueId.equals(member.getUniqueId()) && orgId.equals(member.getGroupId())) {
                        binderInteractor.removeMember(member, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "removeMember: success");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "removeMember: onError() called with: errorCode = {}, message = {}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                        // The return leaves the success callback once removal has started, so the
                        // not-found error below is reached only when no member matched.
                        return;
                    }
                }
                Log.e(TAG, "removeMember: Can't find the member with uniqueId = {} and orgId = {}", uniqueId, orgId);
                // No match means no server request. Code 7 is reported with the message
                // ErrorCodeUtils gives for it.
                int errCode = 7;
                String errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
                apiCallback.onError(errCode, errMsg);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "removeMember: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, message);
            }
        });
    }

    /**
     * Returns the members of the freshly loaded binder as ChatMember objects.
     */
    @Override
    public void getMembers(final ApiCallback<List<ChatMember>> apiCallback) {
        Log.i(TAG, "getMembers() called with: apiCallback = {}", apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "getMembers() load success.");
                        // Each binder member becomes a ChatMemberImpl, in the same order. A binder
                        // with no members yields an empty list, not an error.
                        List<Member> members = binderInteractor.getBinder().getAllMembers();
                        List<ChatMember> users = new ArrayList<ChatMember>();
                        for (Member bm : members) {
                            ChatMember user = new ChatMemberImpl(bm);
                            users.add(user);
                        }
                        Log.i(TAG, "getMembers() with size = {}", users.size());
                        apiCallback.onCompleted(users);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "getMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Stores caller-supplied key/value tags on the chat's binder after loading it.
     */
    @Override
    public void setTags(final Map<String, String> tags, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "setTags() called with: tags = {}, apiCallback = {}", tags, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "setTags() load success.");

                        // Each key gets the prefix API_ before sending, so {dept: sales} is sent
                        // as {API_dept: sales}. Values, including null, are copied unchanged, and
                        // an empty map sends an empty map.
                        Map<String, String> tagsMap = new HashMap<>();
                        Set<String> keys = tags.keySet();
                        for (String key : keys) {
                            String value = tags.get(key);
                            tagsMap.put("API_" + key, value);
                        }

                        // The prefixed map goes out in one createTags request, and its outcome
                        // decides the single result passed to apiCallback.
                        binderInteractor.createTags(tagsMap, new Callbacks.AsyncCallback<Void>() {

                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "setTags() createTags success");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "setTags() createTags onError() called with: errorCode = {}, message = {}", errorCode, message);
                                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                                apiCallback.onError(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "setTags: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Loads the binder and works out the access type of one user by matching group id and unique
     * id against its members.
     */
    public void getAccessTypeForUser(final User user, final ApiCallback<Chat.MemberAccessType> apiCallback) {
        Log.i(TAG, "getAccessTypeForUser() called with: user = {}, apiCallback = {}", user, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(),
                new ApiCallback<Board2>() {
                    @Override
                    public void onCompleted(Board2 binder) {
                        Log.i(TAG, "getAccessTypeForUser() load success.");
                        List<Member> members = binderInteractor.getBinder().getAllMembers();
                        // Starts as NONE and stays NONE when no member matches both ids, or when
                        // the matching member has none of the three access flags checked below
                        // set.
                        Chat.MemberAccessType type = Chat.MemberAccessType.NONE;
                        for (Member bm : members) {
                            if (UrlUtils.isEqual(bm.getGroupId(), user.getOrgId()) && UrlUtils.isEqual(bm.getUniqueId(), user.getUniqueId())) {
                                if (bm.isViewAccess()) {
                                    type = Chat.MemberAccessType.OWNER;
                                } else if (bm.isEditAccess()) {
                                    type = Chat.MemberAccessType.EDITOR;
                                } else if (bm.isFullControl()) {
                                    type = Chat.MemberAccessType.VIEWER;
                                }
                                // The break stops at the first member that matches both ids, so
                                // later duplicates are never examined.
                                break;
                            }
                        }
                        // The success result is delivered only when a callback was supplied.
                        if (apiCallback != null) {
                            apiCallback.onCompleted(type);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "getAccessTypeForUser: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, message);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, message);
                    }
                });
    }

    /**
     * Frees the interactor this instance obtained in its constructor.
     */
    @Override
    public void cleanup() {
        // binderInteractor is final and set only from the factory, so this check covers a factory
        // that returned null.
        if (binderInteractor != null) {
            binderInteractor.release();
        }
    }


}
