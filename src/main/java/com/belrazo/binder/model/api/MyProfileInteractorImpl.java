/*
 * Keeps the signed-in user's profile, organization membership, signature, tags and personal meet
 * room in step with the server through one shared IsdkClient. Most operations build an ApiRequest
 * with a random UUID request id, send it, and map a SUCCESS response to onCompleted and anything
 * else to onError with the server's code and message. They skip the callback when it is null.
 * Creating the instance calls subscribe(), which opens a user subscription and a tags list
 * subscription. Their updates feed handleUserUpdated, which notifies the registered
 * BinderListeners, and the tag cache. release() tears these subscriptions down and clears the
 * shared instance.
 */
package com.belrazo.binder.model.api;

import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.binder.model.api.Callbacks.AsyncCallback;
import com.belrazo.binder.model.api.Callbacks.Callback;
import com.belrazo.binder.model.entity.EntityBase.ChangeListener;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton behind BinderService: the constructor is private, so callers reach it
 * only through getInstance(), and release() drops it so the next getInstance() builds a fresh one.
 */
public class MyProfileInteractorImpl implements BinderService {
    private final static String TAG = MyProfileInteractorImpl.class.getSimpleName();

    /**
     * Read without a lock on the fast path of getInstance() and written under the class lock
     * there, while release() sets it back to null; volatile makes each write visible to the next
     * unlocked read.
     */
    private static volatile BinderService instance = null;
    /**
     * Guarded by this object's monitor: addBinderListener and removeBinderListener are
     * synchronized, and every notify loop below iterates inside synchronized
     * (MyProfileInteractorImpl.this), so those methods cannot change the list while a loop runs on
     * another thread.
     */
    private List<BinderListener> listeners;
    /**
     * Holds one id from subscribeUser() and one from subscribeTags() for each successful
     * subscribe(); unsubscribe() sends an unsubscribe for every entry, unregisters its listener
     * and then empties the list.
     */
    private List<String> requestIds;// Subscription request ids.
    /**
     * Maps a meet key to its subscription request id. subscribeMeetRoom fills it and unsubscribeMeetRoom
     * empties it.
     */
    private Map<String, String> meetRequestIds;
    /**
     * Built lazily by getCurrentUser() and replaced there when the client's user id changes;
     * downloadSignature and downloadInitials read this field directly, so they see null until some
     * getter has run.
     */
    private OrgUser currentUser;
    /**
     * Taken once from ClientProvider in the constructor. Every request, property read and listener
     * registration goes through it. The user id is read from it on each call rather than cached
     * here, so a change of user shows up at once.
     */
    private IsdkClient sdkClient;
    /**
     * True from a successful subscribe() until unsubscribe().
     */
    private boolean subscribed;
    /**
     * Callbacks from createOrg and acceptOrgInvitation whose request succeeded before an org id
     * was known. handleUserUpdated completes all of them with null on the next
     * SUBCRIBE_ORG_CHANGED event and then clears the list. Null callbacks can be stored here; the
     * completing loop skips them.
     */
    private List<Callback<Void>> pendingCallbacks = new ArrayList<>();
    /**
     * Starts at NONE and changes only when onUpgrading() or onUpgradeCompleted() handle the
     * USER_UPGRADING and USER_UPGRADE_COMPLETE events; getUpgradeStatus() just returns it.
     */
    private UpgradeStatus upgradeState = UpgradeStatus.NONE;
    /**
     * Tag cache keyed by tag id; LinkedHashMap keeps insertion order for getTags().
     */
    private HashMap<String, KeyValuePair> tags;

    /**
     * Runs only inside getInstance() under the class lock, so at most one constructor runs at a
     * time.
     */
    private MyProfileInteractorImpl() {
        // The client must be set before anything else, because the log line below and subscribe()
        // both read the user id from it.
        this.sdkClient = ClientProvider.getInstance();
        Log.i(TAG, "MyProfileInteractorImpl: current user id = {}", this.sdkClient.getUserId());
        this.listeners = new ArrayList<BinderListener>();
        this.requestIds = new ArrayList<String>();
        // All collections exist before subscribe() below, since the subscribe methods add to
        // requestIds.
        this.tags = new LinkedHashMap<>();
        this.meetRequestIds = new HashMap<>();
        // If the client has no user id yet, subscribe() only logs and leaves subscribed false; the
        // next getInstance() call tries again, which is how a later login gets its subscriptions.
        subscribe();
    }

    /**
     * Double-checked locking: the volatile field lets other threads see only a fully built
     * instance. After release() sets it to null, the next call builds a new object with empty
     * caches and fresh subscriptions.
     */
    public static BinderService getInstance() {
        // Lock-free check: once an instance exists, callers skip the class lock entirely.
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                // Second check under the lock: if two threads both saw null above, only the first
                // to enter builds the object and the second reuses it.
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        // Runs on every call, but subscribe() does nothing while subscribed is set. On first
        // creation this is a second call after the constructor's own subscribe().
        instance.subscribe();
        // The returned reference is the shared one; a caller that keeps it past release() holds
        // the old object, whose listeners were cleared and whose subscriptions were sent away.
        return instance;
    }

