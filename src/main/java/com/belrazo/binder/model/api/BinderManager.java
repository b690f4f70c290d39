/*
 * Wraps one board (binder) and turns each board operation into an ApiRequest sent through the
 * shared IsdkClient, with the result reported through the caller's callback. One-shot operations
 * give each request a fresh UUID request id and usually the board's object id, then map a
 * successful response to onCompleted and any other response to onError. Subscriptions to the
 * board, its members, waiting users and transactions register a listener under a stored request id
 * and then send a subscribing request. First responses fill the members, waitingUsers and
 * transactions maps; later updates add, update or remove entries and pass the changes to the
 * registered listeners. release() unregisters every stored request id and drops the board
 * listeners, and the board's object id must be set before most requests are built.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.files.EntityFactory;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BinderService3. Each instance keeps its own request ids, caches and listeners, but
 * subscribeCount is static and shared by every instance, so its logged value covers all managers
 * in the process.
 */
public class BinderManager implements BinderService3 {
    private static final String TAG = BinderManager.class.getSimpleName();
    /**
     * Incremented every time subscribe() sends SUBSCRIBE_BOARD and decremented only when
     * unsubscribeBinder finds a stored request id. Two subscribe calls followed by one release
     * leave the count at 1, because the second call reuses the same request id. It is read only
     * for logging here.
     */
    private static int subscribeCount = 0;
    /**
     * Taken once from ClientProvider in the constructor. Every request, listener registration and
     * property read in this class goes through this client.
     */
    private IsdkClient client;
    /**
     * Never null after construction, because the constructor replaces a null argument with an
     * empty Board2. Its object id is the board id placed on almost every request, so it must be
     * set through the constructor, subscribeBinder or subscribeBinderById before requests are
     * sent.
     */
    private Board2 binder;
    /**
     * Receives board-level events: load and sync results, thumbnail and name updates, typing,
     * entering, deletion and member deltas. It is cleared by release(), so events that arrive
     * after release are dropped silently.
     */
    private BinderChangeListener callback;
    private BinderBaseListener tagCallback;
    /**
     * Receives transaction deltas from handleTransactionsUpdate. The initial list goes only to the
     * callback passed to subscribeTransactions. release() does not clear this listener.
     */
    private MemberListener transactionCallback;
    /**
     * Receives waiting-user deltas from handleWaitingUsersUpdate. It is cleared by release().
     */
    private TaskListener waitingUsersCallback;
    /**
     * Null before the first board response and after release(). onSubscribeResponse sets it to
     * READY, UPTODATE, MEET_UPTODATE or NONE, and the value held when BOARD_STATE_UPTODATE arrives
     * decides between onBinderLoaded(true) and onBinderUpToDate.
     */
    private ModelEnums.SyncState state;
    /**
     * Request id of the board subscription. A non-empty value means a listener is registered under
     * it; subscribe() reuses it instead of registering again, and unsubscribeBinder clears it.
     */
    private String binderRequestId;
    private String membersRequestId;
    /**
     * Unregistered and cleared by unsubscribeRequest during release().
     */
    private String pendingRequestId;
    private String transactionsRequestId;
    private String waitingUsersRequestId;
    /**
     * Cache of board members keyed by board-user id. It is filled by member list responses, member
     * ADD updates, and typing and enter events, and it shrinks only on member DELETE updates.
     * Entries are created holding only an item id and the board's object id.
     */
    private Map<String, Member> members;
    /**
     * Transactions keyed by item id, owned by the subscribeTransactions handlers. A full response
     * replaces each listed entry with a new object; updates add or remove single entries.
     */
    private Map<String, Transaction> transactions;
    /**
     * Waiting users keyed by item id. A full response reuses existing entries, unlike the
     * transaction map.
     */
    private Map<String, SessionRoster> waitingUsers;

    private Map<String, KeyValue> entityCache = new HashMap<>();

    /**
     * Takes the client from ClientProvider and starts with empty caches. A null board is replaced
     * with an empty Board2, so later binder dereferences always have an object, even if it carries
     * no id yet.
     */
    public BinderManager(Board2 binder) {
        this.client = ClientProvider.getInstance();
        this.binder = binder;
        // Replacing null here lets the rest of the class call this.binder.getObjectId() without
        // null checks.
        if (this.binder == null) {
            this.binder = new Board2();
        }

        this.members = new HashMap();
        waitingUsers = new HashMap<>();
        this.transactions = new HashMap();
    }

    /**
     * Starts with an empty Board2 whose object id must be set by subscribeBinder or
     * subscribeBinderById before board requests are useful.
     */
    public BinderManager() {
        this(new Board2());
    }

    @Override
    public void setBinderChangeListener(BinderChangeListener callback) {
        // Passes null as the tag listener, so calling this after setCallbacks drops any tag
        // listener that was set.
        this.setCallbacks(callback, null);
    }

    @Override
    public void setCallbacks(BinderChangeListener callback, BinderBaseListener tagCallback) {
        this.callback = callback;
        this.tagCallback = tagCallback;
    }

    public void setWaitingUsersCallback(TaskListener callback) {
        this.waitingUsersCallback = callback;
    }

    @Override
    public void setTransactionCallback(MemberListener callback) {
        this.transactionCallback = callback;
    }

    @Override
    public Board2 getBinder() {
        return this.binder;
    }

    @Override
    public Board getUserBoard() {
        // The null check guards the field. After the constructor it only returns whatever user
        // board the Board2 holds, which may itself be null.
        return this.binder == null ? null : this.binder.getUserBoard();
    }

    @Override
    public void markAsRead(Callback<Void> callback) {
        // With no user board the callback gets 404 and nothing is sent. Otherwise the board clears
        // its own unread badge and reports through the same callback.
        Board userBoard = getUserBoard();
        if (userBoard == null) {
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }
        userBoard.clearUnreadBadge(callback);
    }

