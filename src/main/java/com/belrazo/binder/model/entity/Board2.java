/*
 * Reads a binder's stored properties through the EntityBase getters and turns the ids it finds
 * into lightweight entity handles that carry an item id plus this binder's objectId, or the
 * signed-in user id for the user board. The single-id getters keep their last handle in a field
 * and rebuild it only when the stored id changes, so callers get the same instance while the id is
 * stable. The member and tag lists come from RETRIEVE_LIST requests sent through ClientProvider,
 * and their response callbacks add to the list the method returns. Access-type values decide the
 * permission checks near the end.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 使用这个类对 binder的property进行操作
 */
public class Board2 extends EntityBase {

    /**
     * Always returns 0; no stored property is read.
     */
    public long getSortOrder(){
        return 0;
    }

    /**
     * Cache for getLastFeed, compared against the stored last_feed id on every call.
     */
    private Feed lastFeed;
    public Feed getLastFeed() {
        String lastFeedID = super.getString("last_feed");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(lastFeedID)) {
            // The cached Feed is reused only while its item id equals the stored one; a change,
            // e.g. from "f1" to "f2", builds a fresh handle.
            if (lastFeed == null || !org.apache.commons.lang3.StringUtils.equals(lastFeed.getItemId(), lastFeedID)) {
                lastFeed = new Feed();
                lastFeed.setItemId(lastFeedID);
                lastFeed.setObjectId(objectId);
            }
        } else {
            // With no last_feed id, a new id-less Feed is returned instead of null, and a new one
            // is made on every such call.
            lastFeed = new Feed();
        }
        return lastFeed;
    }

    /**
     * Cache for getOwner, rebuilt when the stored owner id differs from the cached handle's id.
     */
    private Member owner;

    public Member getOwner() {
        String ownerId = super.getString("owner");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(ownerId)) {
            if (owner == null || !org.apache.commons.lang3.StringUtils.equals(owner.getItemId(), ownerId)) {
                owner = new Member();
                owner.setItemId(ownerId);
                owner.setObjectId(objectId);
            }
        } else {
            // An empty owner id gives a fresh empty Member rather than null, so callers need not
            // null-check.
            owner = new Member();
        }
        return owner;
    }

    /**
     * 查询所有参与者
     */
    public List<Member> getMembers(final boolean excludeBots) {
        // Final so the callback can add to it; this same list is returned, and only the callback
        // fills it.
        final List<Member> members = new ArrayList<Member>();
        // A fresh random id for each call keeps every request distinct.
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.addParam("property", "users");

        // The result is built in this callback, not in the method body, so what the returned list
        // holds when read depends on when sendRequest invokes it. A non-SUCCESS code or a missing
        // users list leaves it empty.
        ClientProvider.getInstance().sendRequest(request, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                ApiResponse.ResponseCode code = resp.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    List<JsonWrapper> memberItems = resp.getData().getList("users");
                    if (memberItems != null) {
                        for(JsonWrapper item : memberItems){
                            String memberId = item.getString("id");

                            // check member in list
                            Member member = findMember(members, memberId);
                            // Duplicate ids are ignored, so the first entry for an id wins;
                            // findMember scans linearly, which makes this loop quadratic in the
                            // number of users.
                            if(member == null) {
                                member = new Member();
                                member.setItemId(memberId);
                                member.setObjectId(objectId);
                                // With excludeBots set, a member whose type is 100 is left out;
                                // the test runs on the new handle after its ids are set. A skipped
                                // id is never added, so a repeat of it is tested and skipped
                                // again.
                                if(excludeBots && member.getType() == 100) {
                                    // exclude assistant bot
                                } else {
                                    members.add(member);
                                }
                            }
                        }
                    }
                }
            }
        });
        return members;
    }

    /**
     * Same request as getMembers, keeping members of every type.
     */
    public List<Member> getAllMembers(){
        return getMembers(false);
    }

    public boolean isConversation(){
        return super.getBoolean("isconversation");
    }

    /**
     * Return the member itself
     */
    private Member selfMember;
    /**
     * Like getOwner: cached per self_member id, and an empty id gives a new empty Member.
     */
    public Member getSelfMember() {
        String memberId = super.getString("self_member");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(memberId)) {
            if (selfMember == null || !org.apache.commons.lang3.StringUtils.equals(selfMember.getItemId(), memberId)) {
                selfMember = new Member();
                selfMember.setItemId(memberId);
                selfMember.setObjectId(objectId);
            }
        } else {
            selfMember = new Member();
        }
        return selfMember;
    }

    /**
     * Returns the self's board user
     */
    private Member selfBoardUser;
    public Member getSelfBoardUser() {
        String id = super.getString("self_board_user");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(id)) {
            if (selfBoardUser == null || !org.apache.commons.lang3.StringUtils.equals(selfBoardUser.getItemId(), id)) {
                selfBoardUser = new Member();
                selfBoardUser.setItemId(id);
                selfBoardUser.setObjectId(objectId);
            }
        } else {
            // Unlike the other single-id getters, an empty self_board_user id clears the cache and
            // returns null, so callers must check for null.
            selfBoardUser = null;
        }
        return selfBoardUser;
    }

    public boolean isDeleted(){
        return super.getBoolean("is_deleted");
    }

    public String getEmailAddress(){
        return super.getString("email_address");
    }

    public String getDescription(){
        return super.getString("description");
    }
    public int getAccessType() {
        return super.getInt("access_type");
    }

    public int getMembersCount() {
        // Stored as a long and narrowed with a plain cast, so a value past the int range would
        // wrap.
        return (int) super.getLong("members_count");
    }

    /**
     * True for any access type of 200 or more: 200 and 300 both count, while 100 does not.
     */
    public boolean isRestricted() {
        return getAccessType() >= 200;
    }

    public int getAssignToMeTodoCount() {
        return (int) super.getLong("assign_to_me_todo_count");
    }
    public List<TodoItem> getAssignToMeTodos() {
        List<TodoItem> todoList = new ArrayList<TodoItem>();
        List<String> todoIds = super.getStringList("assign_to_me_todo");
        if (todoIds != null) {
            for (String id : todoIds) {
                TodoItem2 todo = new TodoItem2();
                todo.setItemId(id);
                todo.setObjectId(objectId);
                todoList.add(todo);
            }
        }

        return todoList;
    }

    private Board userBoard;
    /**
     * The object id is the signed-in user id, not this binder's objectId. When the id fails the
     * check, a new empty Board is returned on each call.
     */
    public Board getUserBoard() {
        String userBoardId = super.getString("user_board");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(userBoardId)) {
            if (userBoard == null || !org.apache.commons.lang3.StringUtils.equals(userBoard.getItemId(), userBoardId)) {
                userBoard = new Board();
                userBoard.setItemId(userBoardId);
                userBoard.setObjectId(ClientProvider.getInstance().getUserId());
            }
        } else {
            userBoard = new Board();
        }
        return userBoard;
    }

    public String getName() {
        return super.getString("name");
    }

    public List<KeyValue> getTags(){
        // Filled by the callback below, as in getMembers; the list is handed back from this
        // method, not built in it.
        final List<KeyValue> tags = new ArrayList<KeyValue>();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.addParam("property", "tags");

        ClientProvider.getInstance().sendRequest(request, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                // Unlike getMembers, this checks isSuccess() and also guards against null data.
                // Each returned id becomes a KeyValue handle in this objectId, and duplicate ids
                // are kept.
                if(resp.isSuccess()) { // successful
                    JsonWrapper data = resp.getData();
                    if(data != null) {
                        List<JsonWrapper> dataTags = data.getList("tags");
                        if(dataTags != null) {
                            KeyValue tag = null;
                            for(JsonWrapper item : dataTags) {
                                tag = new KeyValue();
                                tag.setItemId(item.getString("id"));
                                tag.setObjectId(objectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    public int getPendingDelegateFeedCount() {
        return (int) super.getLong("pending_delegate_feed_count");
    }

    public long getTotalSize() {
        return super.getLong("total_size");
    }

    public boolean isAnonymousBoard() {
        return super.getBoolean("is_anonymous_board");
    }

    public boolean isPersonalRoom() {
        return super.getBoolean("is_personal_room");
    }

    public boolean isOwnerDelegateEnabled() {
        return super.getBoolean("is_owner_delegate_enabled");
    }

    /**
     * Linear scan by item id that returns null for a null or empty list or when nothing matches. A
     * null id matches an entry whose item id is also null, since StringUtils.equals treats two
     * nulls as equal.
     */
    private Member findMember(List<Member> users, String id) {
        if(users != null && !users.isEmpty()) {
            for(Member user : users) {
                if(org.apache.commons.lang3.StringUtils.equals(user.getItemId(), id)) {
                    return user;
                }
            }
        }

        return null;
    }

    /**
     * Owners (access type 300) and editors (200) may change the binder's content.
     */
    public boolean canWrite() {
        // Only an exact 300 or 200 passes, so a value such as 250 would count as restricted yet
        // not writable.
        int accessType = getAccessType();
        return accessType == 300 || accessType == 200;
    }

    public boolean canRemoveMember() {
        // Only access type 300 may remove members; the same value also gates isMeetLockAllowed.
        return getAccessType() == 300;
    }

    /**
     * A meet started as a call (call_mode), with audio only.
     */
    public boolean isPureTelephony() {
        return super.getBoolean("call_mode");
    }

    public boolean isMeetLockAllowed() {
        return getAccessType() == 300;
    }

    public boolean isPrivateVersion() {
        return super.getBoolean("is_private_version");
    }
}
