package com.belrazo.sdk.chat.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exposes the user's binders as chats. Binders for which isMeet() is true are left out of every
 * list and listener event.
 */
public class ChatRepoImpl implements ChatRepo {

    private final static String TAG = ChatRepoImpl.class.getSimpleName();

    private BinderApi userBindersInteractor;

    public ChatRepoImpl() {
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Chat> listener) {
        Log.i(TAG, "setOnChangedListener() called with: OnRepoChangedListener = {}", listener);
        if (listener != null) {
            // The interactor is created once and kept. Each later call with a non-null listener
            // replaces its listener and calls init again.
            if (userBindersInteractor == null)
                userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor();
            userBindersInteractor.setListener(new BinderApi.BinderListener() {
                @Override
                public void onBindersAdded(List<Board> userBinders) {
                    List<Chat> chats = new ArrayList<>();
                    for (Board userBinder : userBinders) {
                        // Meet binders are skipped in all three events. If an event carries only
                        // meet binders, the listener is not called at all.
                        if (userBinder.isMeet())
                            continue;
                        chats.add(new ChatImpl(userBinder));
                    }
                    if (chats.size() > 0)
                        listener.onCreated(chats);

                }

                @Override
                public void onBindersUpdated(List<Board> userBinders) {
                    List<Chat> chats = new ArrayList<>();
                    for (Board userBinder : userBinders) {
                        if (userBinder.isMeet())
                            continue;
                        chats.add(new ChatImpl(userBinder));
                    }
                    if (chats.size() > 0)
                        listener.onUpdated(chats);

                }

                @Override
                public void onBindersDeleted(List<Board> userBinders) {
                    List<Chat> chats = new ArrayList<>();
                    for (Board userBinder : userBinders) {
                        if (userBinder.isMeet())
                            continue;
                        chats.add(new ChatImpl(userBinder));
                    }
                    if (chats.size() > 0)
                        listener.onDeleted(chats);
                }
            });
            // Listening starts only after the listener is attached, so the interactor has
            // somewhere to deliver events from the moment init runs.
            userBindersInteractor.subscribe(false, null);
        } else if (userBindersInteractor != null) {
            userBindersInteractor.reset();
        }
    }

    @Override
    public List<Chat> getList() {
        Log.i(TAG, "getChats() called");
        List<Chat> chatList = new ArrayList<>();
        List<Board> userBinders = UserBinderUtils.getAllUserBinders();
        for (Board binder : userBinders) {
            // Null entries in the local binder list are skipped rather than wrapped.
            if (binder != null) {
                if (binder.isMeet())
                    continue;
                chatList.add(new ChatImpl(binder));
            }
        }
        Log.i(TAG, "getChats() returned: " + chatList);
        return chatList;
    }

    @Override
    public void cleanup() {
        if (userBindersInteractor != null) {
            userBindersInteractor.reset();
            // Cleared so the next setOnChangedListener builds a fresh interactor instead of
            // reusing a cleaned-up one.
            userBindersInteractor = null;
        }
    }

