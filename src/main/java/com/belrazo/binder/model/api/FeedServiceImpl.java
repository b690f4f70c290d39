/*
 * Keeps a per-binder cache of feeds in step with the server and sends the binder's feed requests
 * through the shared SDK client. init must run first, because almost every method reads the
 * binder's object id, and the listener it stores receives batches of added, updated and deleted
 * feeds. Two subscriptions, one for the binder's feeds and one for its delegate feeds, each
 * register a listener under a random request id and then send a subscribing request. The first
 * reply fills feedsById or delegateFeedsById, and later pushes add to, update or remove from those
 * maps. Most other methods build one request each and map the response code to the callback's
 * onCompleted or onError.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.BinderContentService.ContentOptions;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Callbacks handed to these methods may be null; every response handler written in this class
 * checks for null before calling onCompleted or onError.
 */
public class FeedServiceImpl implements FeedService {

    private final static String TAG = FeedServiceImpl.class.getSimpleName();

    /**
     * The one client through which every request, listener registration and unregistration in this
     * class passes.
     */
    private final IsdkClient client;
    /**
     * Set only by init and null until then, so a request method called before init fails when it
     * reads the binder's object id.
     */
    private Board2 binder;
    /**
     * May be null; the event handlers and the offline branch of deleteFeed then skip notification
     * without failing.
     */
    private FeedListener listener;
    /** Set by BinderInteractorImpl's local mode; flags the request of createTodo local. */
    boolean localMode;

    /**
     * Id of the live feed subscription, or null when there is none; unsubscribeFeeds unregisters
     * by this id and then clears it.
     */
    private String feedsRequestId;
    /**
     * Same role as feedsRequestId, for the delegate-feed subscription.
     */
    private String invitesRequestId;

    /**
     * Feeds keyed by item id, shared by subscribeAllFeeds, fetchFeeds, createVoiceMessageFeed,
     * deleteFeed and the feed events, so all of these paths hand out the same Feed instance for a
     * given id.
     */
    private Map<String, Feed> feedsById = new HashMap<>();
    /**
     * Kept apart from feedsById: delegate ids are looked up, added and removed only here, so the
     * same id in both maps gives two separate Feed objects.
     */
    private Map<String, Feed> delegateFeedsById = new HashMap<>();

    public FeedServiceImpl() {
        this.client = ClientProvider.getInstance();
    }

