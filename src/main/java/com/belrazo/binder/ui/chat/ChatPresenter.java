/*
 * Drives a chat conversation screen: it turns binder, feed, file, signature and transaction data
 * from the model services into calls on a FeedListView, and turns user actions from that view into
 * service requests. loadBinder must run first, since it creates the feed, binder and file services
 * and the Board2 that carries the board id. attachView then registers this presenter as listener
 * and starts the binder subscription, and onBinderLoaded fans out the feed, member, privilege,
 * bot, signature-file and transaction subscriptions. Copy and share actions only remember their
 * items in fields, and a later bus event received in onSubscribeEvent names the target and
 * consumes them. Several one-off operations build a short-lived service and release or clear it in
 * the request callback, while release tears down the long-lived services and unregisters from the
 * event bus.
 */
package com.belrazo.binder.ui.chat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderContentService;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.FileCreationRepository;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.bbcode.BbCodeUtils;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.page.util.PageFileUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ReferenceUtils;
import com.belrazo.binder.ui.util.ShareHelper;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.ErrorHandler;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jsoup.helper.StringUtil;
import org.parceler.Parcels;

/**
 * Implements the feed, signature-file, binder-change and member listener interfaces so the model
 * services can call back into it, and the FeedDataProvider, FeedView and ItemListProvider
 * interfaces through which the view calls in. The view field inherited from BasePresenter2 is cast
 * to FeedListView wherever a view method is called, and every such call sits behind a null check,
 * so a callback that arrives with no view attached skips the view update.
 */
