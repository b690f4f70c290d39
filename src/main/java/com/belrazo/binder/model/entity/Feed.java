/*
 * Wraps one activity feed entry, reading its properties by key from the store inherited from
 * EntityBase. The entities it refers to are exposed as wrappers built from stored ids and the
 * feed's objectId. Most single-entity getters cache one wrapper and rebuild it only when the
 * stored id changes, while a few build a new one on every call. Lists come either from stored id
 * lists or from RETRIEVE_LIST requests sent through sdk, whose callbacks fill the returned list.
 * An offline flag switches created time, updated time, type, actor and comment from stored values
 * to locally set ones, and the setters for these throw unless the feed is offline.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed extends EntityBase {
    private static final String TAG = Feed.class.getSimpleName();

    /**
     * Set at construction, false by default. While false, the offline-capable getters overwrite
     * their cached fields from the store on every call. While true, they return the cached fields
     * untouched.
     */
    private boolean offline;

    private Page firstPage;
    private Message2 pageComment;
    private PositionComment pagePositionComment;
    private Message2 todoComment;
    private Message2 flowComment;
    private Message2 comment;
    private SignatureFile signatureFile;
    private SignatureFile originalSignatureFile;
    private SignRequest signatureSignee;
    private Folder2 folder;
    private BinderFile file;
    private TodoItem2 todo;
    private TodoItem2 activityTodo;
    private Flow activityFlow;
    private Transaction transaction;
    private Resource resource;
    private Resource originalResource;
    private Board2 board;

    // Cached values; writable only in offline mode.
    private Member actor;
    private long createdTime;
    private long updatedTime;
    private int type;

    /**
     * Cached like actor but with no setter, so only an online getDelegate call ever fills it.
     */
    private Member delegate;

    public Feed(boolean offline) {
        this.offline = offline;
    }

    public Feed() {
        this(false);
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * A switch neither clears nor reloads any cached field, so after going offline the getters
     * return whatever the last online read left until a setter replaces it.
     */
    public void setOffline(boolean offline) {
        if (this.offline == offline) {
            return;
        }

        this.offline = offline;
    }

    public long getTimestamp() {
        return super.getLong("timestamp");
    }

    /**
     * Online, the stored value is returned and also written into the cache, which is what the
     * getter returns once the feed is offline.
     */
    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getLong("created_time");
        }

        return createdTime;
    }

    /**
     * Online this throws UnsupportedOperationException, since the next getter call would overwrite
     * the value from the store anyway.
     */
    public void setCreatedTime(long time) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.createdTime = time;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getLong("updated_time");
        }

        return updatedTime;
    }

    public void setUpdatedTime(long time) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.updatedTime = time;
    }

    /**
     * The type drives the branching in getActor, getReferencedItems and needsTransactionStep, so
     * offline those methods follow the value given to setType.
     */
    public int getType() {
        if (!offline) {
            type = super.getInt("type");
        }

        return type;
    }

    public void setType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.type = type;
    }

    public String getBoardName() {
        return super.getString("board_name");
    }

    public boolean isServerFeed() {
        return super.getBoolean("is_server_feed");
    }

    public boolean isTodoFeed() {
        return super.getBoolean("is_todo_feed");
    }

    public boolean isPositionComment() {
        return super.getBoolean("is_position_comment");
    }

    public boolean isPositionCommentReply() {
        return super.getBoolean("is_position_comment_reply");
    }

    /**
     * Online, the cached Message2 is kept while board_comment still holds the same id, and
     * replaced when the id differs. It is cleared when StringUtils.isEmpty(id) holds. Offline, the value from
     * setComment is returned unchanged.
     */
    public Message2 getComment() {
        if (!offline) {
            String id = super.getString("board_comment");
            if (!StringUtils.isEmpty(id)) {
                if (comment == null || !StringUtils.equals(comment.getItemId(), id)) {
                    comment = new Message2();
                    comment.setItemId(id);
                    comment.setObjectId(objectId);
                }
            } else {
                comment = null;
            }
        }

        return comment;
    }

    public void setComment(Message2 msg) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        comment = msg;
    }

    /**
     * files_count is read as a long and narrowed to int, while pages_count is read as an int
     * directly.
     */
    public int getFilesCount() {
        return (int) super.getLong("files_count");
    }

    public int getPagesCount() {
        return super.getInt("pages_count");
    }

    /**
     * True only for exactly one page; 0 pages or more than one page gives false.
     */
    public boolean isSinglePage() {
        return getPagesCount() == 1;
    }

    /**
     * The file of the feed's first page, or null without one.
     */
    public BinderFile getPageFile() {
        Page page = getFirstPage();
        return page != null ? page.getFile() : null;
    }

    /**
     * This is the caching pattern the other sub-entity getters repeat. The same instance is
     * returned while the stored id is unchanged, so callers holding it see a stable object. A
     * changed id makes a fresh instance, and StringUtils.isEmpty(id) clears it to null.
     */
    public Page getFirstPage() {
        String id = super.getString("first_page");
        if (!StringUtils.isEmpty(id)) {
            if (firstPage == null || !StringUtils.equals(firstPage.getItemId(), id)) {
                firstPage = new Page();
                firstPage.setItemId(id);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public Message2 getPageComment() {
        String id = super.getString("page_comment");
        if (!StringUtils.isEmpty(id)) {
            if (pageComment == null || !StringUtils.equals(pageComment.getItemId(), id)) {
                pageComment = new Message2();
                pageComment.setItemId(id);
                pageComment.setObjectId(objectId);
            }
        } else {
            pageComment = null;
        }

        return pageComment;
    }

    public PositionComment getPagePositionComment() {
        String id = super.getString("page_position_comment");
        if (!StringUtils.isEmpty(id)) {
            if (pagePositionComment == null || !StringUtils.equals(pagePositionComment.getItemId(), id)) {
                pagePositionComment = new PositionComment();
                pagePositionComment.setItemId(id);
                pagePositionComment.setObjectId(objectId);
            }
        } else {
            pagePositionComment = null;
        }

        return pagePositionComment;
    }

    public Resource getResource() {
        String id = super.getString("resource");
        if (!StringUtils.isEmpty(id)) {
            if (resource == null || !StringUtils.equals(resource.getItemId(), id)) {
                resource = new Resource();
                resource.setItemId(id);
                resource.setObjectId(objectId);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    /**
     * Null when the feed has no resource id.
     */
    public String getResourceName() {
        Resource res = getResource();
        return res != null ? res.getDisplayName() : null;
    }

    public Resource getOriginalResource() {
        String id = super.getString("original_resource");
        if (!StringUtils.isEmpty(id)) {
            if (originalResource == null || !StringUtils.equals(originalResource.getItemId(), id)) {
                originalResource = new Resource();
                originalResource.setItemId(id);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource =  null;
        }

        return originalResource;
    }

    /**
     * The file's name is preferred, and that name itself falls back to the file's first page name.
     * The stored file_name is used only when the feed has no file id. getFile is called twice but
     * returns the same cached instance while the id is unchanged.
     */
    public String getFileName() {
        return getFile() != null ? getFile().getFileName() : super.getString("file_name");
    }

    /**
     * Returns the stored file_name as is, without the file lookup that getFileName does.
     */
    public String getRawFileName() {
        return super.getString("file_name");
    }

    public String getSignatureName() {
        return super.getString("signature_name");
    }

    public String getEmailSubject() {
        return super.getString("email_subject");
    }

    public String getSenderEmail() {
        return super.getString("sender_email");
    }

    public String getNullString() {
        return null;
    }

    /**
     * Kept across calls, so every call returns the same list instance. Each call clears the list
     * before refilling it, so earlier holders of the list see the new contents.
     */
    private List<Resource> emailAttachments = null;
    /**
     * The returned list holds attachments only after the callback has run with SUCCESS and a
     * non-null email_attachment_files list; on any other code it stays empty.
     */
    public List<Resource> getEmailAttachments() {
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<Resource>();
        }
        emailAttachments.clear();

        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(itemId);
        request.setObjectId(objectId);
        request.addParam("property", "email_attachment_files");

        sdk.sendRequest(request, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode ret = response.getCode();
                if (ret == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    List<JsonWrapper> files = data.getList("email_attachment_files");
                    if (files != null) {
                        // Because the list was cleared first, findEmailAttachment only finds ids
                        // already added from this same response. For example, ids a, b, a yield
                        // two Resources.
                        for (JsonWrapper file : files) {
                            String id = file.getString("id");
                            Resource attachment = findEmailAttachment(id);
                            if (attachment == null) {
                                attachment = new Resource();
                                attachment.setObjectId(objectId);
                                attachment.setItemId(id);
                                emailAttachments.add(attachment);
                            }
                        }
                    }
                }
            }
        });

        return emailAttachments;
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public long getFavoriteTimestamp() {
        return super.getLong("favorite_timestamp");
    }

    public boolean isMeetFeed() {
        return super.getBoolean("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return super.getBoolean("is_meet_deleted");
    }

    public String getMeetTopic() {
        return super.getString("meet_topic");
    }

    public int getMeetLastStatus() {
        return super.getInt("meet_last_status");
    }

    public long getMeetScheduleStartTime() {
        return super.getLong("meet_schedule_start_time");
    }

    public long getMeetScheduleEndTime() {
        return super.getLong("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return super.getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getLong("meet_ended_time");
    }

    public Member getActor(){
        // Signature feeds whose file has status 30 take the actor from the signature file.
        if(getType()==1200) {
            // The signature file's status and creator are consulted only when the feed has a
            // feed_signature_file id. Without one, or with any status other than 30, the stored
            // actor is used.
            SignatureFile signatureFile = getFeedSignatureFile();
            if (signatureFile != null) {
                if (signatureFile.getStatus2() == 30){
                    return signatureFile.getCreator2();
                }
            }
        }


        String id = null;
        if (!offline) {
            id = super.getString("actor");
            if (!StringUtils.isEmpty(id)) {
                if (actor == null || !StringUtils.equals(actor.getItemId(), id)) {
                    actor = new Member();
                    actor.setItemId(id);
                    actor.setObjectId(objectId);
                }
            } else {
                // Online, an empty actor id gives a Member with no ids rather than null, so past
                // this point the actor is never null online. The warnings below can fire only
                // offline, when setActor was never called or was given null.
                actor = new Member();
            }
        }

        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", id);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }

        return actor;
    }

    /**
     * Only valid offline. Online, getActor rebuilds the actor from the stored id.
     */
    public void setActor(Member actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.actor = actor;
    }

    /**
     * Each call sends a new request and returns a new list. The callback fills it only on SUCCESS
     * with a non-null effected_users list.
     */
    public List<Member> getEffectedUsers() {
        final List<Member> users = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setItemId(itemId);
        request.addParam("property", "effected_users");

        sdk.sendRequest(request, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode ret = response.getCode();
                if (ret == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    List<JsonWrapper> dataUsers = data.getList("effected_users");
                    if (dataUsers != null) {
                        for (JsonWrapper u : dataUsers) {
                            Member user = new Member();
                            user.setItemId(u.getString("id"));
                            user.setObjectId(objectId);
                            users.add(user);
                        }
                    }
                }
            }
        });

        return users;
    }

    /**
     * Sends a fresh request on every call. Returns null when the returned list is empty, for
     * instance when the callback has not filled it.
     */
    public Member getFirstEffectedUser() {
        List<Member> users = getEffectedUsers();
        return users == null || users.isEmpty() ? null: users.get(0);
    }

    public Message2 getTodoComment() {
        String id = super.getString("todo_comment");
        if (!StringUtils.isEmpty(id)) {
            if (todoComment == null || !StringUtils.equals(todoComment.getItemId(), id)) {
                todoComment = new Message2();
                todoComment.setItemId(id);
                todoComment.setObjectId(objectId);
            }
        } else {
            todoComment = null;
        }

        return todoComment;
    }

    public String getFolderName() {
        Folder2 folder = getFolder();
        // Falls back to the stored folder_name when the feed has no folder id.
        return folder != null ? folder.getName() : super.getString("folder_name");
    }

    public int getPinnedContentType() {
        return super.getInt("pinned_content_type");
    }

    /**
     * Built from the stored files id list without any request. Every call makes new BinderFile
     * instances, and a missing list gives an empty list.
     */
    public List<BinderFile> getFiles() {
        List<BinderFile> files = new ArrayList<>();
        ArrayList<String> fileIds = super.getStringList("files");
        if (fileIds != null) {
            for (String id : fileIds) {
                BinderFile file = new BinderFile();
                file.setItemId(id);
                file.setObjectId(objectId);
                files.add(file);
            }
        }

        return files;
    }

    /**
     * Uses the same request-and-callback pattern as getEffectedUsers, but for the pages property;
     * the list stays empty unless the response is SUCCESS with a non-null pages list.
     */
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(itemId);
        request.setObjectId(objectId);
        request.addParam("property", "pages");

        sdk.sendRequest(request, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode ret = response.getCode();
                if (ret == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    List<JsonWrapper> dataPages = data.getList("pages");
                    if (dataPages != null) {
                        for (JsonWrapper pageData : dataPages) {
                            String id = pageData.getString("id");

                            Page page = new Page();
                            page.setItemId(id);
                            page.setObjectId(objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });

        return pages;
    }

    public TodoItem2 getTodo() {
        String id = super.getString("todo");
        if (!StringUtils.isEmpty(id)) {
            if (todo == null || !StringUtils.equals(todo.getItemId(), id)) {
                todo = new TodoItem2();
                todo.setItemId(id);
                todo.setObjectId(objectId);
            }
        } else {
            todo = null;
        }

        return todo;
    }

    public TodoItem2 getActivityTodo() {
        String id = super.getString("activity_todo");
        if (!StringUtils.isEmpty(id)) {
            if (activityTodo == null || !StringUtils.equals(activityTodo.getItemId(), id)) {
                activityTodo = new TodoItem2();
                activityTodo.setItemId(id);
                activityTodo.setObjectId(objectId);
            }
        } else {
            activityTodo = null;
        }

        return activityTodo;
    }

    public Folder2 getFolder() {
        String id = super.getString("folder");
        if (!StringUtils.isEmpty(id)) {
            if (folder == null || !StringUtils.equals(folder.getItemId(), id)) {
                folder = new Folder2();
                folder.setItemId(id);
                folder.setObjectId(objectId);
            }
        } else {
            folder = null;
        }

        return folder;
    }

    public BinderFile getFile() {
        String id = super.getString("file");
        if (!StringUtils.isEmpty(id)) {
            if (file == null || !StringUtils.equals(file.getItemId(), id)) {
                file = new BinderFile();
                file.setItemId(id);
                file.setObjectId(objectId);
            }
        } else {
            file = null;
        }

        return file;
    }

    /**
     * getActor consults this for type 1200 feeds, so a changed feed_signature_file id swaps the
     * SignatureFile whose status decides the actor.
     */
    public SignatureFile getFeedSignatureFile() {
        String id = super.getString("feed_signature_file");
        if (!StringUtils.isEmpty(id)) {
            if (signatureFile == null || !StringUtils.equals(signatureFile.getItemId(), id)) {
                signatureFile = new SignatureFile();
                signatureFile.setItemId(id);
                signatureFile.setObjectId(objectId);
            }
        } else {
            signatureFile = null;
        }

        return signatureFile;
    }

    public SignatureFile getFeedOriginalSignatureFile() {
        String id = super.getString("feed_original_signature_file");
        if (!StringUtils.isEmpty(id)) {
            if (originalSignatureFile == null || !StringUtils.equals(originalSignatureFile.getItemId(), id)) {
                originalSignatureFile = new SignatureFile();
                originalSignatureFile.setItemId(id);
                originalSignatureFile.setObjectId(objectId);
            }
        } else {
            originalSignatureFile = null;
        }

        return originalSignatureFile;
    }


    public SignRequest getSignee() {
        String id = super.getString("feed_signature_signee");
        if (!StringUtils.isEmpty(id)) {
            if (signatureSignee == null || !StringUtils.equals(signatureSignee.getItemId(), id)) {
                signatureSignee = new SignRequest();
                signatureSignee.setItemId(id);
                signatureSignee.setObjectId(objectId);
            }
        } else {
            signatureSignee = null;
        }

        return signatureSignee;
    }

    /**
     * A signature feed made by a signee's submission, as against one about the file as a whole.
     */
    public boolean isSigned() {
        return getSignee() != null;
    }

    /**
     * Whether the current user may see the feed's signature file: its creator or one of its
     * signees.
     */
    public boolean hasSignatureAccess() {
        return super.getBoolean("has_signature_access");
    }

    public boolean isCollapsed() {
        return super.getBoolean("is_collapsed");
    }

    private Board meet;
    /**
     * Unlike the other wrappers, the meet Board takes sdk.getUserId() as its object id instead of
     * the feed's objectId.
     */
    public Board getMeet() {
        String id = super.getString("meet");
        if (!StringUtils.isEmpty(id)) {
            if (meet == null || !StringUtils.equals(meet.getItemId(), id)) {
                meet = new Board();
                meet.setItemId(id);
                meet.setObjectId(sdk.getUserId());
            }
        } else {
            meet = null;
        }

        return meet;
    }

    /**
     * Same rules as getActor, but there is no setter. Offline it returns whatever the last online
     * call cached, or null.
     */
    public Member getDelegate(){
        String id = null;
        if (!offline) {
            id = super.getString("owner_delegate");
            if (!StringUtils.isEmpty(id)) {
                if (delegate == null || !StringUtils.equals(delegate.getItemId(), id)) {
                    delegate = new Member();
                    delegate.setItemId(id);
                    delegate.setObjectId(objectId);
                }
            } else {
                // As in getActor, an empty owner_delegate id online yields an empty Member. The
                // warnings below can therefore fire only offline, before any online call has
                // cached a delegate.
                delegate = new Member();
            }
        }

        if (delegate == null) {
            Log.w(TAG, "getDelegate(), id={}", id);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }

        return delegate;
    }

    public String getViewTokensToken() {
        return super.getString("view_tokens_token");
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public String getCurrentUserId() {
        return super.getString("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    /**
     * The stored view_token_actor_file_as value becomes the Member's item id. A new Member is
     * built on each call, or null when StringUtils.isEmpty holds for that value.
     */
    public Member getViewTokenActor() {
        Member viewTokenBot = null;
        String displayName = super.getString("view_token_actor_file_as");
        if (!StringUtils.isEmpty(displayName)) {
            viewTokenBot = new Member();
            viewTokenBot.setItemId(displayName);
            viewTokenBot.setObjectId(objectId);
        }
        return viewTokenBot;
    }

    /**
     * No caching: a new Flow is built on every call, and an empty flow id gives null.
     */
    public Flow getFlow() {
        String id = super.getString("flow");
        Flow flow = null;
        if (!StringUtils.isEmpty(id)) {
            flow = new Flow();
            flow.setItemId(id);
            flow.setObjectId(objectId);
        }

        return flow;
    }

    public boolean isFlowReply() {
        return super.getBoolean("is_flow_reply");
    }

    /**
     * Offline, the last cached flow comment is returned unchanged. With no setter, it only ever
     * holds what an earlier online call stored.
     */
    public Message2 getFlowComment() {
        if (!offline) {
            String id = super.getString("flow_comment");
            if (!StringUtils.isEmpty(id)) {
                if (flowComment == null || !StringUtils.equals(flowComment.getItemId(), id)) {
                    flowComment = new Message2();
                    flowComment.setItemId(id);
                    flowComment.setObjectId(objectId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    public List<EntityBase> getReferencedItems(){
        if(getType() == 606){
            Reference reference = getTodoReference();
            if(reference == null){
                return null;
            }
            return reference.getReferencedItems();
        }else{
            ReferenceFileList reference = getFlowReference();
            if(reference == null){
                return null;
            }
            return reference.getReferenceFiles();
        }
    }

    /**
     * Like getFlow and getTodoReference, this builds a new wrapper per call with no cache.
     */
    public ReferenceFileList getFlowReference() {
        String id = super.getString("flow_reference");
        ReferenceFileList reference = null;
        if (!StringUtils.isEmpty(id)) {
            reference = new ReferenceFileList();
            reference.setItemId(id);
            reference.setObjectId(objectId);
        }

        return reference;
    }

    public Reference getTodoReference() {
        String id = super.getString("todo_reference");
        Reference reference = null;
        if (!StringUtils.isEmpty(id)) {
            reference = new Reference();
            reference.setItemId(id);
            reference.setObjectId(objectId);
        }

        return reference;
    }

    public boolean isFeedSelfSign() {
        return super.getBoolean("feed_is_self_sign");
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getBoolean("todo_attachment_is_deleted");
    }


    public boolean isFlowAttachmentDeleted() {
        return super.getBoolean("flow_attachment_is_deleted");
    }

    public long getFlowDueDate() {
        return super.getLong("flow_due_date");
    }

    public long getTodoDueDate() {
        return super.getLong("todo_due_date");
    }

    public Flow getActivityFlow() {
        String id = super.getString("feed_activity_flow");
        if (!StringUtils.isEmpty(id)) {
            if (activityFlow == null || !StringUtils.equals(activityFlow.getItemId(), id)) {
                activityFlow = new Flow();
                activityFlow.setItemId(id);
                activityFlow.setObjectId(objectId);
            }
        } else {
            activityFlow = null;
        }

        return activityFlow;
    }

    public Transaction getTransaction() {
        String id = super.getString("transaction");
        if (!StringUtils.isEmpty(id)) {
            if (transaction == null || !StringUtils.equals(transaction.getItemId(), id)) {
                transaction = new Transaction();
                transaction.setItemId(id);
                transaction.setObjectId(objectId);
            }
        } else {
            transaction = null;
        }

        return transaction;
    }

    /**
     * Returns null, not an empty list, when the id list is missing or has no entries;
     * needsTransactionStep relies on that null.
     */
    public List<Transaction.Step> getTransactionSteps(){
        List<Transaction.Step> transactionSteps = null;
        ArrayList<String> stepIds = super.getStringList("transaction_steps");
        if (stepIds != null) {
            for (String id : stepIds) {
                Transaction.Step step = new Transaction.Step();
                step.setItemId(id);
                step.setObjectId(objectId);
                if (transactionSteps == null) {
                    transactionSteps = new ArrayList<>();
                }
                transactionSteps.add(step);
            }
        }

        return transactionSteps;
    }

    public String getTitle(){
        return super.getString("title");
    }

    public boolean isActive(){
        return super.getBoolean("is_active");
    }


    /**
     * Never returns null. An empty or unparsable display_status gives an empty JSONObject, and a
     * parse failure only prints its stack trace.
     */
    public JSONObject getDisplayStatus(){
        String status =  super.getString("display_status");
        try {
            if(!StringUtils.isEmpty(status)) {
                return new JSONObject(status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Follows the same null-for-none rule as getTransactionSteps.
     */
    public List<Transaction.ClickLog> getTransactionStepLogs() {
        List<Transaction.ClickLog> transactionSteps = null;
        ArrayList<String> stepLogIds = super.getStringList("transaction_step_logs");
        if (stepLogIds != null) {
            for (String id : stepLogIds) {
                Transaction.ClickLog stepLog = new Transaction.ClickLog();
                stepLog.setItemId(id);
                stepLog.setObjectId(objectId);

                if (transactionSteps == null) {
                    transactionSteps = new ArrayList<>();
                }
                transactionSteps.add(stepLog);
            }
        }

        return transactionSteps;
    }

    public String getSessionRecordingUrl() {
        return super.getString("session_recording_url");
    }

    public String getSessionName() {
        return super.getString("session_recording_name");
    }

    
    public long getSessionRecordingSequence() {
        return super.getLong("session_recording_sequence");
    }

    /**
     * True only for type 1222 with a transaction id, when the transaction is inactive or the feed
     * stores no step ids. For example, an active transaction with two stored step ids gives false,
     * and an inactive one gives true whatever its steps.
     */
    public boolean needsTransactionStep() {
        if (getType() == 1222) {
            Transaction transaction = getTransaction();
            if (transaction != null) {
                List<Transaction.Step> steps = getTransactionSteps();
                return !transaction.isActive() || (steps == null);
            }
        }

        return false;
    }

    /**
     * Linear search by item id over the cached attachment list, skipping null entries. Returns
     * null when nothing matches or the list is empty.
     */
    private Resource findEmailAttachment(String id) {
        if (emailAttachments == null || emailAttachments.isEmpty()) {
            return null;
        }

        for (Resource attachment : emailAttachments) {
            if (attachment == null) {
                continue;
            }

            if (StringUtils.equals(attachment.getItemId(), id)) {
                return attachment;
            }
        }

        return null;
    }

    /**
     * A feed with no actor gives false.
     */
    public boolean isActorMyself() {
        Member actor = getActor();
        return actor == null ? false : actor.isMyself();
    }

    public String getBoardId() {
        return super.getString("board_id");
    }
    /**
     * Keyed on this feed's objectId, not an item id. The cached Board2 is kept while the object id
     * is unchanged. When StringUtils.isEmpty holds for the object id, a fresh Board2 with no ids is returned on
     * every call.
     */
    public Board2 getBoard() {
        String id = getObjectId();
        if(!StringUtils.isEmpty(id)){
            if (board == null || !StringUtils.equals(id, board.getObjectId())) {
                board =  new Board2();
                board.setObjectId(id);
            }
        }else{
            board = new Board2();
        }
        return board;
    }
    /**
     * A new default ThumbnailItem is returned when the userboard id is empty or equals the cached
     * userboard's item id. Otherwise the binder comes from a new Board keyed on the user's id.
     */
    public ThumbnailItem getUserboard() {
        ThumbnailItem binder = new ThumbnailItem();
        String id = super.getString("userboard");
        if (!StringUtils.isEmpty(id)) {
            if(userboard == null || !StringUtils.equals(id, userboard.getItemId())) {
                Board userBinder =  new Board();
                userBinder.setObjectId(sdk.getUserId());
                userBinder.setItemId(id);
                binder = userBinder.getBinder();
            }
        }
        return binder;
    }

    /**
     * Goes through getActor, so for a type 1200 feed with a status-30 signature file this is the
     * signature creator's id. Online, an empty actor id gives the item id of the empty Member.
     */
    public String getActorId() {
        Member actor = getActor();
        return actor != null ? actor.getItemId() : null;
    }




    private Board userboard;


    /**
     * Local progress state, separate from the stored status that getStatus reads. Only the setters
     * change it.
     */
    private int progressStatus = 0;
    private float progress;
    public int getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(int status) {
        this.progressStatus = status;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * For example, progressStatus 10 with progress 0.6 gives 60, and 30 gives 100. Anything else,
     * including the initial 0, gives 0.
     */
    public float getProgressPercent() {
        float percent = 0;
        switch (progressStatus) {
            case 10: {
                percent = 100 * this.progress;
                break;
            }
            case 30: {
                percent = 100;
                break;
            }
            default: {
                break;
            }
        }
        return percent;
    }

    /**
     * Reads the stored status property, not progressStatus.
     */
    public int getStatus() {
        return super.getInt("status");
    }

}