    @Override
    public void init(Board2 binder, FeedListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void subscribeAllFeeds(final Callback<Collection<Feed>> callback) {
        // Dropping any earlier subscription first means a repeated call replaces the registered
        // listener instead of leaving a second one behind.
        unsubscribeFeeds();

        // The listener is registered under the new id before the request is sent, so a reply that
        // arrives at once still finds it.
        feedsRequestId = UUID.randomUUID().toString();
        client.registerListener(feedsRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // The first reply carries the full list of feed ids and completes the callback
                // once.
                handleFeedsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                // Later pushes on the same request id only refresh the cache and notify the
                // listener; the callback is not called again.
                handleFeedsEvent(response);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_BOARD_FEEDS_V1");
        req.setRequestId(feedsRequestId);
        // Unlike fetchFeeds, which sends the same request name once, this request is marked as a
        // subscription.
        req.setSubscribe(true);
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "subscribeAllFeeds(), request={}", req);

        client.sendRequest(req);
    }

    @Override
    public void subscribePendingInvites(final Callback<Collection<Feed>> callback) {
        // Replaces any earlier delegate subscription in the same way subscribeAllFeeds does for
        // feeds.
        unsubscribePendingInvites();

        invitesRequestId = UUID.randomUUID().toString();
        client.registerListener(invitesRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // The reply's data is read as a list of objects under delegate_feeds, not as a
                // string array the way the feeds reply is.
                handleDelegateFeedsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleDelegateFeedsEvent(response);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(invitesRequestId);
        req.setSubscribe(true);
        req.setObjectId(binder.getObjectId());
        // The property parameter selects which list of the binder is retrieved and subscribed to.
        req.addParam("property", "delegate_feeds");
        Log.i(TAG, "subscribePendingInvites(), request={}", req);

        client.sendRequest(req);
    }

    @Override
    public Feed createVoiceMessageFeed(String filePath) {
        // One timestamp serves as the created and updated time of both the feed and its comment,
        // so they match exactly.
        long now = System.currentTimeMillis();
        // The repository is used only to fill the options' key and value with fresh ids; it sends
        // nothing itself here.
        BinderContentService interactor = new FileCreationRepository();
        interactor.setBinder(binder);
        ContentOptions uploadFileFeed = new ContentOptions();
        interactor.generateUploadFileFeed(uploadFileFeed);
        Log.i(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}",
                filePath, uploadFileFeed.key, uploadFileFeed.value);

        Feed localFeed = new Feed(true);
        // The key from the options becomes the feed id and the value becomes the comment id. Both
        // are read after generateUploadFileFeed has run.
        localFeed.setItemId(uploadFileFeed.key);
        localFeed.setObjectId(binder.getObjectId());
        // deleteFeed deletes feeds of this type through their comment, which is why the comment
        // built below must be attached.
        localFeed.setType(102);
        // The feed is shown as sent by the binder's own member.
        localFeed.setActor(binder.getSelfMember());
        localFeed.setCreatedTime(now);
        localFeed.setUpdatedTime(now);

        Message2 comment = new Message2(true);
        comment.setHasMedia(true);
        comment.setItemId(uploadFileFeed.value);
        comment.setObjectId(binder.getObjectId());
        comment.setCreatedTime(now);
        comment.setUpdatedTime(now);
        // The comment points at the local audio file until the upload finishes.
        comment.setMediaPath(filePath);

        localFeed.setComment(comment);
        // The local feed is cached under its item id, so later server events with that id update
        // this object and deleteFeed can drop it. Nothing is sent to the server here.
        // sendVoiceMessage later passes this item id as upload_id.
        feedsById.put(localFeed.getItemId(), localFeed);
        return localFeed;
    }

    @Override
    public void sendVoiceMessage(final Feed audioFeed, String filePath, long duration,
                                 final String description,
                                 final Callback<Void> callback) {
        // A null baseObject adds no original_* parameter to the request.
        sendVoiceMessage(audioFeed, filePath, duration, description, null, callback);
    }

    @Override
    public void sendVoiceMessage(final Feed audioFeed, String filePath, long duration,
                                  final String description,
                                  final EntityBase baseObject,
                                  final Callback<Void> callback) {

        // The empty-path check runs before any request is built; audioFeed must also be non-null,
        // since its item id is read for upload_id.
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }
        ApiRequest req = new ApiRequest("UPLOAD_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The text parameter is left out when the description is null or empty, so a voice message
        // may be sent without text.
        if (!StringUtils.isEmpty(description)) {
            req.addParam("text", description);
        }

        req.addParam("path", filePath);
        req.addParam("duration", duration);
        req.addParam("upload_id", audioFeed.getItemId());
        // At most one original_* parameter is added, chosen by the first type that matches in this
        // chain. Board sends its board id rather than its item id, and a null or any other type
        // adds nothing.
        if (baseObject instanceof Message2) {
            req.addParam("original_comment", baseObject.getItemId());
        } else if (baseObject instanceof SignatureFile) {
            req.addParam("original_signature", baseObject.getItemId());
        } else if (baseObject instanceof BinderFile) {
            req.addParam("original_file", baseObject.getItemId());
        } else if (baseObject instanceof Board) {
            req.addParam("original_session", ((Board)baseObject).getBoardId());
        } else if (baseObject instanceof Transaction) {
            req.addParam("original_transaction", baseObject.getItemId());
        }

        Log.i(TAG, "sendVoiceMessage(), req={}", req);

        // The cache is not touched here; feed changes from this upload reach feedsById only
        // through the subscription's events.
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void sendTextMessage(String text, String richText, final List<String> mentionedUserIds,
                                 final AsyncCallback<Void> callback) {
        // Passing null as baseObject sends a plain comment with no original_* parameter.
        sendTextMessage(text, richText, mentionedUserIds, null,
                         callback);
    }

    @Override
    public void sendTextMessage(String text, String richText, final List<String> mentionedUserIds,
                                final EntityBase baseObject,
                                 final AsyncCallback<Void> callback) {
        // At least one of text or richText must be non-empty; for example text "" with richText
        // null throws before anything is sent.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The delegate flag is set only when the client reports this binder as delegated.
        if (client.isDelegatedBoard(binder.getObjectId())) {
            req.setDelegate(true);
        }
        // Both text and rich_text are sent when both are non-empty, unlike in
        // createInstantComment.
        if (StringUtils.isNotEmpty(text)) {
            req.addParam("text", text);
        }
        if (StringUtils.isNotEmpty(richText)) {
            req.addParam("rich_text", richText);
        }
        // A null or empty mention list omits the parameter entirely.
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionedUserIds);
        }
        // Same one-parameter choice as in sendVoiceMessage; Board contributes its board id.
        if (baseObject instanceof Message2) {
            req.addParam("original_comment", baseObject.getItemId());
        } else if (baseObject instanceof SignatureFile) {
            req.addParam("original_signature", baseObject.getItemId());
        } else if (baseObject instanceof BinderFile) {
            req.addParam("original_file", baseObject.getItemId());
        } else if (baseObject instanceof Board) {
            req.addParam("original_session", ((Board)baseObject).getBoardId());
        } else if (baseObject instanceof Transaction) {
            req.addParam("original_transaction", baseObject.getItemId());
        }

        Log.i(TAG, "sendTextMessage(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateTextMessage(Feed feed, String text, String richText,
                                   List<String> mentionedUserIds,
                                   final Callback<Void> callback) {
        // Same rule as sendTextMessage: text and richText may not both be empty. feed itself must
        // be non-null, since its comment is read.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isDelegatedBoard(binder.getObjectId())) {
            req.setDelegate(true);
        }
        // A feed with no comment still sends the request, but without comment_id.
        Message2 binderComment = feed.getComment();
        if (binderComment != null) {
            req.addParam("comment_id", binderComment.getItemId());
        }
        if (StringUtils.isNotEmpty(text)) {
            req.addParam("text", text);
        }
        if (StringUtils.isNotEmpty(richText)) {
            req.addParam("rich_text", richText);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionedUserIds);
        }
        // is_modified is always sent as true on this path.
        req.addParam("is_modified", true);

