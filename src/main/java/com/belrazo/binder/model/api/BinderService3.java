/*
 * Defines the contract for one subscribed binder. It declares listener types for binder and member
 * changes, transactions and a meet's waiting room. It also lists the operations on members,
 * invitations, settings, resources, signatures, tags, to-dos and the waiting room. A caller sets
 * its listeners, subscribes with subscribeBinder or subscribeBinderById, which report a sync
 * state, then makes requests whose outcome comes back on each call's callback while changes arrive
 * on the listeners, and calls release at the end. Accessors such as getBinder, canWrite and
 * getEmailAddress return their value directly instead of through a callback.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * One binder opened by the current user: its subscription, members, settings, signatures and the
 * requests made on it. Implemented by BinderManager.
 */
public interface BinderService3 extends Callbacks {

    /**
     * A member paired with a time: who read a feed and when, or who entered the binder and when.
     */
    public class BinderRef {
        /**
         * The member the time belongs to.
         */
        public Member member;
        /**
         * The time, in milliseconds.
         */
        public long timestamp;
        /**
         * Whether the time is exact.
         */
        public boolean exactTime;
    }

    /**
     * Changes of the subscribed binder and its members. Every method does nothing unless
     * overridden, so a listener overrides only what it shows.
     */
    public interface BinderChangeListener {
        /**
         * The binder is loaded; upToDate tells whether the local copy is current.
         */
        default void onBinderLoaded(boolean upToDate) {
        }

        default void onBinderUpToDate() {
        }

        /**
         * A general load failure; a refused open is reported separately through
         * onBinderAccessFailed.
         */
        default void onBinderLoadFailed(int errorCode, String message) {
        }

        /**
         * The user may not open the binder.
         */
        default void onBinderAccessFailed(int errorCode, String message) {
        }

        default void onBinderThumbnailUpdated() {
        }

        default void onBinderUpdated() {
        }

        default void onBinderDeleted() {
        }

        default void onMemberTyping(Member member, long timestamp) {
        }

        /**
         * The ref pairs the entering member with the entry time, and exactTime tells whether that
         * time is exact.
         */
        default void onMemberEnterBinder(BinderRef ref) {
        }

        /**
         * Member changes come as lists, so one event can cover several members.
         */
        default void onMembersAdded(List<Member> members) {
        }

        default void onMembersUpdated(List<Member> members) {
        }

        default void onMembersDeleted(List<Member> members) {
        }
    }

    /**
     * Tag changes of the binder; passed along with a BinderChangeListener to setCallbacks.
     */
    public interface BinderBaseListener {
    }

    /**
     * Changes of the binder's transactions, while subscribed with subscribeTransactions.
     */
    public interface MemberListener {
        /**
         * These events reach the listener set with setTransactionCallback.
         */
        void onTransactionsAdded(List<Transaction> transactions);

        void onTransactionsUpdated(List<Transaction> transactions);

        void onTransactionsDeleted(List<Transaction> transactions);
    }

    /**
     * Changes of a meet's waiting room.
     */
    public interface TaskListener {
        /**
         * Waiting users are SessionRoster entries; these events reach the listener set with
         * setWaitingUsersCallback.
         */
        void onWaitingUsersAdded(List<SessionRoster> users);

        void onWaitingUsersUpdated(List<SessionRoster> users);

        void onWaitingUsersDeleted(List<SessionRoster> users);
    }

    /**
     * This sets only the change listener; setCallbacks sets it together with the tag listener.
     */
    void setBinderChangeListener(BinderChangeListener callback);

    void setCallbacks(BinderChangeListener callback, BinderBaseListener tagCallback);

    void setTransactionCallback(MemberListener callback);

    Board2 getBinder();

    Board getUserBoard();

    /**
     * Clears the unread badge of the user's entry for this binder.
     */
    void markAsRead(Callback<Void> callback);

    /**
     * A binder can be subscribed from a Board the caller holds or by its id; both report a
     * ModelEnums.SyncState on success.
     */
    void subscribeBinder(Board binder, Callback<ModelEnums.SyncState> callback);

    void subscribeBinderById(String binderId, AsyncCallback<ModelEnums.SyncState> callback);

    void release();

    /**
     * No callback is taken, so the result of muting is not reported.
     */
    void setMuted(boolean muted);

    boolean canWrite();

    String getEmailAddress();

    void updateDescription(String name, AsyncCallback<Void> callback);

    void deleteBinder(AsyncCallback<Void> callback);

    /**
     * The shorter overload has no directly flag. sendInvite takes the invitees as separate id
     * lists instead of an InviteesVO and adds an isMeet flag.
     */
    void inviteMembers(InviteesVO invitees, int accessType, String message, boolean offEmailNotification,
                       AsyncCallback<Void> callback);