    @Override
    public synchronized void addBinderListener(BinderListener callback) {
        // Membership uses the listener's equals(), so registering the same listener twice leaves
        // one entry and it receives each event once.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    /**
     * Unregister a listener so that it no longer receives event notifications.
     *
     * @param callback the listener to remove
     */
    @Override
    public synchronized void removeBinderListener(BinderListener callback) {
        // Removing a listener that was never added leaves the list unchanged; being synchronized,
        // this never interleaves with a notify loop that holds the same monitor.
        listeners.remove(callback);
    }

    /**
     * Subscribe my personal meet room by its meet key.
     *
     * @param meetKey
     * @param callback
     */
    @Override
    public void subscribeMeetRoom(final String meetKey, final AsyncCallback<Board2> callback) {
        // Reusing a stored id means a second call for the same key sends
        // SUBSCRIBE_PERSONAL_MEET_ROOM again under the id already recorded, rather than opening a
        // second tracked id.
        String requestId = meetRequestIds.get(meetKey);
        if (StringUtils.isEmpty(requestId)) {
            // A missing or empty stored id gets a fresh UUID, recorded before sending so
            // unsubscribeMeetRoom can find it even if no response has arrived yet.
            requestId = UUID.randomUUID().toString();
            meetRequestIds.put(meetKey,requestId);
        }

        ApiRequest req = new ApiRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        // This id is the one later sent with UNSUBSCRIBE_PERSONAL_MEET_ROOM and passed to
        // unregisterListener, so it must be the stored value, not a new UUID.
        req.setRequestId(requestId);
        req.addParam("meet_key", meetKey);

        Log.i(TAG, "subscribeMeetRoom: req={}", req);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // On SUCCESS with data, the callback receives a Board2 that carries only the
                // board_id as its object id. On SUCCESS with no data the callback is not called at
                // all.
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String roomBinderId = data.getString("board_id");
                        Board2 room = new Board2();
                        room.setObjectId(roomBinderId);
                        if (callback != null)
                            callback.onCompleted(room);
                    }
                } else if (callback != null) {
                    // Any non-SUCCESS code is passed through unchanged as the server's error code
                    // and message.
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Unsubscribe my personal meet room.
     */
    public void unsubscribeMeetRoom(String meetKey) {
        // Does nothing for a key that subscribeMeetRoom never subscribed.
        String requestId = meetRequestIds.get(meetKey);
        if (!StringUtils.isEmpty(requestId)) {
            // Sent under the same request id the subscription used, so the server and client can
            // match it to that subscription.
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(requestId);
            // A null callback means the outcome of the unsubscribe request is never observed here.
            sdkClient.sendRequest(req, null);
            sdkClient.unregisterListener(requestId);//Remove it from queue.

           // Removing the mapping lets the next subscribeMeetRoom for this key start without the old id.
           meetRequestIds.remove(meetKey);
        }
    }

    /**
     * Release the resources of this service.
     */
    @Override
    public synchronized void release() {
        Log.i(TAG, "release");

        // Clearing listeners first means none of them hears about anything that happens during
        // teardown or later on this released object.
        listeners.clear();
        // Sends UNSUBSCRIBE_USER for every stored subscription id and resets subscribed, so a new
        // instance can subscribe again.
        unsubscribe();

        // The room is only unsubscribed when a personal_room property exists and subscribeMeetRoom stored
        // a request id for its meet session key.
        Board room  = getPersonalRoom();
        if(room != null){
            // unsubscribeMeetRoom only acts if meetRequestIds holds an id for this exact session
            // key; otherwise it does nothing.
            unsubscribeMeetRoom(room.getMeetSessionKey());
        }

        // Clearing the shared reference makes the next getInstance() construct a new object with
        // empty caches and new subscriptions.
        instance = null;
    }

    /**
     * Update my first name, last name and phone number.
     *
     * @param firstName
     * @param lastName
     * @param callback
     */
    @Override
    public void updateUserInfo(String firstName, String lastName, String phoneNumber, final Callback<Void> callback) {
        // One UPDATE_ME request carries all three fields together, and each argument is added as
        // given, with no local checks.
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addParam("first_name", firstName);
        req.addParam("last_name", lastName);
        req.addParam("phone_number", phoneNumber);

        Log.i(TAG, "updateUserInfo(), req={}", req);

        // Same response mapping as the other request methods: SUCCESS completes with null,
        // anything else reports the server error, and a null callback is skipped.
        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateJobTitle(String title, final AsyncCallback<Void> callback) {
        // Also UPDATE_ME, but with only the title parameter.
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        req.addParam("title", title);

        Log.i(TAG, "updateJobTitle(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateUserEmail(String email, final Callback<Void> callback) {
        // Unlike most methods here, a null or empty email throws at once on the caller's thread,
        // before any request is built, and the callback is never called.
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("<email> must not be null!");
        }
        // The address goes to its own request type rather than UPDATE_ME; its target is the
        // current user's id.
        ApiRequest req = new ApiRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        req.addParam("email", email);

        Log.i(TAG, "updateUserEmail(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateUserProfilePicture(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath,
                           final Callback<Void> callback) {

        // All three sizes are sent in one request; each path is passed as given, with no check
        // that it is non-empty.
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        req.addParam("thumbnail_path", thumbnailPath);
        req.addParam("thumbnail2x_path", thumbnail2xPath);
        req.addParam("thumbnail4x_path", thumbnail4xPath);

        Log.i(TAG, "updateUserProfilePicture(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void clearUserProfilePicture(final Callback<Void> callback) {
        // Carries no parameters beyond the user id as object id.
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        Log.i(TAG, "clearUserProfilePicture(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void resendEmailConfirmation(final Callback<Void> callback) {
        // Has no parameters; the request only names the current user through its object id.
        ApiRequest req = new ApiRequest("RESEND_VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        Log.i(TAG, "resendEmailConfirmation(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void acceptOrgInvitation(String groupId, final Callback<Void> callback) {
        // An empty or null group id logs a warning and returns without calling the callback, so a
        // caller waiting on it gets no answer.
        if (StringUtils.isEmpty(groupId)) {
            Log.w(TAG, "acceptOrgInvitation(), <groupId> cannot be empty!");
            return;
        }
        // GROUP_ACCEPT sends the invitation's group id as the id parameter, separate from the
        // object id below.
        ApiRequest req = new ApiRequest("GROUP_ACCEPT");
        req.setRequestId(UUID.randomUUID().toString());
        // The object id is set only when getOrgId() passes StringUtils.isNotEmpty; otherwise the request has none.
        if (StringUtils.isNotEmpty(this.getOrgId())) {
            req.setObjectId(this.getOrgId());
        }
        // The group id named in the invitation, sent whether or not the current user already has
        // an org id.
        req.addParam("id", groupId);

        Log.i(TAG, "acceptOrgInvitation(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // Only SUCCESS reaches the org-id check below; an error is reported at once and
                // never parked.
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (StringUtils.isNotEmpty(getOrgId())) {
                        if (callback != null)
                            callback.onCompleted(null);
                    } else {
                        // getOrgId() is read again here, when the response arrives. If it fails
                        // StringUtils.isNotEmpty, the callback is parked in pendingCallbacks until the next
                        // SUBCRIBE_ORG_CHANGED event in handleUserUpdated completes it.
                        pendingCallbacks.add(callback);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void declineOrgInvitation(String groupId, final Callback<Void> callback) {
        if (StringUtils.isEmpty(groupId)) {
            Log.w(TAG, "declineOrgInvitation(), <groupId> cannot be empty!");
            return;
        }
        // Unlike acceptOrgInvitation, success completes the callback immediately; nothing is
        // parked in pendingCallbacks.
        ApiRequest req = new ApiRequest("GROUP_DECLINE");
        req.setRequestId(UUID.randomUUID().toString());
        // Same rule as acceptOrgInvitation: an object id only when the current user already has a
        // non-empty org id.
        if (StringUtils.isNotEmpty(this.getOrgId())) {
            req.setObjectId(this.getOrgId());
        }
        req.addParam("id", groupId);

        Log.i(TAG, "declineOrgInvitation(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void inviteOrgMembers(InviteesVO invitees, final Callback<Void> callback) {
        // A null invitee set logs and returns without calling the callback.
        if (invitees == null) {
            Log.w(TAG, "inviteOrgMembers(), <invitees> cannot be null!");
            return;
        }
        // Adds the invitees as members of the current user's group; with no org id the request
        // goes out without an object id.
        ApiRequest req = new ApiRequest("GROUP_ADD_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        if (StringUtils.isNotEmpty(this.getOrgId())) {
            req.setObjectId(this.getOrgId());
        }
        // Emails and user ids are each optional; when both are null the request is still sent with
        // neither parameter.
        if (invitees.getEmails() != null)
            req.addParam("emails", invitees.getEmails());
        if (invitees.getUserIds() != null)
            req.addParam("user_ids", invitees.getUserIds());

        Log.i(TAG, "inviteOrgMembers(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createOrg(String orgName, String planCode, final Callback<Void> callback) {
        // No object id is set: the new group does not exist yet, so only its name and plan code
        // are sent.
        ApiRequest req = new ApiRequest("CREATE_GROUP");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("name", orgName);
        req.addParam("plan_code", planCode);

        Log.i(TAG, "createOrg(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    // Same parking rule as acceptOrgInvitation. The org id is read when the
                    // response arrives; while it is still empty, the callback waits in
                    // pendingCallbacks for the next SUBCRIBE_ORG_CHANGED event.
                    if (!StringUtils.isEmpty(getOrgId())) {
                        if (callback != null)
                            callback.onCompleted(null);
                    } else {
                        pendingCallbacks.add(callback);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public int logout(final AsyncCallback<Void> callback) {
        // The local id is only used to tag the request; the callback's own requestId parameter
        // hides it inside onResponse.
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("LOGOUT");
        req.setRequestId(requestId);
        Log.i(TAG, "logout(), req={}", req);
        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // Unlike most handlers here, the full response is logged before it is examined.
                Log.i(TAG, "logout(), response={}", response);
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
        // Always returns 0 right after the request is queued; whether logout succeeded is known
        // only through the callback.
        return 0;
    }

    @Override
    public int logoutWithNotification(final AsyncCallback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        // The request type string is used exactly as the server expects it; the handler below logs
        // under the same "logout()" label as logout().
        ApiRequest req = new ApiRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(requestId);
        Log.i(TAG, "logout(), req={}", req);
        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "logout(), response={}", response);
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
        // Like logout(), returns 0 at once; the outcome arrives only through the callback.
        return 0;
    }

    @Override
    public com.belrazo.binder.model.entity.OrgUser getCurrentUser() {
        // The cached OrgUser is replaced when missing, or when its user id and the client's user
        // id fail the StringUtils.isEmpty test. A fresh one carries only the client's user id as object id.
        if (currentUser == null || !StringUtils.equals(currentUser.getUserId(), sdkClient.getUserId())) {
            // The test is StringUtils.equals, which is null-safe. A cached user whose getUserId()
            // gives "u1" while the client now reports "u2" is replaced. Two nulls count as equal,
            // so the cached object is kept.
            Log.i(TAG, "getCurrentUser: generate user object");
            currentUser = new OrgUser();
            // The fresh OrgUser knows only its object id; every other getter below answers from
            // whatever OrgUser exposes for that id.
            currentUser.setObjectId(sdkClient.getUserId());
        }

        return currentUser;
    }

    /**
     * Every OrgUser-backed getter below goes through getCurrentUser(), so any of them may rebuild the
     * cached user first.
     */
    @Override
    public boolean isOrgMember() {
        return getCurrentUser().isAdminMember();// OrgUser
    }

    @Override
    public String getOrgName() {
        return getCurrentUser().getGroupName();
    }

    /**
     * Get the <alias> of the org.
     *
     * @return
     */
    public String getOrgAlias() {
        // The org id comes from getCurrentUser(), so this may rebuild the cached user first.
        String orgId = getOrgId();
        String alias = null;

        // Android's TextUtils.isEmpty treats null and "" alike here, so a user with no org id gets
        // null without a property lookup.
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }

        // The alias is a string property stored on the org's object id; the result is whatever the
        // client returns, including null.
        alias = sdkClient.getStringProperty(orgId, "", "alias");
        return alias;
    }

    /**
     * Get the alias of the current user within the org.
     *
     * @return
     */
    @Override
    public String getOrgUserAlias() {
        // Read from the user's own object id without checking org membership, so this can return a
        // value even when getOrgId() is empty.
        String myId = sdkClient.getUserId();
        String alias = sdkClient.getStringProperty(myId, "", "org_member_alias");
        return alias;
    }

    /**
     * Update the <alias> of the user within this org.
     */
    @Override
    public void setOrgUserAlias(String alias, final Callback<Void> callback) {
        // The org id only gates the request; the request itself targets the user's id, not the
        // org's.
        String orgId = getOrgId();

        // Without an org id this logs and returns, and the callback is never called.
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "setOrgUserAlias: not an org user!");
            return;
        }

        // The new alias is sent as given; an empty or null alias is not rejected locally.
        ApiRequest req = new ApiRequest("UPDATE_GROUP_MEMBER_ALIAS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addParam("alias", alias);

        Log.i(TAG, "setOrgUserAlias: req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public String getOrgId() {
        // Every org check in this class funnels through this value, so an empty group id makes
        // them all treat the user as outside any org.
        return getCurrentUser().getGroupId();
    }

    @Override
    public boolean isSipRegistered() {
        return getCurrentUser().isSipRegistered();// OrgUser
    }

    @Override
    public int getSipUnreadVoiceMailCount() {
        return getCurrentUser().getSipUnreadVoiceMailCount();// OrgUser
    }

    @Override
    public boolean hasSipUnreadVoiceMail() {
        return getCurrentUser().hasSipUnreadVoiceMail();// OrgUser
    }

    @Override
    public boolean hasOrgSip() {
        String orgId = getOrgId();
        // Reads no property when the org id fails StringUtils.isNotEmpty; returns false instead.
        return StringUtils.isNotEmpty(orgId) ? sdkClient.getBooleanProperty(orgId, "", "org_has_sip") : false;
    }

    @Override
    public boolean isSipConfigured() {
        // The configuration string is checked before hasOrgSip(), and && skips the org property
        // read when the configuration is empty.
        return !StringUtils.isEmpty(getSipConfiguration()) && hasOrgSip();
    }

    @Override
    public boolean hasSipVoicemail() {
        if (isSipConfigured()) {
            try {
                // The SIP configuration is parsed as a JSON object. optString returns "" for a
                // missing key, so SipVoicemail must be present and non-empty for a true result.
                JSONObject jsonObject = new JSONObject(getSipConfiguration());
                if (jsonObject != null &&
                        !StringUtils.isEmpty(jsonObject.optString("SipVoicemail"))) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                // A configuration that is not valid JSON prints the stack trace and falls through
                // to the false below.
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        String orgId = getOrgId();
        // Like hasOrgSip, false without a lookup when the org id fails StringUtils.isNotEmpty.
        return StringUtils.isNotEmpty(orgId) ? sdkClient.getBooleanProperty(orgId, "",
                "org_has_board_owner_delegate") : false;
    }

    @Override
    public String getSipConfiguration() {
        return getCurrentUser().getSipConfiguration();// OrgUser
    }

    @Override
    public String getOrgType() {
        return getCurrentUser().getOrgType();// OrgUser
    }

    @Override
    public boolean isOrgOwner() {
        return getCurrentUser().isOrgOwner();// OrgUser
    }

    @Override
    public void fetchPlanPackage(final Callback<JSONObject> callback) {
        // Carries neither object id nor parameters; the server chooses the plan data to return.
        ApiRequest req = new ApiRequest("GET_PLAN_PACK_INFO");
        req.setRequestId(UUID.randomUUID().toString());

        Log.i(TAG, "fetchPlanPackage(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    String strPackInfo = null;
                    JSONObject jsonObject = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        // plan_pack_info arrives as a JSON string and is parsed here. If parsing
                        // throws, or data is absent, the callback still gets onCompleted, with
                        // null rather than an error.
                        strPackInfo = data.getString("plan_pack_info");
                        Log.i(TAG, "fetchPlanPackage(), strPackInfo={}", strPackInfo);
                        try {
                            jsonObject = new JSONObject(strPackInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (callback != null)
                        callback.onCompleted(jsonObject);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void sendBusinessProInfo(final Callback<Void> callback) {
        // Asks the server to send its business-pro information mail for the current user; there
        // are no parameters.
        ApiRequest req = new ApiRequest("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        Log.i(TAG, "sendBusinessProInfo(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public boolean hasSignature() {
        return getCurrentUser().hasSignature();// OrgUser
    }

    @Override
    public boolean hasInitials() {
        return getCurrentUser().hasInitials();// OrgUser
    }

    @Override
    public String getSignature() {
        return getCurrentUser().getSignature();// OrgUser
    }

    @Override
    public String getInitials() {
        return getCurrentUser().getInitials();// OrgUser
    }

    // Create a new tag
    @Override
    public void createTag(String key, String tagValue, final Callback<Void> callback) {
        // A null or empty key or value is rejected locally with onError(400, "Invalid request")
        // and no request is sent.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(tagValue)) {
            if (callback != null)
                callback.onError(400, "Invalid request");
            Log.w(TAG, "invalid key or tagValue");
            return;
        }
        ApiRequest req = new ApiRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        // This local list hides the tags field within this method; it is only the request payload
        // and never touches the tag cache.
        List<JSONObject> tags = new ArrayList<>();
        JSONObject tag = new JSONObject();
        try {
            tag.put("key", key);
            tag.put("value", tagValue);
            tags.add(tag);
            // If a put throws, the exception is printed and the tags parameter is never added, but
            // the request below is still sent without it.
            req.addParam("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success leaves the local cache alone; a new tag enters it only when the tags
        // subscription delivers an ADD for its id.
        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    // Update an existing tag
    @Override
    public void updateTag(KeyValuePair tag, String tagValue, final Callback<Void> callback) {
        // A null tag or an empty value is rejected locally with error 400 and no request.
        if (TextUtils.isEmpty(tagValue) || tag == null) {
            if (callback != null)
                callback.onError(400, "Invalid request");
            Log.w(TAG, "invalid key or tagValue");
            return;
        }
        ApiRequest req = new ApiRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        // The server finds the tag by its item id; the key is resent unchanged from the cached tag
        // and only the value is new.
        req.setItemId(tag.getItemId());
        req.addParam("key", tag.getKey());
        // The cached tag object is not updated here; listeners hear of the change only through an
        // UPDATE event in updateTags.
        req.addParam("value", tagValue);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public List<KeyValuePair> getTags() {
        // Returns a new list in the cache's insertion order, so changing the list does not change
        // the cache, but its elements are the cached KeyValuePair objects themselves.
        return new ArrayList<>(this.tags.values());
    }

    // Read an app resource and return its local file path.
    @Override
    public void readAppResource(String url, final Callback<String> callback) {
        // An empty or null url completes the callback with null instead of reporting an error, and
        // no request is made.
        if (StringUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null)
                callback.onCompleted(null);
            return;
        }

        ApiRequest req = new ApiRequest("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addParam("url", url);
        Log.i(TAG, "readAppResource: req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                // On SUCCESS the path sits at data.properties.file_path; a missing data or
                // properties object leaves filePath null and still completes.
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    String filePath = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        JsonWrapper dataProperties = data
                                .getObject("properties");
                        if (dataProperties != null) {
                            filePath = dataProperties.getString("file_path");
                        }
                    }

                    if (callback != null)
                        callback.onCompleted(filePath);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    // Fetch all bot users of my org.
    @Override
    public void fetchAllBots(final Callback<List<Participant>> callback) {
        String requestId = UUID.randomUUID().toString();
        // Reads the group_bot_users list property of the current user's org.
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        // getOrgId() may be empty here; the id is set as returned, without a check.
        request.setObjectId(getOrgId());
        request.addParam("property", "group_bot_users");

        Log.i(TAG, "fetchAllBots(), request={}", request);

        sdkClient.sendRequest(request, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    List<Participant> members = new ArrayList<Participant>();

                    List<JsonWrapper> users = response.getData()
                            .getList("group_bot_users");
                    if (users != null) {
                        // Each entry becomes a Participant keyed by its id as item id. A list
                        // missing from the data gives an empty list, not an error.
                        for (JsonWrapper c_ : users) {
                            String id = c_.getString("id");
                            Participant member = new Participant();
                            member.setItemId(id);
                            // The org id is read again for each member when the response arrives,
                            // not taken from the request.
                            member.setObjectId(getOrgId());

                            members.add(member);
                        }
                    }

                    if (callback != null)
                        callback.onCompleted(members);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    @Override
    public void createPersonalRoom(final Callback<String> callback, String topic) {
        String requestId = UUID.randomUUID().toString();
        // No object id is set; the room's topic and the is_flexible flag are the only parameters.
        ApiRequest request = new ApiRequest("CREATE_PERSONAL_ROOM");
        request.setRequestId(requestId);
        request.addParam("topic", topic);
        // Boxed explicitly, so the parameter is a Boolean value of true.
        request.addParam("is_flexible", Boolean.valueOf(true));

        Log.i(TAG, "createPersonalRoom(), request={}", request);

        sdkClient.sendRequest(request, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    // The returned meet session key is handed to the caller and not stored here;
                    // subscribing to that room is a separate subscribeMeetRoom call.
                    String sessionKey = data.getString("meet_session_key");

                    if (callback != null)
                        callback.onCompleted(sessionKey);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });

    }

    /**
     * Get my personal meet room, or null if there is none.
     */
    @Override
    public Board getPersonalRoom() {
        // Builds a new Board on each call from the personal_room property, owned by the current
        // user id. Returns null when itemId fails the StringUtils.isEmpty test.
        String itemId = sdkClient.getStringProperty(sdkClient.getUserId(), "", "personal_room");
        // The Board has only an item id (the property value) and an object id (the user id);
        // anything else it reports comes from Board itself.
        Board meetBinder = null;

        if (!StringUtils.isEmpty(itemId)) {
            meetBinder = new Board();
            meetBinder.setItemId(itemId);
            meetBinder.setObjectId(sdkClient.getUserId());
        }

        return meetBinder;
    }

    /**
     * Get my personal room url.
     *
     * @return
     */
    @Override
    public String getPersonalRoomUrl() {
        // Builds a new Board each call via getPersonalRoom(), so the URL reflects the current
        // personal_room property.
        Board room = getPersonalRoom();
        String fullUrl = null;
        if (room != null)
            fullUrl = room.getMeetUrl();

        String domain = null, roomUrl = null;

        // The domain runs from four characters past the start of "www" (skipping it and the next
        // character) up to the last slash. With "www" at index 8 and the last slash at 23, domain
        // is characters 12 to 22 and roomUrl starts at 12.
        if (fullUrl != null && fullUrl.indexOf("www") != -1) {
            domain = fullUrl.substring(fullUrl.indexOf("www") + 4, fullUrl.lastIndexOf("/"));
            roomUrl = fullUrl.substring(fullUrl.indexOf("www") + 4);
        }

        // Having no URL, no "www" in it, or an empty domain all lead here, and the method returns
        // an empty string rather than null.
        if (StringUtils.isEmpty(domain)) {
            // A domain failing the StringUtils.isEmpty test yields an empty string rather than a URL.
            roomUrl = "";
        } else {
            // Both alias lookups happen only once a domain is found; getOrgAlias() already returns
            // null for a user with no org.
            String orgAlias = getOrgAlias();
            String orgUserAlias = getOrgUserAlias();
            Log.i(TAG, "getPersonalUrl: domain={}, roomUrl={}, orgAlias={}, orgUserAlias={}", domain, roomUrl,
                    orgAlias, orgUserAlias);

            // With both aliases, use the alias based room path
            if (!StringUtils.isEmpty(orgAlias) && !StringUtils.isEmpty(orgUserAlias)) {
                // With domain D, org alias A and user alias U this gives "D/room/A/U", replacing
                // the path taken from the stored URL.
                roomUrl = String.format("%s/room/%s/%s", domain, orgAlias, orgUserAlias);
            }
        }

        // With a domain but either alias missing, the result is everything after "www" and its
        // following character, such as "D/path".
        return roomUrl;
    }

    /**
     * Get my personal room info by organization/user alias.
     */
    @Override
    public void fetchPersonalRoom(String orgAlias, String orgUserAlias, final Callback<StringPair> callback) {
        // Either alias empty or null fails locally with 404 and no request.
        if (StringUtils.isEmpty(orgAlias) || StringUtils.isEmpty(orgUserAlias)) {
            if (callback != null) {
                callback.onError(404, "No org/user alias");
            }
            return;
        }

        ApiRequest req = new ApiRequest("GET_PERSONAL_ROOM_BY_ALIAS");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("org_alias", orgAlias);
        req.addParam("org_member_alias", orgUserAlias);

        Log.i(TAG, "fetchPersonalRoom: req={}", req);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    // The result pairs the board id (first) with the meet session key (second); a
                    // missing field leaves its slot as whatever getString returns.
                    String binderId = data.getString("board_id");
                    String meetKey = data.getString("meet_session_key");
                    StringPair roomData = new StringPair();
                    roomData.first = binderId;
                    roomData.second = meetKey;

                    if (callback != null)
                        callback.onCompleted(roomData);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Set my notification level of binder.
     *
     * @param level
     * @param callback
     */
    @Override
    public void setBinderNotificationLevel(final int level, final Callback<Void> callback) {
        // Each notification setting goes out as a separate UPDATE_ME with a single parameter, so
        // other profile fields are not touched.
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        // The level is sent as given; no range is checked locally.
        req.addParam("board_notification_level", Integer.valueOf(level));

        Log.i(TAG, "setBinderNotificationLevel: req={}", req);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    /**
     * Set my notification level of meet.
     *
     * @param level
     * @param callback
     */
    @Override
    public void setMeetNotificationLevel(final int level, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        // Same pattern as the binder level, under the session_notification_level parameter.
        req.addParam("session_notification_level", Integer.valueOf(level));

        Log.i(TAG, "setMeetNotificationLevel: req={}", req);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    /**
     * Enable or disable email notifications.
     *
     * @param enabled
     * @param callback
     */
    @Override
    public void setEmailNotificationEnabled(final boolean enabled, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        // Boxed to a Boolean so the parameter carries true or false.
        req.addParam("enable_notification_emails", Boolean.valueOf(enabled));

        Log.i(TAG, "setEmailNotificationEnabled: req={}", req);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    @Override
    public UpgradeStatus getUpgradeStatus() {
        // Reflects only the last upgrade event seen by this instance; a new instance after
        // release() starts again at NONE.
        return upgradeState;
    }

    @Override
    public void changePassword(String oldPassword, String newPassword, final Callback<Void> callback) {
        // Both passwords go into the request as given; unlike most methods here, the request is
        // not logged.
        ApiRequest req = new ApiRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addParam("old_password", oldPassword);
        req.addParam("new_password", newPassword);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Public though not part of the overridden interface; clearUserSignature calls it with a null
     * callback before its own request.
     */
    public void deleteSignature(final Callback<Void> callback) {

        // The request type string is sent exactly as the server names it.
        ApiRequest req = new ApiRequest("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        Log.i(TAG, "deleteSignature(), req={}", req);

        sdkClient.sendRequest(req, new RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Update user signature.
     *
     * @param filePath
     * @param callback
     */
    @Override
    public void updateUserSignature(String filePath, final Callback<Void> callback) {
        // An empty or null path logs a warning and returns without calling the callback.
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addParam("signature", filePath);

        Log.i(TAG, "updateUserSignature(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    @Override
    public void clearUserSignature(final Callback<Void> callback) {

        // Two requests are sent back to back: the delete with no callback, then the clear below.
        // The caller's callback reflects only the second one.
        deleteSignature(null);

        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        Log.i(TAG, "clearUserSignature(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateUserInitials(String filePath, final Callback<Void> callback) {
        // Same guard as updateUserSignature: an empty path returns silently with no callback.
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateUserInitials: <filePath> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        // The file path is sent under the initials parameter.
        req.addParam("initials", filePath);

        Log.i(TAG, "updateUserInitials(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    /**
     * Clear user initials.
     */
    @Override
    public void clearUserInitials(final Callback<Void> callback) {
        // Unlike clearUserSignature, only one request is sent here.
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());

        Log.i(TAG, "clearUserInitials(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    /**
     * Get user signature image.
     *
     * @param listener
     */
    @Override
    public void downloadSignature(final ChangeListener listener) {
        // Reads currentUser directly instead of calling getCurrentUser(). Until some getter has built
        // the cached user, nothing is requested and the listener is never called.
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        // Object and item ids come from the cached OrgUser; getCurrentUser() sets only the object
        // id, so the item id is whatever OrgUser holds.
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getItemId());
        req.addParam("properties", Arrays.asList("signature"));
        // Marks the request as one that downloads the property's resource, not only its value.
        req.setDownloadResource(true);

        sdkClient.sendRequest(req, new PropertyDownloadHandler("signature", listener) {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // super.onResponse runs first so PropertyDownloadHandler handles the response
                // before the completion log below.
                super.onResponse(response, requestId);
                if (response.isCompleted()) {
                    Log.i(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    /**
     * Get user initials image.
     *
     * @param listener
     */
    @Override
    public void downloadInitials(final ChangeListener listener) {
        // Same rule as downloadSignature: no request until getCurrentUser() has built currentUser.
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        // Mirrors downloadSignature, differing only in the property name passed to the request and
        // the handler.
        req.setItemId(currentUser.getItemId());
        req.addParam("properties", Arrays.asList("initials"));
        req.setDownloadResource(true);

        sdkClient.sendRequest(req, new PropertyDownloadHandler("initials", listener) {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isCompleted()) {
                    Log.i(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }


    /**
     * Send feedback with the given subject and message.
     *
     * @param subject
     * @param message
     * @param callback
     */
    @Override
    public void sendFeedback(String subject, String message, final Callback<Void> callback) {
        // Either field empty or null logs and returns; the callback is not called.
        if (StringUtils.isEmpty(subject) || StringUtils.isEmpty(message)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addParam("subject", subject);
        req.addParam("message", message);

        Log.i(TAG, "sendFeedback(), req={}", req);

        sdkClient.sendRequest(req, new IsdkClient.RequestCallback() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode responseCode = response.getCode();
                if (responseCode == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null)
                        callback.onCompleted(null);
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    /**
     * Receives every update on the user subscription opened by subscribeUser(). Each event in
     * data.event is dispatched by its name, in list order, and unknown names are ignored.
     */
    private void handleUserUpdated(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        // A response that is not a success is dropped without logging.
        if (response.isSuccess()) {
            JsonWrapper data = response.getData();

            if (data != null)
            {
                List<JsonWrapper> eventList = data.getList("event");
                if (eventList != null) {
                    for (JsonWrapper evt : eventList) {
                        String name = evt.getString("name");
                        if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                            // Only a true is_verified notifies listeners; an event reporting false
                            // is ignored.
                            boolean confirmed = evt.getBoolean("is_verified");

                            if (confirmed) {
                                notifyEmailVerified();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(name)) {
                            notifyLocalUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {
                            // is_successed decides only whether listeners get onOrgChanged; the
                            // pending callbacks below run either way.
                            boolean success = evt.getBoolean("is_successed");

                            if (success) {
                                // Locks the same monitor as addBinderListener and
                                // removeBinderListener, so the list stays stable during the loop.
                                synchronized (MyProfileInteractorImpl.this) {
                                    for (BinderListener callback : listeners) {
                                        callback.onOrgChanged();
                                    }
                                }
                            }

                            // Every parked callback completes with null even when is_successed is
                            // false; only onOrgChanged depends on success. The list is cleared
                            // afterwards so no callback fires twice.
                            if (pendingCallbacks.size() > 0) {
                                for (Callback<Void> callback : pendingCallbacks) {
                                    if (callback != null)
                                        callback.onCompleted(null);
                                }

                                pendingCallbacks.clear();
                            }
                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(name)) {
                            // The room is rebuilt from the personal_room property; without one,
                            // the event is ignored.
                            final Board room = getPersonalRoom();
                            if (room != null) {
                                unsubscribeMeetRoom(room.getMeetSessionKey());
                                // The unsubscribe above must run first. It unregisters the old
                                // listener and drops the meet key from meetRequestIds, so
                                // subscribeMeetRoom finds no stored id for this key and does not reuse the
                                // one just torn down.
                                subscribeMeetRoom(room.getMeetSessionKey(), new AsyncCallback<Board2>() {
                                    @Override
                                    public void onCompleted(Board2 response) {
                                        onRoomUpdated(response);
                                    }

                                    // A helper inside the anonymous class, not an override;
                                    // onCompleted forwards here so the notification path is in one
                                    // place.
                                    public void onRoomUpdated(Board2 response) {
                                        notifyRoomUpdated(response);
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        // A failed resubscribe is only logged; listeners are not
                                        // told about it.
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode,
                                                message);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(name)) {
                            // Sets upgradeState to UPGRADING before listeners are called.
                            onUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(name)) {
                            // Sets upgradeState to UPGRADE_COMPLETED before listeners are called.
                            onUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(name)) {
                            notifyOrgUptodate();
                        }
                    }
                }
            }
        }
    }

    private void notifyOrgUptodate() {
        Log.i(TAG, "203.0.113.22");
        // Calls onOrgUpToDate on every listener under the listeners monitor; the event carries no
        // data.
        synchronized (MyProfileInteractorImpl.this) {
            for (BinderListener callback : listeners) {
                callback.onOrgUpToDate();
            }
        }
    }

    private void onUpgradeCompleted() {
        // State is set before listeners run, so getUpgradeStatus() inside onUpgradeCompleted already reports
        // UPGRADE_COMPLETED.
        upgradeState = UpgradeStatus.UPGRADE_COMPLETED;
        synchronized (MyProfileInteractorImpl.this) {
            for (BinderListener callback : listeners) {
                callback.onUpgradeCompleted();
            }
        }
    }

    /**
     * Called only for an EMAIL_VERIFY_CHANGED event with is_verified true.
     */
    private void notifyEmailVerified() {
        synchronized (MyProfileInteractorImpl.this) {
            for (BinderListener callback : listeners) {
                callback.onEmailVerified();
            }
        }
    }

    /**
     * Fired for USER_LOCAL_UPDATED. Listeners get no payload and must reread what they need, for
     * example through the getters above.
     */
    private void notifyLocalUpdated() {
        synchronized (MyProfileInteractorImpl.this) {
            for (BinderListener callback : listeners) {
                callback.onUserUpdated();
            }
        }
    }

    private void onUpgrading() {
        // Set before onUpgrading runs, so listeners already see UPGRADING.
        upgradeState = UpgradeStatus.UPGRADING;
        synchronized (MyProfileInteractorImpl.this) {
            for (BinderListener callback : listeners) {
                callback.onUpgrading();
            }
        }
    }

    @Override
    public void subscribe() {
        Log.i(TAG, "subscribe: mIsSubscribed={}", subscribed);
        // Subscribes only when the client has a user id and this instance is not already
        // subscribed. The else branch logs the empty-user-id warning in both failing cases,
        // including the already-subscribed one.
        if (!StringUtils.isEmpty(sdkClient.getUserId()) && !subscribed) {
            // The flag is set before either request is sent, so a second call during subscription
            // finds it set and does nothing.
            subscribed = true;
            subscribeUser();
            subscribeTags();
        } else {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    private void subscribeUser() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_USER");

        String requestID = UUID.randomUUID().toString();
        // The listener is registered under the id before the request is sent, so updates for it
        // have a handler. Its onResponse is empty; only onUpdate events reach handleUserUpdated.
        sdkClient.registerListener(requestID, new IsdkClient.ResponseListener() {

            @Override
            public void onResponse(ApiResponse response, String requestId) {
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleUserUpdated(response);
            }
        });

        req.setRequestId(requestID);
        // Marks the request as a subscription, so the server keeps sending updates under this
        // request id.
        req.setSubscribe(true);
        req.setObjectId(sdkClient.getUserId());
        Log.i(TAG, "subscribe(), req={}", req);

        sdkClient.sendRequest(req);// Responses are handled by the listener registered above.
        // Recording the id lets unsubscribe() later cancel this subscription and unregister its
        // listener.
        requestIds.add(requestID);
    }

    private void subscribeTags() {

        // A subscribed RETRIEVE_LIST on the user's tags property: the first answer fills the cache
        // through loadTags, later updates adjust it through updateTags.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        String reqID = UUID.randomUUID().toString();
        req.setRequestId(reqID);
        req.setObjectId(sdkClient.getUserId());
        req.setSubscribe(true);
        req.addParam("property", "tags");
        // Both handlers ignore responses that are not successes, so a failed read or update leaves
        // the cache as it was.
        sdkClient.registerListener(reqID, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    loadTags(response.getData());
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    updateTags(response.getData());
                }
            }
        });
        // Here the id is recorded before sending, while subscribeUser records it after; either way
        // unsubscribe() finds it.
        requestIds.add(reqID);
        sdkClient.sendRequest(req);
    }

    /**
     * Fills the cache from the initial list without clearing it first, so entries already present
     * stay.
     */
    private void loadTags(JsonWrapper data) {
        if (data != null) {
            List<JsonWrapper> responseDatas = data.getList("tags");
            if (responseDatas == null) {
                return;
            }
            // Entries with an empty or missing id are skipped. Each stored tag knows only its item
            // id and the user id; key and value are not set here.
            for (JsonWrapper c_ : responseDatas) {
                String tagID = c_.getString("id");
                if (!TextUtils.isEmpty(tagID)) {
                    KeyValuePair tag = new KeyValuePair();
                    tag.setItemId(tagID);
                    tag.setObjectId(sdkClient.getUserId());
                    // A repeated id replaces the stored object but keeps its original position,
                    // because LinkedHashMap keeps the first insertion order for an existing key.
                    tags.put(tagID, tag);
                }
            }
        }
    }

    //Update local tags by the notification.
    private void updateTags(JsonWrapper data) {
        if (data != null) {
            List<JsonWrapper> responseDatas = data.getList("tags");
            for (JsonWrapper responseData : responseDatas) {
                String tagID = responseData.getString("id");
                String operationType = responseData.getString("operation");
                if (!TextUtils.isEmpty(tagID)) {
                    // DELETE drops the cached tag if present; an unknown id changes nothing.
                    if ("DELETE".equals(operationType)) {
                        KeyValuePair tag = tags.get(tagID);
                        if (tag != null) {
                            tags.remove(tagID);
                        }
                    } else if ("ADD".equals(operationType)) {
                        // ADD creates a tag only for an id not yet cached, so a repeated ADD
                        // leaves the existing object and its position alone.
                        KeyValuePair tag = tags.get(tagID);
                        if (tag == null) {
                            tag = new KeyValuePair();
                            tag.setObjectId(sdkClient.getUserId());
                            tag.setItemId(tagID);
                            tags.put(tagID, tag);
                        }
                    } else if ("UPDATE".equals(operationType)) {
                        // UPDATE changes nothing in the cache: it only passes the cached tag to
                        // each listener's onTagUpdated. An id not in the cache produces no
                        // notification, and other operation names are ignored.
                        KeyValuePair tag = tags.get(tagID);
                        if (tag != null) {
                            Log.i(TAG, "Tag update and current decice tag key is " + tag.getKey() + "tag value is " + tag.getValue());
                            synchronized (MyProfileInteractorImpl.this) {
                                for (BinderListener callback : listeners) {
                                    callback.onTagUpdated(tag);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void unsubscribe() {
        Log.i(TAG, "unsubscribe");

        // Reset first so a later subscribe() can subscribe again.
        subscribed = false;

        // Each stored id gets an UNSUBSCRIBE_USER request with no callback and loses its listener;
        // ids failing StringUtils.isNotEmpty are skipped.
        for (String reqID : requestIds) {
            if (StringUtils.isNotEmpty(reqID)) {
                // Every stored id gets UNSUBSCRIBE_USER, including the tags subscription's id.
                ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER");
                req.setRequestId(reqID);

                // A null callback: the result of each unsubscribe is not observed.
                sdkClient.sendRequest(req, null);

                // Stop listening to messages of this request.
                sdkClient.unregisterListener(reqID);
            }
        }
        // Emptying the list means a second unsubscribe() sends nothing, and the next subscribe()
        // starts with a clean record.
        requestIds.clear();
    }

    private void notifyRoomUpdated(Board2 newRoom){
        // Delivers the Board2 from a successful resubscribe to every listener under the listeners
        // monitor; it carries only the room's board id as object id.
        synchronized (MyProfileInteractorImpl.this) {
            for (BinderListener callback : listeners) {
                callback.onMeetRoomUpdated(newRoom);
            }
        }
    }
}