        Log.i(TAG, "updateTextMessage(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createInstantComment(String text, String richText, final Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        // The target binder goes in the to_board_id parameter rather than as the request's object
        // id, and this method writes no log line.
        ApiRequest req = new ApiRequest("CREATE_INSTANT_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("to_board_id", binder.getObjectId());
        if (client.isDelegatedBoard(binder.getObjectId())) {
            req.setDelegate(true);
        }
        // Unlike sendTextMessage, only one field is sent. Text takes precedence, and richText is
        // used only when text is empty.
        if (StringUtils.isNotEmpty(text)) {
            req.addParam("text", text);
        } else if (StringUtils.isNotEmpty(richText)) {
            req.addParam("rich_text", richText);
        }

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setFavorite(Feed feed, boolean favorite,
                            final AsyncCallback<Void> callback) {
        // A null feed throws here. setFeedStatus instead logs and returns without calling its
        // callback.
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        ApiRequest req;
        // The flag picks between two request names; both carry the same feed ids.
        if (favorite) {
            req = new ApiRequest("FEED_SET_FAVORITE");
        } else {
            req = new ApiRequest("FEED_REMOVE_FAVORITE");
        }
        req.setRequestId(UUID.randomUUID().toString());
        // The feed's own object id is used, not the binder's from init, so a feed of another
        // binder is addressed by its own ids.
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getItemId());

        Log.i(TAG, "setFavorite(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setFeedStatus(Feed feed, int status,
                              final Callback<Void> callback) {
        // A null feed sends nothing.
        if (feed == null) {
            Log.w(TAG, "setFeedStatus(), <feed> must not be null!");
            return;
        }

        ApiRequest req;
        req = new ApiRequest("FEED_SET_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getItemId());
        // The status value is passed through unchecked; no range is enforced here.
        req.addParam("status", status);


        Log.i(TAG, "setFeedStatus(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }


    @Override
    public void createTodo(String title, String description, List<String> mentionedUserIds,
                           final Callback<TodoItem2> callback) {
        // Only the title is required; description and mentions are optional.
        if (StringUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (localMode) {
            req.setLocal(true);
        }
        req.addParam("name", title);
        if (!StringUtils.isEmpty(description)) {
            req.addParam("note", description);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionedUserIds);
        }

        Log.i(TAG, "createTodo(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    TodoItem2 todo = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String id = data.getString("todo_id");
                        todo = new TodoItem2();
                        todo.setItemId(id);
                        todo.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(todo);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }


    @Override
    public void deleteFeed(final Feed feed, boolean withResource,
                           final Callback<Void> callback) {
        // A null feed is logged and ignored; the callback is not invoked.
        if (feed == null) {
            Log.w(TAG, "deleteFeed(), <feed> cannot be null!");
            return;
        }

        // A feed that only exists locally is dropped from the cache
        if (feed.isOffline()) {
            // The local feed is removed from the cache and announced to the listener directly. On
            // this path the callback is not invoked and no request is sent.
            Feed offlineFeed = feedsById.remove(feed.getItemId());
            if (offlineFeed != null && listener != null) {
                listener.onFeedsDeleted(Arrays.asList(offlineFeed));
                return;
            }
        }
        // With withResource set, a single BOARD_DELETE_RESOURCE request by feed id is sent
        // whatever the feed's type, and the switch below is skipped.
        if (withResource) {
            deleteFeedResource(feed, callback);

        } else {
            // Type 102 is the value createVoiceMessageFeed gives local voice feeds, so those
            // feeds are deleted through their comment. If the feed lacks the part its type needs,
            // or its type is not listed, nothing is sent and the callback is never invoked.
            switch (feed.getType()) {
                case 102: {
                    Message2 comment = feed.getComment();
                    if (comment != null) {
                        deleteComment(comment, callback);
                    }
                    break;
                }

                // Feeds of these types are deleted through their file, using a new
                // FileFolderManager set up for this binder with two null arguments.
                case 200:
                case 201:
                case 230:
                case 240:
                case 260:
                case 300: {
                    BinderFile file = feed.getFile();
                    if (file != null) {
                        SignatureService interactor = new FileFolderManager();
                        interactor.init(binder, null, null);
                        interactor.deleteFiles(Arrays.asList(file), callback);
                    }
                    break;
                }

                case 600:
                case 601:
                case 602:
                case 603:
                case 604:
                case 605:
                case 606:
                case 607:
                case 608:
                case 609:
                case 610: {
                    TodoItem2 todo = feed.getTodo();
                    if (todo != null) {
                        BinderModel interactor = new BinderModelImpl();
                        interactor.init(todo, null);
                        interactor.deleteTodo(callback);
                    }
                    break;
                }

                default:
                    break;
            }

        }
    }

    @Override
    public void cancelUploadingFeed(Feed feed, final Callback<Void> callback) {
        // A null feed is logged and ignored without invoking the callback.
        if (feed == null) {
            Log.w(TAG, "cancelUploadingFeed(), <feed> must not be null!");
            return;
        }
        // Only feeds carrying a file can be cancelled; otherwise nothing is sent and the callback
        // is not invoked.
        BinderFile file = feed.getFile();
        if (file != null) {
            SignatureService interactor = new FileFolderManager();
            interactor.init(binder, null, null);
            interactor.cancelUploadFile(file, callback);
        }
    }

    @Override
    public void copyFeedResource(Feed feed, Board binder, Folder2 destFolder,
                                final Callback<Void> callback) {
        // The binder parameter here is the destination and shadows the field; the source binder is
        // always this.binder.
        if (feed == null || binder == null) {
            Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        // The source is the binder from init, while feed_id names the feed to copy and to_board_id
        // names the destination's board id.
        req.setObjectId(this.binder.getObjectId());
        req.addParam("feed_id", feed.getItemId());
        req.addParam("to_board_id", binder.getBoardId());
        // Without a folder, to_folder_id is omitted.
        if (destFolder != null) {
            req.addParam("to_folder_id", destFolder.getItemId());
        }

        Log.i(TAG, "copyFeedResource(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }




    /**
     * Reads the binder's feeds once, without a subscription. The feeds go into the same cache as
     * the subscribed ones.
     */
    @Override
    public void fetchFeeds(final AsyncCallback<Collection<Feed>> callback) {
        // A fresh random id is used and no listener is registered, so no later pushes come back
        // for this request.
        ApiRequest req = new ApiRequest("RETRIEVE_BOARD_FEEDS_V1");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "fetchFeeds(), request={}", req);

        // The reply goes through handleFeedsResponse, the same handler as the subscription's first
        // reply.
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleFeedsResponse(response, callback);
            }
        });
    }

    @Override
    public void cleanup() {
        // Unregisters both listeners; the caches keep their entries.
        unsubscribeFeeds();
        unsubscribePendingInvites();
    }

    private void unsubscribeFeeds() {
        // Clearing the id after unregistering makes a repeated call a no-op.
        if(StringUtils.isNotEmpty(feedsRequestId)) {
            client.unregisterListener(feedsRequestId);
            feedsRequestId = null;
        }
    }

    private void unsubscribePendingInvites() {
        // Same pattern as unsubscribeFeeds, for the delegate subscription.
        if(StringUtils.isNotEmpty(invitesRequestId)) {
            client.unregisterListener(invitesRequestId);
            invitesRequestId = null;
        }
    }

    private void handleFeedsEvent(ApiResponse response) {
        // Failed pushes are dropped without notifying the listener.
        ApiResponse.ResponseCode code = response.getCode();
        if (code != ApiResponse.ResponseCode.SUCCESS) {
            return;
        }

        JsonWrapper data = response.getData();
        if (data == null) {
            return;
        }

        // The lists are created only when a matching operation occurs, so empty categories stay
        // null and produce no listener call.
        List<Feed> updatedArray = null;
        List<Feed> addedArray = null;
        List<Feed> deletedArray = null;

        // Each entry carries an id and an operation, and may carry an event object; entries with
        // any other operation are skipped.
        List<JsonWrapper> feeds = data.getList("feeds");
        if (feeds != null) {
            for (JsonWrapper item : feeds) {
                String id = item.getString("id");
                JsonWrapper event = item.getObject("event");
                String operation = item.getString("operation");
                if ("ADD".equals(operation)) {
                    // An ADD whose id is already cached, such as a feed created by
                    // createVoiceMessageFeed, reuses that same object and clears the offline
                    // flags on it and on its comment. Listeners therefore keep the instance they
                    // already hold.
                    Feed feed = feedsById.get(id);
                    if (feed == null) {
                        feed = new Feed();
                        feed.setObjectId(binder.getObjectId());
                        feed.setItemId(id);
                        feedsById.put(id, feed);
                    } else {
                        Message2 comment = feed.getComment();
                        if(comment != null) {
                            comment.setOffline(false);
                        }
                        feed.setOffline(false);
                    }
                    if (addedArray == null) {
                        addedArray = new ArrayList<>();
                    }
                    addedArray.add(feed);

                } else if ("UPDATE".equals(operation)) {
                    // UPDATE for an id that is not cached is ignored, so an update never creates a
                    // feed.
                    Feed feed = feedsById.get(id);
                    if (feed != null) {
                        if (updatedArray == null) {
                            updatedArray = new ArrayList<>();
                        }
                        updatedArray.add(feed);

                        // Only FILE_UPLOAD events change the feed; for example upload_status
                        // UPLOADING with progress 0.5 sets progress status 10 and progress 0.5f,
                        // while DONE and ERROR set 30 and 40 and leave progress unchanged. Any
                        // other status changes nothing, but the feed is still reported as updated.
                        if (event != null) {
                            String eventType = event.getString("name");
                            if ("FILE_UPLOAD".equals(eventType)) {
                                String status = event.getString("upload_status");
                                if ("UPLOADING".equals(status)) {
                                    // The double from the event is narrowed to float before it is
                                    // stored.
                                    float progress = (float) event.getDouble("progress");
                                    feed.setProgressStatus(10);
                                    feed.setProgress(progress);

                                } else if ("DONE".equals(status)) {
                                    feed.setProgressStatus(30);

                                } else if ("ERROR".equals(status)) {
                                    feed.setProgressStatus(40);
                                }
                            }
                        }
                    }

                } else if ("DELETE".equals(operation)) {
                    // DELETE for an id that is not cached is ignored; a removed feed is reported
                    // once.
                    Feed feed = feedsById.remove(id);
                    if (feed != null) {
                        if (deletedArray == null) {
                            deletedArray = new ArrayList<>();
                        }
                        deletedArray.add(feed);
                    }
                }

            }
        }
        // Listener calls always come in the order updated, added, deleted, at most once each per
        // push. For example a push holding ADD a then UPDATE a puts a in both lists and calls
        // onFeedsUpdated before onFeedsAdded.
        if (listener != null) {
            if (updatedArray != null && !updatedArray.isEmpty()) {
                listener.onFeedsUpdated(updatedArray);
            }
            if (addedArray != null && !addedArray.isEmpty()) {
                listener.onFeedsAdded(addedArray);
            }
            if (deletedArray != null && !deletedArray.isEmpty()) {
                listener.onFeedsDeleted(deletedArray);
            }
        }
    }

    /**
     * Builds the result in the order of the ids in the reply, reusing cached instances and
     * creating new ones for unknown ids. Ids not in the reply stay cached, and a missing data
     * array yields an empty list.
     */
    private void handleFeedsResponse(ApiResponse response,
                                    final AsyncCallback<Collection<Feed>> callback) {
        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            List<Feed> feeds = new ArrayList<>();
            // Here the feed ids are read as a string array under data, not from a feeds list as in
            // events.
            String[] values = response.getStringArray("data");
            if(values != null) {
                for(String id : values) {
                    Feed feed = feedsById.get(id);
                    if (feed == null) {
                        feed = new Feed();
                        feed.setItemId(id);
                        feed.setObjectId(binder.getObjectId());
                        feedsById.put(id, feed);
                    }
                    feeds.add(feed);
                }
            }
            if (callback != null) {
                callback.onCompleted(feeds);
            }

        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Mirrors handleFeedsEvent on delegateFeedsById, with two differences: UPDATE carries no
     * upload progress, and ADD of a cached feed does not touch offline flags.
     */
    private void handleDelegateFeedsEvent(ApiResponse response) {
        ApiResponse.ResponseCode code = response.getCode();
        if (code != ApiResponse.ResponseCode.SUCCESS) {
            return;
        }

        JsonWrapper data = response.getData();
        if (data == null) {
            return;
        }

        List<Feed> updatedArray = null;
        List<Feed> addedArray = null;
        List<Feed> deletedArray = null;
        // Pushed entries arrive under delegate_feeds, each with an id and an operation.
        List<JsonWrapper> feeds = data.getList("delegate_feeds");
        if (feeds != null) {
            for (JsonWrapper item : feeds) {
                String id = item.getString("id");
                String operation = item.getString("operation");
                if ("ADD".equals(operation)) {
                    Feed feed = delegateFeedsById.get(id);
                    if (feed == null) {
                        feed = new Feed();
                        feed.setObjectId(binder.getObjectId());
                        feed.setItemId(id);
                        delegateFeedsById.put(id, feed);
                    }
                    if (addedArray == null) {
                        addedArray = new ArrayList<>();
                    }
                    addedArray.add(feed);

                } else if ("UPDATE".equals(operation)) {
                    Feed feed = delegateFeedsById.get(id);
                    if (feed != null) {
                        if (updatedArray == null) {
                            updatedArray = new ArrayList<>();
                        }
                        updatedArray.add(feed);
                    }

                } else if ("DELETE".equals(operation)) {
                    Feed feed = delegateFeedsById.remove(id);
                    if (feed != null) {
                        if (deletedArray == null) {
                            deletedArray = new ArrayList<>();
                        }
                        deletedArray.add(feed);
                    }
                }

            }
        }
        // Listener calls keep the same order as for feeds: updated, added, deleted.
        if (listener != null) {
            if (updatedArray != null && !updatedArray.isEmpty()) {
                listener.onFeedsUpdated(updatedArray);
            }
            if (addedArray != null && !addedArray.isEmpty()) {
                listener.onFeedsAdded(addedArray);
            }
            if (deletedArray != null && !deletedArray.isEmpty()) {
                listener.onFeedsDeleted(deletedArray);
            }
        }
    }

    /**
     * Same reuse-or-create rule as handleFeedsResponse, applied to delegateFeedsById; feeds are
     * returned in reply order.
     */
    private void handleDelegateFeedsResponse(ApiResponse response,
                                             final Callback<Collection<Feed>> callback) {
        if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
            List<Feed> feeds = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> values = data.getList("delegate_feeds");
                if(values != null) {
                    for(JsonWrapper item : values) {
                        String id = item.getString("id");
                        Feed feed = delegateFeedsById.get(id);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setItemId(id);
                            feed.setObjectId(binder.getObjectId());
                            delegateFeedsById.put(id, feed);
                        }
                        feeds.add(feed);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(feeds);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * The resource is addressed by feed id only; the cache is left for the DELETE event to update.
     */
    private void deleteFeedResource(Feed feed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_DELETE_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("feed_id", feed.getItemId());

        Log.i(TAG, "deleteFeedResource(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void deleteComment(Message2 comment, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("comment_id", comment.getItemId());

        Log.i(TAG, "deleteComment(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createWebappToken(Feed feed, final Callback<String> callback) {
        // Unlike setFeedStatus, a null feed throws instead of being logged.
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }

        ApiRequest req = new ApiRequest("BOARD_CREATE_WEBAPP_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        // The feed's own object and item ids address the request, as in setFavorite.
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getItemId());

        Log.i(TAG, "createWebappToken(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    // On success the token string is taken from account_link_token in the response
                    // data and handed to the callback.
                    String token = response.getData().getString("account_link_token");
                    if (callback != null) {
                        callback.onCompleted(token);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
