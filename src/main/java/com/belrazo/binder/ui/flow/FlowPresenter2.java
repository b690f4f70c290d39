package com.belrazo.binder.ui.flow;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderContentService;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DesktopFileImporter;
import com.belrazo.binder.model.api.DesktopFileImporterImpl;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.bbcode.BbCodeUtils;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.FileUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base Presenter class to manage conversation etc.
 */
public abstract class FlowPresenter2<T extends FeedFlowView, K extends EntityBase> extends
        BasePresenter2<T, Flow>
        implements FeedService.FeedListener, DocumentService.DocumentEventListener, DocumentService.PageListener,
        DocumentService.FolderListener, DocumentService.DocumentListener, BinderService3.BinderChangeListener {

    static final String TAG = FlowPresenter2.class.getSimpleName();

    /**
     * Created only in initFlowInteractor and nulled in release; almost every action that needs it
     * is skipped while it is null.
     */
    protected DocumentService flowInteractor;
    /**
     * True after subscribeFlow succeeds and false after it fails; onBinderUpToDate reads it to
     * decide whether to subscribe to the flow again.
     */
    private boolean flowValid;

    /**
     * Created by setBinder. It answers write permission, owner capabilities, members and bots, and
     * calls this presenter back as BinderChangeListener once attachView registers it.
     */
    protected BinderService3 accessInteractor;
    /**
     * Creates image, video, URL, whiteboard and web files in the binder whose id binderObject
     * holds.
     */
    protected BinderContentService fileImportInteractor;
    /**
     * Sends, edits and deletes comments and builds the pending voice feed; it is initialised with
     * this presenter as its FeedListener.
     */
    protected FeedService commentInteractor;
    /**
     * Object that messages and voice messages are attached to; set by setBaseObject and replaced
     * from flowInfo when the flow subscription succeeds.
     */
    protected K baseObject;
    /**
     * Wrapper holding only the binder id, shared by the file interactors; copyFiles also compares
     * against it to detect a copy within the same binder.
     */
    protected Board2 binderObject;
    /**
     * Flow handed to setBinder; its title is used as the binder id and its item id as the flow id.
     */
    protected Flow binder;

    /**
     * Null until onBinderLoaded builds it; bound to the flow interactor and carried by the refresh
     * event that onFlowUpdated posts.
     */
    protected Flow flowInfo;
    /**
     * Filled from the owner capability reply in onBinderUpToDate; stays false if that reply lacks
     * the key or the request fails.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Null until the owner capability reply carries tags; while null, every shouldShow and
     * shouldAllow check returns true.
     */
    private Map<String, String> tags;
    /**
     * Voice feed built by setPendingFilePath, consumed by sendMediaMessage and cleared right after
     * it is sent.
     */
    protected Feed pendingFile;

    /**
     * Factory for the flow interactor, called on each initFlowInteractor run so that every
     * subscription gets a fresh instance.
     */
    DocumentService createFlowInteractor() {
        return new FlowManager();
    }

    /**
     * Factory hook that subclasses may override to supply a different binder service.
     */
    protected BinderService3 createBinderInteractor() {
        return new BinderManager();
    }

    public void setBinder(Flow binder) {
        EventBus.getInstance().register(this);
        accessInteractor = createBinderInteractor();
        // The id of the Board2 wrapper comes from binder.getTitle(). attachView and the flowInfo
        // set up in onBinderLoaded use the same title, so all of them address the same binder.
        if (binder != null) {
            this.binder = binder;
            binderObject = new Board2();
            binderObject.setObjectId(binder.getTitle());

            fileImportInteractor = new FileCreationRepository();
            fileImportInteractor.setBinder(binderObject);

            commentInteractor = new FeedServiceImpl();
            // Passing this registers the presenter for the comment service's feed callbacks, which
            // the onFeeds methods receive and leave unhandled.
            commentInteractor.init(binderObject, this);
        }
    }

    @Override
    public void release() {
        // Base cleanup runs first. Each interactor is then shut down through its own teardown call
        // and nulled, so later calls and callbacks that check these fields skip their work.
        super.release();
        if (flowInteractor != null) {
            flowInteractor.clear();
            flowInteractor = null;
        }
        if (accessInteractor != null) {
            accessInteractor.release();
            accessInteractor = null;
        }
        if (commentInteractor != null) {
            commentInteractor.cleanup();
            commentInteractor = null;
        }

        // Drops any voice feed prepared by setPendingFilePath but not yet sent.
        pendingFile = null;

        fileImportInteractor = null;
        // Any exception from unregister is caught and logged, so release always reaches its end.
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception error) {
            Log.e(TAG, "unregister error");
        }
    }

    /**
     * Method to attach View to presenter.
     *
     * @param view The view
     */
    @Override
    public void attachView(T view) {
        super.attachView(view);
        mView = view;

        String binderId = null;
        if (binder != null) {
            binderId = binder.getTitle();
        }
        if (TextUtils.isEmpty(binderId) && baseObject != null && baseObject instanceof TodoItem2) {
            TodoItem2 todoItem = (TodoItem2) baseObject;
            binderId = todoItem.getTitle();
        }
        if (!TextUtils.isEmpty(binderId)) {
            // The listener is added before subscribing so that the first sync callbacks
            // (onBinderUpToDate, onBinderLoaded) reach this presenter.
            accessInteractor.setBinderChangeListener(this);
            accessInteractor.subscribeBinderById(binderId, null);

            // binderObject and the file interactor are rebuilt for the resolved id, replacing
            // those from setBinder; when a binder is set, both carry the same id as before.
            binderObject = new Board2();
            binderObject.setObjectId(binderId);

            fileImportInteractor = new FileCreationRepository();
            fileImportInteractor.setBinder(binderObject);
        }
    }

    /**
     * Toggle the status of bookmark
     *
     * @param select The bookmark status
     */
    public void toggleBookmark(final boolean select) {
        // Does nothing until the flow subscription has been set up; failures are only logged.
        if (flowInteractor != null) {
            flowInteractor.setBookmarked(select, new Callbacks.Callback<Void>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, errorMessage);
                }

                @Override
                public void onCompleted(Void aVoid) {
                }
            });
        }
    }

    /**
     * Always false here; subclasses that allow editing override it.
     */
    public boolean canEditFlow() {
        return false;
    }

    /**
     * Send a text conversation in this binder
     *
     * @param message        The message to be send
     * @param mentionedUsers target user list
     */
    public void sendTextMessage(String message, List<String> mentionedUsers) {
        // The guard checks the flow interactor although the message goes through the comment
        // interactor, so text is sent only once the flow has been set up.
        if (flowInteractor != null) {
            String originMessage = message;
            // Each strip rule is applied in map iteration order through replaceAll, which treats
            // the key as a regular expression and the value as a replacement string.
            Map<String, String> rules = BbCodeUtils.getStripRules();
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                message = message.replaceAll(key, value);
            }
            // The original is kept only when stripping changed the text, so the service receives
            // both forms. Unchanged text is sent with null as the original.
            if (message.equals(originMessage))
                originMessage = null;

            // Mentions and baseObject go with the message; the outcome is only logged.
            commentInteractor.sendTextMessage(message, originMessage, mentionedUsers, baseObject, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "sendTextMessage success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Sends the voice feed prepared by setPendingFilePath together with the recording at filePath.
     * The pending feed is cleared right after the call is issued, whatever the outcome, so a
     * second call without a new setPendingFilePath passes null as the feed.
     */
    public void sendMediaMessage(String filePath, long duration, String message) {
        if (commentInteractor != null) {
            commentInteractor.sendVoiceMessage(pendingFile, filePath, duration, message, baseObject, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int i, String s) {
                    clearPendingFile();
                }
            });
        }
        // Runs even when there is no comment interactor, which discards the prepared feed unsent.
        clearPendingFile();
    }

    /**
     * Edits the text of an existing comment through the flow interactor, with the same strip rules
     * and the same null-original rule as sendTextMessage.
     */
    public void replyToComment(Message2 comment, String message, List<String> mentionedUsers) {
        if (flowInteractor != null) {
            String originMessage = message;
            Map<String, String> rules = BbCodeUtils.getStripRules();
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                message = message.replaceAll(key, value);
            }
            if (message.equals(originMessage))
                originMessage = null;
            flowInteractor.updateTextMessage(comment, message, originMessage, mentionedUsers, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Feeds of type 102 that are flow replies are removed through the comment service; every other
     * feed is removed as a text message of the flow. Each branch is skipped if its interactor is
     * null.
     */
    public void deleteFeed(Feed feed) {
        // The comment is extracted before the branch, so both paths delete the same message
        // object.
        Message2 comment = FeedHelper.getFeedComment(feed);
        if (feed.getType() == 102 && feed.isFlowReply()) {
            if (commentInteractor != null) {
                commentInteractor.deleteComment(comment, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "deleteComment: success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        } else {
            if (flowInteractor != null) {
                flowInteractor.deleteTextMessage(comment, new Callbacks.Callback<Void>() {

                    @Override
                    public void onCompleted(Void aVoid) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteTextMessage errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * Progress is shown before the request, and both callbacks hide it again.
     */
    public void setDueDate(long timeInMillis) {
        showProgress();
        if (flowInteractor != null) {
            flowInteractor.setDueDate(timeInMillis, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Activity callbacks from the flow interactor are passed straight to the view's feed list.
     */
    @Override
    public void onActivitiesAdded(List<Feed> feeds) {
        Log.i(TAG, "onActivitiesCreated");
        if (mView != null) {
            ((FeedFlowView)mView).addFeeds(feeds);
        }
    }

    @Override
    public void onActivitiesUpdated(List<Feed> feeds) {
        Log.i(TAG, "onActivitiesUpdated");
        if (mView != null) {
            ((FeedFlowView)mView).updateFeeds(feeds);
        }

    }

    @Override
    public void onActivitiesDeleted(List<Feed> feeds) {
        Log.i(TAG, "onActivitiesDeleted");
        if (mView != null) {
            ((FeedFlowView)mView).removeFeeds(feeds);
        }
        // After removal, the first deleted feed whose type is in the listed set triggers one
        // refresh broadcast and the empty state. The break keeps a batch that holds several such
        // feeds from posting more than once; for example, deleting feeds of types 600, 641 and 642
        // posts a single refresh, triggered by 641.
        for (Feed feed : feeds) {
            int type = feed.getType();
            if (type == 640 ||
                type == 641 ||
                type == 642 ||
                type == 645 ||
                type == 646 ||
                type == 647 ||
                type == 606) {
                // Notify flow refresh event
                notifyFlowRefresh();
                if (mView != null) {
                    ((FeedFlowView)mView).showEmptyState();
                }
                break;
            }
        }
    }

    /**
     * Hides any progress indicator and shows the empty state once the flow itself is gone.
     */
    @Override
    public void onFlowDeleted() {
        Log.i(TAG, "onFlowDeleted");
        if (mView != null) {
            ((FeedFlowView)mView).hideProgress();
            ((FeedFlowView) mView).showEmptyState();
        }
    }

    public void onFlowError(int errCode, String msg) {

    }

    /**
     * Clears the empty state and posts bus event 193 carrying flowInfo, so bus subscribers receive
     * the updated flow.
     */
    @Override
    public void onFlowUpdated() {
        if (mView != null) {
            ((FeedFlowView)mView).hideEmptyState();
        }
        // Notify flow refresh event
        BusEvent event = new BusEvent(flowInfo, 193);
        EventBus.getInstance().post(event);
    }

    /**
     * Any change to the flow's references shows the empty state, the same reaction
     * onFlowTodoUpdated has.
     */
    @Override
    public void onReferencesAdded(List<ReferenceFileList> references) {
        if (mView != null) {
            ((FeedFlowView)mView).showEmptyState();
        }
    }

    @Override
    public void onReferencesUpdated(List<ReferenceFileList> references) {
        if (mView != null) {
            ((FeedFlowView)mView).showEmptyState();
        }
    }

    @Override
    public void onReferencesDeleted(List<ReferenceFileList> references) {
        if (mView != null) {
            ((FeedFlowView)mView).showEmptyState();
        }
    }

    @Override
    public void onFlowTodoUpdated() {
        Log.i(TAG, "onFlowTodoUpdated");
        if (mView != null) {
            ((FeedFlowView)mView).showEmptyState();
        }
    }

    /**
     * Runs when the binder subscription is current. It requests owner capabilities asynchronously
     * and, independently of that reply, retries the flow subscription if no earlier attempt has
     * succeeded.
     */
    @Override
    public void onBinderUpToDate() {
        accessInteractor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> response) {
                // Both keys are optional, and a missing key leaves the earlier value. The casts
                // expect a Boolean and a map of String to String in the reply.
                if (response.containsKey("has_board_owner_delegate")) {
                    hasBoardOwnerDelegate = (boolean) response.get("has_board_owner_delegate");
                }
                if (response.containsKey("tags")) {
                    tags = (Map<String, String>) response.get("tags");
                }
                // Scrolling waits for the capability reply, so it happens after the tags are
                // known.
                if (mView != null) {
                    ((FeedFlowView)mView).scrollToBottom();
                }
            }

            // A failed capability request leaves tags and hasBoardOwnerDelegate as they were.
            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
        Log.i(TAG, "onBinderUpToDate: mIsFlowValid={}", flowValid);
        // Subscribes to the flow again only when no subscription has succeeded yet.
        // onBinderLoaded, by contrast, always rebuilds it.
        if (!flowValid && flowInfo != null) {
            initFlowInteractor();
        }
    }

    /**
     * A new checklist triggers a fresh subscription to the checklists and to the first checklist's
     * tasks before the view restarts loading.
     */
    @Override
    public void onChecklistsAdded(List<Binder2> items) {
        attachDefaultTemplate();
        if (mView != null) {
            ((FeedFlowView)mView).onLoadStarted();
        }
    }

    /**
     * Every checklist and task change restarts loading in the view.
     */
    @Override
    public void onChecklistsUpdated(List<Binder2> items) {
        if (mView != null) {
            ((FeedFlowView)mView).onLoadStarted();
        }
    }

    @Override
    public void onChecklistsDeleted(List<Binder2> items) {
        if (mView != null) {
            ((FeedFlowView)mView).onLoadStarted();
        }
    }

    @Override
    public void onChecklistTasksAdded(List<Task> items) {
        if (mView != null) {
            ((FeedFlowView)mView).onLoadStarted();
        }
    }

    @Override
    public void onChecklistTasksUpdated(List<Task> items) {
        if (mView != null) {
            ((FeedFlowView)mView).onLoadStarted();
        }
    }

    @Override
    public void onChecklistTasksDeleted(List<Task> items) {
        if (mView != null) {
            ((FeedFlowView)mView).onLoadStarted();
        }
    }

    @Override
    public void onMembersAdded(List<Member> members) {
    }

    /**
     * Member updates can change access, so the writable state is refreshed; additions and removals
     * are ignored.
     */
    @Override
    public void onMembersUpdated(List<Member> members) {
        updateWritePermission();
    }

    @Override
    public void onMembersDeleted(List<Member> members) {
    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {

    }

    @Override
    public void onBinderAccessFailed(int errCode, String msg) {

    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

    }

    @Override
    public void onBinderThumbnailUpdated() {
    }

    @Override
    public void onBinderUpdated() {
    }

    /**
     * The view is told the binder was deleted; no interactor is released here.
     */
    @Override
    public void onBinderDeleted() {
        if (mView != null) {
            ((FeedFlowView)mView).showBinderDeleted();
        }
    }

    /**
     * Runs whether or not loading succeeded, because the flag is not read. It fetches member and
     * bot snapshots for the view, then rebuilds flowInfo and always recreates the flow interactor.
     */
    @Override
    public void onBinderLoaded(boolean success) {
        // get members snapshot
        if (accessInteractor != null) {
            accessInteractor.subscribeMembers(new Callbacks.Callback<List<Member>>() {

                @Override
                public void onError(int errorCode, String errorMsg) {

                }

                @Override
                public void onCompleted(List<Member> response) {
                    if (mView != null) {
                        ((FeedFlowView) mView).showMembers(response);
                    }
                }
            });
            // get bots snapshot
            accessInteractor.fetchBots(new Callbacks.Callback<List<Bot>>() {

                @Override
                public void onError(int errorCode, String errorMsg) {

                }

                @Override
                public void onCompleted(List<Bot> response) {
                    if (mView != null) {
                        ((FeedFlowView) mView).showBots(response);
                    }
                }
            });
        }
        // flowInfo is rebuilt on every load, with the binder's item id as the flow id and its
        // title as the object id, the same id attachView subscribed to. Without a binder, flowInfo
        // stays empty and initFlowInteractor does nothing.
        flowInfo = new Flow();
        if (binder != null) {
            flowInfo.setItemId(binder.getItemId());
            flowInfo.setObjectId(binder.getTitle());
        }
        initFlowInteractor();
    }

    /**
     * False until the access interactor exists; then whether the user may write to the binder.
     */
    public boolean canWriteFlow() {
        return (accessInteractor != null ? accessInteractor.canWrite() : false);
    }

    /**
     * Subscribes to the flow's checklists and then to the tasks of the first one returned; both
     * replies are otherwise ignored. A null or empty checklist list stops after the first step.
     */
    private void attachDefaultTemplate() {
        if (flowInteractor != null) {
            flowInteractor.subscribeChecklists(new Callbacks.Callback<List<Binder2>>() {
                @Override
                public void onError(int errorCode, String errorMsg) {

                }

                @Override
                public void onCompleted(List<Binder2> response) {
                    // flowInteractor is checked again because release may have nulled it before
                    // this reply arrived.
                    if (flowInteractor != null && response != null && !response.isEmpty()) {
                        flowInteractor.subscribeChecklistTasks(response.get(0), new Callbacks.Callback<List<Task>>() {
                            @Override
                            public void onError(int errorCode, String errorMsg) {

                            }

                            @Override
                            public void onCompleted(List<Task> response) {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Feed callbacks from the comment service are left unhandled here; the view's feed list
     * changes only through the onActivities callbacks.
     */
    @Override
    public void onFeedsAdded(List<Feed> feeds) {

    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {

    }

    @Override
    public void onFeedsDeleted(List<Feed> feeds) {

    }

    /**
     * Builds the voice feed that the next sendMediaMessage call sends; without a comment
     * interactor, pendingFile keeps its earlier value.
     */
    public void setPendingFilePath(String filePath) {
        if (commentInteractor != null) {
            pendingFile = commentInteractor.createVoiceMessageFeed(filePath);
        }
    }

    public void clearPendingFile() {
        pendingFile = null;
    }

    /**
     * Uses the same stripping as sendTextMessage, but unchanged text is sent with an empty string
     * as the original instead of null. Example: if no rule matches, update and originMessage stay
     * equal, so originMessage becomes "".
     */
    public void updateCommentOffline(Feed message, String update, List<String> mentionedUsers) {
        if (commentInteractor != null) {
            String originMessage = update;
            Map<String, String> rules = BbCodeUtils.getStripRules();
            for (Map.Entry<String, String> entry : rules.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                update = update.replaceAll(key, value);
            }
            if (update.equals(originMessage))
                originMessage = "";

            commentInteractor.updateTextMessage(message, update, originMessage, mentionedUsers, new Callbacks.Callback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Copy media from another binder and attach them to this flow
     *
     * @param binderID         The binderID of the source binder
     * @param feedMediaContent The image or file element
     */
    public void copyFiles(final String binderID, List<BinderFile> feedMediaContent) {
        // Files from this same binder need no copy and are attached directly. binderObject must
        // already exist, from setBinder or attachView.
        if (TextUtils.equals(binderID, binderObject.getObjectId())) {
            createReferences(feedMediaContent, null);
        } else {
            // For another binder, a temporary file service bound to the source binder copies the
            // files into this binder's user board with the feed flag set. The returned copies, not
            // the originals, are then attached, and the temporary service is cleared on both
            // outcomes.
            final SignatureService fileFolderInteractor = new FileFolderManager();

            Board2 dest = new Board2();
            dest.setObjectId(binderID);
            fileFolderInteractor.init(dest, null, null);

            fileFolderInteractor.copyFilesWithFeedFlag(feedMediaContent, binderObject.getUserBoard(), null, true, new Callbacks.Callback<List<BinderFile>>() {
                @Override
                public void onCompleted(List<BinderFile> response) {
                    if (fileFolderInteractor != null) {
                        fileFolderInteractor.clear();
                    }
                    if (response != null) {
                        createReferences(response, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (fileFolderInteractor != null) {
                        fileFolderInteractor.clear();
                    }
                }
            });
        }
    }

    /**
     * Each flag defaults to shown: it is false only when tags exist and hold the key with a value
     * other than "1". Example: {"Show_Add_File":"0"} gives false, and an empty map gives true.
     */
    public boolean shouldShowAddFile() {
        return tags == null || !tags.containsKey("Show_Add_File") || tags.get("Show_Add_File").equals("1");
    }

    /**
     * Same default-to-shown rule as shouldShowAddFile, for the Show_Todo key.
     */
    public boolean shouldShowTodo() {
        return tags == null || !tags.containsKey("Show_Todo") || tags.get("Show_Todo").equals("1");
    }

    /**
     * Same default-to-shown rule as shouldShowAddFile, for the Show_Share key.
     */
    public boolean shouldShowShare() {
        return tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1");
    }

    /**
     * Same default-to-allowed rule as shouldShowAddFile, for the Allow_CopyMove_AnotherBinder key.
     */
    public boolean shouldAllowCopyMoveToAnotherBinder() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * Handles the synchronous reply of a create call. Only a PENDING reply is used; any other
     * code, or a reply without an id, attaches nothing here.
     */
    protected void handleCreateFileResponse2(ApiResponse response) {
        if (response != null) {
            ApiResponse.ResponseCode code = response.getCode();

            if (code == ApiResponse.ResponseCode.PENDING) {
                BinderFile file = null;
                JsonWrapper data = response.getData();
                if (data != null) {
                    // parse file id
                    String id = null;
                    // The id arrives in one of two shapes: a list whose first entry holds item_id,
                    // or a plain file_id string that is read when the list is missing or empty.
                    // Example: {"file_id":[{"item_id":"F1"}]} gives F1, and {"file_id":"F2"} gives
                    // F2.
                    List<JsonWrapper> dataIds = data.getList("file_id");
                    if (dataIds == null || dataIds.isEmpty()) {
                        id = data.getString("file_id");
                    } else {
                        JsonWrapper dataFileId = dataIds.get(0);
                        if (dataFileId != null) {
                            id = dataFileId.getString("item_id");
                        }
                    }
                    Log.d(TAG, "handleCreateFileResponse(), id={}", id);
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(id)) {
                        // The new file is tied to this binder by its object id and attached to the
                        // flow at once.
                        file = new BinderFile();
                        file.setItemId(id);
                        file.setObjectId(binderObject.getObjectId());
                    }

                }
                if (file != null) {
                    createReferences(Arrays.asList(file), null);
                }
            }
        }
    }

    /**
     * Create an image feed for each of the given images
     *
     * @param selectedImages The list of images
     */
    public void createImagesWithGroup(List<ImageSizeUtils.PhotoInfo> selectedImages) {
        // A null list is only logged and an empty one does nothing; otherwise each image gets its
        // own create call.
        if (selectedImages == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
        } else {
            if (selectedImages.size() > 0) {
                for (ImageSizeUtils.PhotoInfo photo : selectedImages) {
                    createImageFile(photo);
                }
            }
        }
    }

    /**
     * Create a single feed with image
     *
     * @param photo The image info
     */
    public void createImageFile(ImageSizeUtils.PhotoInfo photo) {
        // Photos without a path are skipped.
        if (FeedUtils.isEmpty(photo.path)) {
            return;
        }
        if (fileImportInteractor != null) {
            ApiResponse response = null;
            // When needsOriginal requires the original, useOriginal is switched on in the caller's
            // PhotoInfo; the original path is passed only when useOriginal is set, otherwise null.
            if (KeyboardUtils.needsOriginal(photo.originalPath)) {
                photo.useOriginal = true;
            }
            response = fileImportInteractor.createImageFile(null, photo.path, null, photo.width, photo.height, photo.orientation, photo.useOriginal ? photo.originalPath : null, true, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile response) {
                    Log.i(TAG, "createImageFile onCompleted()");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (mView != null) {
                        ((FeedFlowView) mView).showError(errorCode, errorMessage);
                    }
                }

            });

            // Checks the synchronous reply from createImageFile. A pending reply with a file id is
            // attached to the flow at once.
            handleCreateFileResponse2(response);
        }
    }

    /**
     * Creates one video file in the binder from the processed info; a null info is logged, and an
     * empty path returns silently.
     */
    public void createVideo2(ImageSizeUtils.ProcessDataInfo info) {
        if (info == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }
        if (TextUtils.isEmpty(info.path) || FeedUtils.isEmpty(info.path)) {
            return;
        }

        List<String> videoFilePath = Arrays.asList(info.path);
        // An oversize video only shows an alert. The import still goes ahead, and either callback
        // dismisses the alert.
        if (FileUtils.exceedsSizeLimit(videoFilePath)) {
            if (mView != null) {
                ((FeedFlowView) mView).showImportingAlert();
            }
        }
        File videoFile = new File(info.path);
        // Nothing is created unless the file exists on disk and the file interactor is set.
        if (videoFile.exists() && fileImportInteractor != null) {
            ApiResponse response = null;
            // The absolute path, thumbnail and duration go with the request, and the reply is
            // parsed like those of the other create calls.
            response = fileImportInteractor.createVideoFile(null, videoFile.getAbsolutePath(), null, info.width, info.height, info.orientation, info.thumbnailPath, info.duration, true, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile response) {
                    Log.i(TAG, "createVideoFile onCompleted()");
                    if (mView != null) {
                        ((FeedFlowView) mView).dismissImportingAlert();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createVideoFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (mView != null) {
                        ((FeedFlowView) mView).dismissImportingAlert();
                    }
                    if (mView != null) {
                        ((FeedFlowView) mView).showError(errorCode, errorMessage);
                    }
                }
            });

            handleCreateFileResponse2(response);
        }
    }

    /**
     * Create a single message feed with Location information
     *
     * @param locationInfo The location map image info
     * @param message      The default name
     */
    public void createLocationFile(ImageSizeUtils.PhotoInfo locationInfo, String message) {
        // message is passed as the file name, and sourcePath takes the place that createImageFile
        // uses for the original path.
        if (fileImportInteractor != null) {
            ApiResponse response = null;
            response = fileImportInteractor.createImageFile(null, locationInfo.path, message, locationInfo.width, locationInfo.height, locationInfo.orientation, locationInfo.sourcePath, true, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile response) {
                    Log.i(TAG, "createLocationFile onCompleted()");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });

            handleCreateFileResponse2(response);
        }
    }

    /**
     * Method to insert a whiteboard file
     *
     * @param width    the width of the whiteboard
     * @param height   the height of the whiteboard
     * @param fileName the file name of the file
     */
    public void createWhiteboardFile(int width, int height, String fileName) {
        // There is no synchronous reply to parse; from the success callback, the created file is
        // opened in the view and then attached to the flow.
        if (fileImportInteractor != null) {
            fileImportInteractor.createWhiteboardFile(null, width, height, fileName, true, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile file) {
                    if (mView != null) {
                        ((FeedFlowView) mView).openFile(file);
                    }
                    if (file != null) {
                        createReferences(Arrays.asList(file), null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Method to insert a web file
     *
     * @param path          the path of the file
     * @param fileName      the file name
     * @param width         the width of the web page
     * @param height        the height of the web page
     * @param thumbnailPath the file path of the thumbnail
     */
    public void createWebFile(String path, String fileName, int width, int height, String thumbnailPath) {
        if (fileImportInteractor != null) {
            // Like the whiteboard case, the file is attached only from the success callback, and a
            // null file attaches nothing.
            fileImportInteractor.createWebFile(null, path, fileName, width, height, thumbnailPath, true, new Callbacks.Callback<BinderFile>() {
                @Override
                public void onCompleted(BinderFile file) {
                    if (file != null) {
                        createReferences(Arrays.asList(file), null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Method to insert an URL as a file
     *
     * @param url     the url to insert
     * @param message the default name
     */
    public void createUrlFile2(final String url, final String message) {
        // Returns early without a file interactor or with an empty URL; both cases are only
        // logged.
        if (fileImportInteractor == null) {
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        ApiResponse response = null;
        // The URL becomes a binder file; the reply, not the callback, drives the attachment
        // through handleCreateFileResponse2.
        response = fileImportInteractor.createUrlFile(null, url, message, true, new Callbacks.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile response) {
                Log.i(TAG, "createUrlFile onCompleted()");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });

        handleCreateFileResponse2(response);
    }

    /**
     * Null arguments return before any progress is shown.
     */
    public void importDesktopFiles(Device desktopAgent, FileEntry currentFileEntry) {
        if (desktopAgent == null || currentFileEntry == null) {
            return;
        }
        if (mView != null) {
            ((FeedFlowView)mView).showImportProgress();
        }
        // A new importer is made on each call, bound to the current user. It imports into this
        // binder's user board and is released in either callback after the progress is hidden.
        BinderService profileInteractor = MyProfileInteractorImpl.getInstance();
        final Contact userObject = profileInteractor.getCurrentUser();
        final DesktopFileImporter interactor = new DesktopFileImporterImpl();
        interactor.init(userObject, null);
        if (binderObject != null && interactor != null) {
            interactor.importFiles(desktopAgent, currentFileEntry,
                    binderObject.getUserBoard().getItemId(),
                    new Callbacks.Callback<Void>() {
                        @Override
                        public void onError(int errorCode, String errMsg) {
                            Log.e(TAG, "import desktop files failed and error code is " + errorCode + ", error message is " + errMsg);
                            if (mView != null) {
                                ((FeedFlowView) mView).hideImportProgress();
                            }
                            if (mView != null) {
                                ((FeedFlowView) mView).showError(errorCode, errMsg);
                            }
                            if (interactor != null) {
                                interactor.release();
                            }
                        }

                        @Override
                        public void onCompleted(Void t) {
                            Log.i(TAG, "import desktop files - import files successfully!");
                            if (mView != null) {
                                ((FeedFlowView) mView).hideImportProgress();
                            }
                            if (interactor != null) {
                                interactor.release();
                            }
                        }
                    });
        }
    }

    /**
     * Method to upload multiple files
     *
     * @param folder the folder to hold the files
     * @param path   the path of the files
     */
    public void uploadFiles(Folder2 folder, List<String> path) {
        // A null or empty list is only logged.
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }

        if (!FeedUtils.isEmpty(path)) {
            // One alert covers the whole batch and every upload's callback dismisses it, so the
            // first upload to finish removes it.
            if (FileUtils.exceedsSizeLimit(path)) {
                if(mView != null){
                    ((FeedFlowView) mView).showImportingAlert();
                }
            }
            // Each path is uploaded on its own, with no combined result.
            for (String p : path) {
                uploadFile(folder, p);
            }
        }
    }

    /**
     * Method to upload a file to a folder and attach to binder
     *
     * @param folder the folder to hold the file
     * @param path   the path of the file to upload
     */
    public void uploadFile(Folder2 folder, String path) {
        // Requires the flow interactor, so nothing is uploaded before the flow subscription is set
        // up. The file name is the last path segment: "/sdcard/docs/a.pdf" gives "a.pdf".
        if (flowInteractor != null) {
            File file = new File(path);
            flowInteractor.uploadResourceFile(folder, path, file.getName(), new Callbacks.Callback<Reference>() {
                @Override
                public void onCompleted(Reference response) {
                    if (mView != null) {
                        ((FeedFlowView) mView).dismissImportingAlert();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (mView != null) {
                        ((FeedFlowView) mView).dismissImportingAlert();
                    }
                    if (mView != null) {
                        ((FeedFlowView) mView).showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Attaches existing binder files and optional pages to the flow, and most file creation paths
     * end here. Without a flow interactor the files stay in the binder but are not attached.
     */
    protected void createReferences(List<BinderFile> feedMediaContent, List<Page> pageList) {
        if (flowInteractor != null) {
            flowInteractor.createReferences(feedMediaContent, pageList, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createReferences onError(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Whether the user may write to the binder is passed to the view's setWritable. This runs on
     * every member update.
     */
    private void updateWritePermission() {
        // accessInteractor is not null-checked; member callbacks reach this method only from the
        // access interactor, which exists by then.
        boolean canWrite = accessInteractor.canWrite();
        if (mView != null) {
            ((FeedFlowView)mView).setWritable(canWrite);
        }
    }

    /**
     * Unlike most other actions there is no null check, so this may only be called once the flow
     * interactor exists; progress is hidden on both outcomes.
     */
    public void deleteFlowAttachment(ReferenceFileList reference) {
        showProgress();
        flowInteractor.deleteReference(reference, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteFlowAttachment errorCode = {}, message = {}", errorCode, errorMessage);
                hideProgress();
            }
        });
    }

    /**
     * Tears down any earlier flow interactor before binding a new one. Its listeners would
     * otherwise stay bound alongside the new ones. flowInfo must already be set, as in
     * onBinderLoaded, because bind and subscribeFlow work on it.
     */
    private void initFlowInteractor() {
        // Without a binder no flow interactor is ever created, and all flow actions stay inactive.
        if (binder != null) {
            if (flowInteractor != null) {
                flowInteractor.clear();
                flowInteractor = null;
            }
            flowInteractor = createFlowInteractor();

            // The presenter is passed for each of the four document listener roles it implements.
            flowInteractor.bind(flowInfo, this, this, this, this);
            flowInteractor.subscribeFlow(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "initFlowInteractor: success");
                    // Marking the flow valid stops onBinderUpToDate from subscribing again.
                    flowValid = true;
                    // baseObject is replaced by the flow's own base object through an unchecked
                    // cast to K, overriding any value from setBaseObject.
                    baseObject = (K) flowInfo.getBaseObject();

                    // Activities, the checklist subscription and the flow display start only after
                    // subscribeFlow succeeds.
                    flowInteractor.subscribeActivities(new Callbacks.Callback<List<Feed>>() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }

                        @Override
                        public void onCompleted(List<Feed> response) {
                            // The initial activity list from the subscription is shown in the
                            // view.
                            if (mView != null) {
                                ((FeedFlowView)mView).showFeeds(response);
                            }
                        }
                    });
                    attachDefaultTemplate();

                    if (mView != null) {
                        ((FeedFlowView)mView).showFlow(flowInfo);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "initFlowInteractor: errorCode={}, message={}", errorCode, errorMsg);
                    // Leaves flowValid false, so the next onBinderUpToDate tries again.
                    flowValid = false;
                }
            });
            // References are subscribed right after subscribeFlow is issued, without waiting for
            // its reply; their changes arrive through the onReferences callbacks.
            flowInteractor.subscribeReferences(null);
        }
    }

    /**
     * The method to set base object
     *
     * @param baseObject The Base Object
     */
    public void setBaseObject(K baseObject) {
        // Used for messages until a successful flow subscription replaces it.
        this.baseObject = baseObject;
    }

    /**
     * Method to create a todo
     *
     * @param name           todo name
     * @param mentionedUsers ids of the target users
     */
    public void createTodo(String name, List<String> mentionedUsers) {
        if (flowInteractor != null) {
            flowInteractor.makeTodo(true, name, mentionedUsers, null);
        }
    }

    public void deleteTodo() {
        if (flowInteractor != null) {
            // The same call with false and the flow's object id; flowInfo is always set whenever
            // flowInteractor is.
            flowInteractor.makeTodo(false, flowInfo.getObjectId(), null, null);
        }
    }

    public void updateTodo(String name, List<String> mentionedUsers) {
        if (flowInteractor != null) {
            flowInteractor.updateFlow(name, mentionedUsers, flowInfo.getNote(), flowInfo.isMarked(), null);
        }
    }

    public void updateTodoDescription(String des) {
        if (flowInteractor != null) {
            // Keeps the current name and flag and passes no mentions.
            flowInteractor.updateFlow(flowInfo.getName(), null, des, flowInfo.isMarked(), null);
        }
    }

    public void completeTodo(boolean complete) {
        Log.i(TAG, "completeTodo: isCompleted={}", complete);
        if (flowInteractor != null) {
            // Only the completed state is sent.
            flowInteractor.setCompleted(complete, null);
        }
    }

    public void flagTodo(boolean isFlag) {
        Log.i(TAG, "flagTodo: isFlag={}", isFlag);
        if (flowInteractor != null) {
            // Keeps the current name and note, passes no mentions and sets the flag.
            flowInteractor.updateFlow(flowInfo.getName(), null, flowInfo.getNote(), isFlag, null);
        }
    }

    public void assignTodo(Contact newAssignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", newAssignee, baseObject);
        if (flowInteractor != null) {
            // Reassigns the flow to the given contact; baseObject appears only in the log.
            flowInteractor.assignTo(newAssignee, null);
        }
    }

    public void setRemindMe(long timestamp) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", timestamp);
        if (flowInteractor != null) {
            // The timestamp is passed on unchanged, in milliseconds as the log label states.
            flowInteractor.setReminderMe(timestamp, null);
        }
    }

    public void notifyFlowShown() {
        // Posts bus event 194 with no payload.
        BusEvent event = new BusEvent(194);
        EventBus.getInstance().post(event);
    }

    /**
     * True when either the self board user or the self member is an owner delegate or has view
     * access; false when binderObject or both of those are missing.
     */
    public boolean canManageBinder() {
        return binderObject != null &&
                ((binderObject.getSelfBoardUser() != null &&
                        (binderObject.getSelfBoardUser().isOwnerDelegate() || binderObject.getSelfBoardUser().isViewAccess())) ||
                        (binderObject.getSelfMember() != null &&
                                (binderObject.getSelfMember().isOwnerDelegate() || binderObject.getSelfMember().isViewAccess())));
    }

    /**
     * False until an owner capability reply carries the key.
     */
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Posts bus event 197 with no payload; called from onActivitiesDeleted.
     */
    private void notifyFlowRefresh() {
        BusEvent event = new BusEvent(197);
        EventBus.getInstance().post(event);
    }

}