    void inviteMembers(InviteesVO invitees, int accessType, String message, boolean offEmailNotification,
                       boolean directly, AsyncCallback<Void> callback);

    void sendInvite(List<String> emails, List<String> contactIds, List<String> uniqueIds, List<String> teamIds,
                    List<Map<String, Object>> orgInvitees, int accessType, String message,
                    boolean offEmailNotification, boolean directly, boolean isMeet, AsyncCallback<Void> callback);

    boolean isAutoRecordingEnabled();

    void subscribeMembers(Callback<List<Member>> callback);

    /**
     * The filtered forms take an excludeBots flag; subscribeMembers and
     * retrieveMembersExcludingBots take no flag.
     */
    void subscribeMembersFiltered(boolean excludeBots, Callback<List<Member>> callback);

    void subscribeTransactions(AsyncCallback<List<Transaction>> callback);

    void retrieveMembersExcludingBots(Callback<List<Member>> callback);

    void retrieveMembers(boolean excludeBots, Callback<List<Member>> callback);

    void copyResource(Resource resource, Board dstBinder, Folder2 dstFolder, Callback<Void> callback);

    /**
     * Unlike the other requests, this one reports through an ErrorReporter.
     */
    void requestResourcePublicUrl(Resource resource, ErrorReporter callback);

    void changeMemberRole(Member member, int accessType, AsyncCallback<Void> callback);

    void setMemberAsOwner(Member member, Callback<Void> callback);

    void setMemberAsDelegate(Member member, boolean delegate, Callback<Void> callback);

    void removeMember(Member member, AsyncCallback<Void> callback);

    void renameBinder(String newName, AsyncCallback<Void> callback);

    void uploadBoardCover(String coverPath, String coverName, AsyncCallback<Void> callback);

    void duplicateBinder(String newName, AsyncCallback<Board> callback);

    void emailPublicViewUrl(Resource resource, List<String> addresses, String message, Callback<Void> callback);

    void sendTypingIndication(Callback<Void> callback);

    void createTags(Map<String, String> tagItems, AsyncCallback<Void> callback);

    void createUniqueTags(Map<String, String> tagItems, Callback<Void> callback);

    /**
     * Meet recordings are returned directly, without a callback; seqNum selects one resource.
     */
    Resource getMeetRecordResource(long seqNum);

    List<Resource> getMeetRecordResources();

    /**
     * createSignatureFile yields a SignatureFile from an original file, and withAnnotation chooses
     * whether annotations come along; the other signature calls act on the sign file given as a
     * BinderFile.
     */
    void createSignatureFile(BinderFile original, boolean withAnnotation, Callback<SignatureFile> callback);

    void deleteSignatureFile(BinderFile signFile, AsyncCallback<Void> callback);

    void declineSignatureFile(BinderFile signFile, String message, AsyncCallback<Void> callback);

    void finalizeSignatureFile(BinderFile signFile, Callback<Void> callback);

    void submitSignatureFile(BinderFile signFile, Callback<Void> callback);

    void fetchOwnerCap(Callback<Map<String, Object>> callback);

    void fetchBots(Callback<List<Bot>> callback);

    void fetchFeedStatus(Feed feed, Callback<List<BinderRef>> callback);

    /**
     * type and sequence together identify the entity to fetch.
     */
    void fetchEntityBySequence(String type, long sequence, Callback<EntityBase> callback);

    /**
     * Both to-do calls take the to-do as a Flow, which BinderModelImpl builds from the to-do's
     * object and item ids.
     */
    void copyTodo(Flow todo, Board dstBinder, AsyncCallback<Void> callback);

    void setOwnerDelegateEnabled(boolean enabled, Callback<Void> callback);

    void deleteTodo(Flow todo, AsyncCallback<Void> callback);

    void fetchFlow(EntityBase entity, AsyncCallback<Flow> callback);

    void reorderSignees(List<SignRequest> signees, BinderFile signFile, Callback<Void> callback);

    /**
     * Waiting-room calls: set the listener, subscribe for the first list, then add a user, change
     * a user's ApprovalStatus or leave.
     */
    void setWaitingUsersCallback(TaskListener callback);

    void subscribeWaitingUsers(AsyncCallback<List<SessionRoster>> callback);

    void createWaitingUser(String name, AsyncCallback<Void> callback);

    void setWaitingUserStatus(SessionRoster userEntity, ModelEnums.ApprovalStatus status, Callback<Void> callback);

    void leaveWaitingRoom(SessionRoster userEntity, AsyncCallback<Void> callback);
}