    @Override
    public void createGroupChat(String topic, final ApiCallback<Chat> apiCallback) {
        Log.i(TAG, "createGroupChat() called with: topic = {}, apiCallback = {}", topic, apiCallback);

        // A new interactor is made for each request, separate from the one kept for change events.
        InteractorFactory.getInstance().makeUserBindersInteractor().createBinder(topic, new Callbacks.AsyncCallback<Board>() {
            @Override
            public void onCompleted(Board userBinder) {
                Chat chat = new ChatImpl(userBinder);
                Log.i(TAG, "createGroupChat: success with chat = {}", chat);
                apiCallback.onCompleted(chat);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createGroupChat: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                // The code is converted first because the message is derived from the converted
                // code. The server's own message only reaches the log.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void startIndividualChat(String uniqueId, String orgId, final ApiCallback<Chat> apiCallback) {
        Log.i(TAG, "startIndividualChat() called with: uniqueId = {}, orgId = {}, apiCallback = {}", uniqueId, orgId, apiCallback);

        BinderService profileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
        String myUniqueId = profileInteractor.getCurrentUser().getUniqueId();
        String myOrgId = profileInteractor.getOrgId();

        final InviteesVO inviteesVO = new InviteesVO();
        Map<String, List<String>> orgUniqueIds = new HashMap<>();

        List<String> mapUniqueIds = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();

        // A peer with an org goes into the org map; a peer without one goes into the plain
        // unique-id list.
        if (!TextUtils.isEmpty(orgId)) {
            mapUniqueIds.add(uniqueId);
            orgUniqueIds.put(orgId, mapUniqueIds);
        } else {
            uniqueIds.add(uniqueId);
        }

        if (!TextUtils.isEmpty(myOrgId)) {
            // When both sides share an org, they share one list. For example, orgId "o1" and
            // myOrgId "o1" give {o1: [peer, me]}, while "o1" and "o2" give two keys.
            if (TextUtils.equals(orgId, myOrgId)) {
                mapUniqueIds.add(myUniqueId);
                orgUniqueIds.put(myOrgId, mapUniqueIds);
            } else {
                List<String> myUniqueIds = new ArrayList<>();
                myUniqueIds.add(myUniqueId);
                orgUniqueIds.put(myOrgId, myUniqueIds);
            }
        } else {
            uniqueIds.add(myUniqueId);
        }

        // Each setter is called only for a non-empty collection, so either field of inviteesVO may
        // stay unset.
        if (!orgUniqueIds.isEmpty()) {
            inviteesVO.setOrgUniqueIds(orgUniqueIds);
        }
        if (!uniqueIds.isEmpty()) {
            inviteesVO.setUniqueIds(uniqueIds);
        }

        // Reuse an existing conversation with these invitees, otherwise create a new one
        InteractorFactory.getInstance().makeUserBindersInteractor().retrieveConversations(inviteesVO, new Callbacks.AsyncCallback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> conversations) {
                // Only the first returned conversation is used. Which one that is depends on the
                // order retrieveConversations gives.
                if (!conversations.isEmpty()) {
                    Board existBinder = conversations.get(0);
                    Chat chat = new ChatImpl(existBinder);

                    Log.i(TAG, "startIndividualChat: success with chat = {}", chat);
                    apiCallback.onCompleted(chat);
                } else {
                    // The same inviteesVO built for the lookup is reused, so the new conversation
                    // gets exactly the invitees that found no match.
                    InteractorFactory.getInstance().makeUserBindersInteractor().startConversation(inviteesVO, true, new Callbacks.AsyncCallback<Board>() {
                        @Override
                        public void onCompleted(Board userBinder) {
                            Chat chat = new ChatImpl(userBinder);

                            Log.i(TAG, "startIndividualChat: success with chat = {}", chat);
                            apiCallback.onCompleted(chat);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "startIndividualChat: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                            apiCallback.onError(errorCode, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "startIndividualChat: retrieveConversations onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void declineChat(Chat chat, final ApiCallback<Void> apiCallback) {
        // The chat must be a ChatImpl, or the cast below throws. A null chat fails here at
        // getId().
        Log.i(TAG, "declineChat() called with chat = {}. callback = {}", chat.getId(), apiCallback);
        Board userBinder = ((ChatImpl) chat).getUserBinder();

        InteractorFactory.getInstance().makeUserBindersInteractor().declineBinder(userBinder, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineChat() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "declineChat() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });

    }

    @Override
    public void acceptChat(Chat chat, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "acceptChat() called with chat = {}. callback = {}", chat.getId(), apiCallback);
        Board userBinder = ((ChatImpl) chat).getUserBinder();

        InteractorFactory.getInstance().makeUserBindersInteractor().acceptBinder(userBinder, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "acceptChat() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "acceptChat() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public Chat getChatById(String chatId) {
        Board userBinder = UserBinderUtils.getUserBinder(chatId);
        // This returns null when the id is not among the locally known user binders.
        return userBinder == null ? null : new ChatImpl(userBinder);
    }

    @Override
    public void deleteOrLeaveChat(Chat chat, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "deleteOrLeaveChat() called with: chat = {}, apiCallback = {}", chat, apiCallback);

        // The chat must be a ChatImpl, since the underlying binder is taken from it by cast.
        Board userBinder = ((ChatImpl) chat).getUserBinder();
        InteractorFactory.getInstance().makeUserBindersInteractor().deleteOrLeaveBinder(userBinder, new Callbacks.AsyncCallback<Void>() {
            @Override
            public void onCompleted(Void o) {
                Log.i(TAG, "deleteOrLeaveChat: success");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteOrLeaveChat: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }
}