public class ChatPresenter extends BasePresenter2<BaseView, Board> implements FeedService.FeedListener,
        SignatureService.SignatureFileListener, BinderService3.BinderChangeListener,
        BinderService3.MemberListener, FeedDataProvider, FeedView, ItemListProvider {
    private static final String TAG = ChatPresenter.class.getSimpleName();
    /**
     * Created in loadBinder and set to null in release; most methods check it for null first, so
     * their calls do nothing once it is gone.
     */
    private FeedService feedsInteractor;
    /**
     * Created in loadBinder; attachView makes this presenter its change and transaction listener
     * and starts the subscription, and release sets it to null.
     */
    private BinderService3 binderInteractor;
    /**
     * Created in loadBinder and scoped to binderInfo in attachView; it reports signature-file
     * changes here and also performs the file copy of event 124.
     */
    private SignatureService fileInteractor;
    /**
     * The Board handed to loadBinder; its board id seeds binderInfo, the chat controller lookup
     * and the download URLs, and isSameBinder compares copy targets against it.
     */
    private Board binder;
    /**
     * A Board2 holding the board id, built in loadBinder and shared with the feed service, the
     * file service and the short-lived file and URL-file services; owner, self user, access type
     * and pending counts are read from it.
     */
    private Board2 binderInfo;
    /**
     * Set by the signature-file and transaction subscriptions started in onBinderLoaded; the
     * incremental add, update and delete callbacks edit these lists in place, and each change
     * recounts the matching badge.
     */
    private List<SignatureFile> signatureFiles;
    private List<Transaction> transactions;
    /**
     * Looked up by board id in attachView; while it is null or lacks the relevant listener,
     * handleAddFiles, handleShareUrls and isHandled return false and handleChatDeleted falls back
     * to the timeline.
     */
    private ChatControllerImpl chatController;
    /**
     * Privilege sets filled by fetchPrivileges, or replaced by fixed masks when that request
     * fails; getMemberPrivileges picks one by access type and returns null while the chosen one is
     * unset.
     */
    private MemberPrivileges ownerPrivileges;
    private MemberPrivileges editorPrivileges;
    private MemberPrivileges viewerPrivileges;
    /**
     * Set from the has_board_owner_delegate key of the owner capabilities fetched in
     * onBinderLoaded.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Capability tags from the same response; while this is null, or lacks a key, the matching
     * can* check returns true.
     */
    private Map<String, String> tags;

    private TodoItem2 forwardTodo = null; //Remember the todo to be forwarded.
    /**
     * Feed remembered by copyFeedResource until event 119 names the target binder; it is cleared
     * after the copy ends, on a missing target, or on release.
     */
    private Feed copiedFeed = null;
    /**
     * Resource and file whose public link is being shared, remembered by shareResource and
     * shareFilePages so that event 112 can email the link; each is cleared when that email request
     * ends or on release.
     */
    private Resource publicViewResource = null;
    private BinderFile publicViewFile = null;
    /**
     * Pages and files remembered by copyPages and copyFiles until event 118 or 124 names the
     * target binder; cleared in the same way as the copied feed.
     */
    private List<Page> copiedPages = null;
    private List<BinderFile> copiedFiles = null;
    /**
     * Written from the loadElements callback and read by listItems, so the holder is shared
     * across those two points.
     */
    private AtomicReference<List<SvgTag>> elements = new AtomicReference<>();

    /**
     * Narrows the generic view to FeedListView and runs the chat-specific attach; a view of any
     * other type fails the cast with ClassCastException.
     */
    @Override
    public void attachView(BaseView view) {
        attachView((FeedListView) view);
    }

    /**
     * Entry point from the base presenter; it only runs loadBinder, which must happen before
     * attachView because attachView uses the services and binderInfo created there.
     */
    @Override
    public void initialize(Board data) {
        loadBinder(data);
    }

    /**
     * Package-private factory for the feed service that loadBinder calls, so a subclass in the
     * same package can supply another implementation; the next two methods do the same for the
     * binder and file services.
     */
    FeedService createFeedsInteractor() {
        return new FeedServiceImpl();
    }

    BinderService3 createBinderInteractor() {
        return new BinderManager();
    }

    SignatureService createFileInteractor() {
        return new FileFolderManager();
    }

    /**
     * Registers for bus events before anything else, then builds binderInfo and initialises the
     * feed service with it and this presenter as feed listener, and only then creates the binder
     * and file services that attachView needs.
     */
    public void loadBinder(Board data) {
        EventBus.getInstance().register(this);
        this.binder = data;
        this.feedsInteractor = createFeedsInteractor();
        binderInfo = new Board2();
        // Only the object id is copied from the Board into binderInfo.
        binderInfo.setObjectId(binder.getBoardId());
        this.feedsInteractor.init(binderInfo, this);
        this.binderInteractor = createBinderInteractor();
        this.fileInteractor = createFileInteractor();
    }

    /**
     * Only remembers the feed; the copy itself runs when event 119 arrives with the target binder.
     */
    @Override
    public void copyFeedResource(Feed feed) {
        this.copiedFeed = feed;
    }

    /**
     * Only remembers the files; event 124 performs the copy.
     */
    @Override
    public void copyFiles(List<BinderFile> files) {
        this.copiedFiles = files;
    }

    /**
     * Only remembers the pages; event 118 performs the copy.
     */
    @Override
    public void copyPages(List<Page> pages) {
        this.copiedPages = pages;
    }

    /**
     * Hands new feeds to the view and recomputes the pending-invites badge; with no view attached
     * neither happens, though the loop below still runs.
     */
    @Override
    public void onFeedsAdded(List<Feed> feeds) {
        Log.d(TAG, "onBinderFeedsCreated()");

        if (view != null) {
            ((FeedListView) view).addFeeds(feeds);
            updateUnreadCount();
        }

        // After the first actor who is not myself, showLoading is called once and the loop stops.
        // A null or empty list skips the call.
        if (feeds != null && feeds.size() > 0) {
            for (Feed feed : feeds) {
                if (feed.isActorMyself()) {
                    continue;
                }
                showLoading();
                break;
            }
        }
    }

    /**
     * Forwards updated feeds to the view and recomputes the pending-invites badge, as on add.
     */
    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        Log.d(TAG, "onBinderFeedsUpdated()");

        if (view != null) {
            ((FeedListView) view).updateFeeds(feeds);
            updateUnreadCount();
        }
    }

    /**
     * Deleted feeds only leave the view; the badge is not recomputed here.
     */
    @Override
    public void onFeedsDeleted(List<Feed> feeds) {
        Log.d(TAG, "onBinderFeedsDeleted()");

        if (view != null) {
            ((FeedListView) view).removeFeeds(feeds);
        }
    }

    /**
     * Calls the base release first, then cleans up and nulls each long-lived service so later
     * calls see null and skip their work, drops the remembered copy and share items and the cached
     * element list, and finally unregisters from the bus. Because the share fields are cleared, an
     * email event 112 handled afterwards sends nothing.
     */
    @Override
    public void release() {
        super.release();

        if (feedsInteractor != null) {
            feedsInteractor.cleanup();
            feedsInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.release();
            binderInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.clear();
            fileInteractor = null;
        }
        copiedFeed = null;
        copiedPages = null;
        copiedFiles = null;
        publicViewResource = null;
        publicViewFile = null;
        elements.set(null);

        EventBus.getInstance().unregister(this);
    }

    /**
     * Progress is shown here and hidden again in onBinderLoaded. The listeners and file callbacks are
     * added before subscribeBinder, so they are already in place when the subscription starts.
     */
    public void attachView(FeedListView view) {
        super.attachView(view);

        showProgress();
        binderInteractor.setBinderChangeListener(this);
        binderInteractor.setTransactionCallback(this);
        // Scopes the file service to binderInfo with this presenter as its signature-file
        // listener.
        fileInteractor.init(binderInfo, null, this);

        /* Start to subscribe the binder */
        binderInteractor.subscribeBinder(binder, null);
        // The controller is looked up after the subscription starts and may be null; every hook
        // that uses it checks it first.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBoardId(), "ChatController");
    }

    /**
     * Builds the one-line system text for a feed from its type code, using FeedHelper for the
     * actor's title and the affected users and string resources for the wording. Unmatched types
     * give an empty string, but type 200 or 201 with a subtype other than 6 leaves info null, so
     * the caller receives null.
     */
    @Override
    public String getFeedText(Feed feed) {
        String info = null;
        String actorName = FeedHelper.getFeedTitle(feed);
        int type = feed.getType();
        if (type == 200 || type == 201) {
            int subType = FeedHelper.getFeedSubtype(feed);
            // Only subtype 6 gets text: with a resource name it is inserted into
            // failed_to_generate_preview_pages, and without one the generic branded string is
            // used.
            if (subType == 6) {
                Resource res = feed.getResource();
                if (res != null && !TextUtils.isEmpty(res.getName())) {
                    info = BinderAppDelegate.getFormattedString(
                            R.string.failed_to_generate_preview_pages, res.getName());
                } else {
                    info = BinderAppDelegate.getBrandedString(
                            R.string.failed_to_generate_preview_page_for_this_file);
                }
            }
        } else if (type == 500) {
            Member actorUser = feed.getActor();
            Member effectUser = feed.getFirstEffectedUser();
            // The invite wording needs an actor and a first affected user with different user ids;
            // otherwise, including an actor acting on itself, the feed reads as the actor having
            // joined. A first affected user of member type 100 selects Msg_Add_Bot with one name,
            // while others get all affected full names joined by ", ", so users Ann and Bo give
            // "Ann, Bo".
            if (actorUser != null && effectUser != null
                    && !org.apache.commons.lang3.StringUtils.equals(actorUser.getUserId(), effectUser.getUserId())) {
                if (effectUser.getType() == 100) {
                    info = BinderAppDelegate.getFormattedString(R.string.Msg_Add_Bot, actorName,
                            FeedHelper.getEffectUserName(feed));
                } else {
                    String effectName = org.apache.commons.lang3.StringUtils.join(FeedHelper.getEffectUserFullNames(feed), ", ");
                    info = BinderAppDelegate.getFormattedString(
                            R.string.Msg_Invite_Binder_Member, actorName, effectName);
                }
            } else {
                info = BinderAppDelegate.getFormattedString(R.string.joined, actorName);
            }
        } else if (type == 501) {
            info = BinderAppDelegate.getFormattedString(R.string.Msg_Leave_Binder, actorName,
                    BinderUtils.getChatDisplayTitle(binder));
        } else if (type == 502) {
            // All affected full names are joined with ", "; when that yields an empty string, the
            // branded Member string is used instead, unless the first affected user has member
            // type 100, which selects the bot wording.
            String name = org.apache.commons.lang3.StringUtils.join(FeedHelper.getEffectUserFullNames(feed), ", ");
            Member member = feed.getFirstEffectedUser();
            if (member != null && member.getType() == 100) {
                info = BinderAppDelegate.getFormattedString(R.string.Msg_Add_Bot, actorName, name);
            } else {
                if (TextUtils.isEmpty(name)) {
                    name = BinderAppDelegate.getBrandedString(R.string.Member);
                }
                info = BinderAppDelegate.getFormattedString(
                        R.string.Msg_Invite_Binder_Member, actorName, name);
            }
        } else if (type == 503) {
            info = BinderAppDelegate.getFormattedString(R.string.declined_to_join, actorName);
        } else if (type == 504 || type == 505) {
            // Both type codes share the removal wording; member type 100 of the first affected
            // user picks the bot variant.
            Member member = feed.getFirstEffectedUser();
            if (member != null && member.getType() == 100) {
                info = BinderAppDelegate.getFormattedString(
                        R.string.feed_relationship_remove_bot, actorName,
                        FeedHelper.getEffectUserName(feed));
            } else {
                info = BinderAppDelegate.getFormattedString(
                        R.string.feed_relationship_remove, actorName,
                        FeedHelper.getEffectUserName(feed));
            }
        } else if (type == 506) {
            // Checks run in order: full control first, then edit access, where the owner-delegate
            // flag chooses between the delegate and editor strings; any other user, or no affected
            // user, gets the generic x_changed_role string.
            Member effectuser = feed.getFirstEffectedUser();
            if (effectuser != null) {
                if (effectuser.isFullControl()) {
                    info = BinderAppDelegate.getFormattedString(
                            R.string.x_changed_role_to_viewer, actorName,
                            FeedHelper.getEffectUserName(feed));
                } else if (effectuser.isEditAccess()) {
                    info = BinderAppDelegate.getFormattedString(
                            effectuser.isOwnerDelegate() ? R.string.x_changed_role_to_delegate
                                    : R.string.x_changed_role_to_editor,
                            actorName, FeedHelper.getEffectUserName(feed));
                } else {
                    info = BinderAppDelegate.getFormattedString(R.string.x_changed_role,
                            actorName, FeedHelper.getEffectUserName(feed));
                }
            } else {
                info = BinderAppDelegate.getFormattedString(R.string.x_changed_role, actorName,
                        FeedHelper.getEffectUserName(feed));
            }
        } else if (type == 250) {
            // File names are joined with " , ", so files a.pdf and b.png give "a.pdf , b.png".
            List<BinderFile> files = feed.getFiles();
            List<String> names = new ArrayList<>();
            for (BinderFile file : files) {
                names.add(file.getFileName());
            }
            String name = StringUtil.join(names, " , ");
            info = BinderAppDelegate.getFormattedString(R.string.feed_pages_delete, actorName, name);
        } else if (type == 101) {
            info = BinderAppDelegate.getFormattedString(R.string.renamed_this_binder_to, actorName);
        } else if (type == 100) {
            info = BinderAppDelegate.getFormattedString(R.string.Msg_Create_Binder, actorName);
        } else if (type == 240) {
            // More than one page formats the count, so 3 pages give viewed_pages with 3; one or
            // zero pages use viewed_a_page, which takes no actor name.
            if (feed.getPagesCount() > 1) {
                info = BinderAppDelegate.getFormattedString(R.string.viewed_pages, feed.getPagesCount());
            } else {
                info = BinderAppDelegate.getBrandedString(R.string.viewed_a_page);
            }
        } else if (type == 700) {
            String foldername = feed.getFolderName();
            info = BinderAppDelegate.getFormattedString(R.string.created_a_folder_, actorName,
                    foldername);
        } else if (type == 701) {
            String folderName = feed.getFolderName();
            info = BinderAppDelegate.getFormattedString(R.string.renamed_a_folder_to, actorName,
                    folderName);
        } else if (type == 703) {
            String folderName = feed.getFolderName();
            // This string is formatted with the folder name only, without the actor.
            info = BinderAppDelegate.getFormattedString(R.string.deleted_a_folder_, folderName);
        } else if (type == 270) {
            // This type uses the raw file name, while the next uses getFileName and falls back to
            // moved_a_file when that is empty.
            String fileName = feed.getRawFileName();
            info = BinderAppDelegate.getFormattedString(R.string.renamed_a_file_, actorName, fileName);
        } else if (type == 272) {
            String fileName = feed.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                info = BinderAppDelegate.getFormattedString(R.string.moved_a_file_, fileName);
            } else {
                info = BinderAppDelegate.getBrandedString(R.string.moved_a_file);
            }
        } else if (type == 1110) {
            // The affected users' full names, the delegate's display name or "" when there is
            // none, and the chat title fill the string chosen by status: 10 gives the
            // waiting-approval text without the delegate, 20 approved and 30 rejected, and any
            // other status yields "". For example status 20 with no delegate formats
            // FR_remove_approved with an empty delegate name.
            String effectorName = org.apache.commons.lang3.StringUtils.join(FeedHelper.getEffectUserFullNames(feed), ", ");
            Member delegate = feed.getDelegate();
            String delegateName = null;
            if (delegate != null) {
                delegateName = NameUtils.getDisplayName(delegate);
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(delegateName)) {
                delegateName = "";
            }
            int status = feed.getStatus();
            switch (status) {
                case 10:
                    info = BinderAppDelegate.getFormattedString(
                            R.string.FR_remove_waiting_approval, actorName, effectorName,
                            BinderUtils.getChatDisplayTitle(binder));
                    break;
                case 20:
                    info = BinderAppDelegate.getFormattedString(R.string.FR_remove_approved,
                            actorName, effectorName, BinderUtils.getChatDisplayTitle(binder), delegateName);
                    break;
                case 30:
                    info = BinderAppDelegate.getFormattedString(
                            R.string.FR_remove_rejected, actorName, effectorName,
                            BinderUtils.getChatDisplayTitle(binder), delegateName);
                    break;
                default:
                    info = "";
                    break;
            }
        } else if (type == 1100) {
            // Same status mapping as the previous type, using the FR_invite strings.
            String effectorName = org.apache.commons.lang3.StringUtils.join(FeedHelper.getEffectUserFullNames(feed), ", ");
            Member delegate = feed.getDelegate();
            String delegateName = null;
            if (delegate != null) {
                delegateName = NameUtils.getDisplayName(delegate);
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(delegateName)) {
                delegateName = "";
            }
            int status = feed.getStatus();
            switch (status) {
                case 10:
                    info = BinderAppDelegate.getFormattedString(
                            R.string.FR_invite_waiting_approval, actorName, effectorName,
                            BinderUtils.getChatDisplayTitle(binder));
                    break;
                case 20:
                    info = BinderAppDelegate.getFormattedString(R.string.FR_invite_approved,
                            actorName, effectorName, BinderUtils.getChatDisplayTitle(binder), delegateName);
                    break;
                case 30:
                    info = BinderAppDelegate.getFormattedString(
                            R.string.FR_invite_rejected, actorName, effectorName,
                            BinderUtils.getChatDisplayTitle(binder), delegateName);
                    break;
                default:
                    info = "";
                    break;
            }
        } else if (type == 1210) {
            // The view-token actor, not the feed actor, decides between bot and integration
            // wording; member type 100 selects the bot strings, here and in the next type.
            Member member = feed.getViewTokenActor();
            if (member != null && member.getType() == 100) {
                info = BinderAppDelegate.getFormattedString(R.string.feed_bot_create, actorName);
            } else {
                info = BinderAppDelegate.getFormattedString(R.string.feed_integration_create,
                        actorName);
            }
        } else if (type == 1211) {
            Member member = feed.getViewTokenActor();
            if (member != null && member.getType() == 100) {
                info = BinderAppDelegate.getFormattedString(R.string.feed_bot_delete, actorName);
            } else {
                info = BinderAppDelegate.getFormattedString(R.string.feed_integration_delete,
                        actorName);
            }
        } else if (type == 701) {
            String folderName = feed.getFolderName();
            info = BinderAppDelegate.getFormattedString(R.string.renamed_a_folder_to, actorName,
                    folderName);
        } else if (type == 703) {
            String folderName = feed.getFolderName();
            info = BinderAppDelegate.getFormattedString(R.string.deleted_a_folder_, actorName,
                    folderName);
        } else if (type == 1201) {
            // This type takes the name from PageFileUtils.getSignatureFileName, while the next
            // reads feed.getSignatureName directly.
            String fileName = PageFileUtils.getSignatureFileName(feed);
            info = BinderAppDelegate.getFormattedString(R.string.deleted, actorName, fileName);
        } else if (type == 1202) {
            String fileName = feed.getSignatureName();
            info = BinderAppDelegate.getFormattedString(R.string.x_renamed_a_file_, actorName,
                    fileName);
        } else if (type == 104) {
            // The enable_recall feature flag chooses between recall and delete wording for the
            // same feed type.
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_recall)) {
                info = BinderAppDelegate.getFormattedString(R.string.recalled_a_message,
                        actorName);
            } else {
                info = BinderAppDelegate.getFormattedString(R.string.deleted_a_message_,
                        actorName);
            }
        } else if (type == 606) {
            String fileName = ReferenceUtils.getReferenceDisplayName(feed.getTodoReference());
            info = BinderAppDelegate.getFormattedString(R.string.x_removed_an_attachment_file_name, actorName, fileName);
        } else {
            info = "";
        }
        return info;
    }

    /**
     * Uses binderInfo's owner display name, or "" when there is no owner or no name, and the feed
     * timestamp formatted by DateUtils with date and year but no time of day.
     */
    @Override
    public String getInitiatedByText(Feed feed) {
        String ownerName = null;
        if (binderInfo.getOwner() != null) {
            ownerName = binderInfo.getOwner().getDisplayName();
        }
        String strStartTime = DateUtils.formatDateTime(BinderAppDelegate.getInstance().getApplication(),
                feed.getTimestamp(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        String username = TextUtils.isEmpty(ownerName) ? "" : ownerName;
        return BinderAppDelegate.getFormattedString(R.string.This_conversation_was_initiated_by,
                username, strStartTime);
    }

    /**
     * Asks the binder service to mark the conversation read; the result is ignored, and nothing is
     * sent once the service is gone.
     */
    @Override
    public void markAsRead() {
        if (binderInteractor != null) {
            binderInteractor.markAsRead(new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * Passes the flag unchanged to binderInteractor.setMuted; once release has run it does
     * nothing.
     */
    @Override
    public void setLoading(boolean off) {
        if (binderInteractor != null) {
            binderInteractor.setMuted(off);
        }
    }

    @Override
    public void createTodoFromMessage(String message, List<String> mentionedUserIds) {
        createTodo(message, null, mentionedUserIds);
    }

    /**
     * Each call builds its own FileCreationRepository bound to binderInfo; the folder is passed
     * through as given, success is ignored and failure is only logged. importSharedItems calls
     * this with the URL as both address and default name.
     */
    @Override
    public void createUrlFile(String url, Folder2 inFolder, String defaultName) {
        BinderContentService interactor = new FileCreationRepository();
        interactor.setBinder(binderInfo);
        interactor.createUrlFile(inFolder, url, defaultName,
                false, new Callbacks.Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile response) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
                    }
                });
    }

    /**
     * Applies each BB-code URL rule from BbCodeUtils as a regex replacement, in the map's
     * iteration order, each rule seeing the result of the previous one. The rewritten text is sent
     * as the message and the text as typed goes as richText, but only when some rule changed it;
     * an unchanged text sends null richText.
     */
    @Override
    public void sendTextMessage(String text, String mediaPath, long mediaLength, String clientUuid, List<String> mentionedUserIds) {
        if (feedsInteractor != null) {
            String richText = text;
            Map<String, String> bbMap = BbCodeUtils.getUrlRules();
            for (Map.Entry<String, String> entry : bbMap.entrySet()) {
                text = text.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (text.equals(richText)) {
                richText = null;
            }
            feedsInteractor.sendTextMessage(text, richText, mentionedUserIds, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Same rule pass as sendTextMessage, but an unchanged text sends an empty richText instead of
     * null, and the update targets the given feed.
     */
    @Override
    public void updateTextMessage(Feed feed, String text, List<String> mentionedUserIds) {
        if (feedsInteractor != null) {
            String richText = text;
            Map<String, String> bbMap = BbCodeUtils.getUrlRules();
            for (Map.Entry<String, String> entry : bbMap.entrySet()) {
                text = text.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (text.equals(richText)) {
                richText = "";
            }
            feedsInteractor.updateTextMessage(feed, text, richText, mentionedUserIds, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void setForwardTodo(TodoItem2 forwardTodo) {
        this.forwardTodo = forwardTodo;
    }

    /**
     * Otto delivers each BusEvent posted on the shared EventBus while this presenter is
     * registered, between loadBinder and release; the event id selects the action and any other id
     * is ignored. Several cases read a target Board from the event data and extras from its
     * Bundle, and events 118, 119 and 124 act only for action module 2.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        switch (id) {
            case 112: {
                // The invitees' secondary names become the email list, and a null list gives an
                // empty one. Type 2 emails the public link of the resource remembered by
                // shareResource and then leaves the case, so type 1 is not examined; with no
                // service or no remembered resource nothing is sent.
                int type = event.getBundle().getInt("email_public_link_type");
                List<SortedContactItem<?>> inviteeList = (List<SortedContactItem<?>>) event.getData();
                event.getBundle().getString("email_public_link_url");
                List<String> emails = new ArrayList<>();
                if (inviteeList != null) {
                    for (SortedContactItem<?> invite : inviteeList) {
                        emails.add(invite.getSecondaryName());
                    }
                }
                if (type == 2) {
                    if (binderInteractor != null && publicViewResource != null) {
                        binderInteractor.emailPublicViewUrl(publicViewResource, emails, null, new Callbacks.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                publicViewResource = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                publicViewResource = null;
                            }
                        });
                    }
                    break;
                }
                // Type 1 sends the link of the file remembered by shareFilePages, using its own
                // file service scoped to this binder.
                if (type == 1 && publicViewFile != null) {
                    SignatureService interactor = new FileFolderManager();
                    interactor.init(binderInfo, null, null);
                    List<BinderFile> files = new ArrayList<>();
                    files.add(publicViewFile);
                    interactor.emailPublicViewUrls(null, files, null, emails, null, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            publicViewFile = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            publicViewFile = null;
                        }
                    });
                }
                break;
            }
            case 114: {
                // Copies the text from the Bundle's data key into another binder as an instant
                // comment; empty text does nothing. A temporary binder service subscribes that
                // binder by id, and a separate feed service, built on a Board2 holding only its id
                // and with no listener, sends the comment. The binder service is released right
                // after the request starts, while progress stays shown until the comment callback
                // hides it.
                Board targetUserBinder = (Board) event.getData();
                String text = null;
                Bundle args = event.getBundle();
                if (args != null) {
                    text = args.getString("data");
                }

                if (!TextUtils.isEmpty(text)) {
                    Log.d(TAG, "chat copy \"{}\" to binder {}:", text, targetUserBinder.getName());
                    Board2 binder = new Board2();
                    binder.setObjectId(targetUserBinder.getBoardId());
                    BinderService3 interactor = new BinderManager();
                    interactor.setBinderChangeListener(null);
                    interactor.subscribeBinderById(targetUserBinder.getBoardId(), null);
                    FeedService binderFeedsInteractor = new FeedServiceImpl();
                    binderFeedsInteractor.init(binder, null);
                    showProgress();
                    binderFeedsInteractor.createInstantComment(text, null, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            hideProgress();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, message);
                            hideProgress();
                        }
                    });
                    interactor.release();
                }
                break;
            }
            case 115: {
                Board targetUserBinder = (Board) event.getData();
                Log.d(TAG, "todo copy to binder: {}", targetUserBinder != null ? targetUserBinder.getName() : null);
                if (forwardTodo != null && targetUserBinder != null) {
                    showProgress();

                    BinderModel todoProfileInteractor = new BinderModelImpl();
                    todoProfileInteractor.init(forwardTodo, null);
                    todoProfileInteractor.copyTodo(targetUserBinder, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            forwardTodo = null;
                            hideProgress();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyTodo errorCode = {}, message = {}", errorCode, message);
                            forwardTodo = null;
                            hideProgress();
                        }
                    });
                }
                break;
            }
            case 118: {
                Bundle args = event.getBundle();
                // Only module 2 with a known binderInfo and remembered pages is handled; otherwise
                // the pages stay remembered. The target folder comes from a Parcels-wrapped
                // BinderFolderVO and is null when none was sent, and a null target binder just
                // forgets the pages.
                int module = args.getInt("action_module");
                if (module == 2 && binderInfo != null && copiedPages != null) {
                    BinderFolderVO binderFolderVO = Parcels.unwrap(event.getBundle().getParcelable(
                            "BinderFolderVO"));
                    Folder2 binderFolder = null;
                    if (binderFolderVO != null) {
                        binderFolder = binderFolderVO.toEntity();
                    }
                    // This local binder shadows the field, but isSameBinder reads the field, so
                    // the success message learns whether the pages went into the conversation on
                    // screen.
                    final Board binder = (Board) event.getData();
                    if (binder == null) {
                        copiedPages = null;
                        break;
                    }
                    // A fresh file service scoped to binderInfo runs the copy, and the pages are
                    // forgotten after either outcome, so a repeated event does nothing.
                    SignatureService interactor = new FileFolderManager();
                    interactor.init(binderInfo, null, null);
                    interactor.copyPages(copiedPages, binder, binderFolder, true, false,
                            new Callbacks.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    if (view != null) {
                                        ((FeedListView) view).showCopySuccess(binder, isSameBinder(binder));
                                    }
                                    copiedPages = null;
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "copyPages errorCode = {}, message = {}", errorCode, message);
                                    if (view != null) {
                                        ((FeedListView) view).showCopyError();
                                    }
                                    copiedPages = null;
                                }
                            });
                }
                break;
            }
            case 119: {
                Bundle args = event.getBundle();
                int module = args.getInt("action_module");
                // Same flow as event 118 for the remembered feed, but the copy goes through the
                // long-lived feed service, so it is skipped once release has run.
                if (module == 2 && feedsInteractor != null && copiedFeed != null) {
                    BinderFolderVO binderFolderVO = Parcels.unwrap(event.getBundle().getParcelable(
                            "BinderFolderVO"));
                    Folder2 binderFolder = null;
                    if (binderFolderVO != null) {
                        binderFolder = binderFolderVO.toEntity();
                    }
                    final Board binder = (Board) event.getData();
                    if (binder == null) {
                        copiedFeed = null;
                        break;
                    }
                    feedsInteractor.copyFeedResource(copiedFeed, binder, binderFolder,
                            new Callbacks.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    if (view != null) {
                                        ((FeedListView) view).showCopySuccess(binder, isSameBinder(binder));
                                    }
                                    copiedFeed = null;
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                    if (view != null) {
                                        ((FeedListView) view).showCopyError();
                                    }
                                    copiedFeed = null;
                                }
                            });
                }
                break;
            }
            case 120: {
                Bundle args = event.getBundle();
                // Notifies the view only when REQUEST_FROM is "CHAT", then falls through so this
                // event also scrolls to a feed carried in its data, as event 128 does.
                if (args != null && "CHAT".equals(args.getString("REQUEST_FROM")) && view != null) {
                    ((FeedListView) view).onChatRequestResult();
                }
            }
            // falls through
            case 128: {
                Feed feed = (Feed) event.getData();
                if (feed != null && view != null) {
                    ((FeedListView) view).scrollToFeed(feed);
                }
                break;
            }
            case 124: {
                Bundle args = event.getBundle();
                // Unlike event 118, the null-target check comes before the service and file
                // checks, so a missing target forgets the files even when there is no file
                // service. The enable_suppress_feed_for_copy_file flag is passed into the copy.
                int module = args.getInt("action_module");
                if (module == 2) {
                    BinderFolderVO binderFolderVO = Parcels.unwrap(event.getBundle().getParcelable(
                            "BinderFolderVO"));
                    Folder2 binderFolder = null;
                    if (binderFolderVO != null) {
                        binderFolder = binderFolderVO.toEntity();
                    }
                    final Board binder = (Board) event.getData();
                    if (binder == null) {
                        copiedFiles = null;
                        break;
                    }
                    if (fileInteractor != null && copiedFiles != null) {
                        boolean suppressFeedEnabled = FeatureFlags.getInstance()
                                .isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                        fileInteractor.copyFilesToBinder(copiedFiles, binder, binderFolder, suppressFeedEnabled, false,
                                new Callbacks.Callback<List<BinderFile>>() {
                                    @Override
                                    public void onCompleted(List<BinderFile> response) {
                                        if (view != null) {
                                            ((FeedListView) view).showCopySuccess(binder, isSameBinder(binder));
                                        }
                                        copiedFiles = null;
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                        if (view != null) {
                                            ((FeedListView) view).showCopyError();
                                        }
                                        copiedFiles = null;
                                    }
                                });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Remembers the file for event 112 type 1, then asks a fresh file service, scoped to the
     * binder service's current binder, for public URLs of the file and pages. Success hands the
     * view, picture and download URLs to the view and failure shows the share error; a null file
     * does nothing. The remembered file stays set whatever the result, until event 112 or release
     * clears it.
     */
    @Override
    public void shareFilePages(final BinderFile file, final List<Page> pages) {
        if (file != null) {
            if (view != null) {
                ((FeedListView) view).showProgress();
            }
            publicViewFile = file;
            SignatureService interactor = new FileFolderManager();
            interactor.init(binderInteractor.getBinder(), null, null);
            interactor.requestFilesPagesPublicUrl(Arrays.asList(file), pages, new ErrorReporter() {
                @Override
                public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                    if (view != null) {
                        ((FeedListView) view).hideProgress();
                        ((FeedListView) view).sharePagesUrls(file, pages,
                                viewUrl, pictureUrl, downloadUrl);
                    }
                }

                @Override
                public void report(int code, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                    if (view != null) {
                        ((FeedListView) view).hideProgress();
                        ((FeedListView) view).showPagesShareError(code, message);
                    }
                }
            });
        }
    }

    /**
     * Reads the binder's email address directly from the binder service and asks the view to show
     * it.
     */
    @Override
    public void openBinderEmail() {
        if (binderInteractor != null) {
            String email = binderInteractor.getEmailAddress();
            if (view != null) {
                ((FeedListView) view).showBinderEmail(email);
            }
        }
    }

    /**
     * Sends the new description with no callback, so its result is not observed.
     */
    @Override
    public void updateDescription(String des) {
        if (binderInteractor != null) {
            binderInteractor.updateDescription(des, null);
        }
    }

    /**
     * Sets or clears the favorite flag on a feed, holding progress until the request completes or
     * fails.
     */
    @Override
    public void setFeedFlag(Feed feed, boolean favorite) {
        if (feedsInteractor != null) {
            showProgress();
            feedsInteractor.setFavorite(feed, favorite, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void createTodo(String title, String description, List<String> mentionedUserIds) {
        if (feedsInteractor != null) {
            feedsInteractor.createTodo(title, description, mentionedUserIds, new Callbacks.Callback<TodoItem2>() {
                @Override
                public void onCompleted(TodoItem2 response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Builds a voice message feed for the given file path through the feed service and passes it
     * to the view's startRecording; once the feed service is gone it does nothing.
     */
    @Override
    public void showError(String path) {
        if (feedsInteractor != null) {
            Feed binderFeed = feedsInteractor.createVoiceMessageFeed(path);
            if (view != null) {
                ((FeedListView) view).startRecording(binderFeed);
            }
        }
    }

    /**
     * Sends the recorded file, duration and description for the given audio feed; both outcomes
     * are only logged.
     */
    @Override
    public void sendVoiceMessage(Feed audioFeed, String filePath, long duration, String description) {
        if (feedsInteractor != null) {
            feedsInteractor.sendVoiceMessage(audioFeed, filePath, duration, description, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "sendVoiceMessage success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Deletes the feed together with its resource when the feed names one: a resource name such as
     * "a.pdf" gives withResource true, while a null or empty name deletes only the feed.
     */
    @Override
    public void deletePages(Feed feed) {
        if (feed != null) {
            String fileName = feed.getResourceName();
            if (fileName != null && fileName.length() > 0) {
                deleteFeed(feed, true);
            } else {
                deleteFeed(feed, false);
            }
        }
    }

    /**
     * A null feed or a missing feed service does nothing; success is silent and failure is logged.
     */
    @Override
    public void deleteFeed(Feed feed, boolean withResource) {
        if (feed != null && feedsInteractor != null) {
            feedsInteractor.deleteFeed(feed, withResource, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Remembers the resource for event 112 type 2 before requesting its public URLs. Success
     * passes the view, picture and download URLs with the feed to the view, failure shows the
     * share error, and progress is hidden on both. The resource stays remembered after either
     * outcome until event 112 or release clears it.
     */
    @Override
    public void shareResource(final Feed feed, Resource resource) {
        if (binderInteractor != null) {
            publicViewResource = resource;
            showProgress();
            binderInteractor.requestResourcePublicUrl(resource, new ErrorReporter() {
                @Override
                public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);

                    if (view != null) {
                        ((FeedListView) view).shareResourceUrls(feed, viewUrl, pictureUrl, downloadUrl);
                    }

                    hideProgress();
                }

                @Override
                public void report(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        ((FeedListView) view).showResourceShareError(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    /**
     * Indicates whether the given binder is the current binder.
     *
     * @param openedBinder selected binder
     * @return true if same, false otherwise.
     */
    private boolean isSameBinder(Board openedBinder) {
        boolean isSameBinder = false;
        if (openedBinder != null) {
            // Identity is checked first as a shortcut; other objects are compared by
            // BinderUtils.isSameBinder, and a null argument gives false.
            if (openedBinder == binder) {
                isSameBinder = true;
            } else {
                isSameBinder = BinderUtils.isSameBinder(binder, openedBinder);
            }
        }
        return isSameBinder;
    }

    @Override
    public List<SvgTag> listItems(Page page) {
        // A new page service is attached, and released, for each call. The loaded list is stored
        // in elements when the callback runs, and this method returns whatever elements holds at
        // the moment it returns.
        CommentService interactor = new PageManager();
        interactor.init(page, null);
        interactor.subscribeElements(new Callbacks.Callback<List<SvgTag>>() {
            @Override
            public void onCompleted(List<SvgTag> response) {
                elements.set(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        // The element list is answered at once, so the page service is released here.
        interactor.release();
        return elements.get();
    }

    /**
     * The public URL request is used only for its access token; the download itself goes to a
     * board URL built from the server URL and the given path, and the resource name becomes the
     * local file name. A null resource or missing binder service does nothing.
     */
    @Override
    public void downloadResource(final String url, Resource resource) {
        if (resource != null) {
            final String subPath = resource.getName();
            if (binderInteractor != null) {
                showProgress();
                binderInteractor.requestResourcePublicUrl(resource, new ErrorReporter() {
                    @Override
                    public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                        String dUrl = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binder.getBoardId() + url;
                        // The token is everything from the last "&t=" to the end, so a download
                        // URL ending in "?x=1&t=abc" turns server + "/board/" + id + url into that
                        // string followed by "&t=abc".
                        String token = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                        dUrl += token;

                        if (view != null) {
                            ((FeedListView) view).startDownload(dUrl, subPath);
                        }

                        hideProgress();
                    }

                    @Override
                    public void report(int errorCode, String message) {
                        Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            ((FeedListView) view).showDownloadError(errorCode, message);
                        }
                        hideProgress();
                    }
                });
            }
        }
    }

    /**
     * Only the first page names the download: its file name, or the page sequence number when the
     * file or its name is missing, with ".mp4" appended for a page of type 70. An empty or null
     * list does nothing.
     */
    @Override
    public void downloadPages(final String url, List<Page> pages, boolean isOriginal) {
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            BinderFile file = page.getFile();
            String name = null;
            if (file != null) {
                name = file.getFileName();
            }
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(page.getSequence());
            }
            if (page.getPageType() == 70) {
                name += ".mp4";
            }
            // When the original is not requested, everything from the first dot is cut and ".pdf"
            // added, so "report.v2.docx" becomes "report.pdf", and a type-70 page named "clip"
            // becomes "clip.mp4" and then "clip.pdf".
            if (!isOriginal) {
                if (name.contains(".")) {
                    name = name.substring(0, name.indexOf("."));
                }
                name += ".pdf";
            }
            final String subPath = name;
            if (view != null) {
                ((FeedListView) view).showProgress();
            }
            SignatureService interactor = new FileFolderManager();
            interactor.init(binderInteractor.getBinder(), null, null);
            // Public URLs are requested for the pages alone, with no file list, and the token is
            // taken from the returned download URL the same way as in downloadResource.
            interactor.requestFilesPagesPublicUrl(null, pages, new ErrorReporter() {
                @Override
                public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String dUrl = BinderAppDelegate.getInstance().getServerUrl() + "/board/" + binder.getBoardId() + url;
                    String token = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    dUrl += token;

                    if (view != null) {
                        ((FeedListView) view).hideProgress();
                        ((FeedListView) view).startDownload(dUrl, subPath);
                    }
                }

                @Override
                public void report(int errorCode, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                    if (view != null) {
                        ((FeedListView) view).hideProgress();
                        ((FeedListView) view).showDownloadError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Does nothing while binder is null, before loadBinder has run.
     */
    @Override
    public void showLoading() {
        if (binder != null) {
            // Subscribes the binder's files with no callback. Called after feeds are created and
            // when the binder is up to date again.
            binder.subscribeFiles(null);
        }
    }

    /**
     * Returns true only when a chat controller exists and has an add-files listener; in that case
     * the current folder in AppSession is set to binderInfo with no folder, and the listener
     * itself is not called here.
     */
    @Override
    public boolean handleAddFiles() {
        boolean result = false;
        if (binder != null && chatController != null &&
                chatController.getAddFilesActionListener() != null) {
            AppSession.setCurrentFolder(binderInfo, null);
            result = true;
        }
        return result;
    }

    /**
     * Hands the view and download URLs to the controller's share listener as ShareData; the
     * picture URL is not passed on. Returns false when there is no binder, controller or share
     * listener.
     */
    @Override
    public boolean handleShareUrls(String viewUrl, String pictureUrl, String downloadUrl) {
        boolean result = false;
        if (binder != null && chatController != null &&
                chatController.getShareActionListener() != null) {
            chatController.getShareActionListener().onAction(null, new ShareData(viewUrl, downloadUrl));
            result = true;
        }
        return result;
    }

    /**
     * Reports the error to the handler registered in AppSession and returns whether one was
     * present.
     */
    @Override
    public boolean handleError(int code, String message) {
        boolean handled = false;
        ErrorHandler callback = AppSession.getErrorHandler();
        if (callback != null) {
            callback.handleError(code, message);
            handled = true;
        }
        return handled;
    }

    /**
     * Passes the tapped member, wrapped in UserImpl, to the controller's avatar listener; returns
     * false for a null member or when no such listener is registered.
     */
    @Override
    public boolean isHandled(Member member) {
        boolean result = false;
        if (member != null && binder != null && chatController != null &&
                chatController.getMemberAvatarClickedActionListener() != null) {
            chatController.getMemberAvatarClickedActionListener().onAction(null, new UserImpl(member));
            result = true;
        }
        return result;
    }

    /**
     * Called by the binder service once the subscription from attachView has data; it hides the
     * progress shown there and starts the remaining subscriptions. Owner capabilities are fetched
     * here and again inside fetchPrivileges, each request reading different keys from the
     * response.
     */
    @Override
    public void onBinderLoaded(final boolean upToDate) {
        hideProgress();

        if (feedsInteractor != null) {
            feedsInteractor.subscribeAllFeeds(new Callbacks.Callback<Collection<Feed>>() {
                @Override
                public void onCompleted(Collection<Feed> response) {
                    if (view != null) {
                        ((FeedListView) view).showFeedsWithFlag(upToDate, new ArrayList<>(response));
                        updateUnreadCount();
                        // onRefreshDone is called, once the feeds are shown, only when the data is
                        // not up to date.
                        if (!upToDate) {
                            ((FeedListView) view).onRefreshDone();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Error when subscribeAllFeeds: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }

        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> response) {
                    // Each key is read only when present, so a missing key keeps the previous
                    // value. The delegate flag must be a Boolean; it drives isOwnerDelegateEnabled.
                    // The tags map drives canAddFile, canCopyMove, canShowTodo and canShare.
                    if (response.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (boolean) response.get("has_board_owner_delegate");
                    }

                    if (response.containsKey("tags")) {
                        tags = (Map<String, String>) response.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });

            // Members are shown each time this subscription reports; errors are ignored.
            binderInteractor.subscribeMembers(new Callbacks.Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> response) {
                    if (view != null) {
                        ((FeedListView) view).showMembers(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });

            // fetchPrivileges makes its own owner capabilities request and calls the view's
            // notifyChanged when the privilege sets arrive or fall back.
            fetchPrivileges();

            // Bots go to the view as fetched; errors are ignored.
            binderInteractor.fetchBots(new Callbacks.Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> response) {
                    if (view != null) {
                        ((FeedListView) view).showBots(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });

            // Applies write access now from the binder's current state; privilege results arrive
            // later through notifyChanged.
            refreshPermissions();
        }

        if (fileInteractor != null) {
            // signatureFiles is first set here; the add, update and delete callbacks later edit
            // this same list.
            fileInteractor.subscribeSignatureFiles(new Callbacks.Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> response) {
                    Log.i(TAG, "subscribeSignatureFiles onCompleted() called with: size = {}",
                            response == null ? 0 : response.size());
                    signatureFiles = response;
                    updateSignatureBadge();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSignatureFiles() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }

        // transactions is first set here; the incremental callbacks add to or remove from it, and
        // the update callback only recounts it.
        binderInteractor.subscribeTransactions(new Callbacks.Callback<List<Transaction>>() {
            @Override
            public void onCompleted(List<Transaction> response) {
                Log.i(TAG, "subscribeTransactions: size={}", response == null ? 0 : response.size());
                transactions = response;
                updateTransactionBadge();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeTransactions(): errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * A failed load only zeroes the pending-invites badge in the view.
     */
    @Override
    public void onBinderLoadFailed(int code, String message) {
        if (view != null) {
            ((FeedListView) view).showPendingInvites(0);
        }
    }

    @Override
    public void onBinderUpToDate() {
        // Shows the toolbar and hides it again, then subscribes the files again.
        if (view != null) {
            ((FeedListView) view).showToolbar();
            ((FeedListView) view).hideToolbar();
        }

        showLoading();
    }

    @Override
    public void onMembersAdded(List<Member> members) {
    }

    /**
     * Looks for the current user among the updated members; the first match posts event 153 with
     * that member, then re-applies write access and the pending-invites badge. applyPrivileges
     * runs after the loop whether or not the user was found, so it runs twice when
     * refreshPermissions has already called it. A null list does nothing.
     */
    @Override
    public void onMembersUpdated(List<Member> members) {
        if (members != null) {
            for (Member member : members) {
                if (member.isMyself()) {
                    BusEvent event = new BusEvent(153);
                    event.setData(member);
                    EventBus.getInstance().post(event);

                    refreshPermissions();
                    updateUnreadCount();
                    break;
                }
            }

            if (view != null) {
                ((FeedListView) view).applyPrivileges();
            }
        }
    }

    /**
     * Any deletion triggers a full membership check instead of inspecting the deleted members.
     */
    @Override
    public void onMembersDeleted(List<Member> members) {
        checkMembership();
    }

    @Override
    public void onBinderThumbnailUpdated() {
    }

    @Override
    public void onBinderUpdated() {
        if (view != null) {
            ((FeedListView) view).applyPrivileges();
        }
    }

    @Override
    public void onBinderDeleted() {
    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (view != null) {
            ((FeedListView) view).showMemberTyping(member, timestamp);
        }
    }

    /**
     * Forwards the read status reported by the binder service to the view.
     */
    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef status) {
        if (view != null) {
            ((FeedListView) view).showReadStatus(status);
        }
    }

    @Override
    public void onBinderAccessFailed(int code, String message) {
    }

    /**
     * Cancels an upload in progress for the feed; both outcomes are only logged.
     */
    @Override
    public void cancelUploading(Feed feed) {
        if (feedsInteractor != null) {
            feedsInteractor.cancelUploadingFeed(feed, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "cancelUploading(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean canWrite() {
        // Reports whether the user may write in the binder. Returns false once onDestroy has
        // released the service.
        return binderInteractor != null ? binderInteractor.canWrite() : false;
    }

    public void sendPathsToChat(List<String> pathList) {
        // Posts event 123 tagged with REQUEST_FROM "CHAT", the same tag event 120 checks for, and
        // with this conversation's id. A null or empty list posts nothing.
        if (pathList != null && pathList.size() > 0) {
            BusEvent fitEvent = new BusEvent(null, 123);
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            // addressed to this conversation, so another conversation screen still open leaves them
            args.putString("current_binder_id", binder.getBoardId());
            fitEvent.setBundle(args);
            fitEvent.setExtra(pathList);
            EventBus.getInstance().post(fitEvent);
        }
    }

    /**
     * Sends the content shared into the app to the given binder when it is the current binder.
     *
     * @param openInBinder the binder being opened
     */
    @Override
    public void importSharedItems(Board openInBinder) {
        // Runs only when the app delegate holds shared URIs and its current binder matches the
        // opened one; then the URI list is cleared at the end, whatever happened to each item,
        // while a mismatch leaves the list for a later call.
        if (openInBinder != null) {
            Board currentBinder = BinderAppDelegate.getInstance().getCurrentBinder();
            List<Uri> uris = BinderAppDelegate.getInstance().getUriList();
            if (uris != null && !uris.isEmpty() && currentBinder != null
                    && BinderUtils.isSameBinder(openInBinder, currentBinder)) {
                /* Collect local file paths for the shared items */
                List<String> pathList = new ArrayList<>();
                ContentResolver contentResolver = BinderAppDelegate.getContentResolver();
                if (contentResolver != null) {
                    for (Uri uri : uris) {
                        // A URI that UrlUtils.isUrl accepts becomes a URL file named after itself;
                        // one that it rejects but Patterns.WEB_URL matches is sent as a text
                        // message. Neither adds a path.
                        if (UrlUtils.isUrl(uri.toString())) {
                            createUrlFile(uri.toString(), null, uri.toString());
                            continue;
                        }
                        if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                            sendTextMessage(uri.toString(), null, 0L, null, null);
                            continue;
                        }
                        String filePath = null;
                        // A file URI is used in place only when its canonical path lies outside
                        // the app data directory; otherwise it is skipped with a warning.
                        if (uri.getScheme().equals("file")) {
                            String localPath = uri.getPath();
                            if (isOutsideAppDataDir(localPath)) {
                                filePath = localPath;
                            } else {
                                Log.w(TAG, "Ignoring shared file in app data directory: {}", localPath);
                            }
                        } else {
                            try {
                                // Other URIs are copied into the cache directory. The provider's
                                // display name, cut to its last path segment by File.getName,
                                // names the copy, so "docs/a.pdf" becomes "a.pdf"; with no name, a
                                // temp file prefixed "share" takes an extension from the MIME
                                // type. An IOException skips just this item.
                                String fileNameFromUri = getDisplayName(contentResolver, uri);
                                File outputDir = BinderAppDelegate.getContext().getCacheDir();
                                File outputFile;
                                if (!TextUtils.isEmpty(fileNameFromUri)) {
                                    outputFile = new File(outputDir, new File(fileNameFromUri).getName());
                                } else {
                                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                    String fileExt = "."
                                            + mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
                                    outputFile = File.createTempFile("share", fileExt, outputDir);
                                }
                                InputStream inputStream = contentResolver.openInputStream(uri);
                                org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, outputFile);
                                filePath = outputFile.getAbsolutePath();
                            } catch (IOException e) {
                                Log.e(TAG, "Error when create temp file", e);
                            }
                        }
                        // Only items that produced a path are collected, so a skipped or failed
                        // item does not stop the rest.
                        if (!TextUtils.isEmpty(filePath)) {
                            pathList.add(filePath);
                        }
                    }
                }
                // incoming share file
                if (!pathList.isEmpty()) {
                    sendPathsToChat(pathList);
                }
                BinderAppDelegate.getInstance().setUriList(null);
            }
        }
    }

    /**
     * Compares canonical paths, so links and ".." segments are resolved before the check. The data
     * directory itself and anything below it count as inside; appending the separator keeps a
     * sibling such as "/d/app2" from matching a data directory "/d/app". An empty path or a
     * resolution error also returns false.
     */
    private boolean isOutsideAppDataDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            String dataDir = new File(BinderAppDelegate.getContext().getApplicationInfo().dataDir)
                    .getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return !canonical.equals(dataDir) && !canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "Error when resolving shared file path", e);
            return false;
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the first row the resolver returns; a missing column, an
     * empty result or any exception leaves the empty string.
     */
    private String getDisplayName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        String name = "";
        try {
            if (returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    name = returnCursor.getString(nameIndex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return name;
    }

    /**
     * Shows binderInfo's pending delegate feed count on the pending-invites badge, but only when
     * the current board user is an owner delegate or has view access; otherwise, or with no such
     * user, the badge shows 0.
     */
    private void updateUnreadCount() {
        if (binderInfo != null) {
            Member myself = binderInfo.getSelfBoardUser();
            if (view != null) {
                ((FeedListView) view).showPendingInvites(myself != null && (myself.isOwnerDelegate() || myself.isViewAccess())
                        ? binderInfo.getPendingDelegateFeedCount() : 0);
            }
        }
    }

    /**
     * Runs after the binder loads and when the current user appears among updated members; it
     * reads write access from the binder service and then re-applies privileges.
     */
    private void refreshPermissions() {
        if (view != null) {
            // Input is enabled only when the user may write to the binder.
            boolean canWrite = binderInteractor.canWrite();
            ((FeedListView) view).setEnabled(canWrite);
            ((FeedListView) view).applyPrivileges();
        }
    }

    /**
     * Fetches the member list again and shows it; errors are ignored.
     */
    @Override
    public void retrieveMembers() {
        if (binderInteractor != null) {
            binderInteractor.retrieveMembers(false, new Callbacks.Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> response) {
                    if (view != null) {
                        ((FeedListView) view).showMembers(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    /**
     * Scans all members of the binder service's binder for the current user; when none matches,
     * the conversation is handled as deleted for this user.
     */
    private void checkMembership() {
        if (binderInteractor != null) {
            List<Member> members = binderInteractor.getBinder().getAllMembers();
            boolean isContains = false;
            for (Member member : members) {
                if (member.isMyself()) {
                    isContains = true;
                    break;
                }
            }
            if (!isContains) {
                handleChatDeleted();
            }
        }
    }

    /**
     * Prefers the controller's chat-delete listener; without it, the timeline opens only when the
     * view is a ChatFragment hosted by BinderActivity, and in any other host nothing happens. With
     * no view attached nothing happens at all.
     */
    private void handleChatDeleted() {
        if (view != null) {
            if (chatController != null && chatController.getOnChatDeleteEventListener() != null) {
                chatController.getOnChatDeleteEventListener().onEvent(null);
            } else if (view instanceof ChatFragment
                    && ((ChatFragment) view).getActivity() instanceof BinderActivity) {
                ((FeedListView) view).openTimeline();
            }
        }
    }

    /**
     * Posts event 162 with the flag as a Boolean; onSubscribeEvent here has no case for 162.
     */
    @Override
    public void setOnHold(boolean isHold) {
        BusEvent event = new BusEvent(Boolean.valueOf(isHold), 162);
        EventBus.getInstance().post(event);
    }

    @Override
    public boolean isBinderActive() {
        return binder != null ? binder.isActive() : false;
    }

    @Override
    public boolean isExternal() {
        return binder != null && binder.isExternal();
    }

    @Override
    public String getBinderId() {
        return binder != null ? binder.getBoardId() : null;
    }

    /**
     * Appends new files to the list set in onBinderLoaded and recounts the badge.
     */
    @Override
    public void onSignatureFilesAdded(List<SignatureFile> files) {
        signatureFiles.addAll(files);
        updateSignatureBadge();
    }

    /**
     * Replaces changed files by removing the entries equal to them and appending the new objects,
     * then recounts.
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        signatureFiles.removeAll(files);
        signatureFiles.addAll(files);
        updateSignatureBadge();
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        signatureFiles.removeAll(files);
        updateSignatureBadge();
    }

    @Override
    public void onTransactionsAdded(List<Transaction> transactions) {
        this.transactions.addAll(transactions);
        updateTransactionBadge();
    }

    /**
     * The updated objects are not merged; the badge is recounted from the stored list.
     */
    @Override
    public void onTransactionsUpdated(List<Transaction> transactions) {
        updateTransactionBadge();
    }

    @Override
    public void onTransactionsDeleted(List<Transaction> transactions) {
        this.transactions.removeAll(transactions);
        updateTransactionBadge();
    }

    /**
     * Counts files whose current signee's actor is the current user; for example three files, two
     * with status 20 and one of those waiting on this user, give 1. The count is built first, and
     * a view is needed only to show it.
     */
    private void updateSignatureBadge() {
        List<SignatureFile> pendingSignFiles = new ArrayList<>();
        for (SignatureFile file : signatureFiles) {
            // waiting for the current user's signature
            if (file.getStatus() == 20) {
                if (file.getCurrentSignee() != null && file.getCurrentSignee().getActor().isMyself()) {
                    pendingSignFiles.add(file);
                }
            }
        }

        if (view == null) {
            return;
        }
        if (pendingSignFiles != null && pendingSignFiles.size() > 0) {
            ((FeedListView) view).showPendingDocuments(pendingSignFiles.size());
        } else {
            ((FeedListView) view).showPendingDocuments(0);
        }
    }

    /**
     * Counts transactions that are this user's turn and not expired, skipping null entries; one
     * my-turn expired and one my-turn open give 1, and a null list shows 0.
     */
    private void updateTransactionBadge() {
        List<Transaction> pendingTransList = new ArrayList<>();
        if (transactions != null) {
            for (Transaction t : transactions) {
                if (t != null && t.isMyTurn()) {
                    if (!t.isExpired()) {
                        pendingTransList.add(t);
                    }
                }
            }
        }

        if (view == null) {
            return;
        }
        if (pendingTransList != null && pendingTransList.size() > 0) {
            ((FeedListView) view).showPendingTransactions(pendingTransList.size());
        } else {
            ((FeedListView) view).showPendingTransactions(0);
        }
    }

    /**
     * Requests a webapp token for the feed and opens the returned URL in the view; progress is
     * hidden on both outcomes.
     */
    @Override
    public void showFeedOpen(Feed feed) {
        showProgress();
        if (feedsInteractor != null) {
            feedsInteractor.createWebappToken(feed, new Callbacks.Callback<String>() {
                @Override
                public void onCompleted(String response) {
                    hideProgress();
                    if (view != null) {
                        ((FeedListView) view).openWebappUrl(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Shows progress, then starts a BotPostbackTask that is given the feed, text, payload, client
     * id, domain and the current view.
     */
    @Override
    public void sendBotPostback(Feed feed, String text, String payload, String clientId, String domain) {
        showProgress();
        BotPostbackTask task = new BotPostbackTask(feed, text, payload, clientId, domain, view);
        task.execute();
    }

    /**
     * Binds a temporary FlowManager to the flow, sets or clears its bookmark, and clears the
     * manager after either outcome.
     */
    @Override
    public void setFlowFlag(Flow flow, boolean isSelect) {
        if (flow != null) {
            final DocumentService interactor = new FlowManager();
            interactor.bind(flow, null, null, null, null);
            interactor.setBookmarked(isSelect, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    interactor.clear();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, message);
                    interactor.clear();
                }
            });
        }
    }

    /**
     * A flow reply is deleted as a comment through the feed service; otherwise the feed's flow
     * comment is deleted through a temporary FlowManager that is cleared afterwards, and a missing
     * flow or comment does nothing.
     */
    @Override
    public void deleteReply(Feed feed) {
        if (feed != null) {
            if (feed.isFlowReply()) {
                feedsInteractor.deleteComment(FeedHelper.getFeedComment(feed), new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteComment errorCode = {}, message = {}", errorCode, message);
                    }
                });
            } else {
                Flow flow = feed.getFlow();
                if (flow != null) {
                    Message2 comment = feed.getFlowComment();
                    if (comment != null) {
                        final DocumentService interactor = new FlowManager();
                        interactor.bind(flow, null, null, null, null);
                        interactor.deleteTextMessage(comment, new Callbacks.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                interactor.clear();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "deleteFlowComment errorCode = {}, message = {}", errorCode, message);
                                interactor.clear();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Collects the files behind the flow reference, taking files as they are and the file of each
     * page, and leaving other entity types out. A temporary file service scoped to the current
     * binder deletes them and is cleared after either outcome.
     */
    @Override
    public void deleteFlowAttachment(Feed feed) {
        if (feed != null) {
            Flow flow = feed.getFlow();
            if (flow != null) {
                ReferenceFileList reference = feed.getFlowReference();
                if (reference != null) {
                    List<EntityBase> entityBaseList = reference.getReferenceFiles();

                    List<BinderFile> files = new ArrayList<>();
                    for (EntityBase entityBase : entityBaseList) {
                        if (entityBase instanceof BinderFile) {
                            files.add((BinderFile) entityBase);
                        } else if (entityBase instanceof Page) {
                            BinderFile file = ((Page) entityBase).getFile();
                            if (file != null) {
                                files.add(file);
                            }
                        }
                    }
                    final SignatureService interactor = new FileFolderManager();
                    interactor.init(binderInteractor.getBinder(), null, null);
                    interactor.deleteFiles(files, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            interactor.clear();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                            interactor.clear();
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies the BB-code URL rules as sendTextMessage does, with null richText when nothing
     * changed, and updates the feed's flow comment through a temporary FlowManager cleared
     * afterwards.
     */
    @Override
    public void updateFlowComment(Feed feed, String text, List<String> mentionedUserIds) {
        if (feed != null) {
            Flow flow = feed.getFlow();
            if (flow != null) {
                Message2 comment = feed.getFlowComment();
                final DocumentService interactor = new FlowManager();
                interactor.bind(flow, null, null, null, null);
                if (interactor != null) {
                    String richText = text;
                    Map<String, String> bbMap = BbCodeUtils.getUrlRules();
                    for (Map.Entry<String, String> entry : bbMap.entrySet()) {
                        text = text.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                    }
                    if (text.equals(richText)) {
                        richText = null;
                    }
                    interactor.updateTextMessage(comment, text, richText, mentionedUserIds, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            interactor.clear();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                            interactor.clear();
                        }
                    });
                }
            }
        }
    }

    /**
     * A position comment comes from the feed with its page taken from the comment; otherwise the
     * page comment and the feed's first page are used. Both must be present; a temporary
     * PageManager bound to that page updates the comment and is released after either outcome.
     */
    @Override
    public void updatePageComment(Feed feed, String text, List<String> mentionedUserIds) {
        if (feed != null) {
            Message2 comment;
            Page page;
            if (feed.isPositionComment()) {
                comment = feed.getPagePositionComment();
                page = comment != null ? comment.getPage() : null;
            } else {
                comment = feed.getPageComment();
                page = feed.getFirstPage();
            }
            if (comment != null && page != null) {
                final CommentService pageInteractor = new PageManager();
                pageInteractor.init(page, null);
                pageInteractor.updateComment(comment, text, mentionedUserIds, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "PAGE updateComment(), completed.");
                        if (pageInteractor != null) {
                            pageInteractor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                        if (pageInteractor != null) {
                            pageInteractor.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the comment and page as updatePageComment does, then deletes the comment through a
     * temporary PageManager.
     */
    @Override
    public void deletePageComment(Feed feed) {
        if (feed != null) {
            Message2 comment;
            Page page;
            if (feed.isPositionComment()) {
                comment = feed.getPagePositionComment();
                page = comment != null ? comment.getPage() : null;
            } else {
                comment = feed.getPageComment();
                page = feed.getFirstPage();
            }
            if (comment != null && page != null) {
                final CommentService pageInteractor = new PageManager();
                pageInteractor.init(page, null);
                pageInteractor.deleteComment(comment, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "PAGE deleteComment(), completed.");
                        if (pageInteractor != null) {
                            pageInteractor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                        if (pageInteractor != null) {
                            pageInteractor.release();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateTodoComment(Feed feed, String text, List<String> mentionedUserIds) {
        if (feed != null) {
            TodoItem2 todo = feed.getTodo();
            if (todo != null && !todo.isDeleted()) {
                final BinderModel todoInteractor = new BinderModelImpl();
                todoInteractor.init(todo, null);
                todoInteractor.updateComment(feed.getTodoComment(), text, mentionedUserIds, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "Todo updateTodoComment(), completed.");
                        if (todoInteractor != null) {
                            todoInteractor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
                        if (todoInteractor != null) {
                            todoInteractor.release();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void deleteTodoComment(Feed feed) {
        if (feed != null) {
            TodoItem2 todo = feed.getTodo();
            if (todo != null && !todo.isDeleted()) {
                final BinderModel todoInteractor = new BinderModelImpl();
                todoInteractor.init(todo, null);
                todoInteractor.deleteComment(feed.getTodoComment(), new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "Todo deleteComment(), completed.");
                        if (todoInteractor != null) {
                            todoInteractor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
                        if (todoInteractor != null) {
                            todoInteractor.release();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void deleteTodoAttachment(Feed feed) {
        if (feed != null) {
            TodoItem2 todo = feed.getTodo();
            if (todo != null && !todo.isDeleted()) {
                Reference reference = feed.getTodoReference();
                if (reference != null && !reference.isDeleted()) {
                    List<EntityBase> entityBaseList = reference.getReferencedItems();

                    List<BinderFile> files = new ArrayList<>();
                    for (EntityBase entityBase : entityBaseList) {
                        if (entityBase instanceof BinderFile) {
                            files.add((BinderFile) entityBase);
                        } else if (entityBase instanceof Page) {
                            BinderFile file = ((Page) entityBase).getFile();
                            if (file != null) {
                                files.add(file);
                            }
                        }
                    }
                    final SignatureService interactor = new FileFolderManager();
                    interactor.init(binderInteractor.getBinder(), null, null);
                    interactor.deleteFiles(files, new Callbacks.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            interactor.clear();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                            interactor.clear();
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes the signature file attached to the feed through the binder service; both outcomes
     * are only logged.
     */
    @Override
    public void showFeedClose(Feed feed) {
        if (feed != null) {
            SignatureFile file = feed.getFeedSignatureFile();
            if (binderInteractor != null) {
                binderInteractor.deleteSignatureFile(file, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteSignatureFile(), completed.");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }
    }

    @Override
    public void deletePureTodo(Feed feed) {
        if (feed != null) {
            Flow flow = feed.getFlow();
            if (flow != null && binderInteractor != null) {
                binderInteractor.deleteTodo(flow, new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * Reads the owner, editor and viewer privilege sets from the owner capabilities; a missing key
     * keeps the earlier value, and the view's notifyChanged runs on both outcomes. On error all
     * three sets get fixed masks, so getMemberPrivileges stops returning null.
     */
    public void fetchPrivileges() {
        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Callbacks.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> response) {
                    if (response.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (MemberPrivileges) response.get("board_owner_privileges");
                    }
                    if (response.containsKey("board_editor_privileges")) {
                        editorPrivileges = (MemberPrivileges) response.get("board_editor_privileges");
                    }
                    if (response.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (MemberPrivileges) response.get("board_viewer_privileges");
                    }

                    if (view != null) {
                        ((FeedListView) view).notifyChanged();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    // fall back to default privilege masks
                    ownerPrivileges = new MemberPrivileges(16380L);
                    editorPrivileges = new MemberPrivileges(16364L);
                    viewerPrivileges = new MemberPrivileges(12288L);

                    if (view != null) {
                        ((FeedListView) view).notifyChanged();
                    }
                }
            });
        }
    }

    /**
     * Chooses by binderInfo's access type: 300 gives the owner set, 200 the editor set, any other
     * value the viewer set. The result is null when binderInfo is null or the chosen set is still
     * unset.
     */
    @Override
    public MemberPrivileges getMemberPrivileges() {
        MemberPrivileges privileges = null;
        if (binderInfo != null) {
            if (binderInfo.getAccessType() == 300) {
                privileges = ownerPrivileges;
            } else if (binderInfo.getAccessType() == 200) {
                privileges = editorPrivileges;
            } else {
                privileges = viewerPrivileges;
            }
        }
        return privileges;
    }

    /**
     * True for the binder owner, or when either the self board user or the self member in
     * binderInfo is an owner delegate; every other user gets false.
     */
    @Override
    public boolean canPost() {
        if (binder != null && binder.isOwner()) {
            return true;
        }

        if (binderInfo != null && ((binderInfo.getSelfBoardUser() != null && binderInfo.getSelfBoardUser().isOwnerDelegate())
                || (binderInfo.getSelfMember() != null && binderInfo.getSelfMember().isOwnerDelegate()))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isOwnerDelegateEnabled() {
        // False until onBinderLoaded has read has_board_owner_delegate.
        return hasBoardOwnerDelegate;
    }

    @Override
    public void addTodoWithFeedResource(Feed feed, String name, List<String> mentionedUserIds) {
        List<EntityBase> tRefs = new ArrayList<>();
        Resource binderResource = feed.getResource();
        if (binderResource != null) {
            BinderFile file = binderResource.getResourceFile();
            if (file != null) {
                tRefs.add(file);
            }
        }
        if (tRefs.isEmpty()) {
            Page page = feed.getFirstPage();
            if (page != null) {
                tRefs.add(page);
            }
        }

        if (tRefs.isEmpty()) {
            Log.e(TAG, "addToDoWithFeedResource: Can not create todo if without resource.");
        } else {
            final List<EntityBase> refs = tRefs;
            if (feedsInteractor != null) {
                feedsInteractor.createTodo(name, null, mentionedUserIds, new Callbacks.Callback<TodoItem2>() {
                    @Override
                    public void onCompleted(TodoItem2 response) {
                        final BinderModel interactor = new BinderModelImpl();
                        interactor.init(response, null);
                        interactor.createAttachments(refs, new Callbacks.Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(TAG, "onCompleted called with: response = {}", response);
                                interactor.release();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                                interactor.release();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * A tag hides the feature only when present with a value other than "1": null tags or a
     * missing key give true, "1" gives true, "0" gives false. canCopyMove, canShowTodo and
     * canShare apply the same rule to their own keys.
     */
    @Override
    public boolean canAddFile() {
        return tags == null || !tags.containsKey("Show_Add_File")
                || tags.get("Show_Add_File").equals("1");
    }

    @Override
    public boolean canCopyMove() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")
                || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public boolean canShowTodo() {
        return tags == null || !tags.containsKey("Show_Todo")
                || tags.get("Show_Todo").equals("1");
    }

    @Override
    public boolean canShare() {
        return tags == null || !tags.containsKey("Show_Share")
                || tags.get("Show_Share").equals("1");
    }

    /**
     * Posts event 198 with the callee; onSubscribeEvent here has no case for 198.
     */
    @Override
    public void startCall(Member callee) {
        EventBus.getInstance().post(new BusEvent(callee, 198));
    }

    /**
     * A PublicUrlHelper subscribes the given binder and, once it is loaded, shares the meet record
     * resource found by the sequence number.
     */
    @Override
    public void showFeedWithHeader(Feed feed, Board meet, long sequence) {
        PublicUrlHelper helper = new PublicUrlHelper(feed, sequence);
        helper.sendToBinder(meet);
    }

    /**
     * Delegates the download and its listener to the ShareHelper singleton; cancelDownload goes to
     * the same instance.
     */
    @Override
    public void downloadFile(String url, String destFileDir, String destFileName, ShareHelper.DownloadListener2 listener) {
        ShareHelper.getInstance().download(url, destFileDir, destFileName, listener);
    }

    @Override
    public void cancelDownload() {
        ShareHelper.getInstance().cancelDownload();
    }

    /**
     * Owns a temporary binder service for one share: sendToBinder starts the subscription, the
     * loaded or up-to-date callback runs fetchAndShare, and finish releases the service once the
     * share request ends or no resource is found. All other listener callbacks are ignored.
     */
    private class PublicUrlHelper {
        private final Feed feed;
        private final long sequence;
        private final BinderService3 resourceInteractor;

        PublicUrlHelper(Feed feed, long seq) {
            this.feed = feed;
            this.sequence = seq;
            this.resourceInteractor = new BinderManager();
            resourceInteractor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
                @Override
                public void onBinderLoaded(boolean upToDate) {
                    fetchAndShare();
                }

                @Override
                public void onBinderLoadFailed(int code, String message) {
                }

                @Override
                public void onBinderUpToDate() {
                    fetchAndShare();
                }

                @Override
                public void onBinderAccessFailed(int code, String message) {
                }

                @Override
                public void onMembersAdded(List<Member> members) {
                }

                @Override
                public void onMembersUpdated(List<Member> members) {
                }

                @Override
                public void onMembersDeleted(List<Member> members) {
                }

                @Override
                public void onBinderThumbnailUpdated() {
                }

                @Override
                public void onBinderUpdated() {
                }

                @Override
                public void onBinderDeleted() {
                }

                @Override
                public void onMemberTyping(Member member, long timestamp) {
                }

                @Override
                public void onMemberEnterBinder(BinderService3.BinderRef status) {
                }
            });
        }

        private void sendToBinder(Board userBinder) {
            resourceInteractor.subscribeBinder(userBinder, null);
        }

        private void fetchAndShare() {
            // The resource is looked up by the sequence given to the constructor; a miss releases
            // the service without any view update.
            Resource resource = resourceInteractor.getMeetRecordResource(sequence);
            if (resource == null) {
                finish();
            } else {
                // Progress and the view belong to the outer presenter, so results appear on the
                // chat screen.
                ChatPresenter.this.showProgress();
                resourceInteractor.requestResourcePublicUrl(resource, new ErrorReporter() {
                    @Override
                    public void reportDetail(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                        if (view != null) {
                            ((FeedListView) view).shareResourceUrls(feed, viewUrl, pictureUrl, downloadUrl);
                        }
                        ChatPresenter.this.hideProgress();
                        finish();
                    }

                    @Override
                    public void report(int errorCode, String message) {
                        Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            ((FeedListView) view).showResourceShareError(errorCode, message);
                        }
                        ChatPresenter.this.hideProgress();
                        finish();
                    }
                });
            }
        }

        private void finish() {
            resourceInteractor.release();
        }
    }
}