    /**
     * Copies the given board's id into this manager's own Board2 instead of keeping the passed
     * object, then starts the board subscription. A null board reports 404 and nothing is sent.
     */
    @Override
    public void subscribeBinder(Board binder, Callback<ModelEnums.SyncState> callback) {
        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "No binder object");
            }

        } else {
            // Only the id is taken from the argument. State already held in this.binder, such as
            // owner or access type, is not replaced here.
            this.binder.setObjectId(binder.getBoardId());
            this.subscribe(callback);
        }
    }

    /**
     * Same as subscribeBinder but takes the id directly. A null or empty id reports 404 and sends
     * nothing.
     */
    @Override
    public void subscribeBinderById(String binderId, AsyncCallback<ModelEnums.SyncState> callback) {
        if (StringUtils.isEmpty(binderId)) {
            if (callback != null) {
                callback.onError(404, "No binder id");
            }

        } else {
            this.binder.setObjectId(binderId);
            this.subscribe(callback);
        }
    }

    /**
     * Tears down every subscription this manager made, then resets state and the board and
     * waiting-user listeners. Only the board subscription sends a request to the server
     * (UNSUBSCRIBE_BOARD); the others are only unregistered locally. transactionCallback and
     * tagCallback keep their values.
     */
    @Override
    public void release() {
        this.unsubscribeBinder();
        this.unsubscribeMembers();
        this.unsubscribeRequest();
        this.unsubscribeWaitingUsers();
        this.unsubscribeTransactions();
        // Resetting state to null makes the next BOARD_STATE_UPTODATE after a fresh subscribe be
        // reported as onBinderLoaded(true) rather than onBinderUpToDate, unless READY arrives
        // first.
        this.state = null;
        this.callback = null;
        this.waitingUsersCallback = null;
    }

    @Override
    public void setMuted(boolean muted) {
        // Delegated straight to the client with the board id. No request id is made and there is
        // no callback, so the result is not reported.
        this.client.setBoardMuted(this.binder.getObjectId(), muted);
    }

    @Override
    public boolean canWrite() {
        // Compares the board's access type with 200. An access type of 200 or more returns true;
        // for example, 100 returns false.
        return this.binder.getAccessType() >= 200;
    }

    @Override
    public String getEmailAddress() {
        return this.binder.getEmailAddress();
    }

    @Override
    public void updateDescription(String name, AsyncCallback<Void> callback) {
        // A null description is sent as an empty string, so passing null sets the description to
        // empty rather than leaving it unchanged.
        String desc = name == null ? "" : name;
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_BOARD");
        req.setObjectId(this.binder.getObjectId());
        req.setRequestId(requestId);
        req.addParam("description", desc);
        Log.i(TAG, "updateDescription(), request={}", req);
        // The response is mapped to the callback; a null callback means the result is only logged
        // on failure.
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else if (callback != null) {
                    Log.e(TAG, "Error when delete binder: {}", response.getErrorMessage());
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    @Override
    public void deleteBinder(AsyncCallback<Void> callback) {
        // Unlike most requests in this class, the board id goes in the "object_id" parameter
        // instead of through setObjectId.
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        // The id is read when the request is built, so the board must already be subscribed or
        // given an id.
        req.addParam("object_id", this.binder.getObjectId());
        Log.i(TAG, "deleteBinder(), request={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else if (callback != null) {
                    Log.e(TAG, "Error when delete binder: {}", response.getErrorMessage());
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Delegates to the six-argument overload with directly set to false.
     */
    @Override
    public void inviteMembers(final InviteesVO invitees,
                              final int accessType, final String message,
                              final boolean offEmailNotification,
                              final AsyncCallback<Void> callback) {
        // Passing false means invitees are not added directly; the server handles the invitation
        // according to the invite_directly flag.
        this.inviteMembers(invitees, accessType, message, offEmailNotification, false, callback);
    }

    @Override
    public void inviteMembers(final InviteesVO invitees,
                              final int accessType, final String message,
                              final boolean offEmailNotification,
                              final boolean directly, final AsyncCallback<Void> callback) {
        // Users who are neither owner nor delegate check the owner's group capabilities first
        if (!this.isOwnerOrDelegate()) {
            // For a caller who is neither owner nor delegate, the owner's group capabilities
            // decide the request shape: one request per invitee when the group has owner delegates
            // enabled, otherwise one batched request.
            this.fetchOwnerCap(new Callback() {
                public void onCompleted(Object response) {
                    // fetchOwnerCap reports a raw Map, so it is passed on unchecked to the typed
                    // helper below.
                    this.handleOwnerCap((Map) response);
                }

                public void handleOwnerCap(Map<String, Object> response) {
                    Log.i(BinderManager.TAG, "fetchOwnerCap: completed");
                    // Without this key in the capability map, one batched invite is sent.
                    if (response != null && response.containsKey("has_board_owner_delegate")) {
                        // The stored value comes from the group capability record read in
                        // fetchOwnerCap; a true value here switches to per-invitee requests.
                        boolean value = ((Boolean) response.get("has_board_owner_delegate")).booleanValue();
                        Log.i(BinderManager.TAG, "fetchOwnerCap: value={}", Boolean.valueOf(value));
                        // With per-invitee requests, the same callback is invoked once for every
                        // request sent, not once in total.
                        if (value) {
                            BinderManager.this.sendSeparatedInvites(invitees, accessType, message, offEmailNotification, directly, callback);
                        } else {
                            BinderManager.this.sendInvites(invitees, accessType, message, offEmailNotification, directly, callback);
                        }

                    } else {
                        BinderManager.this.sendInvites(invitees, accessType, message, offEmailNotification, directly, callback);
                    }
                }

                // A failed capability lookup still sends the invitation, as one batched request,
                // so invites are not lost when the lookup fails.
                public void onError(int errorCode, String errorMessage) {
                    Log.e(BinderManager.TAG, "fetchOwnerCap: errorCode={}, message={}", Integer.valueOf(errorCode), errorMessage);
                    BinderManager.this.sendInvites(invitees, accessType, message, offEmailNotification, directly, callback);
                }
            });
        } else {
            // Owners and delegates skip the capability lookup and always send one batched request.
            this.sendInvites(invitees, accessType, message, offEmailNotification, directly, callback);
        }

    }

    /**
     * Builds and sends one BOARD_INVITE from explicit lists. Null or empty lists are left out, so
     * a call with every list empty still sends a request holding only access_type, email_off and
     * invite_directly. This overload has no is_meet flag and is the one sendSeparatedInvites uses.
     */
    public void sendInvite(List<String> emails, List<String> contactIds,
                           List<String> uniqueIds, List<String> teamIds,
                           List<Map<String, Object>> orgInvitees, int accessType,
                           String message, final boolean offEmailNotification,
                           final boolean directly, final AsyncCallback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(this.binder.getObjectId());
        // Boards the client treats as local get the request's local flag, so the client handles
        // them differently from server-backed boards.
        if (this.client.isLocalBoard(this.binder.getObjectId())) {
            req.setLocal(true);
        }

        // access_type is always sent and is not checked for range here.
        req.addParam("access_type", Integer.valueOf(accessType));
        if (emails != null && !emails.isEmpty()) {
            req.addParam("emails", emails);
        }

        if (contactIds != null && !contactIds.isEmpty()) {
            req.addParam("user_ids", contactIds);
        }

        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addParam("unique_ids", uniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            req.addParam("team_ids", teamIds);
        }

        // A null or empty message is omitted, not sent as an empty string.
        if (!StringUtils.isEmpty(message)) {
            req.addParam("message", message);
        }

        // Org invitees are expected as a list of maps, each holding "org_id" and "unique_ids", as
        // built by sendInvites and sendSeparatedInvites.
        if (orgInvitees != null && !orgInvitees.isEmpty()) {
            // On Android API levels below 19 the list is sent as a JSON string made by JsonHelper;
            // newer levels pass the list object itself to the request.
            if (android.os.Build.VERSION.SDK_INT < 19) {
                req.addParam("cross_org_unique_ids", JsonHelper.stringify(orgInvitees));
            } else {
                req.addParam("cross_org_unique_ids", orgInvitees);
            }
        }
        // Both flags are always sent, including when false.
        req.addParam("email_off", Boolean.valueOf(offEmailNotification));
        req.addParam("invite_directly", Boolean.valueOf(directly));
        Log.i(TAG, "sendInvite(), request={}", req);
        // Every non-success code goes to onError with the server's code and message; a null
        // callback drops the result.
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted((Void) null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }


    /**
     * Same as the ten-argument sendInvite but also always sends is_meet. The two methods build
     * identical requests apart from that flag.
     */
    @Override
    public void sendInvite(List<String> emails, List<String> contactIds,
                           List<String> uniqueIds, List<String> teamIds,
                           List<Map<String, Object>> orgInvitees, int accessType,
                           String message, boolean offEmailNotification,
                           boolean directly, boolean isMeet, final AsyncCallback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(this.binder.getObjectId());
        if (this.client.isLocalBoard(this.binder.getObjectId())) {
            req.setLocal(true);
        }

        req.addParam("access_type", Integer.valueOf(accessType));
        if (emails != null && !emails.isEmpty()) {
            req.addParam("emails", emails);
        }

        if (contactIds != null && !contactIds.isEmpty()) {
            req.addParam("user_ids", contactIds);
        }

        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addParam("unique_ids", uniqueIds);
        }

        if (teamIds != null && !teamIds.isEmpty()) {
            req.addParam("team_ids", teamIds);
        }

        if (!StringUtils.isEmpty(message)) {
            req.addParam("message", message);
        }

        if (orgInvitees != null && !orgInvitees.isEmpty()) {
            if (android.os.Build.VERSION.SDK_INT < 19) {
                req.addParam("cross_org_unique_ids", JsonHelper.stringify(orgInvitees));
            } else {
                req.addParam("cross_org_unique_ids", orgInvitees);
            }
        }
        req.addParam("email_off", Boolean.valueOf(offEmailNotification));
        req.addParam("invite_directly", Boolean.valueOf(directly));
        // Sent even when false, so the server always receives an explicit value.
        req.addParam("is_meet", Boolean.valueOf(isMeet));
        Log.i(TAG, "sendInvite(), request={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted((Void) null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Builds one BOARD_INVITE holding every invitee from the InviteesVO. Empty or null groups are
     * omitted; a null invitees object is not handled here and is dereferenced directly.
     */
    private void sendInvites(final InviteesVO invitees,
                             final int accessType, final String message,
                             final boolean offEmailNotification,
                             final boolean directly, final AsyncCallback<Void> callback) {
        Log.i(TAG, "sendInvites()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.setObjectId(this.binder.getObjectId());
        if (this.client.isLocalBoard(this.binder.getObjectId())) {
            req.setLocal(true);
        }

        req.addParam("access_type", Integer.valueOf(accessType));
        // Raw List types come from the InviteesVO getters; each list is passed to the request as
        // is, without copying.
        List emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addParam("emails", emails);
        }

        List contactIds = invitees.getUserIds();
        if (contactIds != null && !contactIds.isEmpty()) {
            req.addParam("user_ids", contactIds);
        }

        List uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addParam("unique_ids", uniqueIds);
        }

        List teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addParam("team_ids", teamIds);
        }

        if (!StringUtils.isEmpty(message)) {
            req.addParam("message", message);
        }

        // The map goes from org id to that org's unique ids. It is flattened into a list of
        // {org_id, unique_ids} maps, one per org. For example, {"o1": ["u1","u2"]} becomes
        // [{org_id: "o1", unique_ids: ["u1","u2"]}].
        Map orgTeams = invitees.getOrgUniqueIds();
        if (orgTeams != null && !orgTeams.isEmpty()) {
            // One entry per org key, in the map's own iteration order.
            ArrayList member = new ArrayList();
            Set orgInviteesJson = orgTeams.keySet();
            Iterator it = orgInviteesJson.iterator();

            while (it.hasNext()) {
                String orgId = (String) it.next();
                HashMap team = new HashMap();
                team.put("org_id", orgId);
                team.put("unique_ids", orgTeams.get(orgId));
                member.add(team);
            }

            // Same API-level switch as sendInvite: below level 19 the flattened list is sent as a
            // JSON string.
            if (android.os.Build.VERSION.SDK_INT < 19) {
                req.addParam("cross_org_unique_ids", JsonHelper.stringify(member));
            } else {
                req.addParam("cross_org_unique_ids", member);
            }
        }

        // Unlike the explicit-list overloads, this path never sends is_meet.
        req.addParam("email_off", Boolean.valueOf(offEmailNotification));
        req.addParam("invite_directly", Boolean.valueOf(directly));
        Log.i(TAG, "sendInvites(), request={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted((Void) null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Sends a separate BOARD_INVITE for every single invitee, through the ten-argument sendInvite,
     * so the callback fires once per request. For example, two emails and one team id give three
     * requests and three callback results. If every group is null or empty, nothing is sent and
     * the callback is never called.
     */
    private void sendSeparatedInvites(final InviteesVO invitees,
                                      final int accessType, final String message,
                                      final boolean offEmailNotification,
                                      final boolean directly, final AsyncCallback<Void> callback) {
        Log.i(TAG, "sendSeparatedInvites()");
        List emails = invitees.getEmails();
        Iterator contactIds;
        // Each email becomes a one-element list in the emails slot, with every other slot null.
        if (emails != null && !emails.isEmpty()) {
            contactIds = emails.iterator();

            while (contactIds.hasNext()) {
                String email = (String) contactIds.next();
                this.sendInvite(Arrays.asList(new String[]{email}), null, null, null, null,
                        accessType, message, offEmailNotification, directly, callback);
            }
        }

        // Contact user ids go in the user_ids slot, one per request.
        List userIds = invitees.getUserIds();
        Iterator uniqueIds;
        if (userIds != null && !userIds.isEmpty()) {
            uniqueIds = userIds.iterator();

            while (uniqueIds.hasNext()) {
                String userId = (String) uniqueIds.next();
                this.sendInvite(null, Arrays.asList(new String[]{userId}), null, null, null,
                        accessType, message, offEmailNotification, directly, callback);
            }
        }

        List uniqueIds1 = invitees.getUniqueIds();
        if (uniqueIds1 != null && !uniqueIds1.isEmpty()) {
            uniqueIds = uniqueIds1.iterator();

            while (uniqueIds.hasNext()) {
                String uniqueId = (String) uniqueIds.next();
                this.sendInvite(null, null, Arrays.asList(new String[]{uniqueId}), null, null,
                        accessType, message, offEmailNotification, directly, callback);
            }
        }

        List teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            uniqueIds = teamIds.iterator();

            while (uniqueIds.hasNext()) {
                String teamId = (String) uniqueIds.next();
                this.sendInvite(null, null, null, Arrays.asList(new String[]{teamId}), null,
                        accessType, message, offEmailNotification, directly, callback);
            }
        }

        // Cross-org invitees are split down to single unique ids, so an org holding three ids
        // yields three requests.
        Map orgUniqueIds = invitees.getOrgUniqueIds();
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            Set orgInviteesJson = orgUniqueIds.keySet();
            uniqueIds = orgInviteesJson.iterator();

            // The outer loop runs exactly once: the inner loop walks every org id, and the return
            // then ends the method.
            while (true) {
                while (uniqueIds.hasNext()) {
                    String orgId = (String) uniqueIds.next();
                    List uniqueIds2 = (List) orgUniqueIds.get(orgId);
                    if (uniqueIds2 != null && !uniqueIds2.isEmpty()) {
                        Iterator idIterator = uniqueIds2.iterator();

                        while (idIterator.hasNext()) {
                            String uniqueId = (String) idIterator.next();
                            // Each request carries a new one-element list holding one {org_id,
                            // unique_ids: [id]} map. For example, org "o1" with ids ["u1","u2"]
                            // sends [{o1,[u1]}] and then [{o1,[u2]}].
                            ArrayList orgInviteesJson1 = new ArrayList();
                            HashMap member = new HashMap();
                            member.put("org_id", orgId);
                            member.put("unique_ids", Arrays.asList(new String[]{uniqueId}));
                            orgInviteesJson1.add(member);
                            this.sendInvite(null, null, null, null, orgInviteesJson1, accessType,
                                    message, offEmailNotification, directly, callback);
                        }
                    }
                }

                return;
            }
        }

    }

    /**
     * Read synchronously through the client as a board property named "auto_recording"; no request
     * is sent.
     */
    @Override
    public boolean isAutoRecordingEnabled() {
        return this.client.getBooleanProperty(this.binder.getObjectId(), "", "auto_recording");
    }

    /**
     * Same as subscribeMembersFiltered with every member type kept.
     */
    @Override
    public void subscribeMembers(final Callback<List<Member>> callback) {
        this.subscribeMembersFiltered(false, callback);
    }

    /**
     * Opens a subscription to the board's "users" list. The initial response fills the members map
     * and goes to the given callback; later updates go to the board listener as deltas. Any
     * earlier members subscription is unregistered first, so this manager holds only one members
     * listener at a time.
     */
    @Override
    public void subscribeMembersFiltered(final boolean excludeBots, final Callback<List<Member>> callback) {
        // Unregisters only the local listener; no unsubscribe request is sent for the previous
        // members subscription.
        this.unsubscribeMembers();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        this.membersRequestId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it already exists when the
        // client delivers the first response for this request id. The excludeBots flag is captured
        // and applied both to the first response and to every later update.
        this.client.registerListener(this.membersRequestId, new IsdkClient.ResponseListener() {
            public void onUpdate(ApiResponse response, String requestId) {
                BinderManager.this.handleMembersUpdate(response, excludeBots);
            }

            public void onResponse(ApiResponse response, String requestId) {
                BinderManager.this.handleMembersResponse(response, callback, excludeBots);
            }
        });
        req.setRequestId(this.membersRequestId);
        req.setObjectId(this.binder.getObjectId());
        // The subscribe flag makes the client keep delivering onUpdate calls for this request id
        // after the first response.
        req.setSubscribe(true);
        req.addParam("property", "users");
        Log.i(TAG, "subscribeMembers(), req={}", req);
        // Sent without a per-request callback; results arrive only through the listener registered
        // above.
        this.client.sendRequest(req);
    }

    /**
     * Same subscription pattern as members, for the board's "waiting_users" list. The initial list
     * goes to the given callback and later deltas go to waitingUsersCallback. This method is not
     * part of the implemented interface.
     */
    public void subscribeWaitingUsers(final AsyncCallback<List<SessionRoster>> callback) {
        this.unsubscribeWaitingUsers();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        this.waitingUsersRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.waitingUsersRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                BinderManager.this.handleWaitingUsersUpdate(response);
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                BinderManager.this.handleWaitingUsersResponse(response, callback);
            }
        });

        req.setRequestId(this.waitingUsersRequestId);
        req.setObjectId(this.binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "waiting_users");
        Log.i(TAG, "subscribeRoomUsers(), req={}", req);
        this.client.sendRequest(req);
    }

    /**
     * Same subscription pattern, for the board's "transactions" list. The initial list goes to the
     * given callback and later deltas go to transactionCallback.
     */
    @Override
    public void subscribeTransactions(final AsyncCallback<List<Transaction>> callback) {
        this.unsubscribeTransactions();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        this.transactionsRequestId = UUID.randomUUID().toString();
        this.client.registerListener(this.transactionsRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                BinderManager.this.handleTransactionsUpdate(response);
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                BinderManager.this.handleTransactionsResponse(response, callback);
            }
        });
        req.setRequestId(this.transactionsRequestId);
        req.setObjectId(this.binder.getObjectId());
        req.setSubscribe(true);
        req.addParam("property", "transactions");
        Log.i(TAG, "subscribeTransactions(), req={}", req);
        this.client.sendRequest(req);
    }

    /**
     * Applies one transaction delta batch to the transactions map and reports it. A null response
     * is logged and a non-success response is ignored, so failures are never reported here.
     * Operations other than ADD, UPDATE and DELETE are skipped.
     */
    private void handleTransactionsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTransUpdates(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            // The three lists collect results so that each listener method is called at most once
            // per batch, in the order added, updated, deleted.
            ArrayList updatedArray = new ArrayList();
            ArrayList addedArray = new ArrayList();
            ArrayList deletedArray = new ArrayList();
            JsonWrapper data = response.getData();
            List users = data.getList("transactions");
            // The list key is "transactions"; the local variable is named users but holds
            // transaction items.
            if (users != null) {
                Iterator it = users.iterator();

                while (it.hasNext()) {
                    JsonWrapper user = (JsonWrapper) it.next();
                    String id = user.getString("id");
                    String opt = user.getString("operation");
                    Transaction trans;
                    // ADD reuses a cached transaction when one exists, so a repeated ADD for the
                    // same id does not create a second object but still reports it as added again.
                    if ("ADD".equals(opt)) {
                        trans = (Transaction) this.transactions.get(id);
                        if (trans == null) {
                            trans = new Transaction();
                            trans.setItemId(id);
                            trans.setObjectId(this.binder.getObjectId());
                            this.transactions.put(id, trans);
                        }

                        addedArray.add(trans);
                    } else if ("UPDATE".equals(opt)) {
                        // UPDATE for an id not in the map is dropped, so an update that arrives
                        // before its ADD or before the first response is lost.
                        trans = (Transaction) this.transactions.get(id);
                        if (trans != null) {
                            updatedArray.add(trans);
                        }
                    } else if ("DELETE".equals(opt)) {
                        // DELETE removes the entry before reporting it; deleting an unknown id
                        // reports nothing. For example, the batch [ADD t1, DELETE t2] with t2
                        // unknown calls only onTransactionsAdded([t1]).
                        trans = (Transaction) this.transactions.remove(id);
                        if (trans != null) {
                            deletedArray.add(trans);
                        }
                    }
                }
            }

            // With no transaction listener set, the map is still updated but the changes go
            // unreported.
            if (this.transactionCallback != null) {
                if (!addedArray.isEmpty()) {
                    this.transactionCallback.onTransactionsAdded(addedArray);
                }

                if (!updatedArray.isEmpty()) {
                    this.transactionCallback.onTransactionsUpdated(updatedArray);
                }

                if (!deletedArray.isEmpty()) {
                    this.transactionCallback.onTransactionsDeleted(deletedArray);
                }
            }
        }

    }

    /**
     * Handles the first full transaction list. Every listed id gets a new Transaction put into the
     * map, and the callback then receives a copy of all cached values, including entries that were
     * in the map before this response.
     */
    private void handleTransactionsResponse(ApiResponse response, AsyncCallback<List<Transaction>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTransResponse(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            List dataTrans = data.getList("transactions");
            Transaction trans;
            String id;
            if (dataTrans != null) {
                // The put runs in the for-loop's update clause, after each body, so every item is
                // stored under its id, replacing any cached object for the same id.
                for (Iterator it = dataTrans.iterator(); it.hasNext(); this.transactions.put(id, trans)) {
                    JsonWrapper transItem = (JsonWrapper) it.next();
                    id = transItem.getString("id");
                    trans = new Transaction();
                    trans.setItemId(id);
                    trans.setObjectId(this.binder.getObjectId());
                }
            }

            // The list is a new ArrayList, so the caller can change it without touching the cache.
            // Its order follows HashMap iteration, not the server's order.
            if (callback != null) {
                callback.onCompleted(new ArrayList(this.transactions.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }

    }

    /**
     * Adds a waiting user to this board. The name is optional and is left out when null or empty.
     */
    public void createWaitingUser(String name, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // An empty name is omitted rather than sent as an empty string.
        if (!StringUtils.isEmpty(name)) {
            req.addParam("name", name);
        }

        Log.i(TAG, "createRoomUser: req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });

    }

    /**
     * Sets a waiting user's approval status by sending the enum constant's name as a string. A
     * null status is only logged and the callback is never called.
     */
    public void setWaitingUserStatus(SessionRoster userEntity, ModelEnums.ApprovalStatus status, final Callback<Void> callback) {
        // The user entity is not checked; its item id is read directly when the request is built.
        if (status == null) {
            Log.w(TAG, "setRoomUserStatus: <status> cannot be null!");
        } else {
            ApiRequest req = new ApiRequest("UPDATE_WAITING_USER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(userEntity.getItemId());
            req.setObjectId(this.binder.getObjectId());
            // The server receives the constant's Java name, so renaming an ApprovalStatus constant
            // changes the value sent.
            req.addParam("waiting_user_status", status.name());
            Log.i(TAG, "setRoomUserStatus: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        }
    }

    /**
     * Removes a waiting user from the board. The user's item id is sent in the "waiting_users"
     * parameter, not as the request's item id.
     */
    public void leaveWaitingRoom(SessionRoster userEntity, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // A single id string is sent here, while the update and response handlers read
        // "waiting_users" as a list.
        req.addParam("waiting_users", userEntity.getItemId());
        Log.i(TAG, "leaveWaitingRoom: req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Applies waiting-user deltas in the same way as handleTransactionsUpdate. ADD reuses cached
     * entries, UPDATE keeps only known ids, DELETE removes and reports known ids, and results go
     * to waitingUsersCallback as added, updated, then deleted.
     */
    private void handleWaitingUsersUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleWaitingUsersUpdate(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            ArrayList updatedArray = new ArrayList();
            ArrayList addedArray = new ArrayList();
            ArrayList deletedArray = new ArrayList();
            JsonWrapper data = response.getData();
            List users = data.getList("waiting_users");
            if (users != null) {
                Iterator it = users.iterator();

                while (it.hasNext()) {
                    JsonWrapper user = (JsonWrapper) it.next();
                    String id = user.getString("id");
                    String opt = user.getString("operation");
                    SessionRoster member;
                    // New entries are SessionRoster objects built with the client, the board id
                    // and the item id, so they can look up their own data through the client.
                    if ("ADD".equals(opt)) {
                        member = this.waitingUsers.get(id);
                        if (member == null) {
                            // Created only when the id is not already cached, so existing
                            // SessionRoster objects keep their identity across updates.
                            member = new SessionRoster(client, binder.getObjectId(), id);
                            this.waitingUsers.put(id, member);
                        }

                        addedArray.add(member);
                    } else if ("UPDATE".equals(opt)) {
                        member = this.waitingUsers.get(id);
                        if (member != null) {
                            updatedArray.add(member);
                        }
                    } else if ("DELETE".equals(opt)) {
                        member = this.waitingUsers.remove(id);
                        if (member != null) {
                            deletedArray.add(member);
                        }
                    }
                }
            }

            // If waitingUsersCallback is null, for example after release(), the map still changes
            // but nothing is reported.
            if (this.waitingUsersCallback != null) {
                if (!addedArray.isEmpty()) {
                    this.waitingUsersCallback.onWaitingUsersAdded(addedArray);
                }

                if (!updatedArray.isEmpty()) {
                    this.waitingUsersCallback.onWaitingUsersUpdated(updatedArray);
                }

                if (!deletedArray.isEmpty()) {
                    this.waitingUsersCallback.onWaitingUsersDeleted(deletedArray);
                }
            }
        }

    }

    /**
     * Handles the first waiting-user list. Existing entries are kept, missing ones are created,
     * and the callback receives a copy of every cached waiting user. Ids missing from this
     * response are not removed from the cache.
     */
    private void handleWaitingUsersResponse(ApiResponse response, AsyncCallback<List<SessionRoster>> callback) {
        if (response == null) {
            Log.w(TAG, "handleWaitingUsersResponse(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            List users = data.getList("waiting_users");
            if (users != null) {
                Iterator it = users.iterator();

                while (it.hasNext()) {
                    JsonWrapper userItem = (JsonWrapper) it.next();
                    String id = userItem.getString("id");
                    // Reuse, unlike the transaction handler, keeps object identity for callers
                    // that already hold these entries.
                    SessionRoster member = this.waitingUsers.get(id);
                    if (member == null) {
                        member = new SessionRoster(client, binder.getObjectId(), id);
                        this.waitingUsers.put(id, member);
                    }
                }
            }

            if (callback != null) {
                // Delivered even when the list key is missing, in which case it holds only
                // previously cached users, or is empty.
                callback.onCompleted(new ArrayList(this.waitingUsers.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }


    /**
     * Shortcut for a one-shot member fetch that skips new members of type 100.
     */
    @Override
    public void retrieveMembersExcludingBots(Callback<List<Member>> callback) {
        this.retrieveMembers(true, callback);
    }

    /**
     * One-shot RETRIEVE_LIST of "users" with no subscription. The response is merged into the same
     * members map as the subscription, so the callback may also receive members cached earlier by
     * events or updates.
     */
    @Override
    public void retrieveMembers(boolean excludeBots, final Callback<List<Member>> callback) {
        if (this.binder == null) {
            Log.w(TAG, "retrieveMembers(), <mBinder> cannot be null!");
        } else {
            ApiRequest req = new ApiRequest("RETRIEVE_LIST");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.setObjectId(this.binder.getObjectId());
            req.addParam("property", "users");
            Log.i(TAG, "retrieveMembers(), req={}", req);
            // Passes the captured excludeBots flag to the shared handler; the flag affects only
            // members not yet cached.
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    BinderManager.this.handleMembersResponse(response, callback, excludeBots);
                }
            });
        }
    }

    /**
     * Copies one resource into another board, and optionally into a folder of it. If the resource
     * or the destination board is null, only a warning is logged and the callback is never called.
     */
    @Override
    public void copyResource(Resource resource, Board dstBinder,
                             Folder2 dstFolder, final Callback<Void> callback) {
        // Both checks come before any request is built, so no request id is made for invalid
        // input.
        if (resource != null && dstBinder != null) {
            ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("resource_id", resource.getItemId());
            req.addParam("to_board_id", dstBinder.getBoardId());
            // Without a folder, no to_folder_id is sent and the destination location is left to
            // the server.
            if (dstFolder != null) {
                req.addParam("to_folder_id", dstFolder.getItemId());
            }

            Log.i(TAG, "copyResource(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        } else {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
        }
    }

    /**
     * Asks the server for public links to a resource and reports them through ErrorReporter. A
     * null resource is only logged and the reporter is never called.
     */
    @Override
    public void requestResourcePublicUrl(Resource resource, final ErrorReporter callback) {
        if (resource == null) {
            Log.w(TAG, "fetchPublicViewUrl(), <resource> is null");
        } else {
            ApiRequest req = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("resource_id", resource.getItemId());
            Log.i(TAG, "fetchPublicViewUrl(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        String url = null;
                        String pictureUrl = null;
                        String downloadUrl = null;
                        JsonWrapper data = response.getData();
                        // When data is missing, reportDetail still runs with all three values
                        // null, so receivers must handle nulls.
                        if (data != null) {
                            url = data.getString("url");
                            pictureUrl = data.getString("picture_url");
                            downloadUrl = data.getString("download_url");
                        }

                        // Success goes through reportDetail and failure through report; this
                        // reporter has no onCompleted or onError.
                        if (callback != null) {
                            callback.reportDetail(url, pictureUrl, downloadUrl);
                        }
                    } else if (callback != null) {
                        callback.report(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Changes a member's access type with BOARD_UPDATE_USER. Unlike most methods here, a null
     * member throws synchronously instead of logging.
     */
    @Override
    public void changeMemberRole(Member member, int accessType, final AsyncCallback<Void> callback) {
        // The exception is thrown before any request is built, so the callback is not called in
        // that case.
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        } else {
            ApiRequest req = new ApiRequest("BOARD_UPDATE_USER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(member.getItemId());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("access_type", Integer.valueOf(accessType));
            Log.i(TAG, "changeMemberRole(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Transfers ownership to the given member through the "boarduser_id" parameter. A null member
     * throws IllegalArgumentException synchronously.
     */
    @Override
    public void setMemberAsOwner(Member member, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        } else {
            ApiRequest req = new ApiRequest("BOARD_SET_OWNER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            // The member's item id is sent as a parameter, while the delegate request below sends
            // it as the request's item id.
            req.addParam("boarduser_id", member.getItemId());
            Log.i(TAG, "setMemberAsOwner(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Sets or clears a member's owner-delegate flag. A null member is only logged and the callback
     * never fires.
     */
    @Override
    public void setMemberAsDelegate(Member member, boolean delegate, final Callback<Void> callback) {
        // Logged rather than thrown, in contrast to changeMemberRole and setMemberAsOwner.
        if (member == null) {
            Log.w(TAG, "setMemberAsDelegate(), <member> must not be null!");
        } else {
            ApiRequest req = new ApiRequest("BOARD_SET_OWNER_DELEGATE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(member.getItemId());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("is_owner_delegate", Boolean.valueOf(delegate));
            Log.i(TAG, "setMemberAsDelegate(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Expels a member by sending its item id as "user_id". The member is not null-checked; a null
     * member throws NullPointerException before the request is sent.
     */
    @Override
    public void removeMember(Member member, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // The cached members map is not changed here; removal shows up only when the server sends
        // a DELETE update to an active members subscription.
        req.addParam("user_id", member.getItemId());
        Log.i(TAG, "removeMember(), req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * A null name is sent as an empty string; an empty name is not rejected here.
     */
    @Override
    public void renameBinder(String newName, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // Sends the same UPDATE_BOARD request type as updateDescription, with a different
        // parameter.
        req.addParam("name", newName == null ? "" : newName);
        Log.i(TAG, "renameBinder(), req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Uploads a board cover from a local path. The local-board flag is set as in the invite
     * methods, and cover_name is optional.
     */
    @Override
    public void uploadBoardCover(String coverPath, String coverName, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPLOAD_BOARD_COVER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        // Local boards are marked so the client routes the request to local handling.
        if (this.client.isLocalBoard(this.binder.getObjectId())) {
            req.setLocal(true);
        }
        // cover_path is always added, even when null; only the name is checked for emptiness.
        req.addParam("cover_path", coverPath);
        if (!StringUtils.isEmpty(coverName)) {
            req.addParam("cover_name", coverName);
        }
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted((Void) null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Asks the server to copy this board under a new name. The request targets the current user's
     * object with the source board id in "id", and the result is reported as a new Board holding
     * only the copy's id.
     */
    @Override
    public void duplicateBinder(String newName, final AsyncCallback<Board> callback) {
        if (this.binder == null) {
            Log.w(TAG, "duplicateBinder(), no binder object!");
        } else if (StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
        } else {
            ApiRequest req = new ApiRequest("DUPLICATE_BOARD");
            req.setRequestId(UUID.randomUUID().toString());
            // The request's object id is the user id, not the board id, so the copy is created
            // under the user.
            req.setObjectId(this.client.getUserId());
            req.addParam("name", newName);
            // The source board is identified only through this parameter.
            req.addParam("id", binder.getObjectId());

            Log.i(TAG, "duplicateBinder(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        Board newBinder = null;
                        JsonWrapper data = response.getData();
                        // Without response data the callback gets null. Otherwise the new Board's
                        // item id is the copy's id and its object id is the user id, matching the
                        // request target.
                        if (data != null) {
                            String id = data.getString("id");
                            newBinder = new Board();
                            newBinder.setItemId(id);
                            newBinder.setObjectId(client.getUserId());
                        }

                        if (callback != null) {
                            callback.onCompleted(newBinder);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Emails a resource's public link to a list of addresses. A null resource or a null or empty
     * address list is only logged, and the callback is never called.
     */
    @Override
    public void emailPublicViewUrl(Resource resource, List<String> addresses,
                                   String message, final Callback<Void> callback) {
        // The resource is checked first, so a null resource with empty addresses logs only the
        // resource warning.
        if (resource == null) {
            Log.w(TAG, "emailPublicViewUrl(), no resource!");
        } else if (addresses != null && !addresses.isEmpty()) {
            ApiRequest req = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("resource_id", resource.getItemId());
            req.addParam("emails", addresses);
            // An empty message is not sent; the server decides the mail body when it is absent.
            if (StringUtils.isNotEmpty((CharSequence) message)) {
                req.addParam("message", message);
            }

            Log.i(TAG, "emailPublicViewUrl(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted((Void) null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        } else {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
        }
    }

    /**
     * Sends a typing notice for this board. Other members receive it as BOARD_USER_IS_TYPING
     * events, which handleEvents turns into onMemberTyping calls.
     */
    @Override
    public void sendTypingIndication(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "sendTypingIndication(), req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Adds tags to the board from a key-to-value map, one {key, value} JSON object per entry.
     * Entries with an empty key or value are dropped, and the request is still sent when no tags
     * survive or the map is null.
     */
    @Override
    public void createTags(Map<String, String> tagItems, final AsyncCallback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        // A null map skips the tag list entirely, but the request below is still sent without a
        // "tags" parameter.
        if (tagItems != null) {
            ArrayList iter = new ArrayList();
            Set e = tagItems.entrySet();

            // A JSONException stops the loop; entries built before it are still sent, and later
            // ones are lost.
            try {
                Iterator entry = e.iterator();

                while (entry.hasNext()) {
                    Map.Entry json = (Map.Entry) entry.next();
                    if (json != null) {
                        String key = (String) json.getKey();
                        String value = (String) json.getValue();
                        // Both key and value must be non-empty. For example, {"a":"1","b":""}
                        // sends only the "a" entry.
                        if (StringUtils.isNotEmpty((CharSequence) key) && StringUtils.isNotEmpty((CharSequence) value)) {
                            JSONObject json1 = new JSONObject();
                            json1.put("key", key);
                            json1.put("value", value);
                            iter.add(json1);
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // An empty list is not attached, so the server never sees an empty "tags" array.
            if (!iter.isEmpty()) {
                req.addParam("tags", iter);
            }
        }

        // The object id is set after the parameters; the order of these calls on the request does
        // not matter.
        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "createTags(), req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                // Uses isSuccess() instead of comparing the response code as most other handlers
                // do.
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted((Void) null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Same building rules as createTags, but sends BOARD_CREATE_OR_UPDATE_TAG and reports through
     * a Callback instead of an AsyncCallback.
     */
    @Override
    public void createUniqueTags(Map<String, String> tagItems, final Callback<Void> callback) {
        // The only differences from createTags are this request name and the callback type.
        ApiRequest req = new ApiRequest("BOARD_CREATE_OR_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (tagItems != null) {
            ArrayList iter = new ArrayList();
            Set e = tagItems.entrySet();

            try {
                Iterator entry = e.iterator();

                while (entry.hasNext()) {
                    Map.Entry json = (Map.Entry) entry.next();
                    if (json != null) {
                        String key = (String) json.getKey();
                        String value = (String) json.getValue();
                        if (StringUtils.isNotEmpty((CharSequence) key) && StringUtils.isNotEmpty((CharSequence) value)) {
                            JSONObject json1 = new JSONObject();
                            json1.put("key", key);
                            json1.put("value", value);
                            iter.add(json1);
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (!iter.isEmpty()) {
                req.addParam("tags", iter);
            }
        }

        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "createUniqueTags(), req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted((Void) null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Finds a meet recording by sequence number. It builds a Resource for each id in the
     * "meet_record_all_resources" board property and returns the first whose sequence equals
     * seqNum, or null.
     */
    @Override
    public Resource getMeetRecordResource(long seqNum) {
        // Read synchronously through the client; no request is sent. A null list returns null at
        // once.
        List ids = this.client.getStringListProperty(this.binder.getObjectId(), "", "meet_record_all_resources");
        if (ids != null) {
            Iterator it = ids.iterator();

            while (it.hasNext()) {
                String id = (String) it.next();
                if (!StringUtils.isEmpty(id)) {
                    Resource resource = new Resource();
                    resource.setItemId(id);
                    resource.setObjectId(this.binder.getObjectId());
                    // Each candidate resolves its own sequence after its ids are set, so the
                    // search is linear in the number of recordings.
                    if (resource.getSequence() == seqNum) {
                        return resource;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a Resource handle, holding only item id and board id, for each non-empty id in
     * "meet_record_all_resources". It returns an empty list when the property is missing.
     */
    @Override
    public List<Resource> getMeetRecordResources() {
        ArrayList resources = new ArrayList();
        List ids = this.client.getStringListProperty(this.binder.getObjectId(), "", "meet_record_all_resources");
        if (ids != null) {
            Iterator it = ids.iterator();

            while (it.hasNext()) {
                String id = (String) it.next();
                // Empty ids are skipped, so the result can be shorter than the property list.
                if (!StringUtils.isEmpty(id)) {
                    Resource resource = new Resource();
                    resource.setItemId(id);
                    resource.setObjectId(this.binder.getObjectId());
                    resources.add(resource);
                }
            }
        }

        return resources;
    }

    /**
     * Creates a signature file from an existing board file, optionally copying its annotations. A
     * null file is only logged and the callback is never called.
     */
    @Override
    public void createSignatureFile(BinderFile original, boolean withAnnotation, final Callback<SignatureFile> callback) {
        if (original == null) {
            Log.w(TAG, "createSignatureFile: no original file!");
        } else {
            ApiRequest req = new ApiRequest("CREATE_BOARD_SIGNATURE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            // The original file goes as a parameter; the new signature's id comes back in the
            // response.
            req.addParam("original_file", original.getItemId());
            req.addParam("copy_annotations", Boolean.valueOf(withAnnotation));
            Log.i(TAG, "createSignatureFile: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        SignatureFile signFile = null;
                        JsonWrapper data = response.getData();
                        // Without response data the callback receives null; otherwise a
                        // SignatureFile holding only the new id and the board id.
                        if (data != null) {
                            signFile = new SignatureFile();
                            signFile.setItemId(data.getString("signature_id"));
                            signFile.setObjectId(binder.getObjectId());
                        }

                        if (callback != null) {
                            callback.onCompleted(signFile);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Deletes a signature file, identified by the "signature_id" parameter. A null file is only
     * logged and the callback is not called.
     */
    @Override
    public void deleteSignatureFile(BinderFile signFile, final AsyncCallback<Void> callback) {
        if (signFile == null) {
            Log.w(TAG, "deleteSignatureFile: < file> cannot be null!");
        } else {
            ApiRequest req = new ApiRequest("DELETE_BOARD_SIGNATURE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("signature_id", signFile.getItemId());
            Log.i(TAG, "deleteSignatureFile: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Declines a signature file's elements, with an optional message. A null file is only logged
     * and the callback is not called.
     */
    @Override
    public void declineSignatureFile(BinderFile signFile, String message, final AsyncCallback<Void> callback) {
        if (signFile == null) {
            Log.w(TAG, "declineSignatureFile: < file> cannot be null!");
        } else {
            ApiRequest req = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(signFile.getItemId());
            req.setObjectId(this.binder.getObjectId());
            // An empty or null message is left out.
            if (!StringUtils.isEmpty(message)) {
                req.addParam("message", message);
            }

            Log.i(TAG, "declineSignatureFile: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        }
    }

    /**
     * Sends START_SIGNATURE for the file, with the file as the request's item id. A null file is
     * only logged.
     */
    @Override
    public void finalizeSignatureFile(BinderFile signFile, final Callback<Void> callback) {
        if (signFile == null) {
            Log.w(TAG, "finalizeSignatureFile: < file> cannot be null!");
        } else {
            ApiRequest req = new ApiRequest("START_SIGNATURE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(signFile.getItemId());
            req.setObjectId(this.binder.getObjectId());
            Log.i(TAG, "finalizeSignatureFile: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Submits the signed elements of a signature file. A null file is only logged and the callback
     * never fires.
     */
    @Override
    public void submitSignatureFile(BinderFile signFile, final Callback<Void> callback) {
        if (signFile == null) {
            Log.w(TAG, "submitSignatureFile: < file> cannot be null!");
        } else {
            ApiRequest req = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(signFile.getItemId());
            req.setObjectId(this.binder.getObjectId());
            Log.i(TAG, "submitSignatureFile: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Looks up the capability record of the board owner's group and reports it as a map. It needs
     * an owner with a group id; without one the callback gets 404. inviteMembers reads
     * "has_board_owner_delegate" from this map.
     */
    @Override
    public void fetchOwnerCap(final Callback<Map<String, Object>> callback) {
        if (this.binder == null) {
            Log.w(TAG, "fetchOwnerCap: no binder object");
            if (callback != null) {
                callback.onError(404, "No binder object");
            }

        } else {
            // The owner comes from the board's own data, so an unsynced board has no owner and
            // reports 404.
            Member owner = this.binder.getOwner();
            // An empty group id is treated the same as no owner.
            if (owner != null && !StringUtils.isEmpty(owner.getGroupId())) {
                // Filled in the response handler. A success without "group_cap" still completes
                // with this empty map, which makes inviteMembers send one batched request.
                final HashMap caps = new HashMap();
                String requestId = UUID.randomUUID().toString();
                ApiRequest req = new ApiRequest("GET_ORG_GROUP_CAP");
                req.setRequestId(requestId);
                // The request targets the current user's object, not the board.
                req.setObjectId(this.client.getUserId());
                req.addParam("group_id", owner.getGroupId());
                this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                    public void onResponse(ApiResponse response, String requestId) {
                        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                            JsonWrapper data = response.getData();
                            if (data != null) {
                                // Each flag and privilege value is copied under its own key, so
                                // callers read them by name.
                                JsonWrapper dataValue = data.getObject("group_cap");
                                if (dataValue != null) {
                                    caps.put("has_branding", dataValue.getBoolean("has_branding"));
                                    caps.put("has_board_owner_delegate", dataValue.getBoolean("has_board_owner_delegate"));
                                    caps.put("is_board_delegate_option_enabled", dataValue.getBoolean("is_board_delegate_option_enabled"));
                                    caps.put("hide_belrazo_logo", dataValue.getBoolean("hide_belrazo_logo"));
                                    caps.put("has_sip", dataValue.getBoolean("has_sip"));
                                    // Each privilege value is read as a long and wrapped in
                                    // MemberPrivileges, one per role.
                                    caps.put("board_owner_privileges", new MemberPrivileges(dataValue.getLong("board_owner_privileges")));
                                    caps.put("board_editor_privileges", new MemberPrivileges(dataValue.getLong("board_editor_privileges")));
                                    caps.put("board_viewer_privileges", new MemberPrivileges(dataValue.getLong("board_viewer_privileges")));
                                    // The "tags" value is a JSON object held as a string; it
                                    // becomes a key-to-string map stored under "tags" only when it
                                    // has at least one key.
                                    String jsonObj = dataValue.getString("tags");
                                    if (!StringUtils.isEmpty(jsonObj)) {
                                        try {
                                            HashMap e = new HashMap();
                                            JSONObject json = new JSONObject(jsonObj);
                                            Iterator iter = json.keys();

                                            while (iter.hasNext()) {
                                                String key = (String) iter.next();
                                                e.put(key, json.optString(key));
                                            }

                                            // An object with no keys stores nothing, so callers
                                            // see no "tags" entry rather than an empty map.
                                            if (!e.isEmpty()) {
                                                caps.put("tags", e);
                                            }
                                        } catch (Exception ex) {
                                            // A parse failure is printed and swallowed, so the
                                            // callback still completes with every other
                                            // capability.
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Completion fires even when data or group_cap was missing, with
                            // whatever the map holds.
                            if (callback != null) {
                                callback.onCompleted(caps);
                            }
                        } else if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }

                    }
                });
            } else {
                // Reported as 404 with "No binder owner", unlike a failed request, which passes on
                // the server's error.
                Log.w(TAG, "fetchOwnerCap: no binder owner");
                if (callback != null) {
                    callback.onError(404, "No binder owner");
                }

            }
        }
    }

    /**
     * Lists the bots attached to the board as Bot objects holding name and url. The binder null
     * check sits before the request is built.
     */
    @Override
    public void fetchBots(final Callback<List<Bot>> callback) {
        if (this.binder == null) {
            Log.w(TAG, "fetchBots: no binder object");
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
        } else {
            ApiRequest req = new ApiRequest("BOARD_GET_BOTS");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            Log.i(TAG, "fetchBots: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    Log.i(TAG, "onResponse: response={}", response);
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        ArrayList botList = new ArrayList();
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            List dataBots = data.getList("bots");
                            if (dataBots != null) {
                                // A success with no data or no "bots" list completes with an empty
                                // list rather than null.
                                for (int i = 0; i < dataBots.size(); ++i) {
                                    JsonWrapper botItem = (JsonWrapper) dataBots.get(i);
                                    Bot bot = new Bot();
                                    bot.setName(botItem.getString("name"));
                                    bot.setUrl(botItem.getString("url"));
                                    botList.add(bot);
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(botList);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns one BinderRef per member that read the feed, with its timestamp and is_exact_time.
     */
    @Override
    public void fetchFeedStatus(Feed feed, final Callback<List<BinderRef>> callback) {
        // A null feed reports 404 and sends nothing.
        if (feed == null) {
            Log.w(TAG, "fetchFeedStatus: no feed object");
            if (callback != null) {
                callback.onError(404, "no feed object");
            }

        } else {
            ApiRequest req = new ApiRequest("FEED_GET_READ_STATUS");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.setItemId(feed.getItemId());
            Log.i(TAG, "fetchFeedStatus: req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        ArrayList readStatusList = new ArrayList();
                        JsonWrapper data = response.getData();
                        if (data != null) {
                            List datamembers = data.getList("members");
                            // Each member entry becomes one BinderRef. Its member holds only the
                            // board-user id and board id, and the member is not added to the
                            // members cache.
                            if (datamembers != null && datamembers.size() > 0) {
                                for (int i = 0; i < datamembers.size(); ++i) {
                                    Member binderMember = new Member();
                                    binderMember.setItemId(((JsonWrapper) datamembers.get(i)).getString("boarduser_id"));
                                    binderMember.setObjectId(BinderManager.this.binder.getObjectId());
                                    BinderRef status = new BinderRef();
                                    status.member = binderMember;
                                    // The timestamp arrives as a string and is parsed with
                                    // Long.parseLong, which throws NumberFormatException for a
                                    // non-numeric or missing value.
                                    status.timestamp = Long.parseLong(((JsonWrapper) datamembers.get(i)).getString("timestamp"));
                                    // is_exact_time is read per entry and stored in exactTime.
                                    status.exactTime = ((JsonWrapper) datamembers.get(i)).getBoolean("is_exact_time");
                                    readStatusList.add(status);
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(readStatusList);
                        }

                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Resolves a board item from its type and sequence number. The server returns the item id, and
     * the entity class is picked from the type string the caller passed.
     */
    @Override
    public void fetchEntityBySequence(final String type, long sequence, final Callback<EntityBase> callback) {
        ApiRequest req = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(this.binder.getObjectId());
        req.addParam("type", type);
        req.addParam("sequence", Long.valueOf(sequence));
        Log.i(TAG, "fetchEntityBySequence: req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    EntityBase entity = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String id = data.getString("item_id");
                        // "feed" maps to Feed, "page" to Page, "flow" to Flow; any other type
                        // leaves the entity null, and null is still passed to onCompleted.
                        if ("feed".equals(type)) {
                            entity = new Feed();
                        } else if ("page".equals(type)) {
                            entity = new Page();
                        } else {
                            String type1;
                            if ("todo".equals(type)) {
                                type1 = BinderManager.this.client.getStringProperty(BinderManager.this.binder.getObjectId(), id, "todo_type");
                                entity = EntityFactory.createEntityForType(type1);
                            } else if ("flow".equals(type)) {
                                entity = new Flow();
                            }
                        }

                        // Ids are set only when a class was found, so the entity carries both the
                        // returned item id and the board id.
                        if (entity != null) {
                            entity.setItemId(id);
                            entity.setObjectId(BinderManager.this.binder.getObjectId());
                        }
                    }

                    // Completion also fires when data was missing, with a null entity.
                    if (callback != null) {
                        callback.onCompleted(entity);
                    }

                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Copies a flow to another board. A null destination is only logged; a null flow is not
     * checked and throws when its id is read.
     */
    @Override
    public void copyTodo(Flow todo, Board dstBinder, final AsyncCallback<Void> callback) {
        if (dstBinder == null) {
            Log.w(TAG, "copyTodo(), <destBinder> cannot be null");
        } else {
            ApiRequest req = new ApiRequest("BOARD_REQUEST_COPY_FLOW");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            // The flow goes by item id and the destination board by its board id.
            req.addParam("flow_id", todo.getItemId());
            req.addParam("to_board_id", dstBinder.getBoardId());
            Log.i(TAG, "copyTodo(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }

                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Turns the owner-delegate option on or off for this board. The flag is always sent.
     */
    @Override
    public void setOwnerDelegateEnabled(boolean enabled, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_SET_OWNER_DELEGATE_OPTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("is_owner_delegate_enabled", Boolean.valueOf(enabled));
        req.setObjectId(this.binder.getObjectId());
        Log.i(TAG, "setOwnerDelegateEnabled(), req={}", req);
        this.client.sendRequest(req, new IsdkClient.RequestCallback() {
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }

            }
        });
    }

    /**
     * Deletes a flow item. A null item reports 404 through the callback instead of only logging.
     */
    @Override
    public void deleteTodo(Flow todo, final AsyncCallback<Void> callback) {
        if (todo == null) {
            Log.w(TAG, "deleteTodo: cannot delete null to-do!");
            if (callback != null) {
                callback.onError(404, "no to-do object");
            }
        } else {
            ApiRequest req = new ApiRequest("PURE_FLOW_REQUEST_DELETE");
            req.setRequestId(UUID.randomUUID().toString());
            // The id goes in the "item_id" parameter, not as the request's item id.
            req.addParam("item_id", todo.getItemId());
            req.setObjectId(this.binder.getObjectId());
            Log.i(TAG, "deleteTodo(), req={}", req);
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    ApiResponse.ResponseCode code = response.getCode();
                    if (code == ApiResponse.ResponseCode.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }

                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
        }
    }

    /**
     * Finds the flow linked to an item. A null entity reports 404; a success without a flow id
     * completes with null.
     */
    @Override
    public void fetchFlow(EntityBase entity, final AsyncCallback<Flow> callback) {
        Log.i(TAG, "fetchFlow: entity={}", entity);
        if (entity == null) {
            Log.w(TAG, "fetchFlow: no entity!");
            if (callback != null) {
                callback.onError(404, "no item object");
            }

        } else {
            ApiRequest req = new ApiRequest("GET_FLOW_FROM_ITEMOBJECT");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("item_id", entity.getItemId());
            this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                public void onResponse(ApiResponse response, String requestId) {
                    Log.i(TAG, "fetchFlow: response={}", response);
                    if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                        JsonWrapper data = response.getData();
                        Flow flow = null;
                        if (data != null) {
                            String id = data.getString("flow_id");
                            // An empty or missing "flow_id" yields null rather than a Flow with an
                            // empty id.
                            if (!StringUtils.isEmpty(id)) {
                                flow = new Flow();
                                flow.setItemId(id);
                                flow.setObjectId(BinderManager.this.binder.getObjectId());
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(flow);
                        }

                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Sends the new signee order for a signature file as a list of signee item ids, in the order
     * of the given list. An empty or null list, or a null file, is only logged.
     */
    @Override
    public void reorderSignees(List<SignRequest> signees, BinderFile signFile,
                               final Callback<Void> callback) {
        // The signee list is checked before the file, so an empty list with a null file logs only
        // the signee warning.
        if (signees != null && !signees.isEmpty()) {
            if (signFile == null) {
                Log.w(TAG, "reorderSignees: < file> cannot be null!");
            } else {
                ApiRequest req = new ApiRequest("REORDER_SIGNATURE_SIGNEE");
                req.setRequestId(UUID.randomUUID().toString());
                req.setItemId(signFile.getItemId());
                req.setObjectId(this.binder.getObjectId());

                // Only item ids are sent; list position sets the new order, and duplicate signees
                // are sent as given.
                ArrayList signeeIds = new ArrayList();
                Iterator it = signees.iterator();
                while (it.hasNext()) {
                    SignRequest signee = (SignRequest) it.next();
                    signeeIds.add(signee.getItemId());
                }
                req.addParam("signees", signeeIds);
                Log.i(TAG, "reorderSignees: req={}", req);
                this.client.sendRequest(req, new IsdkClient.RequestCallback() {
                    @Override
                    public void onResponse(ApiResponse response, String requestId) {
                        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        } else if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                });

            }
        } else {
            Log.w(TAG, "reorderSignees: <signees> cannot be empty!");
        }
    }

    /**
     * Handles both the first response and every later update of the board subscription, driving
     * state and the board listener. Non-error responses move state by the "state" string and
     * handle events; error responses may still record READY, then route known codes and report the
     * error. The caller's callback can complete more than once, once for each UPTODATE or
     * MEET_UPTODATE.
     */
    private void onSubscribeResponse(ApiResponse response, AsyncCallback<ModelEnums.SyncState> callback) {
        ApiResponse.ResponseCode code = response.getCode();
        Log.i(TAG, "onSubscribeResponse(), code={}", code);
        JsonWrapper data = response.getData();
        // Any code other than ERROR, not only SUCCESS, takes this path; without data nothing
        // happens, not even event handling.
        if (code != ApiResponse.ResponseCode.ERROR) {
            if (data != null) {
                String stateName = data.getString("state");
                // READY reports onBinderLoaded(false) but does not complete the caller's callback;
                // completion waits for an up-to-date state.
                if ("BOARD_STATE_READY".equals(stateName)) {
                    this.state = ModelEnums.SyncState.READY;
                    if (this.callback != null) {
                        this.callback.onBinderLoaded(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(stateName)) {
                    // The state is checked before it is overwritten, so the branch sees the
                    // previous value.
                    Log.i(TAG, "onSubscribeResponse: mState={}", this.state);
                    if (this.callback != null) {
                        // A previous READY, UPTODATE or MEET_UPTODATE means a later sync:
                        // onBinderUpToDate. A null or NONE state means a first load:
                        // onBinderLoaded(true). For example, READY then UPTODATE gives
                        // onBinderLoaded(false) and then onBinderUpToDate; UPTODATE right after
                        // subscribe gives onBinderLoaded(true).
                        if (this.state != null && this.state != ModelEnums.SyncState.NONE) {
                            this.callback.onBinderUpToDate();
                        } else {
                            this.callback.onBinderLoaded(true);
                        }
                    }

                    // Set after the listener call, so a second UPTODATE reports onBinderUpToDate.
                    this.state = ModelEnums.SyncState.UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(this.state);
                    }

                } else if ("MEET_STATE_UPTODATE".equals(stateName)) {
                    // Meet sync completes the caller's callback but sends nothing to the board
                    // listener.
                    this.state = ModelEnums.SyncState.MEET_UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(this.state);
                    }
                }

                // Events are handled for every non-error response that carries data, whatever its
                // state string.
                this.handleEvents(response);
            }
        } else {
            // An error can still carry a READY state, which is recorded and reported as a partial
            // load before the error handling below.
            if (data != null) {
                String stateName = data.getString("state");
                if ("BOARD_STATE_READY".equals(stateName)) {
                    this.state = ModelEnums.SyncState.READY;
                    if (this.callback != null) {
                        this.callback.onBinderLoaded(false);
                    }
                }
            } else {
                // With no data, state becomes NONE, so a later UPTODATE counts as a first load.
                this.state = ModelEnums.SyncState.NONE;
            }

            // Code 1001 goes to onBinderLoadFailed, 1002 and 3000 go to onBinderAccessFailed, and
            // other codes reach only the caller's callback.
            int errorCode = response.getErrorCode();
            if (errorCode == 1001) {
                if (this.callback != null) {
                    this.callback.onBinderLoadFailed(response.getErrorCode(), response.getErrorMessage());
                }
            } else if (errorCode == 1002 || errorCode == 3000) {
                if (this.callback != null) {
                    this.callback.onBinderAccessFailed(response.getErrorCode(), response.getErrorMessage());
                }
            }

            // The caller's callback gets onError for every error response, in addition to any
            // board-listener call above.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }

    }

    /**
     * Walks the "event" list in a board response and maps each event name to a board-listener
     * call. Unknown names are ignored, and nothing is reported when the board listener is null.
     */
    private void handleEvents(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleEvents(), no response content!");
        } else {
            JsonWrapper data = response.getData();
            // The has() check skips responses without events before the list is read.
            if (data != null && data.has("event")) {
                List values = data.getList("event");
                if (values != null) {
                    Iterator it = values.iterator();

                    while (it.hasNext()) {
                        JsonWrapper event = (JsonWrapper) it.next();
                        String name = event.getString("name");
                        // BOARD_NAME_UPDATED and BOARD_UPDATED both map to onBinderUpdated.
                        if ("BOARD_THUMBNAIL_UPDATED".equals(name)) {
                            if (this.callback != null) {
                                this.callback.onBinderThumbnailUpdated();
                            }
                        } else if ("BOARD_NAME_UPDATED".equals(name)
                                || "BOARD_UPDATED".equals(name)) {
                            if (this.callback != null) {
                                this.callback.onBinderUpdated();
                            }
                        } else if ("BOARD_USER_IS_TYPING".equals(name)) {
                            if (this.callback != null) {
                                // The member is looked up, and the timestamp read, only when a
                                // listener is set, so with no listener the cache is not touched.
                                String id = event.getString("boarduser_id");
                                long timestamp = event.getLong("timestamp");
                                Member member = (Member) this.members.get(id);
                                // An unknown typer is cached as a bare Member with only ids, so
                                // later member responses reuse this object.
                                if (member == null) {
                                    member = new Member();
                                    member.setItemId(id);
                                    member.setObjectId(this.binder.getObjectId());
                                    this.members.put(id, member);
                                }

                                this.callback.onMemberTyping(member, timestamp);
                            }
                        } else if ("BOARD_DELETED".equals(name)) {
                            if (this.callback != null) {
                                this.callback.onBinderDeleted();
                            }
                        } else if ("BOARD_USER_ENTER_BOARD".equals(name)) {
                            if (this.callback != null) {
                                // Same cache-or-create step as typing, keyed by the entering
                                // board-user id.
                                String id1 = event.getString("boarduser_id");
                                Member member1 = (Member) this.members.get(id1);
                                if (member1 == null) {
                                    member1 = new Member();
                                    member1.setItemId(id1);
                                    member1.setObjectId(this.binder.getObjectId());
                                    this.members.put(id1, member1);
                                }

                                // BinderRef is reused as a pair of the member and the event
                                // timestamp.
                                BinderRef status = new BinderRef();
                                status.member = member1;
                                status.timestamp = event.getLong("timestamp");
                                this.callback.onMemberEnterBinder(status);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges a full member list into the members map and reports every cached member. Existing
     * entries are kept, so members cached from events stay listed; entries missing from the
     * response are not removed.
     */
    private void handleMembersResponse(ApiResponse response,
                                       Callback<List<Member>> callback, boolean excludeBots) {
        if (response == null) {
            Log.w(TAG, "handleMembersResponse(), no response");
        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            // The list is read without a null check on data, which relies on a successful response
            // carrying data.
            List users = data.getList("users");
            if (users != null) {
                Iterator it = users.iterator();

                while (it.hasNext()) {
                    JsonWrapper userItem = (JsonWrapper) it.next();
                    String id = userItem.getString("id");
                    // Reusing the cached object keeps member identity stable across responses and
                    // events.
                    Member member = this.members.get(id);
                    if (member == null) {
                        member = new Member();
                        member.setItemId(id);
                        member.setObjectId(this.binder.getObjectId());
                        // Only newly created entries are checked. A new member of type 100 is
                        // skipped when excludeBots is set and is not cached, while a cached member
                        // of type 100 stays in the result.
                        if (excludeBots && member.getType() == 100) {
                            continue;
                        }

                        this.members.put(id, member);
                    }
                }
            }

            // The callback gets a copy of every cached member in HashMap order, not only those in
            // this response.
            if (callback != null) {
                callback.onCompleted(new ArrayList(this.members.values()));
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }

    }

    /**
     * Applies member deltas to the members map and reports them through the board listener, not
     * the subscribe callback. With excludeBots, members of type 100 are left out of added and
     * updated, but DELETE is never filtered.
     */
    private void handleMembersUpdate(ApiResponse response, boolean excludeBots) {
        if (response == null) {
            Log.w(TAG, "handleMembersUpdate(), no response");

        } else if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            ArrayList updatedArray = new ArrayList();
            ArrayList addedArray = new ArrayList();
            ArrayList deletedArray = new ArrayList();
            JsonWrapper data = response.getData();
            List users = data.getList("users");
            if (users != null) {
                Iterator it = users.iterator();

                while (it.hasNext()) {
                    JsonWrapper user = (JsonWrapper) it.next();
                    String id = user.getString("id");
                    String opt = user.getString("operation");
                    Member member;
                    // ADD creates and caches unknown members; a repeated ADD for a known id is
                    // reported again.
                    if ("ADD".equals(opt)) {
                        member = (Member) this.members.get(id);
                        if (member == null) {
                            member = new Member();
                            member.setItemId(id);
                            member.setObjectId(this.binder.getObjectId());
                            // A new member of type 100 is skipped before caching when excludeBots
                            // is set, so a later UPDATE for it is dropped as unknown.
                            if (excludeBots && member.getType() == 100) {
                                continue;
                            }

                            this.members.put(id, member);
                        }

                        // A member already cached, for example from an event, is also kept out of
                        // the added list if its type is 100.
                        if (excludeBots && member.getType() == 100) {
                            continue;
                        }

                        addedArray.add(member);
                    } else if ("UPDATE".equals(opt)) {
                        member = (Member) this.members.get(id);
                        // Unknown ids are dropped; known members of type 100 are dropped only when
                        // excludeBots is set.
                        if (member != null && (!excludeBots || member.getType() != 100)) {
                            updatedArray.add(member);
                        }
                    } else if ("DELETE".equals(opt)) {
                        // The member is removed before it is reported; unknown ids are ignored.
                        member = (Member) this.members.remove(id);
                        if (member != null) {
                            deletedArray.add(member);
                        }
                    }
                }
            }

            // Reported as added, updated, then deleted, each only when non-empty.
            if (this.callback != null) {
                if (!addedArray.isEmpty()) {
                    this.callback.onMembersAdded(addedArray);
                }

                if (!updatedArray.isEmpty()) {
                    this.callback.onMembersUpdated(updatedArray);
                }

                if (!deletedArray.isEmpty()) {
                    this.callback.onMembersDeleted(deletedArray);
                }
            }
        }

    }

    /**
     * Sends SUBSCRIBE_BOARD for the board's current object id. The listener is registered only
     * when no board request id is stored, so it keeps the callback given when it was registered;
     * callbacks passed to later calls before release are not attached to it.
     */
    private void subscribe(final AsyncCallback<ModelEnums.SyncState> callback) {
        // The listener is registered only the first time, or after unsubscribeBinder cleared the
        // id, so repeated subscribes reuse one listener and request id.
        if (StringUtils.isEmpty(this.binderRequestId)) {
            this.binderRequestId = UUID.randomUUID().toString();
            this.client.registerListener(this.binderRequestId, new IsdkClient.ResponseListener() {
                public void onUpdate(ApiResponse response, String requestId) {
                    BinderManager.this.onSubscribeResponse(response, callback);
                }

                public void onResponse(ApiResponse response, String requestId) {
                    BinderManager.this.onSubscribeResponse(response, callback);
                }
            });
        }

        // The object id is read now, after subscribeBinder or subscribeBinderById has set it.
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        req.setObjectId(this.binder.getObjectId());
        req.setRequestId(this.binderRequestId);
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        this.client.sendRequest(req);
        // Counted on every send, including repeats under the same request id.
        ++subscribeCount;
        Log.i(TAG, "subscribe(), mSubscribeCount={}", Integer.valueOf(subscribeCount));
    }

    /**
     * Sends UNSUBSCRIBE_BOARD only when a board subscription exists, then unregisters its listener
     * and clears the id so the next subscribe registers anew.
     */
    private void unsubscribeBinder() {
        if (!StringUtils.isEmpty(this.binderRequestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD");
            req.setObjectId(this.binder.getObjectId());
            // The unsubscribe request uses a fresh id and a null callback, so its result is not
            // observed.
            req.setRequestId(UUID.randomUUID().toString());
            this.client.sendRequest(req, (IsdkClient.RequestCallback) null);
            Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}", this.binderRequestId);
            this.client.unregisterListener(this.binderRequestId);
            // Clearing the id and decrementing the count happen right after sending, without
            // waiting for a response.
            this.binderRequestId = null;
            --subscribeCount;
            Log.i(TAG, "unsubscribe(), mSubscribeCount={}", Integer.valueOf(subscribeCount));
        }

    }

    /**
     * Only unregisters the local listener and clears the id; no unsubscribe request is sent to the
     * server.
     */
    private void unsubscribeMembers() {
        if (!StringUtils.isEmpty(this.membersRequestId)) {
            this.client.unregisterListener(this.membersRequestId);
            this.membersRequestId = null;
        }

    }

    /**
     * Local-only teardown, like unsubscribeMembers.
     */
    private void unsubscribeWaitingUsers() {
        if (!StringUtils.isEmpty(this.waitingUsersRequestId)) {
            this.client.unregisterListener(this.waitingUsersRequestId);
            this.waitingUsersRequestId = null;
        }

    }

    /**
     * Local-only teardown, like unsubscribeMembers.
     */
    private void unsubscribeTransactions() {
        if (!StringUtils.isEmpty(this.transactionsRequestId)) {
            this.client.unregisterListener(this.transactionsRequestId);
            this.transactionsRequestId = null;
        }

    }

    /**
     * Local-only teardown of the pending request listener.
     */
    private void unsubscribeRequest() {
        if (!StringUtils.isEmpty(this.pendingRequestId)) {
            this.client.unregisterListener(this.pendingRequestId);
            this.pendingRequestId = null;
        }

    }

    /**
     * Decides whether inviteMembers skips the owner capability lookup. It reads the board's self
     * user and returns true when isViewAccess() or isOwnerDelegate() is true; with no self user it
     * returns false.
     */
    private boolean isOwnerOrDelegate() {
        boolean isOwner = false;
        boolean isDelegate = false;
        if (this.binder != null) {
            Member me = this.binder.getSelfBoardUser();
            // Either check alone is enough; both flags are combined with OR in the return.
            if (me != null && me.isViewAccess()) {
                isOwner = true;
            }

            if (me != null && me.isOwnerDelegate()) {
                isDelegate = true;
            }
        }

        // False when the board has no self user, which sends non-synced callers through the
        // capability lookup.
        return isOwner || isDelegate;
    }
}
