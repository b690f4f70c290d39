package com.belrazo.binder.ui.chat;

import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.app.AppConfig;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.TodoReferenceList;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.actions.ActionController;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.input.InputController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.MentionPopup;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen fragment over a list of DecoratedFeed rows. Its long-press menu is built per feed by
 * contextMenuListener from the view type, feed type, member privileges, chat config and feature
 * flags.
 */
public class ChatFragment extends BaseFragment3<FeedView>
        implements View.OnClickListener,
        View.OnFocusChangeListener,
        View.OnTouchListener,
        FeedAdapter2.OnFeedActionListener,
        FeedListView, FlowController.FlowListener,
        EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    private static int pageSize = 20;
    private View topBar;
    private View mainContainer;
    private View toolbarView;
    private View bottomBar;
    private FlexibleRichTextView titleRichTextView;
    private FlexibleRichTextView subtitleRichTextView;
    private FlexibleRichTextView bottomRichTextView;
    private AlertDialogFragment alertDialog;
    private float touchDownX;
    private float touchDownY;
    private boolean dragging;
    private AlphaAnimation blinkAnimation;
    private ImageView recordDot;
    private TextView statusText;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private LinearLayout inputContainer;
    private LinearLayout inputBarLayout;
    private FlowController flowController;
    private LinearLayout addFilePanel;
    private ComposerKeyboard composerKeyboard;
    private CheckableImageButton checkButton;
    private TextView placeholderText;
    private DecoratedFeed currentFeed;
    private boolean hasMore;
    private TextView emptyView;
    private LinearLayout bottomContainer;
    private LinearLayout actionBar;
    private RelativeLayout contentContainer;
    private FeedAdapter feedAdapter;
    private View footerView;
    private boolean hasPendingScroll;
    private ProgressBar loadingProgress;
    private boolean recording;
    private SwipeRefreshLayout refreshLayout;
    private ActionController actionController;
    private ImageView avatarView;
    private ConversationDelegate conversationDelegate;
    private Button actionButton;
    private View loadingView;
    private MentionPopup mentionPopup;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView overlayImage;
    private RelativeLayout recordLayout;
    private BrandingImageButton cameraButton;
    private View divider;
    private View chatFileSigStatusLayout;
    private BrandingImageButton attachButton;
    private ImageButton moreButton;
    private LinearLayout attachmentPanel;
    private EmojiconAutoMentionedTextView messageInput;
    private InputController inputController;
    private ListView feedListView;
    private LinearLayout inputLayout;
    private TextView hintText;
    private Handler uiHandler;
    private int chatOption = 2;
    private boolean isScrolling = false;
    private Map<Member, Long> feedReadTimes = new HashMap<>();
    private long lastTypingTime = 0;
    private DecoratedFeed contextFeed = null;
    private BinderFile binder = null;
    private Page selectedPage = null;
    private Feed editingFeed = null;
    private String pendingText = null;
    private boolean isEditing = false;
    private float recordStartX = 0;
    private float recordLayoutStartX = 0;
    private int[] anchorLocation = new int[2];
    private int currentPadding = 0;

    /**
     * Builds the long-press menu for one feed row. When a chat config is set, it overrides or
     * narrows most feature flags; without one, flags and built-in defaults decide. Some ids such
     * as 100, 102, 110, 112 and 116 are shared across view types, while Edit and Delete ids differ
     * per view type.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // While a drag is in progress this returns before the super call, leaving the menu
            // empty.
            if(dragging) {
                return;
            }

            // Privileges may be null, and every check below treats null as lacking the privilege.
            MemberPrivileges privileges = presenter.getMemberPrivileges();
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);

            // The cast assumes this listener is attached only to an AdapterView such as
            // feedListView; on any other view menuInfo is not an AdapterContextMenuInfo and the
            // cast throws.
            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // A position with no item yields null, and the menu then keeps only what the super
            // call added.
            final DecoratedFeed decoratedFeed = (DecoratedFeed)feedListView.getItemAtPosition(contextMenuInfo.position);
            if(decoratedFeed != null) {
                boolean favoriteEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_favorite);
                if(chatConfig != null) {
                    // A present chat config replaces the feature flag outright, so it can turn
                    // favorites on even when the flag is off.
                    favoriteEnabled = chatConfig.isFavoriteEnabled();
                }

                int viewType = decoratedFeed.getViewType();
                Feed originalFeed = decoratedFeed.getFeed();
                Flow flow = originalFeed.getFlow();
                int feedType = originalFeed.getType();
                // No flow counts as not bookmarked, which selects the Bookmark label in the
                // branches below.
                boolean isFlowBookmark = flow != null ? flow.isBookmarked() : false;
                // Default expiry is 30 minutes
                int modifyExpireTime = 1800 * 1000;
                if (chatConfig != null) {
                    modifyExpireTime = chatConfig.getModifyExpireTime();
                }
                // This has the same default as the edit window: 1800 * 1000 = 1,800,000 ms. A
                // config value of -1 disables the limit.
                int deleteExpireTime = 1800 * 1000;
                if (chatConfig != null) {
                    deleteExpireTime = chatConfig.getDeleteExpireTime();
                }

                // This defaults to -1 when there is no chat config, and it is read only through
                // isFeedFileNotExpired.
                int deleteFileExpireTime = -1;
                if (chatConfig != null) {
                    deleteFileExpireTime = chatConfig.getFileDeleteExpireTime();
                }

                boolean shareFileEnabled = presenter != null && presenter.canShare();
                if (chatConfig != null) {
                    // Unlike favorites, the config here can only narrow. Sharing needs both
                    // canShare() and the config switch, and with no presenter it stays off.
                    shareFileEnabled = shareFileEnabled && chatConfig.isShareFileEnabled();
                }

                boolean toDoEnabled = true;
                if (chatConfig != null) {
                    toDoEnabled = chatConfig.isTodoEnabled();
                }

                // The bookmark flag has no chat-config override.
                boolean bmkEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark);

                boolean feedMenuEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
                if (chatConfig != null) {
                    // A present chat config replaces the feature flag for text and audio message
                    // menus.
                    feedMenuEnabled = chatConfig.isMessageFeedMenuEnabled();
                }

                // ViewTypes 1 and 0 add items only when feedMenuEnabled; with it off, these feeds
                // get nothing from here.
                if (viewType == 1) {
                    if (feedMenuEnabled) {
                        if (flow != null) {
                            if (privileges != null && privileges.canReply() && FeatureFlags.getInstance().isEnabled(R.bool.enable_work_flow)) {
                                // Every item goes in group 1 with order 0. Equal orders keep
                                // insertion order, so the sequence of add calls is the order the
                                // user sees.
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }
                            if (bmkEnabled) {
                                if (isFlowBookmark) {
                                    menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                } else {
                                    menu.add(1, 112, 0, getString(R.string.Bookmark));
                                }
                            }
                        }

                        if (favoriteEnabled) {
                            // Item 110 toggles the feed's own favorite state but reuses the
                            // bookmark labels, so a flow feed can show it beside 112/116 with the
                            // same text.
                            menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (privileges != null && privileges.canCopyTo()) {
                            menu.add(1, 103, 0, getString(R.string.Copy_to));
                        }
                        menu.add(1, 100, 0, getString(R.string.Copy));

                        if (decoratedFeed.isHidden() && isBinderReady()) {
                            // -1 disables the edit window; otherwise the feed's age in
                            // milliseconds must not exceed it. With the 1,800,000 ms default, a
                            // message created 29 minutes ago (1,740,000 ms) still shows Edit, and
                            // one created 31 minutes ago (1,860,000 ms) does not.
                            if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                menu.add(1, 111, 0, getString(R.string.Edit));
                            }
                        }

                        if (presenter != null && presenter.canComment() && isBinderReady() && toDoEnabled) {
                            menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                        }

                        // This reduces to isHidden() || canDeleteOthersMessages(). Hidden feeds
                        // need no privilege, others need it, and both must still pass the age and
                        // feature-flag checks below.
                        if (decoratedFeed.isHidden() || (!decoratedFeed.isHidden() && privileges != null && privileges.canDeleteOthersMessages())) {
                            if ((deleteExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= deleteExpireTime)) {
                                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                    // Items 101 and 105 carry the same label but stay distinct
                                    // ids, so a picked item still tells a viewType 1 feed from a
                                    // viewType 0 feed.
                                    menu.add(1, 101, 0, FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? getString(R.string.Recall) : getString(R.string.Delete));
                                }
                            }
                        }
                    }
                } else if (viewType == 0) {
                    // Unlike viewType 1, this offers no Copy, Edit or To-Do. Delete uses id 105
                    // and checks the feature flag before the age.
                    if (feedMenuEnabled) {
                        if (flow != null) {
                            if (privileges != null && privileges.canReply() && FeatureFlags.getInstance().isEnabled(R.bool.enable_work_flow)) {
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }
                            if (bmkEnabled) {
                                if (isFlowBookmark) {
                                    menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                } else {
                                    menu.add(1, 112, 0, getString(R.string.Bookmark));
                                }
                            }
                        }

                        if (favoriteEnabled) {
                            menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (decoratedFeed.isHidden() || (!decoratedFeed.isHidden() && privileges != null && privileges.canDeleteOthersMessages())) {
                            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                if ((deleteExpireTime == -1) || (System.currentTimeMillis() - decoratedFeed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                    menu.add(1, 105, 0, FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? getString(R.string.Recall) : getString(R.string.Delete));
                                }
                            }
                        }
                    }
                } else if (viewType == 24) {
                    // Types 630, 632, 635, 636, 637 and 102 fall to the final else with
                    // comment-style Copy/Edit/Delete. Types 640 to 647 take the file-reference
                    // branch, and of the rest only non-system type 260 gets items.
                    if (feedType != 630 && feedType != 632 && feedType != 635
                            && feedType != 636 && feedType != 637 && feedType != 102) {
                        if (feedType != 640 && feedType != 641 && feedType != 642
                                && feedType != 645 && feedType != 646 && feedType != 647) {
                            if (feedType == 260 && !decoratedFeed.isSystemFeed()) {
                                if (favoriteEnabled) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }
                                if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                    menu.add(1, 100, 0, getString(R.string.Copy));
                                }
                                if (decoratedFeed.isHidden() && isBinderReady()) {
                                    if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                        if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                            menu.add(1, 123, 0, getString(R.string.Edit));
                                        }
                                    }
                                    if ((deleteExpireTime == -1) || (System.currentTimeMillis() - decoratedFeed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                            menu.add(1, 124, 0, getString(R.string.Delete));
                                        }
                                    }
                                }
                            }
                        } else {
                            // getFlowReference() is dereferenced unchecked, so feeds of types 640,
                            // 641, 642, 645, 646 and 647 must carry a flow reference.
                            ReferenceFileList reference = originalFeed.getFlowReference();
                            if (!reference.isDeleted()) {
                                if (favoriteEnabled) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }

                                menu.add(1, 129, 0, getString(R.string.Copy_to));

                                // allImageType turns false at the first reference that is not all
                                // images, and the loop stops there. An empty list, or references
                                // that are neither Page nor BinderFile, leave it true, so Download
                                // can still appear.
                                boolean allImageType = true;
                                List<EntityBase> references = reference.getReferenceFiles();
                                for (EntityBase reference1 : references) {
                                    if (reference1 instanceof Page) {
                                        allImageType = PageUtils.isImageType((Page) reference1);
                                    } else if (reference1 instanceof BinderFile) {
                                        allImageType = PageUtils.allImageType(((BinderFile) reference1).getPages());
                                    }
                                    if (!allImageType) {
                                        break;
                                    }
                                }
                                if (shareFileEnabled && privileges != null && privileges.canShareFiles()) {
                                    menu.add(1, 131, 0, getString(R.string.Share));
                                }
                                if (allImageType && AppConfig.isDownloadAllowed() && (chatConfig == null || chatConfig.isDownloadEnabled()) && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && privileges != null && privileges.canDownload()) {
                                    menu.add(1, 133, 0, getString(R.string.Download));
                                }

                                if (decoratedFeed.isHidden() || (!decoratedFeed.isHidden() && privileges != null && privileges.canDeleteOthersFiles())) {
                                    if (isFeedFileNotExpired(originalFeed, deleteFileExpireTime)) {
                                        menu.add(1, 120, 0, getString(R.string.Delete));
                                    }
                                }
                            }
                        }
                    } else {
                        if (favoriteEnabled) {
                            menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }

                        // Edit and Delete here both need isHidden() and a ready binder. Audio
                        // comments get neither Copy nor Edit.
                        if (decoratedFeed.isHidden() && isBinderReady()) {
                            if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                    menu.add(1, 121, 0, getString(R.string.Edit));
                                }
                            }

                            if (decoratedFeed.isHidden() || (!decoratedFeed.isHidden() && privileges != null && privileges.canDeleteOthersComments())) {
                                if ((deleteExpireTime == -1) || (System.currentTimeMillis() - decoratedFeed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                        menu.add(1, 119, 0, getString(R.string.Delete));
                                    }
                                }
                            }
                        }
                    }
                } else if (viewType == 11) {
                    if (!decoratedFeed.isSystemFeed()) {
                        TodoItem2 todo = originalFeed.getTodo();
                        if (todo != null) {
                            if (privileges != null && privileges.canReply()) {
                                menu.add(1, 138, 0, getString(R.string.Reply));
                            }
                            if ((feedType == 600) || (feedType == 601)) {
                                if (favoriteEnabled) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }
                            }
                            if (!todo.isDeleted()) {
                                if (privileges != null && privileges.canCopyTo()) {
                                    menu.add(1, 107, 0, getString(R.string.Copy_to));
                                }
                                if (isBinderReady()) {
                                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                        menu.add(1, 108, 0, getString(R.string.Delete));
                                    }
                                }
                            }
                        }
                    }
                } else if (viewType != 8 && viewType != 5 && viewType != 10 && viewType != 7 && viewType != 12
                        && viewType != 28) {
                    if (viewType == 9) {
                        if (!originalFeed.isMeetDeleted()) {
                            if (privileges != null && privileges.canReply() && flow != null) {
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }
                            if (shareFileEnabled) {
                                menu.add(1, 113, 0, getString(R.string.Share));
                            }
                            if (isBinderReady()) {
                                if (BinderUtils.isMeetPendingNotEnded(originalFeed.getMeet())) {
                                    menu.add(1, 118, 0, getString(R.string.Edit));
                                }
                            }
                        }
                    } else if (viewType == 22) {
                        SignatureFile file = originalFeed.getFeedSignatureFile();
                        if (file != null) {
                            int status = file.getStatus2();
                            // The menu appears for status 0 or 20, or for 30 only when the feed is
                            // self-signed. Any other status, or a missing signature file, leaves
                            // it empty.
                            if (status == 0 || status == 20 || (status == 30 && originalFeed.isFeedSelfSign()) ) {
                                if(flow != null) {
                                    if(FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_sign_file) && privileges != null && privileges.canReply()) {
                                        menu.add(1, 102, 0, getString(R.string.Reply));
                                    }

                                    if(bmkEnabled) {
                                        if (isFlowBookmark) {
                                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                        } else {
                                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                                        }
                                    }
                                }

                                // Status 0 gets no favorite entry even when favorites are enabled.
                                if (favoriteEnabled && status != 0) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }

                                // The original signature file and its creator are used unchecked,
                                // so a signature feed that passed the status test must carry both.
                                // Delete is offered only to the creator, and never once the
                                // original reaches status 30.
                                SignatureFile originFile = originalFeed.getFeedOriginalSignatureFile();
                                if (originFile.getStatus2() != 30) {
                                    if (originFile.getCreator2().isMyself() && isBinderReady()) {
                                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                            if(isFeedFileNotExpired(originalFeed, deleteFileExpireTime)) {
                                                menu.add(1, 135, 0, getString(R.string.Delete));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (viewType == 15) {
                        if (privileges != null && privileges.canReply()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }

                        if (favoriteEnabled) {
                            menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (decoratedFeed.isHidden() && isBinderReady()) {
                            if (flow != null) {
                                // The flow's base object is cast to Message2, so viewType 15 feeds
                                // with a flow must wrap a Message2.
                                if (!CommentUtils.isAudioComment((Message2) flow.getBaseObject())) {
                                    if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                        menu.add(1, 122, 0, getString(R.string.Edit));
                                    }
                                }
                            }
                            if ((deleteExpireTime == -1) || (System.currentTimeMillis() - decoratedFeed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                    menu.add(1, 134, 0, getString(R.string.Delete));
                                }
                            }
                        }
                    } else if (viewType == 2) {
                        if (!decoratedFeed.isSystemFeed()) {
                            if (favoriteEnabled) {
                                menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                            }
                            if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                menu.add(1, 100, 0, getString(R.string.Copy));
                            }
                            // viewType 2 reuses ids 123 and 124 with type 260 feeds of viewType
                            // 24, under the same hidden, ready and age rules.
                            if (decoratedFeed.isHidden() && isBinderReady()) {
                                if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                    if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                        menu.add(1, 123, 0, getString(R.string.Edit));
                                    }
                                }
                                if ((deleteExpireTime == -1) || (System.currentTimeMillis() - decoratedFeed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                        menu.add(1, 124, 0, getString(R.string.Delete));
                                    }
                                }
                            }
                        }
                    } else if (viewType == 25) {
                        if (!decoratedFeed.isSystemFeed()) {
                            if (favoriteEnabled) {
                                menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                            }
                            if (originalFeed.getType() == 605) {
                                if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                    menu.add(1, 100, 0, getString(R.string.Copy));
                                }
                                if (decoratedFeed.isHidden() && isBinderReady()) {
                                    if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                                        if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                            menu.add(1, 125, 0, getString(R.string.Edit));
                                        }
                                    }
                                    if ((deleteExpireTime == -1) || (System.currentTimeMillis() - decoratedFeed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                            menu.add(1, 126, 0, getString(R.string.Delete));
                                        }
                                    }
                                }
                            } else {
                                // getTodoReference() is used unchecked, so every feed of this view
                                // type except type 605 must carry one.
                                TodoReferenceList reference = originalFeed.getTodoReference();
                                if (!reference.isDeleted()) {
                                    menu.add(1, 128, 0, getString(R.string.Copy_to));
                                    boolean allImageType = true;
                                    List<EntityBase> references = reference.getReferencedItems();
                                    for (EntityBase reference1 : references) {
                                        if (reference1 instanceof Page) {
                                            allImageType = PageUtils.isImageType((Page) reference1);
                                        } else if (reference1 instanceof BinderFile) {
                                            allImageType = PageUtils.allImageType(((BinderFile) reference1).getPages());
                                        }
                                        if (!allImageType) {
                                            break;
                                        }
                                    }
                                    if (shareFileEnabled) {
                                        menu.add(1, 130, 0, getString(R.string.Share));
                                    }
                                    if (allImageType && AppConfig.isDownloadAllowed() && (chatConfig == null || chatConfig.isDownloadEnabled())) {
                                        menu.add(1, 132, 0, getString(R.string.Download));
                                    }
                                    // Delete is withheld only when the presenter can edit but
                                    // cannot post. When canEdit() is false, or there is no
                                    // presenter, Delete is offered. For example, canEdit true with
                                    // canPost false gives no Delete, while canEdit false gives
                                    // Delete.
                                    if (isBinderReady() && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                        if (presenter != null && presenter.canEdit()) {
                                            if (presenter != null && presenter.canPost()) {
                                                menu.add(1, 127, 0, getString(R.string.Delete));
                                            }
                                        } else {
                                            menu.add(1, 127, 0, getString(R.string.Delete));
                                        }
                                    }
                                }
                            }
                        }
                    } else if (viewType == 27) {
                        if (!decoratedFeed.isSystemFeed()) {
                            int fType = decoratedFeed.getFeed().getType();
                            if (flow != null) {
                                // Reply is offered for types 740 and 627. Bookmark and Delete are
                                // offered only for 740, and Delete also needs the flow not
                                // deleted.
                                if (fType == 740 || fType == 627) {
                                    if (privileges != null && privileges.canReply()) {
                                        menu.add(1, 102, 0, getString(R.string.Reply));
                                    }
                                }
                                if (favoriteEnabled) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }
                                if (fType == 740) {
                                    if (bmkEnabled) {
                                        if (isFlowBookmark) {
                                            menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                        } else {
                                            menu.add(1, 112, 0, getString(R.string.Bookmark));
                                        }
                                    }
                                    if (!flow.isDeleted()) {
                                        if (isBinderReady()) {
                                            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                                menu.add(1, 137, 0, getString(R.string.Delete));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if ((viewType == 29 || viewType == 31) && privileges != null && privileges.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                } else if (originalFeed.isServerFeed()) {
                    // View types 8, 5, 10, 7, 12 and 28 show pages
                    if (!decoratedFeed.isStatusActive()) {
                        // Reply and Bookmark require both a non-active status and a flow; the
                        // items from Favorites onward do not.
                        if (flow != null) {
                            // A feed without a first page counts as a non-preview file, and Reply
                            // then also needs the enable_comment_on_non_preview_file flag.
                            boolean isNonPreviewFile = originalFeed != null && originalFeed.getFirstPage() == null;

                            Log.i("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", viewType, isNonPreviewFile);
                            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile) {
                                if (privileges != null && privileges.canReply()) {
                                    menu.add(1, 102, 0, getString(R.string.Reply));
                                }
                            }

                            if (bmkEnabled) {
                                if (isFlowBookmark) {
                                    menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                                } else {
                                    menu.add(1, 112, 0, getString(R.string.Bookmark));
                                }
                            }
                        }
                    }

                    if (favoriteEnabled) {
                        menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                    }

                    Page page = null;
                    // With no files, page stays null and is passed to getLocationAddress as is.
                    // Copy address appears only for a non-empty address.
                    if (originalFeed.getFiles().size() > 0) {
                        // The first file is cast to Page, so a server feed of these view types
                        // must list pages first.
                        page = (Page) originalFeed.getFiles().get(0);
                    }

                    String address = PageUtils.getLocationAddress(page);
                    if (!TextUtils.isEmpty(address)) {
                        menu.add(1, 115, 0, getString(R.string.copy_address));
                    }

                    // Among page feeds, only viewType 7 offers Copy.
                    if (viewType == 7) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }

                    if (privileges != null && privileges.canCopyTo()) {
                        menu.add(1, 117, 0, getString(R.string.Copy_to));
                    }

                    boolean allImageType = PageUtils.allImageType(originalFeed.getFiles());

                    if (shareFileEnabled && privileges != null && privileges.canShareFiles()) {
                        menu.add(1, 113, 0, getString(R.string.Share));
                    }
                    if (presenter != null && presenter.canComment()) {
                        if (isBinderReady() && toDoEnabled) {
                            menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                        }
                    }
                    // A non-empty address suppresses Download even when all pages are images.
                    if (allImageType && AppConfig.isDownloadAllowed() && TextUtils.isEmpty(address) && (chatConfig == null || chatConfig.isDownloadEnabled())) {
                        if (privileges != null && privileges.canDownload()) {
                            menu.add(1, 114, 0, getString(R.string.Download));
                        }
                    }
                    // This uses the same canEdit/canPost rule as item 127: Delete is hidden only
                    // when the presenter can edit but cannot post.
                    if (isBinderReady() && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                        if (isFeedFileNotExpired(originalFeed, deleteFileExpireTime)) {
                            if (presenter != null && presenter.canEdit()) {
                                if (presenter != null && presenter.canPost()) {
                                    menu.add(1, 136, 0, getString(R.string.Delete));
                                }
                            } else {
                                menu.add(1, 136, 0, getString(R.string.Delete));
                            }
                        }
                    }
                }
            }
        }
    };
}
