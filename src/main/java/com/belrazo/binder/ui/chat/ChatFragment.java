/*
 * Drives the chat screen of one binder. It shows a ListView of DecoratedFeed rows that FeedAdapter
 * fills from the presenter, a composer for text, to-dos, edits and voice notes, and banners for
 * pending invites, documents to sign and active transactions. onCreate builds the ChatPresenter
 * and reads the binder's ChatConfig, and onViewCreated wires every view before it calls
 * presenter.onViewCreate; the presenter then pushes data back through view callbacks such as
 * showFeedsWithFlag, addFeeds, updateFeeds, startRecording and sharePagesUrls. Long-press menu
 * items are dispatched by item id in handleContextAction, taps on parts of a row arrive in
 * onAction2, and confirmation dialogs are resolved by tag in onDialogPositiveClick. Two handlers
 * hold timed state: recordingHandler runs the recording clock, pull-to-refresh and voice-mode
 * timeouts, and uiHandler keeps the typing indicator in feedReadTimes.
 */
package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.app.AppConfig;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.actions.ActionController;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.conversation.settings.BinderEmailFragment;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.deeplink.LinkOpener;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.files.signature.SignFileListFragment;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.flow.meet.MeetEditFragment;
import com.belrazo.binder.ui.input.InputController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatingManager;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.page.ContactDetailsFragment;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.select.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.folder.FolderPickerFragment;
import com.belrazo.binder.ui.transaction.TransactionListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.ContactVCardHelper;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.AudioState;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.DownloadDialog;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.binder.ui.widget.RecordingDialog;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import ezvcard.VCard;
import io.github.rockerhieu.emojicon.emoji.Emojicon;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.parceler.Parcels;

/**
 * Chat screen fragment over a list of DecoratedFeed rows. Its long-press menu is built per feed by
 * contextMenuListener from the view type, feed type, member privileges, chat config and feature
 * flags.
 * <p>
 * Fragment showing the chat feeds of a binder, with a chat input field at the bottom.
 * <p>
 * Fragment that shows a chat feed list with a message composer and handles feed-row actions from
 * the adapter. Most handlers check that the presenter is non-null, so actions arriving while it is
 * absent are dropped.
 * <p>
 * Chat fragment that reacts to feed actions: opening pages, sharing, downloading, copying to
 * another binder, and results from confirmation dialogs. Most actions go through presenter and do
 * nothing while it is null.
 * <p>
 * Chat screen for one binder. The presenter can be absent, so every call into it is guarded and
 * becomes a no-op without one.
 */
public class ChatFragment extends BaseFragment3<FeedView>
        implements View.OnClickListener,
        View.OnFocusChangeListener,
        View.OnTouchListener,
        FeedAdapter2.OnFeedActionListener,
        FeedListView, FlowController.FlowListener,
        EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {

    /**
     * Chooses the screen that openPageEntity opens for a page or file: NORMAL_PAGE the page view,
     * COMMENT_PAGE the comment view, ANNOTATE_PAGE the annotation view, EDIT_PAGE the edit view
     * and RECORDING_PAGE the auto-recording view.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    /**
     * Static, so the value is shared by every instance of this fragment.
     * <p>
     * Static and not final, so the value is shared by every instance of this fragment.
     * <p>
     * Shared by all instances because it is static.
     */
    private static int pageSize = 20;
    private View topBar;
    private View mainContainer;
    private View toolbarView;
    // input controls
    private View bottomBar;
    private FlexibleRichTextView titleRichTextView;
    private FlexibleRichTextView subtitleRichTextView;
    private FlexibleRichTextView transactionText;
    private AlertDialogFragment alertDialog;
    /**
     * Finger position recorded by onTouch on ACTION_DOWN. Later MOVE events are measured against
     * it to decide whether the gesture has become a drag.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * True from the first MOVE that passes the pageSize threshold until the next UP or DOWN. While
     * it is set, contextMenuListener returns without adding items, so a long press that turned
     * into a scroll opens no menu.
     */
    private boolean dragging;
    private AlphaAnimation blinkAnimation;
    private ImageView recordDot;
    private TextView statusText;
    /**
     * Found in onCreate through ActionListenerManager, keyed by this binder's id and
     * "ChatController". It may be null. Every use checks it, and when it exists its listeners take
     * over actions such as joining a meet, a long press on an avatar, adding files and 2FA checks.
     */
    private ChatControllerImpl chatController;
    /**
     * Taken from chatController in onCreate, so it is null when there is no controller. Each
     * feature check reads it only when non-null and otherwise falls back to a FeatureFlags value
     * or a fixed default.
     */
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
    private LinearLayout bottomContainer;
    private LinearLayout actionBar;
    private RelativeLayout contentContainer;
    // chat out feed list adapter
    private FeedAdapter feedAdapter;
    /**
     * The load-more footer added to the list. toolbarView is its progress view, which showToolbar
     * and hideToolbar show and hide.
     */
    private View footerView;
    /**
     * Set when recording starts from a press-and-hold (the hold-to-talk button or a long press on
     * the voice button) and cleared when recording ends or the input resets. While it is true,
     * moving the voice button drags it, and lifting the finger schedules HIDE_MSG.
     */
    private boolean hasPendingScroll;
    private ProgressBar loadingProgress;
    /**
     * True from startRecording until stopRecording or discardRecording. The handler ticks,
     * onPause, avatar long presses and showNextFeed all check it.
     */
    private boolean recording;
    private SwipeRefreshLayout refreshLayout;
    private ActionController actionController;
    private ImageView avatarView;
    private ConversationDelegate conversationDelegate;
    private Button actionButton;
    private View transactionView;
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
    // chat message list view
    private ListView feedListView;
    private LinearLayout inputLayout;
    private TextView hintText;
    private Handler uiHandler;
    /**
     * Starts in normal message mode.
     * <p>
     * Starts with the large keyboard, so startEditingComment only toggles the input panel after
     * the option has been set to NO_KEYBOARD.
     */
    private int chatOption = 2;
    /**
     * Set only by setInputOff, which passes the same value to presenter.setLoading.
     */
    private boolean isScrolling = false;
    /**
     * Maps each member shown as typing to the time typing began. uiHandler messages 1 and 2 change
     * it, and onDestroy clears it. Each of these does so under a lock on this fragment, so the
     * handler thread and teardown never edit it at the same moment.
     */
    private Map<Member, Long> feedReadTimes = new HashMap<>();
    /**
     * Time of the last keystroke that triggered presenter.markAsRead. sendMessage sets it back to
     * 0, so the first keystroke of the next message marks the binder read at once.
     */
    private long lastTypingTime = 0;
    // save the decoratedFeed object for downloadResource
    /**
     * Holds the target for downloadResource. It is cleared whenever a referenced file or page is
     * downloaded instead.
     * <p>
     * Download targets for downloadResource(). They are checked in this order: contextFeed, then
     * binder, then selectedPage. Each is cleared only when its download callback fires.
     */
    private DecoratedFeed contextFeed = null;
    private BinderFile binder = null;
    private Page selectedPage = null;
    /**
     * The feed being edited in the composer, or null when a new message is being written. While it
     * is set, tv_save sends an update instead of a new message, the row is hidden in the list, the
     * send and attach buttons stay hidden, and releaseViews saves no draft.
     */
    private Feed editingFeed = null;
    /**
     * Plain text loaded into the input when editing starts. tv_save compares the current text with
     * it, so saving an unchanged edit only cancels the edit.
     */
    private String pendingText = null;
    /**
     * Not tied to comment editing. It becomes true once the input holds an '@' and members have
     * been requested, and becomes false again only when the input is emptied.
     */
    private boolean isEditing = false;
    /**
     * Screen x positions of the voice button and the record layout, captured on the first touch of
     * the voice button. A value of 0 means not yet captured. resetVoiceButton animates both views
     * back to these positions after a drag.
     */
    private float recordStartX = 0;
    private float recordLayoutStartX = 0;
    /**
     * Reused buffer that getLocationInWindow fills with the voice button's window coordinates.
     * This avoids allocating an array on every drag event.
     */
    private int[] anchorLocation = new int[2];
    /**
     * Side padding most recently applied by the list's layout listener. Keeping it avoids
     * re-padding, and the refresh that follows, when a layout pass gives the same width class.
     */
    private int currentPadding = 0;

    /**
     * Builds the long-press menu for one row. Every item goes into group 1, which is the only
     * group onContextItemSelected passes to handleContextAction, and the item id (100 to 139)
     * selects the action there. Branches are chosen first by the row's view type and then by feed
     * type, privileges, age limits, feature flags and chatConfig. Some ids, such as 102 Reply, 110
     * favourite and 112/116 flow bookmark, recur across view types with the same handler.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A long press that started a scroll opens nothing. onTouch sets dragging once the
            // finger has moved more than pageSize pixels.
            if(dragging) {
                return;
            }

            // Privileges may be null. Every privilege-gated item below checks for null and leaves
            // its item out when there are no privileges.
            MemberPrivileges privileges = presenter.getMemberPrivileges();
            // Runs the fragment's own onCreateContextMenu through the outer class's super, so base
            // setup happens before any item is added.
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);

            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // The row is found by the adapter position in the menu info. A null row gets no items,
            // and the menu then shows only what the base call added.
            final DecoratedFeed decoratedFeed = (DecoratedFeed)feedListView.getItemAtPosition(contextMenuInfo.position);
            if(decoratedFeed != null) {
                // Favourite defaults to the feature flag. When chatConfig exists its setting
                // replaces the flag entirely. The to-do, feed-menu and age limits below follow the
                // same override pattern.
                boolean favoriteEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_favorite);
                if(chatConfig != null) {
                    favoriteEnabled = chatConfig.isFavoriteEnabled();
                }

                int viewType = decoratedFeed.getViewType();
                Feed originalFeed = decoratedFeed.getFeed();
                Flow flow = originalFeed.getFlow();
                int feedType = originalFeed.getType();
                boolean isFlowBookmark = flow != null ? flow.isBookmarked() : false;
                // Default expiry is 30 minutes
                int modifyExpireTime = 1800 * 1000;
                if (chatConfig != null) {
                    modifyExpireTime = chatConfig.getModifyExpireTime();
                }
                // Delete age limit in milliseconds, defaulting to 1,800,000 (30 minutes) as the
                // edit limit does. A value of -1 from chatConfig removes the limit, because each
                // check below accepts -1 before comparing ages.
                int deleteExpireTime = 1800 * 1000;
                if (chatConfig != null) {
                    deleteExpireTime = chatConfig.getDeleteExpireTime();
                }

                // The file-delete limit defaults to -1, so files carry no age limit unless
                // chatConfig supplies one. isFeedFileNotExpired measures this limit against the
                // feed timestamp, not its created time.
                int deleteFileExpireTime = -1;
                if (chatConfig != null) {
                    deleteFileExpireTime = chatConfig.getFileDeleteExpireTime();
                }

                // Sharing needs the presenter's canShare and, when chatConfig exists, its share
                // flag as well. Both must be true. Without a presenter sharing is off.
                boolean shareFileEnabled = presenter != null && presenter.canShare();
                if (chatConfig != null) {
                    shareFileEnabled = shareFileEnabled && chatConfig.isShareFileEnabled();
                }

                // To-do creation is allowed by default and can be turned off only by chatConfig.
                boolean toDoEnabled = true;
                if (chatConfig != null) {
                    toDoEnabled = chatConfig.isTodoEnabled();
                }

                // The bookmark toggle for flows (ids 112/116) is read only from the feature flag;
                // chatConfig cannot change it.
                boolean bmkEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark);

                // For view types 1 and 0 this flag hides the whole menu. Those two branches add
                // nothing when it is false.
                boolean feedMenuEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
                if (chatConfig != null) {
                    feedMenuEnabled = chatConfig.isMessageFeedMenuEnabled();
                }

                // View type 1 can add Reply (102), the flow bookmark toggle (112/116), favourite
                // (110), Copy to (103), Copy (100), Edit (111), Add a To-Do (104) and Delete or
                // Recall (101). Reply needs a flow, the reply privilege and the work-flow flag.
                if (viewType == 1) {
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

                        if (privileges != null && privileges.canCopyTo()) {
                            menu.add(1, 103, 0, getString(R.string.Copy_to));
                        }
                        menu.add(1, 100, 0, getString(R.string.Copy));

                        // Edit needs isHidden(), a writable binder (isBinderReady, which is
                        // presenter.canWrite) and an age within modifyExpireTime. With the default
                        // 1,800,000 ms, a message created 20 minutes ago (1,200,000 ms) can be
                        // edited and one created 40 minutes ago cannot.
                        if (decoratedFeed.isHidden() && isBinderReady()) {
                            if ((modifyExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= modifyExpireTime)) {
                                menu.add(1, 111, 0, getString(R.string.Edit));
                            }
                        }

                        if (presenter != null && presenter.canShowTodo() && isBinderReady() && toDoEnabled) {
                            menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                        }

                        // Delete is offered when isHidden() is true or when the member may delete
                        // others' messages, and then only within deleteExpireTime and with the
                        // delete-content flag. The enable_recall flag changes only the label; the
                        // id stays 101.
                        if (decoratedFeed.isHidden() || (!decoratedFeed.isHidden() && privileges != null && privileges.canDeleteOthersMessages())) {
                            if ((deleteExpireTime == -1) || (System.currentTimeMillis() - originalFeed.getCreatedTime() <= deleteExpireTime)) {
                                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                    menu.add(1, 101, 0, FeatureFlags.getInstance().isEnabled(R.bool.enable_recall) ? getString(R.string.Recall) : getString(R.string.Delete));
                                }
                            }
                        }
                    }
                } else if (viewType == 0) {
                    // View type 0 adds only Reply, the flow bookmark, favourite and Delete. Delete
                    // uses id 105, which deletes without a dialog and also stops audio editing of
                    // that row.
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
                    // View type 24 splits by feed type. Types 630, 632, 635, 636, 637 and 102 fall
                    // to the else branch further down, types 640 to 647 take the reference-file
                    // branch, and of the rest only a non-system type 260 gets items.
                    if (feedType != 630 && feedType != 632 && feedType != 635
                            && feedType != 636 && feedType != 637 && feedType != 102) {
                        if (feedType != 640 && feedType != 641 && feedType != 642
                                && feedType != 645 && feedType != 646 && feedType != 647) {
                            // Feed type 260 offers favourite, Copy unless the comment is audio,
                            // and, for an isHidden() row on a writable binder, Edit (123) and
                            // Delete (124) within their age limits.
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
                            // Types 640 to 647 act on the flow's referenced files. A deleted
                            // reference gets no items at all. Otherwise the row offers favourite,
                            // Copy to (129), Share (131), Download (133) and Delete (120).
                            ReferenceFileList reference = originalFeed.getFlowReference();
                            if (!reference.isDeleted()) {
                                if (favoriteEnabled) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }

                                menu.add(1, 129, 0, getString(R.string.Copy_to));

                                // Download is offered only if every referenced item is an image.
                                // The loop stops at the first miss: for [image page, file with a
                                // non-image page, image page] the result turns false at the second
                                // item. Items that are neither Page nor BinderFile leave the
                                // previous value unchanged.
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
                                // Download here needs all-image content, the global download
                                // switch, chatConfig's download flag (or no config), the
                                // delete-content flag and the download privilege.
                                if (allImageType && AppConfig.isDownloadAllowed() && (chatConfig == null || chatConfig.isDownloadEnabled()) && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && privileges != null && privileges.canDownload()) {
                                    menu.add(1, 133, 0, getString(R.string.Download));
                                }

                                // Delete of referenced files follows the rule for messages but
                                // uses the others-files privilege and the file age limit, which
                                // defaults to no limit.
                                if (decoratedFeed.isHidden() || (!decoratedFeed.isHidden() && privileges != null && privileges.canDeleteOthersFiles())) {
                                    if (isFeedFileNotExpired(originalFeed, deleteFileExpireTime)) {
                                        menu.add(1, 120, 0, getString(R.string.Delete));
                                    }
                                }
                            }
                        }
                    } else {
                        // This branch covers feed types 630, 632, 635, 636, 637 and 102. It offers
                        // favourite and Copy, and inside the isHidden()-and-writable block it
                        // offers Edit (121) and Delete (119). Delete therefore appears only for
                        // rows that can also be edited.
                        if (favoriteEnabled) {
                            menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (!CommentUtils.isAudioComment(FeedHelper.getFeedComment(originalFeed))) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }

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
                    // View type 11 handles non-system feeds that carry a to-do. Reply uses id 138,
                    // which opens the to-do through showAnnotation. Favourite is offered only for
                    // feed types 600 and 601. Copy to (107) and Delete (108) need a to-do that is
                    // not deleted.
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
                    // This branch covers view types other than 8, 5, 10, 7, 12 and 28; those six
                    // are handled by the server-feed branch at the end. View type 9 acts on a meet
                    // that is not deleted: Reply with a flow, Share (113), and Edit (118) only
                    // while the meet is pending and not ended.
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
                        // View type 22 handles a signature file. Items appear only for status 0,
                        // status 20, or status 30 when the feed is a self-sign. Favourite is
                        // withheld at status 0. Delete (135) needs the original file's status to
                        // differ from 30, the current user to be its creator, a writable binder,
                        // the delete flag and the file age limit.
                        SignatureFile file = originalFeed.getFeedSignatureFile();
                        if (file != null) {
                            int status = file.getStatus2();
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

                                if (favoriteEnabled && status != 0) {
                                    menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                                }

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
                        // View type 15 offers Reply and favourite. For an isHidden() row on a
                        // writable binder it adds Edit (122), which casts the flow's base object
                        // to Message2 and skips audio comments, and Delete (134), which confirms
                        // through showDeleteFeedDialog.
                        if (privileges != null && privileges.canReply()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }

                        if (favoriteEnabled) {
                            menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                        }

                        if (decoratedFeed.isHidden() && isBinderReady()) {
                            if (flow != null) {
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
                        // View type 2 mirrors feed type 260: favourite, Copy unless audio, then
                        // Edit (123) and Delete (124) for an isHidden() row on a writable binder.
                        if (!decoratedFeed.isSystemFeed()) {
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
                    } else if (viewType == 25) {
                        // View type 25 splits on feed type 605. Type 605 is treated as a text
                        // comment with Edit (125) and Delete (126). Any other type acts on the
                        // to-do reference with Copy to (128), Share (130), Download (132) and
                        // Delete (127).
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
                                Reference reference = originalFeed.getTodoReference();
                                if (!reference.isDeleted()) {
                                    menu.add(1, 128, 0, getString(R.string.Copy_to));
                                    // Same all-image scan as for flow references. Download here
                                    // checks the global switch and chatConfig only, without the
                                    // delete flag or the download privilege.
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
                                    // Delete is withheld only when owner delegation is on but the
                                    // presenter cannot post. When isOwnerDelegateEnabled() is
                                    // false, or there is no presenter, Delete is offered. For
                                    // example, isOwnerDelegateEnabled true with canPost false gives
                                    // no Delete, while isOwnerDelegateEnabled false gives Delete.
                                    if (isBinderReady() && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                                        if (presenter != null && presenter.isOwnerDelegateEnabled()) {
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
                        // View type 27 requires a flow. Reply is offered for feed types 740 and
                        // 627. The flow bookmark and Delete (137) are offered only for type 740,
                        // and Delete also needs the flow not to be deleted and the binder to be
                        // writable.
                        if (!decoratedFeed.isSystemFeed()) {
                            int fType = decoratedFeed.getFeed().getType();
                            if (flow != null) {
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
                        // View types 29 and 31 get only Reply, and only with the reply privilege.
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                } else if (originalFeed.isServerFeed()) {
                    // View types 8, 5, 10, 7, 12 and 28 show pages
                    if (!decoratedFeed.isStatusActive()) {
                        // Rows of view types 8, 5, 10, 7, 12 and 28 get items only when the feed
                        // is a server feed; others get none. Reply and the flow bookmark are
                        // offered only when isStatusActive() is false and a flow exists.
                        if (flow != null) {
                            // A feed with no first page counts as a non-preview file. Reply on
                            // such a file needs enable_comment_on_non_preview_file, while files
                            // with a first page need only the reply privilege.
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

                    // From here on, items for these view types do not depend on isStatusActive().
                    if (favoriteEnabled) {
                        menu.add(1, 110, 0, getString(decoratedFeed.getFeed().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                    }

                    // Only the first page supplies a location address. A non-empty address adds
                    // Copy address (115) and, further down, hides Download.
                    Page page = null;
                    // With no pages, page stays null and is passed to getLocationAddress as is.
                    // Copy address appears only for a non-empty address.
                    if (originalFeed.getPages().size() > 0) {
                        // The address comes from the feed's first page.
                        page = originalFeed.getPages().get(0);
                    }

                    String address = PageUtils.getLocationAddress(page);
                    if (!TextUtils.isEmpty(address)) {
                        menu.add(1, 115, 0, getString(R.string.copy_address));
                    }

                    // Copy (100) is offered only for view type 7. handleContextAction copies the
                    // link page URL for that type.
                    if (viewType == 7) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }

                    if (privileges != null && privileges.canCopyTo()) {
                        menu.add(1, 117, 0, getString(R.string.Copy_to));
                    }

                    // Share and Download below use this result. Download needs every page of the
                    // feed to be an image.
                    boolean allImageType = PageUtils.allImageType(originalFeed.getPages());

                    if (shareFileEnabled && privileges != null && privileges.canShareFiles()) {
                        menu.add(1, 113, 0, getString(R.string.Share));
                    }
                    if (presenter != null && presenter.canShowTodo()) {
                        if (isBinderReady() && toDoEnabled) {
                            menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                        }
                    }
                    // Download needs all-image pages, the global switch, no location address,
                    // chatConfig's download flag (or no config) and the download privilege.
                    if (allImageType && AppConfig.isDownloadAllowed() && TextUtils.isEmpty(address) && (chatConfig == null || chatConfig.isDownloadEnabled())) {
                        if (privileges != null && privileges.canDownload()) {
                            menu.add(1, 114, 0, getString(R.string.Download));
                        }
                    }
                    // This uses the same isOwnerDelegateEnabled/canPost rule as item 127: Delete
                    // is hidden only when owner delegation is on but the presenter cannot post.
                    if (isBinderReady() && FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content)) {
                        // Page Delete (136) is checked against the file age limit before the
                        // owner-delegation rule.
                        if (isFeedFileNotExpired(originalFeed, deleteFileExpireTime)) {
                            if (presenter != null && presenter.isOwnerDelegateEnabled()) {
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
    /**
     * The cancel-upload dialog, kept so updateFeeds can dismiss it when the server reports the
     * same object and item as processed. onDestroy clears it.
     */
    private AlertDialogFragment callback;

    /**
     * Creates the FlowController on first use, passing this fragment as its FlowListener.
     * onDestroy releases it and sets it back to null.
     */
    private void initFlowHelper() {
        if (flowController == null) {
            flowController = new FlowController(this);
        }
    }
    /**
     * True in tap-to-record mode, which a double tap on the voice button starts. The
     * slide-to-cancel handler acts only while it and recording are both true, and HIDE_MSG leaves
     * recording running while it is set.
     */
    private boolean isAnnotating = false;

    /**
     * Rebinds only the attachment view of a row that is on screen. Rows outside the visible range
     * are skipped; the adapter rebinds them when they scroll into view.
     */
    @Override
    public void updateFeedItem(DecoratedFeed decoratedFeed) {
        FeedItemHolder holder = null;
        if (feedListView != null && feedAdapter != null) {
            int position = feedAdapter.findItemPosition(decoratedFeed.getFeed().getItemId());
            if (position < feedListView.getFirstVisiblePosition()
                    || position > feedListView.getLastVisiblePosition()) {
                return;
            }
            // The child index is the adapter position minus the first visible position. For
            // example, position 15 with row 12 first on screen gives child 3.
            View convertView = feedListView.getChildAt(position
                    - feedListView.getFirstVisiblePosition());
            FeedAdapter2.FeedViewHolder viewHolder = (FeedAdapter2.FeedViewHolder) convertView
                    .getTag(R.id.tag_key_2);
            holder = viewHolder.attachmentView;
        }
        // The holder's view tag must still be this DecoratedFeed. This prevents binding into a
        // recycled row that now shows a different feed.
        if (holder != null && holder.view.getTag() == decoratedFeed) {
            holder.bind(decoratedFeed);
        }
    }

    /**
     * The delegate shows annotations and to-do details, requests permissions, invites members and
     * offers a jump after a copy. Calls that need it check for null and do nothing without it.
     */
    public void setDelegate(ConversationDelegate mDelegate) {
        Log.i("chat_fragment", "setDelegate delegate={}", mDelegate);
        this.conversationDelegate = mDelegate;
    }

    /**
     * Emoji keyboard callbacks edit the composer at its cursor through ComposerKeyboard helpers.
     * They do nothing until the input view exists.
     */
    @Override
    public void onEmojiSelected(Emojicon emojicon) {
        if (messageInput != null) {
            ComposerKeyboard.insertEmoji(messageInput, emojicon);
        }
    }

    @Override
    public void onBackspaceClick(View v) {
        if (messageInput != null) {
            ComposerKeyboard.deleteBackward(messageInput);
        }
    }

    /**
     * Saves whether the add-file panel was open (key "ToolbarState") and the composer mode (key
     * "chat_option"). initInputView and onCreate read these back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (attachButton != null) {
            outState.putBoolean("ToolbarState", attachButton.isSelected());
        }
        outState.putInt("chat_option", chatOption);
        super.onSaveInstanceState(outState);
    }

    /**
     * The "UserBinderVO" argument is required, because the presenter is built from it. Creating
     * the presenter here means it exists before onViewCreated and is available to every later
     * callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("chat_fragment", "onCreate()");
        super.onCreate(savedInstanceState);
        Bundle args = super.getArguments();
        UserBinderVO vo = Parcels.unwrap(args.getParcelable("UserBinderVO"));

        presenter = new ChatPresenter();
        presenter.initialize(vo.toEntity());

        // Registered here and unregistered in onDestroy, so events reach this fragment for its
        // whole life, including while it has no view.
        EventBus.getInstance().register(this);
        hasMore = false;
        if (savedInstanceState != null) {
            // A restored instance keeps its composer mode, defaulting to 2 (normal message); a new
            // instance starts at 2.
            chatOption = savedInstanceState.getInt("chat_option", 2);
        } else {
            chatOption = 2;
        }

        // Adapter for '@' mention suggestions. It starts empty, and showMembers and showBots fill
        // it when the presenter delivers members.
        feedAdapter2 = new ParticipantAdapter<>(getActivity(), new ArrayList<>());

        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // At most one linked entity is taken, checked in the order BinderFeedVO, BinderFlowVO,
        // BinderTodoVO. showFeedsWithFlag may annotate it, and onRefreshDone scrolls to it.
        if (args.containsKey("BinderFeedVO")) {
            BinderFeedVO vo2 = Parcels.unwrap(args.getParcelable("BinderFeedVO"));
            binderVo = vo2.toEntity();
        } else if (args.containsKey("BinderFlowVO")) {
            BinderFlowVO vo2 = Parcels.unwrap(args.getParcelable("BinderFlowVO"));
            binderVo = vo2.toEntity();
        } else if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO vo2 = Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            binderVo = vo2.toEntity();
        }
        Log.d("chat_fragment", "onCreate() done");
    }

    /**
     * Mention suggestion adapter. sendMessage and the to-do paths pass its items to findMentions
     * to resolve '@' names in the text.
     */
    private ParticipantAdapter feedAdapter2;
    /**
     * Guards the single-tap action on the voice button so it runs once until a timeout, a
     * recording end or a mode switch clears it. When it is true, entering voice mode also
     * schedules SHOW_FEED to return to text after 3 s.
     */
    private boolean expanded = false;

    /**
     * When one audio feed finishes playing, showNextFeed continues with the next row if the same
     * actor sent it.
     */
    @Override
    public void onPlayCompleted(DecoratedFeed vo) {
        Log.i("chat_fragment", "onPlayCompleted: feed={}");
        showNextFeed(vo);
    }

    /**
     * A description editor restored by the FragmentManager after recreation has lost its
     * presenter, so the presenter is set on it again here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment fg = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (fg instanceof DescriptionEditorFragment) {
            ((DescriptionEditorFragment) fg).setPresenter(presenter);
        }
    }

    /**
     * Pausing stops any audio editing, which also clears keep-screen-on. A recording in progress
     * is discarded, not sent.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (flowController != null && flowController.isActive()) {
            stopFlowEditing();
        }
        // After discarding, pending START_RECORDING ticks are removed so the timer does not fire
        // while paused.
        if (recording) {
            discardRecording();
            if (recordingHandler != null) {
                recordingHandler.removeMessages(START_RECORDING);
            }
        }
    }
    /**
     * The last mode passed to setTextInputMode: true means the voice input is shown and false
     * means the text bar. The classic layout's voice button click flips it.
     */
    private boolean isEditPage = false;

    /**
     * Entity from the arguments to annotate or scroll to. scrollToFeed ignores it while null, and
     * onDestroy clears it.
     */
    private EntityBase binderVo = null;

    /**
     * Zero means the first tick of this recording has not run yet. startRecording resets it to 0,
     * and the first START_RECORDING tick stores the current time.
     */
    private long recordStartTime = 0;
    /**
     * Message codes for recordingHandler. START_RECORDING drives the recording clock,
     * REFRESH_STATE finishes a pull-to-refresh, SHOW_FEED ends the short voice-mode preview, and
     * HIDE_MSG finishes a hold-to-record gesture.
     */
    private static final int START_RECORDING = 0;
    private static final int REFRESH_STATE = 2;
    private static final int SHOW_FEED = 3;
    private static final int HIDE_MSG = 4;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. onPause and onDestroyView remove some of its pending messages.
     */
    private Handler recordingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each tick reposts itself 200 ms later while recording, and updates the timer
                // text in the default layout.
                case START_RECORDING:
                    long currentTimestamp = System.currentTimeMillis();
                    if (recordStartTime == 0) {
                        recordStartTime = currentTimestamp;
                    }
                    long diff = currentTimestamp - recordStartTime;
                    // Recording stops at 59,800 ms. With 200 ms ticks, a tick at 59,900 ms elapsed
                    // calls stopRecording, which sends the clip, so no clip runs much past 60
                    // seconds. In the classic layout the recording popup is hidden first.
                    if (diff >= 59800L) {
                        if (!isDefaultInputLayout()) {
                            mentionPopup.hide();
                        }
                        stopRecording();
                    } else if (recording) {
                        if (isDefaultInputLayout()) {
                            if (counterText != null) {
                                counterText.setText(org.apache.commons.lang3.time.DateFormatUtils.format(diff, ""));
                            }
                        }
                        sendMessageDelayed(obtainMessage(START_RECORDING), 200L);
                    }
                    break;
                // Pull-to-refresh lands here. The adapter loads older rows at the top, and the
                // selection moves down by the number of rows added, so the row that was on top
                // stays in place. With 40 rows before and 60 after, the selection becomes row 20.
                case REFRESH_STATE:
                    int count = feedListView.getCount();
                    feedAdapter.loadMore();
                    feedAdapter.notifyDataSetChanged();
                    feedListView.setSelection(feedListView.getCount() - count);
                    refreshLayout.setRefreshing(false);
                    break;
                // Ends the voice-mode preview that a single tap opened: the gesture flags are
                // cleared and the text input returns.
                case SHOW_FEED:
                    recordingHandler.removeMessages(SHOW_FEED);
                    hasPendingScroll = false;
                    isAnnotating = false;
                    expanded = false;
                    if (!hasPendingScroll && !isAnnotating) {
                        setTextInputMode(false);
                    }

                    break;
                case HIDE_MSG:
                    recordingHandler.removeMessages(HIDE_MSG);
                    // While tap-to-record is active (isAnnotating) this message does nothing, so
                    // the recording continues. Otherwise a running recording is stopped and sent,
                    // and the text input returns.
                    if (!isAnnotating) {
                        if (recording) {
                            stopRecording();
                        }

                        hasPendingScroll = false;
                        isAnnotating = false;
                        expanded = false;
                        setTextInputMode(false);

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * List touch listener that only tracks dragging. The event is passed to the list's own
     * onTouchEvent and that result is returned, so scrolling and long presses still work.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        // Mark as dragging once the finger moved past the threshold
        if (event.getAction() == MotionEvent.ACTION_MOVE && !dragging) {
            float diffX = Math.abs(event.getX() - touchDownX);
            float diffY = Math.abs(event.getY() - touchDownY);
            // Either axis counts. With pageSize 20, a move of 21 px sideways or vertically marks a
            // drag.
            if (diffX > pageSize || diffY > pageSize) {
                dragging = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }
        return v.onTouchEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Despite its name, refreshFeeds only makes the add-file panel match the attach button's
        // selected state; it loads no feeds.
        refreshFeeds();
        Log.d("chat_fragment", "onResume()");
    }

    /**
     * Teardown order: the adapter is unbound and released, the shared FileViewerManager is reset,
     * and the flow controller is released. Then pending typing messages and the typing map are
     * cleared under the same lock uiHandler uses.
     */
    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        if (feedAdapter != null) {
            ViewInjector.unbind(feedAdapter);
            feedAdapter.clearItemClickListener();
            feedAdapter.releaseResources();
            feedAdapter = null;
        }
        binderVo = null;

        // FileViewerManager is a singleton that share callbacks fill with this fragment's activity
        // and presenter, so it is reset when the fragment goes away.
        FileViewerManager.getInstance().reset();
        if (flowController != null) {
            flowController.release();
            flowController = null;
        }
        synchronized (this) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }

            if (feedReadTimes != null) {
                feedReadTimes.clear();
            }
        }


        callback = null;
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        // The presenter is released with the view although it was created in onCreate.
        // releaseViews runs afterwards and saves any unsent text as a draft.
        if (presenter != null) {
            presenter.release();
        }

        super.onDestroyView();

        // Removes a pending pull-to-refresh completion, because that handler code uses the list
        // and refresh layout of the view being destroyed.
        if (recordingHandler != null) {
            recordingHandler.removeMessages(REFRESH_STATE);
        }
        releaseViews();
    }
    /**
     * Timer label for the recording, updated by each START_RECORDING tick in the default layout.
     */
    private TextView counterText;
    private FlexibleRichTextView pendingInvitesText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // The footer is inflated with no parent. onViewCreated adds it to the list and hides its
        // progress view.
        footerView = inflater.inflate(R.layout.mx_chat_load_more, null);
        toolbarView = footerView.findViewById(R.id.progress_load_more);
        return rootView;
    }
    private Page mPage = null;

    // for editing
    private View editChatLayout;

    /**
     * Banner for pending member invites. showPendingInvites sets its visibility from the count;
     * tapping it opens member requests, and its close button only hides it.
     */
    private View pendingInvitesView;

    private View pendingDocumentsView;
    private FlexibleRichTextView pendingDocumentsText;

    private RelativeLayout voiceRecordLayout;

    private AlphaAnimation fadeAnimation;

    private TextView emptyView3;

    private TextView countView;

    private LinearLayout leftContainer;

    /**
     * Feed the presenter returned for the current recording. uploadRecording2 needs it to send the
     * clip; discardRecording and addFeeds clear it.
     */
    private DecoratedFeed selectedFeed;

    private TextView dateText;

    /**
     * RecordingDialog shown while the hold-to-talk button is pressed. The timer tick also hides it
     * in the classic layout when the time limit ends a recording.
     */
    private RecordingDialog mentionPopup;

    /**
     * Builds the whole view. It applies the background, inflates the input style, sets up the list
     * and adapter, child fragments, the composer, voice controls, the unread badge, padding, the
     * typing indicator, banners and hold-to-talk. The presenter is told last, so its callbacks
     * find every view in place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputContainer = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);

        // A background colour of 0 in chatConfig means the layout's own background stays.
        if (chatConfig != null && chatConfig.getChatBackgroundColor() != 0) {
            inputContainer.setBackgroundColor(chatConfig.getChatBackgroundColor());
        }

        // The ViewStub becomes either the classic or the default input layout. Every later lookup
        // in toolBar depends on which was inflated, so views missing from one style come back null
        // and are null-checked, such as actionButton.
        ViewStub viewStub = (ViewStub) view.findViewById(R.id.chat_input_style_view);
        int layoutId = R.layout.layout_chat_input_default_style;
        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
            layoutId = R.layout.layout_chat_input_style_classic;
        }
        viewStub.setLayoutResource(layoutId);
        View toolBar = viewStub.inflate();

        voiceRecordLayout = (RelativeLayout) toolBar.findViewById(R.id.layout_voice_record);
        inputBarLayout = (LinearLayout) toolBar.findViewById(R.id.layout_send_text);

        bottomBar = toolBar.findViewById(R.id.layout_chat_control);
        // The control bar starts hidden. setEnabled or applyPrivileges shows it once the presenter
        // knows what the member may do.
        bottomBar.setVisibility(View.GONE);

        // The edit bar with Cancel and Save. setInputVisible shows it while an existing message is
        // being edited.
        editChatLayout = toolBar.findViewById(R.id.layout_edit_chat);
        editChatLayout.setVisibility(View.GONE);
        toolBar.findViewById(R.id.tv_cancel).setOnClickListener(this);
        statusText = (TextView) toolBar.findViewById(R.id.tv_save);
        statusText.setOnClickListener(this);
        feedListView = (ListView) view.findViewById(R.id.lv_chat_content_list);

        feedListView.setOnTouchListener(this);
        // Clears pending Glide loads for rows leaving the screen, so a recycled row does not later
        // receive the image of the feed it showed before.
        feedListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                FeedAdapter2.FeedViewHolder holder = (FeedAdapter2.FeedViewHolder) view.getTag(R.id.tag_key_2);
                if (holder != null && holder.imageView != null) {
                    com.bumptech.glide.Glide.with(BinderAppDelegate.getContext()).clear(holder.imageView);
                }
            }
        });
        feedListView.setHeaderDividersEnabled(false);
        // The footer is added before setAdapter, which ListView requires on Android versions
        // before KitKat.
        feedListView.addFooterView(footerView);

        toolbarView.setVisibility(View.GONE);

        // Starting a touch scroll hides the keyboard, closes the add-file and emoji panels by
        // simulating clicks on their buttons, and shows the floating date label. When scrolling
        // stops, the date label hides again.
        feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                    if (attachButton != null && attachButton.isSelected()) {
                        attachButton.performClick();
                    }
                    dateText.setVisibility(View.VISIBLE);
                    if (checkButton != null && checkButton.isChecked()) {
                        checkButton.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The int from isReadReceiptEnabled() is used as a list position. When it lies
                    // between the first and last visible rows, the unread badge is hidden because
                    // that spot is already on screen.
                    if (feedAdapter != null) {
                        int position = feedAdapter.isReadReceiptEnabled();

                        boolean isSeparatorShown = !(feedListView == null || position < feedListView.getFirstVisiblePosition() || position > feedListView.getLastVisiblePosition());
                        if (leftContainer != null && isSeparatorShown) {
                            leftContainer.setVisibility(View.GONE);
                        }
                    }
                    dateText.setVisibility(View.GONE);
                }

                // On every scroll state change the date label shows the relative date of the first
                // visible row.
                int firstPosition = feedListView.getFirstVisiblePosition();
                DecoratedFeed decoratedFeed = (DecoratedFeed) feedAdapter.getItem(firstPosition);
                dateText.setText(DateTimeUtils.formatRelativeDateNoTime(decoratedFeed.getFeed().getCreatedTime()));
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });

        feedListView.setDivider(null);

        // The presenter doubles as the adapter's data source. It must implement FeedDataProvider
        // or this cast throws.
        feedAdapter = new FeedAdapter(BinderAppDelegate.getInstance().getContext(), (FeedDataProvider) presenter);
        feedAdapter.setItemClickListener(this);
        feedListView.setAdapter(feedAdapter);
        // Long presses on rows call contextMenuListener. showContextMenu also opens this menu
        // programmatically after a 2FA check.
        feedListView.setOnCreateContextMenuListener(contextMenuListener);

        addFilePanel = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        attachmentPanel = (LinearLayout) view.findViewById(R.id.layout_emojicon);

        // emoji toggle
        checkButton = (CheckableImageButton) toolBar.findViewById(R.id.iv_emoji);

        // The emoji button is only ever made visible here; when emoji is off it keeps the
        // visibility the layout gives it.
        boolean emojiEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_emoji);
        if (chatConfig != null) {
            emojiEnabled = chatConfig.isEmojiEnabled();
        }
        if (emojiEnabled) {
            checkButton.setVisibility(View.VISIBLE);
        }

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateEmojiPanel();
            }
        });

        // The child fragments are added before initInputView. initInputView sets up the attach
        // button, and refreshFeeds uses both the button and buttonsFragment.
        initButtonsFragment(savedInstanceState);
        initEmojiconFragment(savedInstanceState);
        initInputView(toolBar, savedInstanceState);

        // set up recording flag
        recording = false;
        // No recording feed at start. startRecording sets this when the presenter supplies the
        // feed for a new clip.
        selectedFeed = null;

        if (KeyboardUtils.isTablet(getActivity())) {
            loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }

        // The show_chat checkbox is hidden here but still switches the adapter filter between CHAT
        // and NONE when toggled.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.show_chat);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    showChatFeeds();
                } else {
                    hideChatFeeds();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh posts REFRESH_STATE instead of loading directly. The handler
                // then loads older rows and stops the spinner.
                recordingHandler.sendEmptyMessage(REFRESH_STATE);

            }
        });

        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple);


        // cameraButton is the btn_send view; a click sends the composer text as a new message.
        cameraButton = (BrandingImageButton) toolBar.findViewById(R.id.btn_send);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(false);
            }
        });

        // Without voice messages the send button stays visible, except in the classic layout when
        // adding files is allowed. The input bar loses its side margin because no voice button
        // takes that space.
        if (!isVoiceMessageEnabled()) {
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC || (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed())) {
                cameraButton.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        initVoiceButton(toolBar, true);

        updateInputHint();
        // The draft is restored only on a fresh start, so a recreated instance keeps the text it
        // already had. restoreDraft deletes the stored draft after reading it.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        leftContainer = (LinearLayout) view.findViewById(R.id.unread_badge_layout);

        // The unread badge background is tinted with the branding colour when bubble branding is
        // on, and with the default primary colour otherwise.
        GradientDrawable background = (GradientDrawable) leftContainer.getBackground();

        background.setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor() : BinderAppDelegate.getColor(R.color.def_primary_color));

        countView = (TextView) view.findViewById(R.id.unread_badge);

        // To navigate to the first unread record
        leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (feedAdapter != null) {
                    // ensureLoadingPosition returns -1 when there is nothing to jump to, and the
                    // badge is then only hidden. Otherwise the jump is posted so it runs after the
                    // current layout and places the row 50 px below the top.
                    final int pos = feedAdapter.ensureLoadingPosition();
                    if (pos != -1) {
                        feedListView.post(new Runnable() {
                            @Override
                            public void run() {
                                feedListView.setSelectionFromTop(pos, 50);
                            }
                        });

                    }
                }
                leftContainer.setVisibility(View.GONE);
            }
        });

        // Default bottom padding of 48 px. When the watermark is shown, it is replaced by the
        // image height plus the list item margin.
        feedListView.setPadding(0, 0, 0, 48);

        // add the powered-by watermark when needed
        String userAgent = BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName();
        // The watermark is shown only when the provider name equals one fixed SDK client name and
        // the note-watermark setting is on.
        if ("Belrazo SDK".equals(userAgent) && com.belrazo.binder.ui.settings2.FeatureFlags.getInstance().showNoteWatermark()) {

            // 1. show water mark
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.powered_by_belrazo_chat_water_mark);
            int image_height = bd.getBitmap().getHeight();
            int dimen1 = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
            overlayImage = (ImageView) view.findViewById(R.id.iv_water_mark_icon);
            overlayImage.setVisibility(View.VISIBLE);
            // 2. set padding for listview
            feedListView.setPadding(0, 0, 0, image_height + dimen1);
        }

        // On wide layouts the list is inset on both sides. Any width over 600 dp gets 10% padding
        // per side; for example, 2000 px wide at density 2 (where 600 dp is 1200 px) gets 200 px.
        // Narrower widths get 0.
        feedListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = right - left;
                int padding = 0;
                if (width > ActivityUtils.dipToPixels(getActivity(), 600.0F)) {
                    padding = width * 10 / 100;
                }

                // The padding is changed only when the width class changes, and a data refresh is
                // posted so rows measure again against the new width.
                if (currentPadding != padding) {
                    feedListView.setPadding(padding, feedListView.getPaddingTop(), padding, feedListView.getPaddingBottom());
                    feedListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (feedAdapter != null) {
                                feedAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    currentPadding = padding;
                }
            }
        });

        // Typing indicator bar and its text, which uiHandler shows and hides.
        actionBar = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        placeholderText = (TextView) view.findViewById(R.id.typing_indicator_text);
        // message 1 updates the typing users, message 2 clears the typing indicator
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Message 1 carries members in obj and a source in arg1. arg1 2 comes from
                // showMemberTyping and adds the member with its typing time. arg1 1 comes from
                // addFeeds and removes the authors of new feeds, because they have finished
                // typing. Message 2 hides the bar and clears the map.
                switch (msg.what) {
                    case 1:
                        List<Member> users = (ArrayList<Member>) msg.obj;
                        Bundle bundle = msg.getData();
                        long typingStartTime = System.currentTimeMillis();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            typingStartTime = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        // Only arg1 2 adds or refreshes entries. For arg1 1 the loop below can
                        // remove the user's entry but puts nothing back.
                        boolean addOrDelete = false;
                        if (msg.arg1 == 2) {
                            addOrDelete = true;
                        }

                        // Null members and those whose isEditor() is true are skipped and never
                        // appear as typing.
                        for (Member user : users) {
                            if (user == null || user.isEditor()) {
                                continue;
                            }

                            synchronized (ChatFragment.this) {

                                // A new typing signal cancels the pending clear. Message 2 is
                                // scheduled again 7 s after the display is updated.
                                if (addOrDelete) {
                                    removeMessages(2);
                                }

                                // drop this user's old entry or someone idle for more than 7 seconds
                                for (Member mem : feedReadTimes.keySet()) {
                                    // Each pass removes at most one entry: either this user's old
                                    // entry or the first entry idle for more than 7000 ms, in
                                    // HashMap order. The break right after remove also keeps the
                                    // key set from being iterated after it changes.
                                    if (user.equals(mem) || System.currentTimeMillis() - feedReadTimes.get(mem) > 7000) {
                                        feedReadTimes.remove(mem);
                                        break;
                                    }
                                }

                                if (addOrDelete) {
                                    feedReadTimes.put(user, Long.valueOf(typingStartTime));
                                }
                            }
                        }

                        // With one typer, that name is shown. With two or more, the first two keys
                        // in HashMap order are joined with ", ", so the names shown for three or
                        // more typers are not fixed. Members with an empty display name add
                        // nothing.
                        String totalNames = "";
                        int numbers = feedReadTimes.keySet().size();
                        Object[] memberArray = feedReadTimes.keySet().toArray();
                        if (numbers == 1) {
                            Member user = (Member)memberArray[0];
                            String name = NameUtils.getDisplayName(user);
                            if (!TextUtils.isEmpty(name)) {
                                totalNames += name;
                            }
                        } else if (numbers >= 2) {
                            for (int i = 0; i < 2; i++) {
                                Member user = (Member)memberArray[i];
                                if (i != 0) {
                                    totalNames +=  ", ";
                                }

                                String name = NameUtils.getDisplayName(user);
                                if (!TextUtils.isEmpty(name)) {
                                    totalNames +=  name;
                                }
                            }
                        }

                        if (numbers != 0 && !TextUtils.isEmpty(totalNames)) {
                            String typingStr;
                            // The count picks the wording: 1 uses is_typing, 2 uses are_typing,
                            // and 3 or more use and_others_are_typing with the same two names. For
                            // example, three typers show the first two names followed by the
                            // others wording.
                            switch (numbers) {
                                case 1:
                                    typingStr = BinderAppDelegate.getFormattedString(R.string.is_typing,
                                            new Object[]{totalNames});
                                    break;
                                case 2:
                                    typingStr = BinderAppDelegate.getFormattedString(R.string.are_typing,
                                            new Object[]{totalNames});
                                    break;
                                default:
                                    typingStr = BinderAppDelegate.getFormattedString(R.string.and_others_are_typing,
                                            new Object[]{totalNames});
                            }

                            if (placeholderText != null)
                                placeholderText.setText(typingStr);

                            if (actionBar != null)
                                actionBar.setVisibility(View.VISIBLE);

                            // Only a new typing signal restarts the 7 s timer. Removals from
                            // addFeeds leave any pending clear in place.
                            if (addOrDelete) {
                                sendEmptyMessageDelayed(2, 7000);
                            }
                        } else {
                            // No one left, or no usable name: any pending clear is cancelled and
                            // the bar is cleared now.
                            removeMessages(2);
                            sendEmptyMessage(2);
                        }

                        break;

                    case 2:
                        if (actionBar != null)
                            actionBar.setVisibility(View.GONE);

                        if (feedReadTimes != null) {
                            synchronized (ChatFragment.this) {
                                feedReadTimes.clear();
                            }
                        }

                        break;
                }

                // Calls the base Handler after the switch, which also covers codes other than 1
                // and 2.
                super.handleMessage(msg);
            }
        };

        pendingInvitesView = view.findViewById(R.id.pending_invites_holder);
        pendingInvitesView.setOnClickListener(this);

        pendingDocumentsView = view.findViewById(R.id.pending_documents_holder);
        pendingDocumentsView.setOnClickListener(this);

        transactionView = view.findViewById(R.id.transaction_holder);
        transactionView.setOnClickListener(this);

        pendingInvitesText = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        // Only a tap on the banner text acts; it opens member requests. Image, view and attachment
        // taps are ignored, and long presses are not consumed.
        pendingInvitesText.setOnViewClickListener(new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onImageClick(ImageView view) {

            }

            @Override
            public void onViewClick(View view) {

            }

            @Override
            public void onTextClick(View view) {
                openMemberRequests();
            }

            @Override
            public boolean onViewLongClick(View view) {
                return false;
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
                // skip
            }
        });

        pendingDocumentsText = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_documents);
        pendingDocumentsText.setOnViewClickListener(new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onImageClick(ImageView view) {

            }

            @Override
            public void onViewClick(View view) {

            }

            @Override
            public void onTextClick(View view) {
                openSignFiles();
            }

            @Override
            public boolean onViewLongClick(View view) {
                return false;
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
                // skip
            }
        });

        transactionText = (FlexibleRichTextView) view.findViewById(R.id.tv_transaction);
        transactionText.setOnViewClickListener(new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onImageClick(ImageView view) {

            }

            @Override
            public void onViewClick(View view) {

            }

            @Override
            public void onTextClick(View view) {
                openTransactions();
            }

            @Override
            public boolean onViewLongClick(View view) {
                return false;
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
                // skip
            }
        });

        // The close buttons only hide their banners on this screen. The next show call from the
        // presenter with a positive count makes them visible again.
        view.findViewById(R.id.btn_close_notification).setOnClickListener(this);
        view.findViewById(R.id.btn_close_doc_notification).setOnClickListener(this);
        view.findViewById(R.id.btn_close_transaction).setOnClickListener(this);

        emptyView3 = (TextView) toolBar.findViewById(R.id.tv_voice_record_hold_info);
        counterText = (TextView) toolBar.findViewById(R.id.tv_record_timer);
        recordLayout = (RelativeLayout) toolBar.findViewById(R.id.layout_voice_record);
        recordDot = (ImageView) toolBar.findViewById(R.id.iv_record_indicator);

        dateText = (TextView) view.findViewById(R.id.tv_date);
        dateText.setVisibility(View.GONE);
        divider = toolBar.findViewById(R.id.input_text_layout);

        // The hold-to-talk button, present only in the classic input layout, so it may be null.
        actionButton = (Button) toolBar.findViewById(R.id.btn_hold_talk);

        mentionPopup = RecordingDialog.create(getActivity());

        // Press-and-hold recording for the classic layout. DOWN, given the record permission,
        // shows the popup, restyles the button and prepares a clip. UP or CANCEL restores the
        // button and, if recording started, finishes the clip.
        if (actionButton != null) {
            actionButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if ((action == MotionEvent.ACTION_DOWN) && !recording) {
                        // Without the permission a request is sent with code 136, and nothing is
                        // recorded on this press.
                        if (checkRecordPermission()) {
                            mentionPopup.show();
                            actionButton.setText(R.string.Slide_up_to_cancel);
                            actionButton.setBackgroundResource(R.drawable.chat_action_holdtotalk_highlighted);
                            actionButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_press_text_color));
                            hasPendingScroll = true;
                            prepareRecording();
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        mentionPopup.dismiss();
                        actionButton.setText(R.string.Hold_to_Talk);
                        actionButton.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        actionButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));

                        if (recording) {
                            hasPendingScroll = false;
                            // Releasing above the top edge of the button (negative y) discards the
                            // clip; releasing anywhere else stops it and sends it.
                            if (event.getY() < 0) {
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }
                    // Returns false so the button still gets its normal press handling.
                    return false;
                }
            });
        }

        // The presenter is told only after every view and listener is in place, because its
        // callbacks write to them.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    /**
     * Shows the new-messages badge only when the unread separator is off screen. For example, a
     * reverseLoadingIndex of 5 gives a badge reading 5 new messages with tag 5, and a negative
     * value is treated as 0, which hides the badge.
     */
    private void updateUnreadIndicator2() {
        if (feedListView == null || leftContainer == null || feedAdapter == null) {
            Log.e("chat_fragment", "updateUnreadIndicator(), no instances");
            return;
        }

        int position = feedAdapter.isReadReceiptEnabled();
        boolean isSeparatorShown = !(feedListView == null || position < feedListView.getFirstVisiblePosition() || position > feedListView.getLastVisiblePosition());

        if (isSeparatorShown) {
            leftContainer.setVisibility(View.GONE);
        } else {
            int position2 = feedAdapter.reverseLoadingIndex();
            if (position2 < 0) position2 = 0;
            if (position2 > 0) {
                leftContainer.setVisibility(View.VISIBLE);
                countView.setText(getString(R.string._New_Messages, position2));
                countView.setTag(position2);

            } else {
                leftContainer.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // tv_cancel cancels an edit in progress and puts the original row back.
        if (id == R.id.tv_cancel) {
            clearQuotedFeed();
        } else if (id == R.id.tv_save) {
            // An edit whose text equals pendingText counts as a cancel. Otherwise the update is
            // sent, the edit bar closes and the edited row is refreshed before the edit state is
            // cleared.
            if (messageInput == null || !org.apache.commons.lang3.StringUtils.equals(messageInput.getText().toString(), pendingText)) {
                sendMessage(true);
                setInputVisible(false);
                if (feedAdapter != null) {
                    feedAdapter.refreshFeed(editingFeed);
                }
                editingFeed = null;
                pendingText = null;
            } else {
                clearQuotedFeed();
            }
        } else if (id == R.id.btn_close_notification) {
            hidePendingInvites();
        } else if (id == R.id.pending_invites_holder) {
            openMemberRequests();
        } else if (id == R.id.btn_close_doc_notification) {
            hidePendingDocuments();
        } else if (id == R.id.pending_documents_holder) {
            openSignFiles();
        } else if (id == R.id.et_input) {
            // Tapping the input closes the emoji and add-file panels so the soft keyboard can take
            // their place.
            if (attachmentPanel != null && checkButton != null && checkButton.isChecked()) {
                checkButton.setChecked(false);
                attachmentPanel.setVisibility(View.GONE);
            }

            if (attachButton.isSelected()) {
                attachButton.setSelected(false);
                addFilePanel.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_close_transaction) {
            hideTransactions();
        } else if (id == R.id.transaction_holder) {
            openTransactions();
        }
    }
    /**
     * Child fragments in layout_emojicon and layout_chat_buttons. They are added on a fresh start
     * and found again after recreation.
     */
    private ComposerKeyboard emojiconFragment;
    private AddFileFragment buttonsFragment;

    /**
     * Opens member requests with this fragment's own arguments, which carry UserBinderVO.
     */
    private void openMemberRequests() {
        ActivityUtils.startFragmentActivityWithClass(getContext(), ActivityNavigator.getActivityClass(8),
                MemberRequestsFragment.class, super.getArguments());
    }

    private void hidePendingInvites() {
        if (pendingInvitesView != null) {
            pendingInvitesView.setVisibility(View.GONE);
        }
    }

    private void openSignFiles() {
        ActivityUtils.startFragmentActivityWithClass(getContext(), ActivityNavigator.getActivityClass(8),
                SignFileListFragment.class, super.getArguments());
    }

    private void hidePendingDocuments() {
        if (pendingDocumentsView != null) {
            pendingDocumentsView.setVisibility(View.GONE);
        }
    }

    /**
     * The transaction list needs only the binder id, so it gets a fresh bundle.
     */
    private void openTransactions() {
        Bundle args = new Bundle();
        args.putString("binderId", getBinderId());
        ActivityUtils.startFragmentActivityWithClass(getContext(), ActivityNavigator.getActivityClass(8),
                TransactionListFragment.class, args);
    }

    private void hideTransactions() {
        if (transactionView != null) {
            transactionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void addFeeds(List<Feed> feeds) {
        if (feedAdapter == null)
            return;
        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        for (Feed feed : feeds) {
            // If a new feed is the very object captured as selectedFeed (identity, not equality),
            // a post prepares another recording when a voice gesture is still active, and
            // selectedFeed is cleared.
            if(selectedFeed != null && selectedFeed.getFeed() == feed){
                if (recordingHandler != null) {
                    recordingHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (hasPendingScroll || isAnnotating) {
                                prepareRecording();
                            }
                        }
                    });
                }
                selectedFeed = null;
            }
        }

        // The adapter merges the feeds and the list is redrawn before the typing indicator
        // changes.
        feedAdapter.addFeeds(feeds);
        feedAdapter.notifyDataSetChanged();

        List<Member> joinMembers = new ArrayList<>();
        for (Feed feed : feeds) {
            Member actor = feed.getActor();
            joinMembers.add(actor);
        }
        // Authors of new feeds have finished typing, so they are passed to uiHandler as message 1
        // with arg1 1, which removes them from the indicator.
        if (!joinMembers.isEmpty()) {
            // what = 1: members to update, arg1 = 1: from new feeds
            Message msg2 = uiHandler.obtainMessage(1, 1, 0, joinMembers);
            Bundle b2 = new Bundle();
            msg2.setData(b2);
            uiHandler.sendMessage(msg2);
        }

    }

    @Override
    public void showFeedsWithFlag(boolean annotationSupported, List<Feed> list) {
        if (feedAdapter != null) {
            // Full load. The last access time is passed only when the binder has unread feeds, so
            // the adapter places an unread separator; 0 means none.
            Board lastChat = getBinder();
            if (lastChat != null) {
                long lastAccessTime = 0;
                if (lastChat.getFeedUnreadCount() > 0) {
                    lastAccessTime = lastChat.getAccessedTime();
                }
                feedAdapter.setFeeds(list, lastAccessTime);
            }

            feedAdapter.notifyDataSetChanged();
            feedListView.setHeaderDividersEnabled(false);
        }

        // The badge is updated after 1 s so the list has laid out the new rows and the visible
        // range is current.
        feedListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // The annotation is shown before openPendingBinder runs.
        if (annotationSupported) {
            // binderVo comes from the arguments and may be null; showAnnotation casts it to
            // EntityBase and passes it to the delegate.
            showAnnotation(binderVo);
        }

        // Runs after the feeds are shown, so shared items are imported into a binder whose list is
        // already loaded.
        openPendingBinder();
    }

    @Override
    public void updateFeeds(List<Feed> values) {
        if (feedAdapter == null)
            return;
        boolean uiUpdate = false;
        for (Feed feed : values) {
            // While the cancel-upload dialog is open, a server feed with the same objectId and
            // itemId means the upload finished, so the dialog closes by itself.
            if (callback != null && callback.isAdded()) {
                Bundle arguments = callback.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                boolean isFileProcessed = feed.isServerFeed() && feed.getObjectId().equals(objectId)
                        && feed.getItemId().equals(itemId);
                if (isFileProcessed) {
                    callback.dismiss();
                    callback = null;
                }
            }

            // A local feed with progress status 10 only moves its progress bar in place and does
            // not set uiUpdate. Any other feed forces a full refresh. Three progress updates alone
            // redraw nothing; adding one other feed redraws the list once.
            if (!feed.isServerFeed() && feed.getProgressStatus() == 10) {
                uiUpdate = uiUpdate ? true : false;
                updateUploadProgress(feed);
            } else {
                uiUpdate = true;
            }
        }
        if (uiUpdate) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    public void updateUploadProgress(Feed feed) {
        ProgressBar uploadProgress = null;
        if (feedListView != null && feedAdapter != null) {
            // Only a visible row can show progress, found by position minus the first visible
            // position as in updateFeedItem.
            int itemPosition = feedAdapter.findItemPosition(feed.getItemId());
            if (itemPosition >= feedListView.getFirstVisiblePosition() && itemPosition <= feedListView.getLastVisiblePosition()) {
                View v = feedListView.getChildAt(itemPosition - feedListView.getFirstVisiblePosition());
                FeedAdapter2.FeedViewHolder vh = (FeedAdapter2.FeedViewHolder) v.getTag(R.id.tag_key_2);
                if (vh != null) {
                    uploadProgress = vh.uploadBar;
                }
            }
        }
        if (uploadProgress != null) {
            DecoratedFeed df = (DecoratedFeed) uploadProgress.getTag();
            // The bar's tag must still hold a DecoratedFeed wrapping this exact Feed, so a
            // recycled bar is not moved.
            if (df.getFeed() == feed) {
                uploadProgress.setProgress((int) feed.getProgressPercent());
            }
        }
    }

    /**
     * Removes each feed and redraws once. A null or empty list changes nothing.
     */
    @Override
    public void removeFeeds(List<Feed> values) {
        if (feedAdapter != null && values != null && !values.isEmpty()) {
            for (Feed feed : values) {
                feedAdapter.removeFeed(feed);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Clearing focus first keeps the input from pulling the keyboard back up.
     */
    private void hideKeyboard() {
        messageInput.clearFocus();
        ActivityUtils.hideSoftKeyboard(getActivity(), messageInput);
    }

    // chatOption: 0 = to-do, 1 = silent message, 2 = normal message
    private void updateInputHint() {
        // Sets the hint and the leading icon for the mode. Modes 0 and 1 show an indicator icon,
        // and mode 2 removes it along with its padding.
        switch (chatOption) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Add_a_To_Do_item_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(BinderAppDelegate.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                    messageInput.setCompoundDrawablePadding(ActivityUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_a_silent_message_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(BinderAppDelegate.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_message);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    /**
     * Change to to-do mode.
     */
    public void setTodoMode() {
        // To-do mode lasts until a message is sent, the delete key is pressed on an empty input,
        // or editing starts.
        chatOption = 0;
        updateInputHint();
    }

    public void setMessageMode() {
        chatOption = 2;
        updateInputHint();
    }

    /**
     * Records the flag and passes it to presenter.setLoading. sendMessage calls it with false
     * after posting a new message.
     */
    private void setInputOff(boolean visible) {
        this.isScrolling = visible;
        if (presenter != null) {
            presenter.setLoading(visible);
        }
    }


    private void openMemberProfile(DecoratedFeed feedVO) {
        if (feedVO == null) return;
        Member member = feedVO.getFeed().getActor();
        // Nothing opens when the feed has no actor, when the presenter's isHandled takes the
        // member, or when the profile page flag is off.
        if (member == null || (presenter != null && presenter.isHandled(member))) return;
        boolean disableUserProfilePage = !FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page);
        if (disableUserProfilePage) return;
        Bundle bundle = new Bundle();
        ObjectItemVO vo = new ObjectItemVO();
        vo.setObjectId(member.getObjectId());
        vo.setItemId(member.getItemId());
        bundle.putParcelable("vo", Parcels.wrap(vo));
        ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(8),
                ContactProfileFragment.class.getName(), bundle);
    }


    @Override
    public void showMemberTyping(Member to, long feedTime) {
        // The user's own typing signals are ignored.
        if (to == null || to.isMyself()) {
            return;
        }
        List<Member> joinMembers = new ArrayList<Member>();
        joinMembers.add(to);
        // what = 1: members to update, arg1 = 2: single member with feed time
        Message msg2 = uiHandler.obtainMessage(1, 2, 0, joinMembers);
        Bundle b2 = new Bundle();
        b2.putLong("chat_feed_timestamp", feedTime);
        msg2.setData(b2);
        uiHandler.sendMessage(msg2);
    }
    /**
     * A fresh start adds a new AddFileFragment to layout_chat_buttons with the parent fragment as
     * listener, so the parent must implement OnAddFileListener. After recreation, the child
     * restored by the FragmentManager is found again and its delegate is set once more, because
     * the listener is not restored with it.
     */
    private void initButtonsFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && buttonsFragment == null) {
            buttonsFragment = AddFileFragment.newInstance(
                    (AddFileFragment.OnAddFileListener) getParentFragment(), getBinderId(), false);
            Bundle args = buttonsFragment.getArguments();
            args.putString("REQUEST_FROM", "CHAT");
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(),
                    buttonsFragment, args, R.id.layout_chat_buttons);
        } else {
            buttonsFragment = (AddFileFragment) FragmentUtils.findFragmentById(
                    getChildFragmentManager(), R.id.layout_chat_buttons);
            if (buttonsFragment != null)
                buttonsFragment.setDelegate((AddFileFragment.OnAddFileListener) getParentFragment());
        }
    }

    /**
     * Same restore pattern for the emoji keyboard: it is created on a fresh start and looked up
     * after recreation.
     */
    private void initEmojiconFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && emojiconFragment == null) {
            emojiconFragment = ComposerKeyboard.newInstance(false);
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(),
                    emojiconFragment, null, R.id.layout_emojicon);
        } else {
            emojiconFragment = (ComposerKeyboard) FragmentUtils.findFragmentById(
                    getChildFragmentManager(), R.id.layout_emojicon);
        }
    }

    private void initInputView(View parentView, Bundle savedInstanceState) {
        bottomContainer = (LinearLayout) parentView.findViewById(R.id.layour_et_input);
        messageInput = (EmojiconAutoMentionedTextView) parentView.findViewById(R.id.et_input);
        // Suggestions come from feedAdapter2. Each '@' token typed filters that adapter by the
        // mention text.
        messageInput.setAdapter(feedAdapter2);
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onAutoMentioned(CharSequence mention) {
                if (feedAdapter2 != null) {
                    feedAdapter2.setFilterText(mention.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change. It updates the send button, the input bar margin, the
                // voice and attach buttons, the markAsRead throttle, the '@' member fetch and the
                // Save button.
                boolean hasText = !TextUtils.isEmpty(s);

                if (cameraButton != null) {
                    // Send shows when there is text and no edit is in progress, or whenever voice
                    // is off, except in the classic layout when adding files is allowed. For
                    // example, with voice on and the default layout, typing "hi" shows it and
                    // clearing the text hides it.
                    boolean showCamera = hasText && editingFeed == null
                            || !isVoiceMessageEnabled() && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC
                            || !isVoiceMessageEnabled() && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed();

                    cameraButton.setVisibility(showCamera ? View.VISIBLE : View.GONE);
                    RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
                    // With no text, no edit and voice on, the bar keeps 44 dp free for the voice
                    // button: on the left in the classic layout and on the right in the default
                    // one.
                    if (hasText || editingFeed != null || !isVoiceMessageEnabled()) {
                        mainLp.setMargins(0, 0, 0, 0);
                    } else {
                        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            mainLp.setMargins(ActivityUtils.dpToPx(getActivity(), 44.0F), 0, 0, 0);
                        } else {
                            mainLp.setMargins(0, 0, ActivityUtils.dpToPx(getActivity(), 44.0F), 0);
                        }

                    }
                    inputBarLayout.setLayoutParams(mainLp);
                }

                // Reset the '@' mention state once the input is cleared
                if (!hasText) {
                    // Clearing the input resets the '@' flag, so the next '@' typed fetches
                    // members again.
                    isEditing = false;
                }

                // With voice on, the voice button gives way to the send button while there is
                // text.
                if (moreButton != null && isVoiceMessageEnabled()) {
                    moreButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
                }

                // The attach button shows only while the input is empty and no edit is in
                // progress.
                if (attachButton != null && isAddFileAllowed()) {
                    attachButton.setVisibility((!hasText && editingFeed == null)
                            ? View.VISIBLE : View.GONE);
                }
                // This throttles presenter.markAsRead to once per 4000 ms. With lastTypingTime
                // starting at 0, keystrokes at 0 s, 1.5 s and 4.2 s trigger it on the first and
                // third only.
                if (System.currentTimeMillis() - 4000 > lastTypingTime) {
                    lastTypingTime = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.markAsRead();
                    }
                }

                // retrieveMembers runs once when an '@' first appears. isEditing stays true until
                // the input is emptied, so further '@'s do not retrieve again.
                if (!isEditing && s.toString().contains("@")) {
                    if (presenter != null) {
                        isEditing = true;
                        presenter.retrieveMembers();
                    }
                }

                // Save in the edit bar is enabled only while the input has text.
                if (statusText != null) {
                    statusText.setEnabled(hasText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        // A long press hides the keyboard. Returning false lets the field still show its selection
        // and paste handling.
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
                return false;
            }
        });
        // Backspace on an empty input in to-do mode drops back to normal message mode.
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDelKeyEvent() {
                if (chatOption == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
                    setMessageMode();
                }
            }
        });
        // After recreation the add-file button is rebuilt with the saved panel state; a fresh
        // start begins with the panel closed.
        if (savedInstanceState != null) {
            boolean tollbars = savedInstanceState.getBoolean("ToolbarState");
            initAddFileButton(parentView, tollbars);
        } else {
            initAddFileButton(parentView, false);
        }
    }

    /**
     * The classic layout gets a plain click that switches between text and voice input. The
     * default layout gets slide-to-cancel, a gesture detector, drag tracking and a floating record
     * indicator. The sendFile parameter does not affect either path.
     */
    private void initVoiceButton(View view, boolean sendFile) {
        moreButton = (ImageButton) view.findViewById(R.id.iv_voice);
        if (!isVoiceMessageEnabled()) {
            moreButton.setVisibility(View.GONE);
        }
        if (!isDefaultInputLayout()) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTextInputMode(!isEditPage);
                }
            });
        } else {
            // Slide-to-cancel for tap-to-record mode. It moves the record layout with the finger
            // and discards the clip after a long enough drag.
            TextView tvSlideToCancel = (TextView) view.findViewById(R.id.tv_slide_to_cancel);
            setTextInputMode(false);
            if (tvSlideToCancel != null) {
                tvSlideToCancel.setOnTouchListener(new View.OnTouchListener() {
                    float lastX = 0.0F;
                    float startX = 0.0F;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastX = event.getRawX();
                                // startX holds the first DOWN position of the gesture. It returns
                                // to 0 only after a cancel or on UP, and 0 means unset.
                                if (startX == 0) {
                                    startX = lastX;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (recording && isAnnotating) {
                                    // The offset is measured from the previous event, so a move to
                                    // the left gives a positive value and slides the layout left
                                    // by that amount.
                                    float offset = lastX - event.getRawX();
                                    slideRecordLayout(offset);
                                    lastX = event.getRawX();
                                    // cancel after a drag of a third of the screen width to the left (to the right in the classic layout)
                                    boolean cancelStatus = event.getRawX() - startX < -(ActivityUtils.getScreenSize(getActivity()).width / 3);
                                    // Example: on a 1080 px wide screen the limit is 360 px.
                                    // Starting at 900 and moving to 530 gives -370, which cancels
                                    // in the default layout. The classic layout needs a move of
                                    // more than 360 px to the right instead.
                                    if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                        cancelStatus = event.getRawX() - startX > ActivityUtils.getScreenSize(getActivity()).width / 3;
                                    }
                                    if (cancelStatus) {
                                        discardRecording();
                                        if (startX != 0) {
                                            startX = 0;
                                            resetVoiceButton();
                                        }

                                    }
                                }
                                break;
                            // Lifting the finger snaps the button and layout back, but only if a
                            // gesture start was recorded.
                            case MotionEvent.ACTION_UP:
                                if (startX != 0) {
                                    startX = 0;
                                    resetVoiceButton();
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
            }
            if (moreButton != null) {
                // Gestures on the voice button. A long press starts hold-to-record, a single tap
                // previews voice mode or stops a tap recording, and a double tap starts or stops
                // tap-to-record.
                final GestureDetectorCompat singleGestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Ignored while tap-to-record is on or without the record permission.
                        // Otherwise it cancels a pending SHOW_FEED, marks a hold gesture, switches
                        // to voice input if needed, fills the button (state 103), prepares the
                        // clip and shows the floating indicator over the button.
                        if (!isAnnotating && checkRecordPermission()) {
                            recordingHandler.removeMessages(SHOW_FEED);
                            hasPendingScroll = true;
                            isAnnotating = false;
                            expanded = false;
                            if (!isEditPage) {
                                setTextInputMode(true);
                            }
                            updateRecordButton(103);
                            prepareRecording();
                            updateRecordIndicatorPosition();
                            avatarView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });
                singleGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // The first single tap sets expanded. In tap-to-record mode it stops and
                        // sends the clip and returns to text. Otherwise it opens voice mode, which
                        // schedules SHOW_FEED because expanded is set. Further taps do nothing
                        // until expanded is cleared.
                        if (!expanded) {
                            expanded = true;
                            if (isAnnotating) {
                                if (recording) {
                                    stopRecording();
                                }
                                hasPendingScroll = false;
                                isAnnotating = false;
                                expanded = false;
                                setTextInputMode(false);
                            } else {
                                setTextInputMode(true);
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // With permission, a double tap toggles tap-to-record. While recording it
                        // stops, sends and returns to text. Otherwise it sets isAnnotating,
                        // switches to voice input, shows the stop icon (state 104) and prepares a
                        // clip.
                        if (checkRecordPermission()) {
                            if (recording) {
                                stopRecording();
                                hasPendingScroll = false;
                                isAnnotating = false;
                                expanded = false;
                                setTextInputMode(false);
                            } else {
                                recordingHandler.removeMessages(SHOW_FEED);
                                hasPendingScroll = false;
                                isAnnotating = true;
                                expanded = false;
                                if (!isEditPage) {
                                    setTextInputMode(true);
                                }
                                updateRecordButton(104);
                                prepareRecording();
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }
                });
                // Raw touch handling for the voice button. Every event also goes to the gesture
                // detector, and true is returned so the button's own click never fires.
                moreButton.setOnTouchListener(new View.OnTouchListener() {
                    float startX = 0.0F;
                    float lastX = 0.0F;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The resting x positions are captured on the first touch of any kind and
                        // kept until the fields are reset, so later drags return to the same
                        // place.
                        if (recordStartX == 0) {
                            recordStartX = moreButton.getX();
                        }
                        if (recordLayoutStartX == 0) {
                            recordLayoutStartX = recordLayout.getX();
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (!recording) {
                                    lastX = event.getRawX();
                                    if (startX == 0) {
                                        startX = lastX;
                                    }
                                    // When a press starts without a recording,
                                    // presenter.setOnHold(true) is called. UP clears it only if no
                                    // recording began.
                                    if (presenter != null) {
                                        presenter.setOnHold(true);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Releasing after a hold schedules HIDE_MSG in 300 ms, which stops
                                // and sends the clip unless tap-to-record took over, and the
                                // button snaps back.
                                if (hasPendingScroll) {
                                    recordingHandler.sendEmptyMessageDelayed(HIDE_MSG, 300);
                                    if (startX != 0) {
                                        startX = 0;
                                        resetVoiceButton();
                                    }
                                }
                                if (!recording && presenter != null) {
                                    presenter.setOnHold(false);
                                }
                                avatarView.setVisibility(View.GONE);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // During a hold recording the button and layout follow the finger.
                                // The same one-third-width rule as slide-to-cancel discards the
                                // clip.
                                if (recording && hasPendingScroll) {
                                    float offset = lastX - event.getRawX();
                                    dragVoiceButton(offset);
                                    lastX = event.getRawX();
                                    // cancel after a drag of a third of the screen width to the left (to the right in the classic layout)
                                    boolean cancelStatus = event.getRawX() - startX < -(ActivityUtils.getScreenSize(getActivity()).width / 3);
                                    if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                        cancelStatus = event.getRawX() - startX > ActivityUtils.getScreenSize(getActivity()).width / 3;
                                    }
                                    if (cancelStatus) {
                                        discardRecording();
                                        if (startX != 0) {
                                            startX = 0;
                                            resetVoiceButton();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        singleGestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            } else {
                Log.d("chat_fragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
            }
            // The floating record indicator is an 88 dp circle added straight to the window's
            // decor view, so it can be drawn over any view; updateRecordIndicatorPosition moves it
            // by translation. A new one is created each time this default-layout setup runs.
            avatarView = new ImageView(getContext());
            avatarView.setImageResource(R.drawable.chat_action_record);
            avatarView.setScaleType(ImageView.ScaleType.CENTER);
            Drawable bgDrawable = getResources().getDrawable(R.drawable.blue_circle_bg);
            bgDrawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
            avatarView.setBackgroundDrawable(bgDrawable);
            avatarView.setColorFilter(BrandingManager.getInstance().getBrandingFgColorFilter());
            ((ViewGroup) (getActivity().getWindow().getDecorView())).
                    addView(avatarView, ActivityUtils.dpToPx(getActivity(), 88.0F), ActivityUtils.dpToPx(getActivity(), 88.0F));
            avatarView.setVisibility(View.GONE);
        }
    }

    /**
     * Centres the indicator on the voice button in window coordinates. For example, a 120 px
     * button at (900, 1700) has its centre at (960, 1760), and a 264 px indicator is then
     * translated to (828, 1628).
     */
    private void updateRecordIndicatorPosition() {
        moreButton.getLocationInWindow(anchorLocation);
        int x = anchorLocation[0] + moreButton.getWidth() / 2;
        int y = anchorLocation[1] + moreButton.getHeight() / 2;
        float screenX = x - avatarView.getWidth() / 2f;
        float screenY = y - avatarView.getHeight() / 2f;
        avatarView.setTranslationX(screenX);
        avatarView.setTranslationY(screenY);
    }

    private void resetVoiceButton() {
        // The offsets are the distances from the captured resting positions. Passing them to
        // animateVoiceButton moves both views back by exactly that much.
        float offsetX = moreButton.getX() - recordStartX;
        float layoutOffsetX = recordLayout.getX() - recordLayoutStartX;
        animateVoiceButton(offsetX, layoutOffsetX);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(moreButton, "scaleX", 1f, 1f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(moreButton, "scaleY", 1f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1, animator2);
        // The 500 ms duration applies only to the scale set. The move back runs with duration 0
        // inside animateVoiceButton.
        animatorSet.setDuration(500);
        animatorSet.start();
        updateRecordIndicatorPosition();
        avatarView.setVisibility(View.GONE);
    }

    /**
     * During a hold drag the button and the record layout move by the same amount, and the
     * indicator follows the button.
     */
    private void dragVoiceButton(float offsetX) {
        animateVoiceButton(offsetX, offsetX);
        updateRecordIndicatorPosition();
        avatarView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves only the record layout, instantly. This is used by slide-to-cancel, where the voice
     * button stays put.
     */
    private void slideRecordLayout(float offsetX) {
        float newOffsetX = recordLayout.getX() - offsetX;
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(recordLayout, "x", recordLayout.getX(), newOffsetX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator3);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void animateVoiceButton(float offsetX, float offsetLayout) {
        float newOffsetX = moreButton.getX() - offsetX;
        // The button is kept on screen: x is limited to 0 to screen width minus button width. For
        // example, at x 40 with an offset of 100 it stops at 0 rather than -60. The record layout
        // is not limited.
        if (newOffsetX < 0) {
            newOffsetX = 0;
        } else if (newOffsetX > ActivityUtils.getScreenSize(getActivity()).width - moreButton.getWidth()) {
            newOffsetX = ActivityUtils.getScreenSize(getActivity()).width - moreButton.getWidth();
        }
        float newLayoutOffsetX = recordLayout.getX() - offsetLayout;
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(recordLayout, "x", recordLayout.getX(), newLayoutOffsetX);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(moreButton, "x", moreButton.getX(), newOffsetX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1, animator3);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Needs a presenter whose canAddFile is true and, when chatConfig exists, its add-file flag.
     * Without a presenter the answer is false.
     */
    private boolean isAddFileAllowed() {
        boolean addFileAllowed = (chatConfig == null || chatConfig.isAddFileEnabled());
        return presenter != null && presenter.canAddFile() && addFileAllowed;
    }

    /**
     * Voice messages are on unless chatConfig turns them off.
     */
    private boolean isVoiceMessageEnabled() {
        return (chatConfig == null || chatConfig.isVoiceMessageEnabled());
    }

    private void initAddFileButton(View view, boolean sendFile) {
        attachButton = (BrandingImageButton) view.findViewById(R.id.iv_addbutton);
        // The button stays disabled until setEnabled runs. Its selected state (panel open) comes
        // from the saved state or false.
        attachButton.setEnabled(false);
        attachButton.setSelected(sendFile);
        attachButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.GONE);
        // The share tip shows only while the "sharing_content_tips" preference is true; dismissing
        // the bubble sets it to false. The 100 ms delay gives the button time to be laid out
        // before the bubble anchors to it.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_tips_view) && isAddFileAllowed() && (boolean) SharedPrefsUtils.get(BinderAppDelegate.getContext(), "sharing_content_tips", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTipsBubble(attachButton);
                }
            }, 100);
        }
        View.OnClickListener addFileClickListener;
        // When the presenter reports that the host handles adding files, a click goes to the
        // controller's add-files listener and no panel opens here.
        if (presenter.handleAddFiles()) {
            addFileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getAddFilesActionListener() != null) {
                        chatController.getAddFilesActionListener().onAction(v, null);
                    }
                }
            };
        } else {
            addFileClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the panel runs the controller's 2FA check when there is one. Closing
                    // the panel (button already selected) skips it. The panel toggles only when
                    // the check completes with true; errors are only logged.
                    if (chatController != null && chatController.get2FAActionListener() != null && !attachButton.isSelected()) {
                        chatController.get2FAActionListener().onAction(attachButton, new ApiCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean result) {
                                Log.i("chat_fragment", "ChatFragment add file 2FA: onCompleted() called with: result = {}", result);
                                if (result) {
                                    toggleAddFileSelected();
                                    refreshFeeds();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("chat_fragment", "ChatFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                            }
                        });
                    } else {
                        Log.i("chat_fragment", "ChatFragment add file 2FA: no 2FA required");
                        toggleAddFileSelected();
                        refreshFeeds();
                    }
                }
            };
            // Applies the panel visibility for the restored selection as soon as the button is set
            // up.
            refreshFeeds();
        }
        // Note that refreshFeeds here only syncs the panel; it does not reload data.
        attachButton.setOnClickListener(addFileClickListener);
    }

    private void setTextInputMode(boolean isClicked) {
        Log.d("chat_fragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (moreButton != null) {
            // Records the mode in isEditPage whenever a voice button exists. With no voice button,
            // nothing changes.
            isEditPage = isClicked;
            if (!isClicked) {
                if (isDefaultInputLayout()) {
                    inputBarLayout.setVisibility(View.VISIBLE);
                    // Returning to text in the default layout also cancels the SHOW_FEED timeout
                    // and resets the button to its plain look (state 101).
                    recordingHandler.removeMessages(SHOW_FEED);
                    updateRecordButton(101);
                } else {
                    divider.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.INVISIBLE);
                    moreButton.setImageResource(R.drawable.chat_action_record);
                }
            } else {
                ActivityUtils.hideSoftKeyboard(getActivity(), messageInput);
                if (isDefaultInputLayout()) {
                    inputBarLayout.setVisibility(View.INVISIBLE);
                    updateRecordButton(102);
                    // Voice mode opened by a single tap (expanded) returns to text after 3000 ms
                    // unless recording or another action clears it first.
                    if (expanded) {
                        recordingHandler.sendEmptyMessageDelayed(SHOW_FEED, 3000);
                    }
                } else {
                    divider.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    moreButton.setImageResource(R.drawable.keyboard_emoji);
                }
                // Entering voice mode closes the emoji panel by clicking its button.
                if (attachmentPanel != null && checkButton != null && checkButton.isChecked()) {
                    checkButton.performClick();
                }
            }
        }
    }


    public void toggleAddFileSelected() {
        if (attachButton != null) {
            attachButton.setSelected(!attachButton.isSelected());
        }
    }

    /**
     * Expiry counts from the feed timestamp. A limit of -1 never expires. For example, a limit of
     * 3,600,000 ms with a feed 2 hours old gives false, so Delete is not offered.
     */
    private boolean isFeedFileNotExpired(Feed originalFeed, int expiringTime) {
        boolean fileNotExpired = true;
        if (!(expiringTime == -1 || System.currentTimeMillis() - originalFeed.getTimestamp() <= expiringTime)) {
            fileNotExpired = false;
        }
        return fileNotExpired;
    }

    private void refreshFeeds() {
        if (addFilePanel != null && attachButton != null) {
            ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
            // An open panel takes focus for the input and closes the emoji panel, because only one
            // panel shows at a time. A closed panel scrolls the buttons fragment back to the top.
            // The soft keyboard is hidden in both cases.
            if (attachButton.isSelected()) {
                messageInput.requestFocus();
                addFilePanel.setVisibility(View.VISIBLE);
                if (attachmentPanel != null && checkButton != null && checkButton.isChecked()) {
                    checkButton.setChecked(false);
                    attachmentPanel.setVisibility(View.GONE);
                }
            } else {
                addFilePanel.setVisibility(View.GONE);
                if (buttonsFragment != null)
                    buttonsFragment.scrollToTop();
            }
        }
    }

    /**
     * Any failure while building or showing the bubble is printed and swallowed, so the chat
     * screen still opens.
     */
    private void showShareTipsBubble(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View popView = inflater.inflate(R.layout.bubble_share_content, null);
            FteBubble bubble = (FteBubble) popView.findViewById(R.id.bubble_layout);
            com.cpiz.android.bubbleview.BubblePopupWindow bubbleView = new com.cpiz.android.bubbleview.BubblePopupWindow(popView, bubble);
            bubbleView.setCancelOnTouch(true);
            bubbleView.setCancelOnTouchOutside(true);
            // Dismissing the bubble, by a touch on it or outside it, sets the preference to false,
            // so the tip shows only once.
            bubbleView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    SharedPrefsUtils.put(BinderAppDelegate.getContext(), "sharing_content_tips", false);
                }
            });

            com.cpiz.android.bubbleview.RelativePos bubbleDesc = new com.cpiz.android.bubbleview.RelativePos(2, 1);
            bubbleView.showArrowTo(v, bubbleDesc, -ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 15.0F), -ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 30.0F));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmojiPanel() {
        if (attachmentPanel != null && checkButton != null) {
            // Reads checkButton's checked state. Showing the emoji panel hides the keyboard and
            // closes the add-file panel; hiding it also hides the keyboard.
            if (checkButton.isChecked()) {
                ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
                messageInput.requestFocus();
                attachmentPanel.setVisibility(View.VISIBLE);
                if (addFilePanel != null && attachButton != null && attachButton.isSelected()) {
                    attachButton.setSelected(false);
                    addFilePanel.setVisibility(View.GONE);
                }
            } else {
                ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
                attachmentPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (bottomBar != null) {
            bottomBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (attachButton != null) {
            // The attach button becomes enabled and unselected whether the chat is being enabled
            // or disabled.
            attachButton.setEnabled(true);
            attachButton.setSelected(false);
        }
        // The add-file panel is touched only if it is showing: it stays for enabled and hides for
        // disabled.
        if (addFilePanel != null && addFilePanel.getVisibility() == View.VISIBLE) {
            addFilePanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        // Disabling also cancels any edit in progress.
        if (!enabled) {
            clearQuotedFeed();
        }
    }

    @Override
    public void showMembers(List<Member> headers) {
        BinderMemberUtils.setMembers(feedAdapter2, headers);
    }

    @Override
    public void showBots(List<Bot> markers) {
        BinderMemberUtils.setBots(feedAdapter2, markers);
    }

    /**
     * Sends the composer text. The parameter, not the field of the same name, picks update or
     * create. Empty text does nothing. The controller's message filter, when set, may rewrite the
     * text first.
     */
    private void sendMessage(boolean isEditing) {
        if (messageInput != null) {
            String messageText = messageInput.getText().toString();
            if (!TextUtils.isEmpty(messageText)) {
                if (chatController != null && chatController.getChatMessageFilter() != null) {
                    messageText = chatController.getChatMessageFilter().filter(messageText);
                }
                if (presenter != null) {
                    if (isEditing) {
                        // Updates go by feed type: 630, 632, 635, 636 and 637 update a flow
                        // comment, 260 a page comment, 605 a to-do comment, and any other type a
                        // text message. Each passes the mentions found in the text.
                        int code = editingFeed.getType();
                        if (code == 630
                                || code == 632
                                || code == 635
                                || code == 636
                                || code == 637) {
                            presenter.updateFlowComment(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        } else if (code == 260) {
                            presenter.updatePageComment(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        } else if (code == 605) {
                            presenter.updateTodoComment(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        } else {
                            presenter.updateTextMessage(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        }
                    } else {
                        // New messages follow chatOption: 0 creates a to-do. Options 1 and 2 both
                        // go to the same send path here.
                        switch (chatOption) {
                            case 0:
                                presenter.createTodoFromMessage(messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                                break;
                            case 1:
                            case 2:
                                // A message that is a single URL once trimmed becomes a URL file
                                // instead of a text message.
                                if (UrlUtils.isUrl(messageText.trim())) {
                                    // URL sharing
                                    presenter.createUrlFile(messageText.trim(), null, null);
                                } else {
                                    presenter.sendTextMessage(messageText, null, 0L, null, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                                }
                                break;
                            default:
                                break;
                        }
                        // Loading is turned off only after a new message; updates skip it.
                        setInputOff(false);
                    }
                }
                if (messageInput != null) {
                    messageInput.setText("");
                }
                // After any send the composer clears, returns to normal message mode and resets
                // the markAsRead throttle.
                chatOption = 2;
                updateInputHint();

                lastTypingTime = 0;
            }
        }
    }

    private void stopRecording() {
        Log.d("chat_fragment", "stopRecording");
        // stop(false) keeps the recorded file so uploadRecording2 can send it. The keyboard lock
        // is released only when no flow audio is active.
        RecordManager.getInstance().stop(false);
        if (flowController != null && !flowController.isActive()) {
            KeyboardUtils.setLocked(false, getActivity());
        }
        recording = false;
        uploadRecording2();
        setRecordingVisible(false);
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
    }

    private void discardRecording() {
        Log.d("chat_fragment", "discardRecording");
        // stop(true) throws the clip away. All voice-gesture flags and selectedFeed are reset and
        // the text input returns.
        RecordManager.getInstance().stop(true);
        if (flowController != null && !flowController.isActive()) {
            KeyboardUtils.setLocked(false, getActivity());
        }
        recording = false;
        selectedFeed = null;
        hasPendingScroll = false;
        isAnnotating = false;
        expanded = false;
        setTextInputMode(false);
        setRecordingVisible(false);
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
    }

    private final static String TAG = "chat_fragment";
    /**
     * NO_KEYBOARD is compared with chatOption in startEditingComment, where chatOption 0 is to-do
     * mode.
     */
    private final static int NO_KEYBOARD = 0;
    private final static int LARGE_KEYBOARD = 2;

    /**
     * Called back by the presenter with the feed for the new clip. A null feed is logged and
     * ignored.
     */
    @Override
    public void startRecording(Feed recordingFeed) {
        Log.d(TAG, "startRecording");
        if (recordingFeed == null) {
            Log.e(TAG, "startRecording recordingFeed = null");
            return;
        }

        selectedFeed = DecoratedFeed.wrapFeed(recordingFeed);
        if (selectedFeed != null) {
            recording = true;
            if (flowController != null) {
                flowController.stopEditing();
            }

            // The screen stays on while recording. stopFlowEditing and showNextFeed turn this off.
            KeyboardUtils.setKeepScreenOn(true, getActivity());

            RecordManager.getInstance().startRecord();
            // Resetting the start time and sending the first tick at once starts the 200 ms clock
            // from this moment.
            recordStartTime = 0;
            recordingHandler.sendEmptyMessage(START_RECORDING);
            if (isDefaultInputLayout()) {
                startRecordBlink();
            }
        }
    }

    /**
     * Sets the audio state on the row's comment widget and redraws. Feeds without a widget are
     * skipped.
     */
    private void updateFeedState(DecoratedFeed feed, AudioState state) {
        if (feed == null || feed.getCommentWidget() == null)
            return;
        feed.getCommentWidget().setState(state);
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the FlowController's editing, if there is one, before the keep-screen-on change below.
     */
    private void stopFlowEditing() {
        if (flowController != null) {
            flowController.stopEditing();
        }
        // Clears the keep-screen-on flag that startRecording sets when recording starts.
        KeyboardUtils.setKeepScreenOn(false, getActivity());
    }

    /**
     * Reads the clip length from the file's metadata, then sends the clip or discards it. Nothing
     * happens without a path, a recording feed or an attached activity.
     */
    private void uploadRecording2() {
        String filePath = RecordManager.getInstance().getRecordAbsPath();
        if (!TextUtils.isEmpty(filePath) && selectedFeed != null && getActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            long duration = 0L;
            try {
                inputStream = new FileInputStream(filePath);
                retriever.setDataSource(inputStream.getFD());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!org.apache.commons.lang3.StringUtils.isEmpty(time)) {
                    long timeInMillisec = Long.parseLong(time);
                    duration = timeInMillisec;
                }
            } catch (Throwable t) {
                // Any failure while reading the metadata is logged and the method returns without
                // sending or discarding; the stream and retriever are still closed in finally.
                Log.e(TAG, "uploadRecording()", t);
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The length is cut to whole seconds before the 0.8 check, so any clip under 1000 ms
            // gives 0 and is discarded. A 1,500 ms clip gives 1 and is sent with its full
            // millisecond duration.
            long durationSecond = duration / 1000L;
            if (((double) durationSecond) > 0.8D) {
                if (this.presenter != null) {
                    this.presenter.sendVoiceMessage(selectedFeed.getFeed(), filePath, duration, getActivity().getString(R.string.Audio));
                }

                this.updateFeedState(this.selectedFeed, AudioState.NORMAL);
            } else {
                this.discardRecording();
            }

        }
    }

    public boolean handleBackPress() {
        boolean processed = false;
        // Back closes the add-file panel first, or else the emoji panel. It returns true when it
        // closed one, so the host does not act on the same press.
        if (addFilePanel != null &&
                addFilePanel.getVisibility() == View.VISIBLE &&
                attachButton != null &&
                attachButton.isSelected()) {
            attachButton.performClick();
            processed = true;
        } else if (attachmentPanel != null &&
                attachmentPanel.getVisibility() == View.VISIBLE &&
                checkButton != null &&
                checkButton.isChecked()) {
            checkButton.performClick();
            processed = true;
        }
        return processed;
    }

    private void releaseViews() {
        String binderID = getBinderId();
        // Unsent text is saved as a draft under "C_" plus the binder id, except during an edit,
        // where the text belongs to an existing message.
        if (!TextUtils.isEmpty(binderID) && messageInput != null &&
                !TextUtils.isEmpty(messageInput.getText()) && editingFeed == null) {
            PrefUtils.putString(String.format("C_%s", binderID),
                    messageInput.getText().toString());
        }
    }

    /**
     * The binder id is read again from the arguments on each call. It is null when there are no
     * arguments or no UserBinderVO.
     */
    private String getBinderId() {
        String binderId = null;
        if (getArguments() != null) {
            UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                binderId = binderVO.toEntity().getBoardId();
            }
        }
        return binderId;
    }

    /**
     * Builds a Board from the "UserBinderVO" argument on every call, or returns null when it is
     * missing.
     */
    private Board getBinder() {
        Board binderVO = null;
        if (getArguments() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                binderVO = userBinderVO.toEntity();
            }
        }
        return binderVO;
    }

    private void restoreDraft() {
        String binderID = getBinderId();
        if (!TextUtils.isEmpty(binderID)) {
            String key = String.format("C_%s", binderID);
            String draft = PrefUtils.getString(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }

            // The draft key is removed even when nothing was restored, so a draft is used at most
            // once.
            PrefUtils.remove(key);
        }
    }


    /**
     * Switches the adapter filter to the CHAT scope; hideChatFeeds switches it to NONE. Both
     * redraw.
     */
    private void showChatFeeds() {
        if (feedAdapter != null) {
            feedAdapter.setFilterType(FeedAdapter2.ChatScope.CHAT);
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void hideChatFeeds() {
        if (feedAdapter != null) {
            feedAdapter.setFilterType(FeedAdapter2.ChatScope.NONE);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group-1 items, the ones contextMenuListener adds, reach handleContextAction. The
        // base class still sees every item.
        if (item.getGroupId() == 1) {
            this.handleContextAction(item);
        }

        return super.onContextItemSelected(item);
    }

    private void handleContextAction(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position is checked against the adapter count first, so a menu on the footer or
        // a list that shrank meanwhile only logs.
        if (info.position >= 0 && info.position < feedAdapter.getCount()) {
            DecoratedFeed df = (DecoratedFeed) feedListView.getItemAtPosition(info.position);
            if (df == null) {
                return;
            }

            Feed feed = df.getFeed();
            switch (item.getItemId()) {
                case 100:
                    // View type 7 copies the link page URL; every other view type copies the
                    // comment converted to plain text.
                    if (df.getViewType() == 7) {
                        String linkUrl = FeedHelper.getLinkPageUrl(feed);
                        ClipboardHelper.copyToClipboard(getActivity(), linkUrl);
                    } else {
                        Message2 message = FeedHelper.getFeedComment(feed);
                        String comment = CommentUtils.getPlainText(message);
                        ClipboardHelper.copyToClipboard(getActivity(), comment);
                    }
                    break;
                // Delete or Recall (101): with enable_show_delete_message a confirmation always
                // appears. Otherwise a confirmation appears only when the feed has replies, and a
                // feed without replies is deleted at once.
                case 101:
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                        showDeleteMessageDialog(feed);
                    } else {
                        int replyCount = FeedHelper.getReplyCount(feed);
                        if (replyCount > 0) {
                            showDeleteItemDialog(feed);
                        } else if (presenter != null) {
                            presenter.deleteFeed(feed, false);
                        }
                    }
                    break;
                case 102:
                    this.openFeed(df, true);
                    break;
                // Copy to (103) forwards the message text, preferring rich text over plain text,
                // to the forward-binder picker with action id 114. A feed with no comment does
                // nothing.
                case 103:
                    Message2 message = feed.getComment();
                    if (message != null) {
                        String text = null;
                        if (!TextUtils.isEmpty(message.getRichText())) {
                            text = message.getRichText();
                        } else {
                            text = message.getText();
                        }
                        Bundle args = new Bundle();
                        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                        args.putBoolean("show_current_binder", false);
                        args.putString("data", text);
                        args.putInt("action_id", 114);
                        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                                ForwardBinderFragment.class.getName(),
                                args, "forward_binder_fragment");
                    }
                    break;
                // Add a To-Do (104) turns the comment's plain text into a to-do. The presenter
                // must also be a FeedView for this cast.
                case 104:
                    Message2 message1 = feed.getComment();
                    if (message1 != null) {
                        String message2 = message1.getText();
                        if (!TextUtils.isEmpty(message2) && presenter != null) {
                            ((FeedView) presenter).createTodo(message2,
                                    null,
                                    BinderMemberUtils.findMentions(message2, feedAdapter2.getItems()));
                        }
                    }
                    break;
                // Delete (105) deletes without a dialog. If that row's audio is being edited,
                // editing stops too.
                case 105:
                    if (feed != null && presenter != null) {
                        presenter.deleteFeed(feed, false);
                    }
                    if (flowController != null) {
                        boolean edit = flowController.isEditing(df);
                        if (edit) {
                            stopFlowEditing();
                        }
                    }
                    break;
                case 106:
                    if (feed != null) {
                        TodoItem2 todo = feed.getTodo();
                        if (todo != null) {
                            String todoText = todo.getTitle();
                            ClipboardHelper.copyToClipboard(getActivity(), todoText);
                        }
                    }
                    break;
                // Copy to for a to-do (107) hands the to-do to forwardTodo, which opens the binder
                // picker.
                case 107:
                    if (feed != null) {
                        TodoItem2 todo = feed.getTodo();
                        if (todo != null) {
                            forwardTodo(todo);
                        }
                    }
                    break;
                case 108:
                    showDeleteTodoDialog(feed, "delete_todo_dlg");
                    break;
                // Favourite (110) flips the feed's current isFavorite value through the presenter.
                case 110:
                    if (feed != null) {
                        toggleFeedFlag(feed);
                    }
                    break;
                // Edit for view type 1 (111) edits the feed's own comment.
                case 111:
                    Message2 message2 = feed.getComment();
                    startEditingComment(df, message2);
                    break;
                case 112:
                    if (presenter != null) {
                        presenter.setFlowFlag(feed.getFlow(), true);
                    }
                    break;
                case 113:
                    // View type 9 is checked first: feed type 804 plays the session recording,
                    // otherwise the meet URL opens when non-empty. Unsupported resources open as a
                    // page. Otherwise pages come from the feed when it has no file, or from the
                    // file when its first page has type 60. In any other case shareFilePages
                    // receives null pages.
                    if (df.getViewType() == 9) {
                        Board meetVO = feed.getMeet();
                        if (df.getFeed().getType() == 804) {
                            presenter.showFeedWithHeader(df.getFeed(), meetVO, feed.getSessionRecordingSequence());
                        } else {
                            if (meetVO != null) {
                                String url = meetVO.getMeetUrl();
                                if (!TextUtils.isEmpty(url)) {
                                    LinkOpener.open(url);
                                }
                            }
                        }
                    } else if (df.isUnsupportedResource()) {
                        shareResource(feed, feed.getResource());
                    } else {
                        BinderFile file = feed.getFile();
                        List<Page> pages = null;
                        if (file == null) {
                            pages = feed.getPages();
                        } else if (file.getFirstPage() != null && file.getFirstPage().getPageType() == 60) {
                            pages = file.getPages();
                        }

                        shareFilePages(file, pages);
                    }
                    break;
                // Download (114) makes this row the only target. The other two targets are cleared
                // so downloadResource picks contextFeed.
                case 114:
                    contextFeed = df;
                    binder = null;
                    selectedPage = null;
                    downloadResource();
                    break;
                // Copy address (115) copies the location address of the feed's first page.
                case 115:
                    PageUtils.copyLocationAddress(feed.getFirstPage());
                    break;
                case 116:
                    if (presenter != null) {
                        presenter.setFlowFlag(feed.getFlow(), false);
                    }
                    break;
                // Copy to (117) passes every file and page of the feed. copyToBinder picks the
                // copy kind.
                case 117:
                    List<BinderFile> binderFiles = feed.getFiles();
                    List<Page> pages = feed.getPages();
                    copyToBinder(feed, binderFiles, pages);
                    break;
                case 118:
                    openFlowBinder(feed);
                    break;
                case 119:
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                        showDeleteReplyDialog(feed);
                    } else {
                        if (feed != null && presenter != null) {
                            presenter.deleteReply(feed);
                        }
                    }
                    break;
                // Each Delete id gets a dialog tag, and onDialogPositiveClick maps that tag to the
                // matching presenter call.
                case 120:
                    showDeleteFileDialog(feed, "delete_flow_attachment_dlg");
                    break;
                case 121:
                    Message2 message3 = FeedHelper.getFeedComment(feed);
                    startEditingComment(df, message3);
                    break;
                case 122:
                    message3 = feed.getPagePositionComment();
                    startEditingComment(df, message3);
                    break;
                case 123:
                    message3 = feed.getPageComment();
                    startEditingComment(df, message3);
                    break;
                case 124:
                    if (feed != null && presenter != null) {
                        presenter.deletePageComment(feed);
                    }
                    break;
                case 125:
                    message3 = feed.getTodoComment();
                    startEditingComment(df, message3);
                    break;
                case 126:
                    if (feed != null && presenter != null) {
                        presenter.deleteTodoComment(feed);
                    }
                    break;
                case 127:
                    showDeleteFileDialog(feed, "delete_todo_attachment_dlg");
                    break;
                // Copy to (128) splits the to-do reference's items into files and pages; items of
                // other kinds are left out.
                case 128:
                    List<BinderFile> files = new ArrayList<>();
                    List<Page> pages2 = new ArrayList<>();
                    Reference reference1 = feed.getTodoReference();
                    List<EntityBase> entityBaseList1 = reference1.getReferencedItems();
                    for (EntityBase referencedItem1 : entityBaseList1) {
                        if (referencedItem1 instanceof BinderFile) {
                            files.add((BinderFile) referencedItem1);
                        } else if (referencedItem1 instanceof Page) {
                            pages2.add((Page) referencedItem1);
                        }
                    }

                    copyToBinder(feed, files, pages2);
                    break;
                case 129:
                    files = new ArrayList<>();
                    pages2 = new ArrayList<>();
                    ReferenceFileList referenceFileList = feed.getFlowReference();
                    entityBaseList1 = referenceFileList.getReferenceFiles();
                    for (EntityBase referencedItem : entityBaseList1) {
                        if (referencedItem instanceof BinderFile) {
                            files.add((BinderFile) referencedItem);
                        } else if (referencedItem instanceof Page) {
                            pages2.add((Page) referencedItem);
                        }
                    }
                    copyToBinder(feed, files, pages2);
                    break;
                case 130:
                    files = new ArrayList<>();
                    pages2 = new ArrayList<>();

                    reference1 = feed.getTodoReference();
                    entityBaseList1 = reference1.getReferencedItems();
                    for (EntityBase referencedItem1 : entityBaseList1) {
                        if (referencedItem1 instanceof BinderFile) {
                            files.add((BinderFile) referencedItem1);
                        } else if (referencedItem1 instanceof Page) {
                            pages2.add((Page) referencedItem1);
                        }
                    }

                    // Share (130 and 131) sends the first referenced file when there is one, or
                    // else the referenced pages with a null file.
                    shareFilePages(files.isEmpty() ? null : files.get(0), pages2);

                    break;
                case 131:
                    files = new ArrayList<>();
                    pages2 = new ArrayList<>();
                    referenceFileList = feed.getFlowReference();
                    entityBaseList1 = referenceFileList.getReferenceFiles();
                    for (EntityBase referencedItem : entityBaseList1) {
                        if (referencedItem instanceof BinderFile) {
                            files.add((BinderFile) referencedItem);
                        } else if (referencedItem instanceof Page) {
                            pages2.add((Page) referencedItem);
                        }
                    }

                    shareFilePages(files.isEmpty() ? null : files.get(0), pages2);
                    break;
                case 132:
                    files = new ArrayList<>();
                    pages2 = new ArrayList<>();

                    reference1 = feed.getTodoReference();
                    entityBaseList1 = reference1.getReferencedItems();
                    for (EntityBase referencedItem1 : entityBaseList1) {
                        if (referencedItem1 instanceof BinderFile) {
                            files.add((BinderFile) referencedItem1);
                        } else if (referencedItem1 instanceof Page) {
                            pages2.add((Page) referencedItem1);
                        }
                    }

                    // download todo file
                    binder = null;
                    selectedPage = null;
                    // Only one item is downloaded: the first file wins over the pages. contextFeed
                    // is cleared so downloadResource reaches the binder or selectedPage branch.
                    if (files != null && !files.isEmpty()) {
                        binder = files.get(0);
                    } else if (pages2 != null && !pages2.isEmpty()) {
                        selectedPage = pages2.get(0);
                    }
                    contextFeed = null;
                    downloadResource();

                    break;
                case 133:
                    files = new ArrayList<>();
                    pages2 = new ArrayList<>();
                    referenceFileList = feed.getFlowReference();
                    entityBaseList1 = referenceFileList.getReferenceFiles();
                    for (EntityBase referencedItem : entityBaseList1) {
                        if (referencedItem instanceof BinderFile) {
                            files.add((BinderFile) referencedItem);
                        } else if (referencedItem instanceof Page) {
                            pages2.add((Page) referencedItem);
                        }
                    }

                    // download flow file
                    binder = null;
                    selectedPage = null;
                    if (files != null && !files.isEmpty()) {
                        binder = files.get(0);
                    } else if (pages2 != null && !pages2.isEmpty()) {
                        selectedPage = pages2.get(0);
                    }
                    contextFeed = null;
                    downloadResource();
                    break;
                case 134:
                    showDeleteFeedDialog(feed);
                    break;
                case 135:
                    showDeleteSignFileDialog(feed);
                    break;
                case 136:
                    showDeleteFileDialog(feed, "delete_pages_dlg");
                    break;
                case 137:
                    showDeleteTodoDialog(feed, "delete_pure_todo_dlg");
                    break;
                // Reply on a to-do (138) opens the to-do through showAnnotation.
                case 138:
                    showAnnotation(feed.getTodo());
                    break;
                // Add a To-Do for a page feed (139) asks for a name in a dialog and attaches the
                // feed's resource to the new to-do.
                case 139:
                    showAddTodoDialog(feed);
                    break;
            }
        } else {
            // The log names the exception, but this path only logs and returns.
            Log.i(TAG, "java.lang.IndexOutOfBoundsException  return");
        }

    }

    private void startEditingComment(DecoratedFeed df, Message2 message) {
        // Any earlier edit is cancelled first, so its hidden row comes back before this one is
        // hidden.
        clearQuotedFeed();
        Feed feed = df.getFeed();
        editingFeed = feed;
        if (feedAdapter != null) {
            feedAdapter.hideItem(df);
        }

        // An edit always happens in normal message mode, so to-do mode is dropped first.
        if (chatOption == NO_KEYBOARD) {
            setMessageMode();
        }
        setInputVisible(true);
        if (feed != null && messageInput != null) {
            if (message != null) {
                // The input receives the comment as plain text with the cursor at the end. The
                // keyboard opens 200 ms later, after the edit bar has been laid out. A null
                // message leaves the edit bar open with an empty input.
                pendingText = CommentUtils.getPlainText(message);
                messageInput.setText(pendingText);
                messageInput.setSelection(pendingText.length());
                messageInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageInput.requestFocus();
                        ActivityUtils.showKeyboard(messageInput.getContext(), messageInput);
                    }
                }, 200);
            }
        }
    }


    public void openFlowBinder(Feed feed) {
        if (feed != null) {
            Flow flow = feed.getFlow();
            if (flow != null) {
                EntityBase base = flow.getBaseObject();
                // Acts only when the flow's base object is a Board. The editor opens with that
                // board and with the current binder's id under "key_binder_id".
                if (base != null && base instanceof Board) {
                    UserBinderVO binderVO = new UserBinderVO();
                    binderVO.fromEntity((Board) base);
                    Bundle args = new Bundle();
                    args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                    args.putString("key_binder_id", getBinder().getObjectId());

                    ActivityUtils.startFragment(getActivity(),
                            MXStackActivity.class,
                            MeetEditFragment.class.getName(),
                            args,
                            MeetEditFragment.TAG);
                }
            }
        }
    }

    private void insertMention(Feed item) {
        if (messageInput == null)
            return;

        if (item == null || TextUtils.isEmpty(FeedHelper.getFeedTitle(item)))
            return;

        // clear quoted item
        clearQuotedFeed();

        // The whole input is replaced with "@" plus the trimmed feed title and a trailing space.
        // For example, a title "Ann Lee" gives "@Ann Lee ", with the cursor placed at the end.
        messageInput.setText(String.format("@%s ", FeedHelper.getFeedTitle(item).trim()));

        final Editable chars = messageInput.getText();
        if (!TextUtils.isEmpty(chars)) {
            Selection.setSelection(chars, chars.length());
        }
        // The keyboard toggles 200 ms later, after the new text and selection are applied.
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                ActivityUtils.toggleKeyboard(messageInput.getContext(), messageInput);
            }
        }, 200);
    }

    private void toggleFeedFlag(Feed item) {
        if (presenter != null) {
            presenter.setFeedFlag(item, !item.isFavorite());
        }
    }

    /**
     * Feed types for which showContextMenu runs the 2FA check before opening the menu.
     */
    private boolean isDeletableFeed(DecoratedFeed df) {
        int messageType = df.getFeedType();
        return messageType == 200 || messageType == 201 || messageType == 640 || messageType == 720
                || messageType == 642 || messageType == 722 || messageType == 641 || messageType == 721
                || messageType == 647 || messageType == 645 || messageType == 646 || messageType == 726
                || messageType == 606 || messageType == 724;
    }

    private void showContextMenu(DecoratedFeed df, View anchor) {
        Log.i("chat_fragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", df,
                anchor);
        // A null row opens the menu at once with no check.
        if (df == null) {
            getActivity().openContextMenu(anchor);
            return;
        }
        String boardId = df.getFeed().getBoardId();
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager
                .getInstance().getObject(boardId, "ChatController");
        // The menu opens straight away when the row's binder has no controller, the controller has
        // no 2FA listener, or the feed type is not in isDeletableFeed.
        if (chatController == null || chatController.get2FAActionListener() == null
                || !isDeletableFeed(df)) {
            Log.i("chat_fragment", "check2FABeforeShowContextMenu: No 2FA required");
            getActivity().openContextMenu(anchor);
            return;
        }
        ActionListener<ApiCallback<Boolean>> tfaListener = chatController
                .get2FAActionListener();
        tfaListener.onAction(anchor, new ApiCallback<Boolean>() {

            @Override
            public void onCompleted(Boolean result) {
                Log.i("chat_fragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}",
                        result);
                // The menu opens only when 2FA completes with true. A false result or an error
                // leaves it closed.
                if (result) {
                    getActivity().openContextMenu(anchor);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("chat_fragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Taps on parts of a row arrive here from the adapter. Every case that reaches the end toggles
     * the soft keyboard; JOIN_MEET returns early on its first paths and SIGN returns early for a
     * deleted file.
     */
    @Override
    public void onAction2(FeedAdapter2.ActionType actionType, DecoratedFeed feed, View actionBtn, Object extraData) {
        switch (actionType) {
            case AUDIO:
                showFlowFeed(feed);
                break;
            case AVATAR: {
                openMemberProfile(feed);
                break;
            }
            // A long press on an avatar does nothing while recording. Otherwise it either goes to
            // the controller's listener or inserts an '@' mention.
            case AVATAR_LONG: { // handle avatar long press event
                onAvatarLongClick(feed, actionBtn);
                break;
            }
            case PAGE: {
                openPageOfFeed(feed.getFeed(), PageType.NORMAL_PAGE); // view page
                break;
            }
            case VIDEO: {
                openFeedPage(feed.getFeed()); // view page
                break;
            }
            case EDIT_PAGE: {
                openPageOfFeed(feed.getFeed(), PageType.EDIT_PAGE);
                break;
            }
            case EMAIL_RESOURCE: {
                // extraData holds the index of the attachment within the feed's email attachments.
                Integer document_index = (Integer) extraData;
                openResource(feed.getFeed(), document_index);
                break;
            }
            case EMAIL_RESOURCE_SHARE: {
                Integer document_index = (Integer) extraData;
                emailResource(feed.getFeed(), document_index);
                break;
            }
            case TODO: {
                showAnnotation(extraData);
                break;
            }
            case TODO_ACTIVITIES: {
                showTodoDetail(extraData);
                break;
            }
            case NOTE: {
                startRecording2(feed.getFeed());
                break;
            }
            case ALL_PINNED_ITEMS:
                showAllPinnedItems();
                break;
            // Long presses on the row body and on to-dos both go through the 2FA-aware
            // showContextMenu.
            case CONTAINER_LONG:
            case TODO_LONG:
                showContextMenu(feed, actionBtn);
                break;
            case BEGINNING_ADD_MEMBERS:
                // Needs a delegate. The invite goes to the binder rebuilt from this fragment's
                // arguments.
                if (conversationDelegate != null) {
                    UserBinderVO binder = (UserBinderVO) Parcels
                            .unwrap(getArguments().getParcelable("UserBinderVO"));
                    conversationDelegate.inviteToBinder(binder.toEntity().getBinder());
                }
                break;
            case BEGINNING_ADD_SERVICE:
                // Opens a fixed web address. If parsing fails, url stays null and is still passed
                // on.
                URL url = null;
                try {
                    url = new URL("http://www.vendor.example");
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                ActivityUtils.openUrl(BinderAppDelegate.getContext(), url);
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    presenter.openBinderEmail();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) extraData);
                break;
            case FLOW: {
                openFeed(feed, false);
                break;
            }
            case FLOW_ATTACHMENT: {
                openFeedReference(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case TODO_ATTACHMENT: {
                openFeedLinkedReference(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case FLOW_BASE_OBJECT_PAGE: {
                openFeedAttachment(feed.getFeed(), PageType.NORMAL_PAGE);
                break;
            }
            case PLAY_MEET_RECORDING: {
                String recordingUrl = feed.getFeed().getSessionRecordingUrl();
                if (recordingUrl != null) {
                    ActivityUtils.openUrl(BinderAppDelegate.getContext(), recordingUrl);
                } else {
                    Log.e("chat_fragment", "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            }
            // Joining goes in order: the controller's join listener when set; nothing for the SDK
            // client name; nothing for a feed without a meet; switching to full screen when this
            // meet is already current; an audio call for meets with the call flag; and otherwise
            // the join screen with the session key.
            case JOIN_MEET: {
                if (feed == null) {
                    Log.e("chat_fragment", "JOIN_MEET, feed is null");
                    break;
                }

                Feed item = feed.getFeed();
                if (item == null) {
                    Log.e("chat_fragment", "JOIN_MEET, originalFeed is null");
                    break;
                }
                Board meet = item.getMeet();
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(meet));
                    return;
                }

                String clientId = BinderAppDelegate.getInstance().getBizServerFactory()
                        .getProvider().getName();
                if ("Belrazo SDK".equals(clientId)) {
                    return;
                }

                if (meet == null) {
                    break;
                }

                if (MeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                    MeetFloatingManager.getInstance().switchToFullScreen();
                } else if (meet.hasCallFlag()) {

                    // An active phone call blocks the microphone, so joining stops with an alert.
                    // Another meet in progress stops it with a different alert.
                    if (KeyboardUtils.isInSystemCall(BinderAppDelegate.getContext())) {
                        Log.w("chat_fragment", "startOrJoinCall: in system phone call, cannot start/join call");
                        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getBrandedString(R.string.Unable_to_access_microphone), null);
                        return;
                    }

                    if (MeetManager.isMeetInProgress()) {
                        MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getBrandedString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress), null);
                        return;
                    }

                    // The progress indicator stays until joinAudioCall completes or fails; both
                    // callbacks hide it.
                    showProgress();

                    final Meet m = new MeetImpl(meet);
                    MeetManager.getInstance().joinAudioCall(m,
                            new ApiCallback<CallSession>() {
                                @Override
                                public void onCompleted(CallSession callSession) {
                                    Log.i("chat_fragment", "joinAudioCall: completed");
                                    hideProgress();
                                    // The session is stored in CallSessionManager before the
                                    // live-meet screen opens.
                                    CallSessionManager.getInstance().setCallSession(callSession);
                                    Bundle extras = new Bundle();
                                    // The peer passed to the live-meet screen under
                                    // "call_peer_user" is the meet's owner.
                                    User peer = new UserImpl(meet.getOwner());
                                    extras.putParcelable("call_peer_user", peer);
                                    ActivityNavigator.navigateToLiveMeet(getContext(), m, extras);
                                }

                                @Override
                                public void onError(final int errorCode, final String errorMsg) {
                                    Log.e("chat_fragment", "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                    hideProgress();
                                }

                            });

                } else {
                    // Meets without the call flag open the join screen with the meet id field
                    // locked to this meet's session key.
                    Bundle b = new Bundle();
                    b.putInt(MeetJoinFragment.ARG_MEET_TYPE, 2);
                    b.putBoolean(MeetJoinFragment.ARG_MEET_ID_EDIT_ENABLE, false);
                    b.putString(MeetJoinFragment.ARG_JOIN_MEET_ID, meet.getMeetSessionKey());
                    ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), MeetJoinFragment.class.getName(), b,
                            MeetJoinFragment.TAG);
                }

                break;
            }
            case CANCEL_UPLOADING: {
                if (feed != null) {
                    showCancelUploadDialog(feed.getFeed());
                }
                break;
            }
            // Bot buttons keep their type, value, reply message and label in view tags 1 to 4.
            // "bot_account_link" opens the feed through the presenter, "bot_postback" posts back
            // with the server URL, and "callback" does nothing.
            case MXBUTTON: {
                if (feed != null) {
                    Log.e("chat_fragment", "MxButton:" + actionBtn.getTag(R.id.tag_key_1) + " -- " + actionBtn.getTag(R.id.tag_key_2));
                    String type = (String) (actionBtn.getTag(R.id.tag_key_1));
                    String value = (String) (actionBtn.getTag(R.id.tag_key_2));
                    String reply_message = (String) (actionBtn.getTag(R.id.tag_key_3));
                    String button_text = (String) (actionBtn.getTag(R.id.tag_key_4));
                    if ("bot_account_link".equals(type)) {
                        if (presenter != null) {
                            presenter.showFeedOpen(feed.getFeed());
                        }
                    } else if ("bot_postback".equals(type)) {
                        if (presenter != null) {
                            presenter.sendBotPostback(feed.getFeed(), reply_message, value, button_text, BinderAppDelegate.getInstance().getServerUrl());
                        }
                    } else if ("callback".equals(type)) {

                    }
                }
                break;
            }
            // A deleted signature file returns before the keyboard toggle; otherwise the sign view
            // opens without a comment.
            case SIGN: {
                SignatureFile signFile = feed.getFeed().getFeedOriginalSignatureFile();
                if (!signFile.isDeleted()) {
                    Board2 binder = feed.getFeed().getBoard();
                    ActivityNavigator.navigateToSignAtFileWithoutComment(getContext(), binder, signFile, false);
                } else {
                    return;
                }
                break;
            }
            case SHOW_CONTACT_DETAILS: {
                BinderFile file = feed.getFeed().getFile();
                if (file != null) {
                    Bundle args = new Bundle();
                    BinderFileVO vo = new BinderFileVO();
                    vo.fromEntity(file);
                    args.putParcelable("BinderFileVO", Parcels.wrap(vo));
                    ActivityUtils.startFragment(getContext(), MXStackActivity.class, ContactDetailsFragment.class.getName(), args);
                }
                break;
            }
            case SAVE_CONTACT: {
                // The vCard comes from tag 2 of the tapped view and is handed to the share helper.
                VCard vCard = (VCard) actionBtn.getTag(R.id.tag_key_2);
                ContactVCardHelper.shareVCard(getActivity(), vCard);
                break;
            }
            case INITIATE_AUDIO_CALL:
                // The callee is the meet owner. The controller's missed-call listener takes the
                // call when set. Otherwise, except for the SDK client name, a confirmation appears
                // and dialling happens in onDialogPositiveClick.
                Member actor = feed.getFeed().getMeet().getOwner();
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    chatController.getOnMissedCallClickedListener().onAction(actionBtn, new UserImpl(actor));

                } else {

                    String clientId = BinderAppDelegate.getInstance()
                            .getBizServerFactory().getProvider().getName();
                    if (!"Belrazo SDK".equals(clientId)) {
                        showCallBackDialog(actor);
                    }

                }
                break;
        }

        // Runs after every case that does not return early.
        ActivityUtils.toggleKeyboard(getActivity(), messageInput);
    }

    /**
     * Each confirmation dialog puts the feed's objectId and itemId in its extras and uses this
     * fragment as the button listener. onDialogPositiveClick reads both back by dialog tag. The
     * tag passed here decides whether the to-do is deleted or closed.
     */
    private void showDeleteTodoDialog(Feed item, String dlgTag) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.Confirm);
            String msg = BinderAppDelegate.getBrandedString(R.string.Do_you_want_to_delete_the_to_do_item);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            super.showDialog(builder.create(), dlgTag);
        }
    }

    private void showDeleteItemDialog(Feed item) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.Delete_Item_);
            String msg = BinderAppDelegate.getBrandedString(R.string.confirm_delete_position_comment);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            // Shares the delete_chat_message_dlg tag with showDeleteMessageDialog, so both end in
            // presenter.deleteFeed.
            super.showDialog(builder.create(), "delete_chat_message_dlg");
        }
    }

    private void showDeleteMessageDialog(Feed item) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.Delete_Message);
            String msg = BinderAppDelegate.getBrandedString(R.string.Delete_this_message_and_any_associated_replies);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            super.showDialog(builder.create(), "delete_chat_message_dlg");
        }
    }

    private void showDeleteReplyDialog(Feed item) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.Delete_Reply);
            String msg = BinderAppDelegate.getBrandedString(R.string.Delete_your_reply);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            super.showDialog(builder.create(), "delete_chat_reply_dlg");
        }
    }

    private void showDeleteFileDialog(Feed item, String dlgTag) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.Dlg_title_delete_file);
            String msg = BinderAppDelegate.getBrandedString(R.string.Msg_delete_file);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            super.showDialog(builder.create(), dlgTag);
        }
    }

    private void showDeleteSignFileDialog(Feed item) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.Dlg_title_delete_file);
            String msg = BinderAppDelegate.getBrandedString(R.string.Msg_delete_sign_file);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            super.showDialog(builder.create(), "delete_sign_file_dlg");
        }
    }

    private void showCancelUploadDialog(Feed item) {
        if (item != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String msg = BinderAppDelegate.getBrandedString(R.string.Msg_confirm_cancel_upload);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.Confirm, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", item.getObjectId());
            args.putString("itemId", item.getItemId());
            builder.setExtras(args);
            // The dialog is kept in callback so updateFeeds can dismiss it by itself once the
            // upload finishes.
            callback = builder.create();
            super.showDialog(callback, "cancel_uploading_dlg");
        }
    }

    private void showCallBackDialog(Member callee) {
        if (callee != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String title = BinderAppDelegate.getBrandedString(R.string.You_are_about_to_make_a_call);
            String msg = BinderAppDelegate.getFormattedString(R.string.You_are_about_to_call_back,
                    NameUtils.getDisplayName(callee));
            builder.setTitle(title).setMessage(msg);
            Bundle args = new Bundle();
            // The callee's ids travel in the extras, and the positive button rebuilds a Member
            // from them for presenter.startCall.
            args.putString("objectId", callee.getObjectId());
            args.putString("itemId", callee.getItemId());
            builder.setExtras(args);
            builder.setPositiveButton(R.string.Call, this);
            builder.setNegativeButton(R.string.Cancel, this);
            super.showDialog(builder.create(), "dial_missed_call_dlg");
        }
    }

    /**
     * Plays an audio feed through the FlowController, creating it on first use.
     */
    private void showFlowFeed(DecoratedFeed feed) {
        if (flowController == null) {
            initFlowHelper();
        }
        if (flowController != null) {
            flowController.playFeed(feed);
        }
    }

    private void showNextFeed(DecoratedFeed feed) {
        DecoratedFeed nextItem = feedAdapter.getNextFeed(feed);
        if (nextItem != null && feed != null) {
            Feed originalNextFeed = nextItem.getFeed();
            Feed feedEntity = feed.getFeed();
            // Playback continues only with the row right after this one and only from the same
            // actor. For example, rows by A, A, B play the second A after the first; after the
            // second A, playback ends and keep-screen-on is cleared unless recording.
            if (TextUtils.equals(originalNextFeed.getActorId(), feedEntity.getActorId())) {
                showFlowFeed(nextItem);
                return;
            }
        }

        if (!recording) {
            KeyboardUtils.setKeepScreenOn(false, getActivity());
        }
    }

    private void onAvatarLongClick(DecoratedFeed feed, View v) {
        if (feed != null) {
            if (recording) {
                return;
            }

            // The controller's avatar listener, when set, replaces the built-in mention.
            if (chatController != null && chatController.getMemberAvatarLongClickedActionListener() != null) {
                Member actor = feed.getFeed().getActor();
                chatController.getMemberAvatarLongClickedActionListener().onAction(v, new UserImpl(actor));
                return;
            }

            // To-do feeds get no mention. The text bar is still restored; in the classic layout
            // with voice on, the voice widgets return to their idle look.
            boolean isTodoFeed = feed.getFeed().isTodoFeed();
            if (!isTodoFeed) {
                insertMention(feed.getFeed());
            }

            inputBarLayout.setVisibility(View.VISIBLE);
            if (!isDefaultInputLayout() && isVoiceMessageEnabled()) {
                divider.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                moreButton.setImageResource(R.drawable.chat_action_record);
            }
        }
    }
    private FlexibleRichTextView richTextView;
    private boolean enabled;
    private ImageView imageView;
    private CheckableImageButton checkableButton;
    private TextView titleView;
    private View contentView;
    private ImageButton imageButton;
    private TextView hintView;
    private boolean started = false;
    private int count = 0;
    private boolean loaded = false;

    private void openFeedPage(final Feed feed) {
        if (feed == null) {
            return;
        }

        // Only feed type 200 with an annotatable page gets past the checks below; anything else
        // returns without effect.
        if (!hasPreviewablePages(feed)) {
            return;
        }

        if (feed.getType() == 200) {
            Page page = findReadyPage(feed);
            if (page != null) {
                String vectorPath = page.getVectorPath();
                Uri mediaUri = null;
                // With no local vector path, the remote vector URL is parsed. With a local path, a
                // content URI is made only if the file exists.
                if (TextUtils.isEmpty(vectorPath)) {
                    vectorPath = page.getVectorUrl();
                    mediaUri = Uri.parse(vectorPath);
                } else {
                    File mediaFile = new File(vectorPath);
                    if (mediaFile.exists()) {
                        mediaUri = FileUriUtils.getUriForFile(BinderAppDelegate.getContext(), mediaFile);
                    }
                }

                if (TextUtils.isEmpty(vectorPath)) {
                    return;
                }

                // Audio editing stops before the page opens externally. Page types 30, 70 and 40
                // open through ActivityUtils.openFile; other types do nothing.
                stopFlowEditing();
                switch (page.getPageType()) {
                    case 30:
                    case 70:
                        ActivityUtils.openFile(BinderAppDelegate.getContext(), mediaUri);
                        break;
                    case 40:
                        ActivityUtils.openFile(BinderAppDelegate.getContext(), mediaUri);
                        break;
                    default:
                }
            }
        }
    }

    private boolean hasPreviewablePages(Feed feed) {
        boolean enablePreview = false;
        if (feed != null) {
            // Type 200 needs at least one annotatable page. Type 260 needs a page comment with
            // media of positive duration. Other types are not previewable.
            if (feed.getType() == 200) {
                List<Page> pages = feed.getPages();
                if (pages != null) {
                    for (Page page : pages) {
                        if (page != null && page.isAnnotatable()) {
                            enablePreview = true;
                            break;
                        }
                    }
                }
            } else if (feed.getType() == 260) {
                com.belrazo.binder.model.entity.Message2 message = feed.getPageComment();
                if (message.hasMedia() && message.getMediaDuration() > 0L) {
                    enablePreview = true;
                }
            }
        }
        return enablePreview;
    }

    /**
     * Returns the first annotatable page of a type-200 feed, or null.
     */
    private Page findReadyPage(Feed feed) {
        if (feed != null && feed.getType() == 200) {
            List<Page> pages = feed.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isAnnotatable()) {
                        return page;
                    }
                }
            }
        }

        return null;
    }

    private void openPageOfFeed(Feed feed, PageType type) {
        if (feed == null) {
            return;
        }

        // The page to open is chosen in this order: the page comment's page, the page of a
        // PositionComment flow object, the feed's file when it has no first page, and otherwise
        // the first page not deleted.
        if (feed.getPageComment() != null) {
            Page page = feed.getPageComment().getPage();
            if (page != null) {
                openPageEntity(feed, type, page);
                return;
            }
        }

        if (feed.getFlow() != null &&
                feed.getFlow().getBaseObject() != null &&
                feed.getFlow().getBaseObject() instanceof PositionComment) {
            Page page = ((PositionComment)feed.getFlow().getBaseObject()).getPage();
            if (page != null) {
                openPageEntity(feed, type, page);
                return;
            }
        }

        if (feed.getFirstPage() == null) {
            BinderFile file = feed.getFile();
            openPageEntity(feed, type, file);
        } else {
            List<Page> pages = feed.getPages();
            Page page = null;
            if (pages != null) {
                // If every page is deleted, the loop ends on the last page and that page is passed
                // on.
                for (int i = 0; i< pages.size(); i++) {
                    page = pages.get(i);
                    if (page != null && !page.isDeleted()) {
                        break;
                    }
                }
            }
            openPageEntity(feed, type, page);
        }
    }

    private void openPageEntity(Feed feed, PageType type, EntityBase entity) {
        if (feed == null || type == null || entity == null) {
            return;
        }
        // Only a Page or a BinderFile can be opened, and only for a feed with a board.
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            return;
        }
        Board2 board = feed.getBoard();
        if (entity != null && board != null) {
            // Audio editing stops before navigating, which also clears keep-screen-on.
            stopFlowEditing();
            switch (type) {
                case NORMAL_PAGE:
                    ActivityNavigator.navigateToPageView(getActivity(), board, entity);
                    break;
                case COMMENT_PAGE:
                    ActivityNavigator.navigateToCommentAtPageView(getActivity(), board, null, entity);
                    break;
                case ANNOTATE_PAGE:
                    ActivityNavigator.navigateToAnnotationAtPageView(getActivity(), board, entity, false);
                    break;
                case EDIT_PAGE:
                    ActivityNavigator.navigateToEditAtPageView(getActivity(), board, entity, false);
                    break;
                case RECORDING_PAGE:
                    ActivityNavigator.navigateToAutoRecordingAtPageView(getActivity(), board, entity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The presenter answers through sharePagesUrls or showPagesShareError.
     */
    private void shareFilePages(BinderFile file, List<Page> pages) {
        if (presenter != null) {
            presenter.shareFilePages(file, pages);
        }
    }

    @Override
    public void sharePagesUrls(BinderFile file, List<Page> pages, String viewUrl, String pictureUrl,
            String downloadUrl) {
        // A true return from handleShareUrls means the view handled the URLs. Otherwise the shared
        // FileViewerManager is used. It is reset first so state from an earlier share is not reused.
        // presenter must also be an ItemListProvider or the cast throws.
        if (presenter != null && !presenter.handleShareUrls(viewUrl, pictureUrl, downloadUrl)) {
            // The singleton is reset first so nothing from an earlier share carries over, then
            // filled with this screen's list provider and activity.
            FileViewerManager.getInstance().reset();
            FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
            FileViewerManager.getInstance().setActivity(getActivity());
            boolean hasAnnotation = false;
            if (file != null) {
                FileViewerManager.getInstance().setEntity(file);
            } else if (pages != null && !pages.isEmpty()) {
                Page firstPage = pages.get(0);
                if (firstPage != null) {
                    // For pages, hasAnnotation is true when the provider lists at least one item
                    // for the first page. A file entity always passes false.
                    if (((ItemListProvider) presenter).listItems(firstPage).size() > 0) {
                        hasAnnotation = true;
                    } else {
                        hasAnnotation = false;
                    }
                    FileViewerManager.getInstance().setEntity(firstPage);
                }
            }
            // Passes whether all pages are of the same type, the annotation flag, the view URL and
            // mode 1. shareResourceUrls uses mode 2.
            FileViewerManager.getInstance().show(PageUtils.allSameType(pages), hasAnnotation, viewUrl, 1);
        }
    }

    /**
     * Errors are left to the presenter first; only when it does not handle them does a generic
     * not-ready toast appear. Without a presenter nothing shows.
     */
    @Override
    public void showPagesShareError(int code, String message) {
        if (presenter != null && !presenter.handleError(code, message)) {
            ActivityUtils.showErrorToast(BinderAppDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void shareResourceUrls(Feed feed, String viewUrl, String pictureUrl, String downloadUrl) {
        if (presenter != null && !presenter.handleShareUrls(viewUrl, pictureUrl, downloadUrl)) {
            FileViewerManager.getInstance().reset();
            FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
            FileViewerManager.getInstance().setActivity(getActivity());
            FileViewerManager.getInstance().setResource(feed.getResource());
            // A resource is shown in multi-page form unless the feed reports a single page.
            FileViewerManager.getInstance().show(!feed.isSinglePage(), false, viewUrl, 2);
        }
    }

    @Override
    public void showResourceShareError(int code, String message) {
        if (presenter != null && !presenter.handleError(code, message)) {
            ActivityUtils.showErrorToast(BinderAppDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    private void openResource(final Feed feed, final Integer resId) {
        // resId must be non-null, because it is unboxed here. An unknown index logs and returns.
        final Resource resource = findResource(feed, resId.intValue());
        if (resource == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }

        BinderFile file = resource.getResourceFile();
        if (file != null) {
            ActivityNavigator.navigateToPageView(getActivity(), feed.getBoard(), file);
        }
    }

    /**
     * Returns null for a null feed, a negative index or an index past the end. For example, with 2
     * attachments, index 2 gives null.
     */
    private Resource findResource(Feed feed, int id) {
        if (feed == null || id < 0) {
            return null;
        }

        Resource find = null;
        List<Resource> resourceList = feed.getEmailAttachments();
        if (id < resourceList.size()) {
            find = resourceList.get(id);
        }

        return find;
    }

    /**
     * The resource may be null when the index is out of range, and it is still passed to the
     * presenter.
     */
    private void emailResource(Feed feed, int resId) {
        if (feed == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }

        List<Resource> resources = feed.getEmailAttachments();
        if (resources != null) {
            Resource resource = findResource(feed, resId);
            shareResource(feed, resource);
        }
    }

    private void shareResource(Feed feed, Resource resource) {
        if (presenter != null) {
            presenter.shareResource(feed, resource);
        }
    }

    /**
     * object must be an EntityBase or the cast throws.
     */
    private void showAnnotation(Object object) {
        if (conversationDelegate != null) {
            conversationDelegate.showAnnotation((EntityBase) object, true);
        }
    }

    private void showTodoDetail(Object object) {
        if (conversationDelegate != null) {
            conversationDelegate.showTodoDetail((TodoItem2) object);
        }
    }

    private void showAllPinnedItems() {
    }

    /**
     * A note opens the feed's page in auto-recording mode.
     */
    private void startRecording2(Feed feed) {
        if (feed != null) {
            openPageOfFeed(feed, PageType.RECORDING_PAGE);
        }
    }

    @Override
    public void showBinderEmail(String email) {
        Bundle extra = new Bundle();
        extra.putString("binder_email", email);
        ActivityUtils.startFragmentActivity(getActivity(),
                ActivityNavigator.getActivityClass(8),
                BinderEmailFragment.class.getName(),
                extra);
    }

    /**
     * The to-do is stored on the presenter before the binder picker opens in choice mode 1 with
     * action id 115. The current binder is not offered as a target.
     */
    public void forwardTodo(TodoItem2 todo) {
        if (todo != null) {
            if (presenter != null) {
                presenter.setForwardTodo(todo);
                Bundle extras = new Bundle();
                extras.putInt("page_choice_mode", 1);
                extras.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                extras.putBoolean("show_current_binder", false);
                extras.putInt("action_id", 115);

                ActivityUtils.startFragmentActivity(getActivity(),
                        ActivityNavigator.getActivityClass(8),
                        ForwardBinderFragment.class.getName(),
                        extras,
                        "forward_binder_fragment");
            }
        }
    }

    /**
     * Any earlier editor is removed first. Adding to the back stack lets Back close the dialog.
     * The presenter listens for the result, and onActivityCreated sets it again after recreation.
     */
    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DescriptionEditorFragment newFragment = DescriptionEditorFragment.newInstance(description);
        newFragment.setListener(presenter);
        newFragment.show(ft, "descriptionEditor");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Dispatch by dialog tag. Each branch rebuilds a bare Feed from objectId and itemId and
        // calls the matching presenter method; without a presenter nothing happens.
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePages(feed);
            }

        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFlowAttachment(feed);
            }

        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoAttachment(feed);
            }

        } else if ("delete_todo_dlg".equals(tag) ||
                "delete_chat_message_dlg".equals(tag)) {
            // A plain to-do delete and a chat message delete both end in deleteFeed with false.
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeed(feed, false);
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteReply(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                // Confirming delete_pure_todo_dlg calls showFeedClose.
                presenter.showFeedClose(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            // This dialog carries the whole feed as a BinderFeedVO instead of ids, and confirming
            // deletes it as a page comment.
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                BinderFeedVO feedVO = Parcels.unwrap(bundle.getParcelable("BinderFeedVO"));
                presenter.deletePageComment(feedVO.toEntity());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            // Unlike the other branches, the feed is built before presenter is checked.
            Bundle data = dialog.getArguments();
            String objectId = data.getString("objectId");
            String itemId = data.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            if (feed != null) {
                if (presenter != null) {
                    presenter.showFeedOpen(feed);
                }
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            // The call is started with a Member rebuilt from the ids of the missed-call dialog.
            if (presenter != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Member member = new Member();
                member.setObjectId(objectId);
                member.setItemId(itemId);
                presenter.startCall(member);
            }
        }
    }

    /*
     * check the write external storage permission first.
     * then download the resource.
     */
    public void downloadResource() {
        // Without storage permission it asks for it with code 117 and returns. The download
        // targets stay set, so the retry in onRequestPermissionsResult reaches the same target.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.i("chat_fragment", "Request <WRITE_EXTERNAL_STORAGE> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermissionsFor(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 117);
            }
            return;
        }
        if (contextFeed != null) {
            // The presenter must also be an ItemListProvider. Each callback forwards the URL to
            // the presenter and then clears its target, so the target is freed only after the
            // helper answers.
            DownloadUtils.downloadFeed(getActivity(), (ItemListProvider) presenter, contextFeed.getFeed(), new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String url, Resource resource) {
                    if (presenter != null) {
                        presenter.downloadResource(url, resource);
                    }
                    contextFeed = null;
                }

                @Override
                public void onPagesUrl(String url, List<Page> pages, boolean isAllPages) {
                    if (presenter != null) {
                        presenter.downloadPages(url, pages, isAllPages);
                    }
                    contextFeed = null;
                }
            });
        } else if (binder != null) {
            DownloadUtils.downloadFileEntity(getActivity(), (ItemListProvider) presenter, binder, new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String url, Resource resource) {
                    if (presenter != null) {
                        presenter.downloadResource(url, resource);
                    }
                    binder = null;
                }

                @Override
                public void onPagesUrl(String url, List<Page> pages, boolean isAllPages) {
                    if (presenter != null) {
                        presenter.downloadPages(url, pages, isAllPages);
                    }
                    binder = null;
                }
            });
        } else if (selectedPage != null) {
            DownloadUtils.downloadPage(getActivity(), (ItemListProvider) presenter, selectedPage, new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String url, Resource resource) {
                    if (presenter != null) {
                        presenter.downloadResource(url, resource);
                    }
                    selectedPage = null;
                }

                @Override
                public void onPagesUrl(String url, List<Page> pages, boolean isAllPages) {
                    if (presenter != null) {
                        presenter.downloadPages(url, pages, isAllPages);
                    }
                    selectedPage = null;
                }
            });
        }
    }

    /**
     * Starts a copy: the presenter prepares what will be copied, then a picker opens for the
     * destination. Nothing happens for a null feed.
     */
    private void copyToBinder(Feed feed, List<BinderFile> binders, List<Page> pages) {
        if (feed != null) {
            Bundle extra = new Bundle();
            extra.putString("sourceBoardId", getBinderId());
            extra.putInt("action_module", 2);
            // A feed resource takes priority, with action id 119. With no files, the pages are
            // copied (118). Otherwise the files are copied (124).
            if (feed.getResource() != null) {
                extra.putString("action_type", "action_copy_feed_resource");
                extra.putInt("action_id", 119);
                if (presenter != null) {
                    presenter.copyFeedResource(feed);
                }

            } else if (binders == null || binders.isEmpty()) {
                // no files selected: copy the pages instead
                extra.putString("action_type", "action_copy_pages");
                extra.putInt("action_id", 118);
                if (presenter != null) {
                    presenter.copyPages(pages);
                }
            } else {
                extra.putString("action_type", "action_copy_feed_resource");
                extra.putInt("action_id", 124);
                if (presenter != null) {
                    presenter.copyFiles(binders);
                }
            }

            extra.putBoolean("only_show_folders", true);
            extra.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
            // The current binder is offered as a destination only when the presenter can write to
            // it.
            extra.putBoolean("show_current_binder", isBinderReady());
            extra.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            // When copying to another binder is allowed, a binder picker opens. Otherwise the
            // folder picker opens with a flag to jump straight to folder selection.
            if (presenter != null && presenter.canCopyMove()) {
                ActivityUtils.startFragmentActivity(getActivity(),
                        ActivityNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(),
                        extra,
                        "select_binder_fragment");
            } else {
                // Without copy/move rights the binder step is skipped and the folder picker is
                // told to jump straight to folder selection.
                extra.putBoolean("arg_jump_to_select_folder_fragment", true);
                ActivityUtils.startFragmentActivity(getActivity(),
                        ActivityNavigator.getActivityClass(8),
                        FolderPickerFragment.class.getName(),
                        extra,
                        FolderPickerFragment.FRAGMENT_TAG);
            }
        }
    }


    @Override
    public void showCopySuccess(Board targetBinder, boolean openTarget) {

        // The toast appears in every case. Only when the target is not opened does the
        // controller's copy listener run, or, failing that, the delegate asks whether to jump to
        // the target (behind a feature flag).
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);

        if (!openTarget) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(targetBinder));
            } else if (conversationDelegate != null && FeatureFlags.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                conversationDelegate.askJumpToTargetBinder(targetBinder);
            }
        }
    }

    @Override
    public void showCopyError() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Closes the add-file panel once the request result arrives.
     */
    @Override
    public void onChatRequestResult() {
        attachButton.setSelected(false);
        refreshFeeds();
    }
    private LinearLayout headerLayout;
    private LinearLayout toolbarLayout;

    private void prepareRecording() {
        Log.d("chat_fragment", "preStartRecording");
        // The recording is prepared and the record layout shown here. Capture begins only when the
        // presenter calls startRecording. A null path is logged but still passed to the presenter.
        RecordManager.getInstance().prepareRecord();

        String path = RecordManager.getInstance().getRecordAbsPath();
        if (path == null) {
            Log.e("chat_fragment", "getRecordAbsPath() returns null");
        }
        setRecordingVisible(true);
        if (presenter != null) {
            presenter.showError(path);
        }
    }

    @Override
    public void startDownload(String downloadUrl, String subPath) {
        // With enable_ignore_https_in_download, the file goes to the public Downloads folder
        // through the presenter, behind a non-cancelable dialog whose Cancel calls
        // presenter.cancelDownload. Otherwise DownloadUtils handles it.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download)) {
            if (presenter != null) {
                DownloadDialog mxDownloadDialog = new DownloadDialog(getActivity(),
                        new DownloadDialog.DownloadDialogListener() {
                    @Override
                    public void onCancel() {
                        if (ChatFragment.this.presenter != null) {
                            ChatFragment.this.presenter.cancelDownload();
                        }
                    }
                });
                presenter.downloadFile(downloadUrl,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                        subPath, mxDownloadDialog);
                mxDownloadDialog.setCancelable(false);
            }
        } else {
            DownloadUtils.downloadFile(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
        }
    }

    @Override
    public void showDownloadError(int errorCode, String message) {

    }

    /**
     * A null entity is ignored. Only Feed, Flow and TodoItem2 resolve to a position. The list
     * scrolls only when the entity's binder id equals the shown binder's id.
     */
    @Override
    public void scrollToFeed(EntityBase entityBase) {
        if (entityBase != null) {
            int position = 0;
            String binderId = "";
            if (entityBase instanceof Feed) {
                binderId = ((Feed) entityBase).getBoardId();
                position = feedAdapter.findFeedPosition(((Feed) entityBase).getItemId());
            } else if (entityBase instanceof Flow) {
                binderId = ((Flow) entityBase).getTitle();
                position = feedAdapter.findFlowPosition((Flow) entityBase);
            } else if (entityBase instanceof TodoItem2) {
                binderId = ((TodoItem2) entityBase).getTitle();
                position = feedAdapter.findTodoPosition((TodoItem2) entityBase);
            }
            // The scroll happens only when the id read from the entity equals the shown binder's
            // board id; otherwise it is skipped with a warning.
            if (!binderId.equals(getBinder().getBoardId())) {
                Log.w("chat_fragment", "scrollToFeed: not this binder, skip!");
            } else {
                scrollToPosition(position);
            }
        }
    }

    private void scrollToPosition(final int position) {
        // The scroll waits for the next layout pass that the refresh below triggers, then waits
        // another 1000 ms.
        ViewTreeObserver observer = feedListView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases use
                // the deprecated name. Either way the listener runs only once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    feedListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    feedListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                feedListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (feedAdapter != null) {
                            // the list shows feeds counted from its end
                            int displayPos = feedAdapter.getCount() - position;
                            Log.e("chat_fragment", "scrollToFeedByPosition:" + displayPos);
                            // For example, 50 rows with position 5 select row 45.
                            feedListView.setSelection(displayPos);
                        }
                    }
                }, 1000);
            }
        });

        feedAdapter.notifyDataSetChanged();
        feedAdapter.isLastInGroup(position);
    }

    /**
     * Returns false and asks for RECORD_AUDIO with code 136 when needed.
     * onRequestPermissionsResult does nothing for 136, so recording starts only on a later press.
     */
    private boolean checkRecordPermission() {
        if (KeyboardUtils.needRequestPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.i("chat_fragment", "Request <RECORD_AUDIO> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermissionsFor(new String[]{Manifest.permission.RECORD_AUDIO}, 136);
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the progress view inside the list footer that signals loading more.
     */
    @Override
    public void showToolbar() {
        if (toolbarView != null) {
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideToolbar() {
        if (toolbarView != null) {
            toolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-applies the current feeds with the access time, which is nonzero only when unread feeds
     * exist. The badge is updated 1 s later and the list scrolls to any linked entity.
     */
    @Override
    public void onRefreshDone() {

        if (feedAdapter != null) {
            Board userBinder = getBinder();
            if (userBinder != null) {
                boolean hasChanges = userBinder.getFeedUnreadCount() > 0;
                // The feeds are the adapter's own; only the unread separator time changes.
                feedAdapter.setFeeds(feedAdapter.getFeeds(),
                        hasChanges ? userBinder.getAccessedTime() : 0L);
            }
            feedAdapter.notifyDataSetChanged();
            //to hide divider line
            feedListView.setHeaderDividersEnabled(false);
        }

        feedListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // A null binderVo is ignored by scrollToFeed.
        scrollToFeed(binderVo);

    }

    /**
     * Writable means the presenter's canWrite; without a presenter the binder is treated as not
     * writable.
     */
    private boolean isBinderReady() {
        return presenter != null ? presenter.canWrite() : false;
    }

    public void openPendingBinder() {
        // Nothing happens once the fragment is detached.
        if (isDetached()) {
            return;
        }

        // Without read permission it asks with code 127 and returns; a grant calls this method
        // again.
        if (KeyboardUtils.needRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("chat_fragment", "Request <READ_EXTERNAL_STORAGE> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermissionsFor(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 127);
            }
            return;
        }

        Board oriBinder = null;
        if (getArguments().containsKey("extra_open_in_binder")) {
            UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"));
            oriBinder = userBinderVO.toEntity();
            // The argument is removed after reading, so shared items are imported only once even
            // when this runs again.
            getArguments().remove("extra_open_in_binder");
        }

        if (presenter != null && oriBinder != null) {
            presenter.importSharedItems(oriBinder);
        }
    }



    @Override
    public void notifyChanged() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void showPendingInvites(int unreadInvites) {
        if (pendingInvitesView != null) {
            pendingInvitesView.setVisibility(unreadInvites > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingInvitesText != null && unreadInvites > 0) {
            if (unreadInvites == 1) {
                // The branding colour goes into the text as "#" plus its hex, alpha included. For
                // example, 0xFF2196F3 becomes "#ff2196f3". One invite uses the singular string;
                // more pass the count as a second argument.
                pendingInvitesText.setText(String.format(getResources().getString(R.string.you_have_one_pending_invites_to_approve), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor())));
            } else {
                String signString = String.format(
                        getResources().getString(R.string.you_have_number_pending_invites_to_approve),
                        "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor()),unreadInvites);
                pendingInvitesText.setText(signString);
            }
        }
    }

    /**
     * Same pattern as the invites banner: the view shows for a positive count, and the count picks
     * the singular or plural text.
     */
    @Override
    public void showPendingDocuments(int pendingCount) {
        Log.i("chat_fragment", "showPendingDocuments() called with: pendingDocumentsCount = {}", pendingCount);
        if (pendingDocumentsView != null) {
            pendingDocumentsView.setVisibility(pendingCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingDocumentsText != null && pendingCount > 0) {
            if (pendingCount == 1) {
                pendingDocumentsText.setText(String.format(getResources().getString(R.string.You_have_document_to_sign), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor())));
            } else {
                String signString = String.format(
                        getResources().getString(R.string.You_have_documents_to_sign),
                        "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor()),pendingCount);
                pendingDocumentsText.setText(signString);
            }
        }
    }

    /**
     * Same pattern for active transactions, with the branding colour inserted into the text.
     */
    @Override
    public void showPendingTransactions(int pendingCount) {
        if (transactionView != null) {
            transactionView.setVisibility(pendingCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (transactionText != null && pendingCount > 0) {
            if (pendingCount == 1) {
                transactionText.setText(String.format(getResources().getString(R.string.you_have_one_active_transaction), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor())));
            } else {
                String signString = String.format(
                        getResources().getString(R.string.you_have_number_active_transaction),
                        "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor()),pendingCount);
                transactionText.setText(signString);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A grant for 117 retries the download and a grant for 127 retries the import. A grant
            // for 136 does nothing here. A denial or an empty result does nothing in any case.
            case 117:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadResource();
                }
                break;
            case 127:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPendingBinder();
                }
                break;
            case 136:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    private void setInputVisible(boolean visible) {
        if (visible) {
            // Edit mode forces text input and shows the Cancel/Save bar. Send, attach and voice
            // become invisible and keep their space.
            setTextInputMode(false);
            editChatLayout.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);

            if (contentContainer != null)
                contentContainer.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);

        } else {
            editChatLayout.setVisibility(View.GONE);
            // Leaving edit mode shows the attach button only if adding files is allowed; otherwise
            // it stays invisible. The input bar gets a 44 dp margin on the voice button's side:
            // the right in the default layout and the left in the classic one.
            attachButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.INVISIBLE);
            if (contentContainer != null)
                contentContainer.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                params.setMargins(0, 0, ActivityUtils.dpToPx(getActivity(), 44.0F), 0);
            } else {
                params.setMargins(ActivityUtils.dpToPx(getActivity(), 44.0F), 0, 0, 0);
            }
            inputBarLayout.setLayoutParams(params);

        }

    }

    /**
     * Acts only during an edit. The hidden row is refreshed so it reappears, the edit state clears
     * and the input empties.
     */
    private void clearQuotedFeed() {
        if (editingFeed != null) {
            setInputVisible(false);
            if (feedAdapter != null) {
                feedAdapter.refreshFeed(editingFeed);
            }
            editingFeed = null;
            pendingText = null;
            if (messageInput != null) {
                messageInput.setText("");
            }
        }
    }

    @Override
    public void openTimeline() {
        ActivityNavigator.navigateToTimeline(getContext(), null);
    }

    /**
     * While recording, the record layout replaces the Save view, and the two swap back afterwards.
     */
    private void setRecordingVisible(boolean isRecording) {
        if (statusText != null) {
            statusText.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        }
        if (recordLayout != null) {
            recordLayout.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRecordButton(int state) {
        if (moreButton == null) {
            return;
        }
        switch (state) {
            // States 101 and 102 show the plain branded record icon; 103 (hold recording) shows it
            // on a filled branded circle; 104 (tap recording) shows a stop icon with no tint.
            case 101:
            case 102:
                moreButton.setBackgroundDrawable(null);
                moreButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                moreButton.setImageResource(R.drawable.chat_action_record);
                break;
            case 103:
                moreButton.setImageResource(R.drawable.chat_action_record);
                Drawable bg = getResources().getDrawable(R.drawable.blue_circle_bg);
                bg.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                moreButton.setBackgroundDrawable(bg);
                moreButton.setColorFilter(BrandingManager.getInstance().getBrandingFgColorFilter());
                break;
            case 104:
                moreButton.setImageResource(R.drawable.chat_record_stop);
                moreButton.setBackgroundDrawable(null);
                moreButton.setColorFilter(null);
                break;
        }
    }

    /**
     * The dot fades from full to clear over 500 ms and back, repeating until cancelled, so it
     * blinks once per second. stopRecording and discardRecording cancel it.
     */
    private void startRecordBlink() {
        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(500);
        blinkAnimation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordDot.startAnimation(blinkAnimation);
    }

    @Override
    public void openWebappUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            URL mUrl = null;
            try {
                // A malformed URL is printed and null is passed to openUrl. An empty URL does
                // nothing.
                mUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            ActivityUtils.openUrl(getActivity(), mUrl);
        }
    }


    //open feed comment
    private void openFeed(DecoratedFeed feed, boolean showInput) {
        // Opens the feed's flow. showInput is true for Reply from the menu, which opens the reply
        // composer, and false for a plain tap.
        if (!feed.isDeleted() && feed != null) {
            Feed realFeed = feed.getFeed();
            ActivityNavigator.navigateToFeedFlow(getActivity(), realFeed, showInput);
        }
    }

    //open the object attached to the feed's flow
    private void openFeedAttachment(Feed realFeed, PageType pageType) {
        // Opens the flow's base object: a Page that is not deleted, a SignatureFile that is not
        // deleted (in the sign view), or a BinderFile. Other kinds do nothing.
        if (realFeed != null) {
            Flow flow = realFeed.getFlow();
            if (flow != null) {
                EntityBase baseObject = flow.getBaseObject();
                if (baseObject != null) {

                    if (baseObject instanceof Page) {
                        Page page = (Page) baseObject;
                        if (page != null && !page.isDeleted()) {
                            openPageEntity(realFeed, pageType, page);
                        }
                    } else if (baseObject instanceof SignatureFile) {
                        if (!((SignatureFile) baseObject).isDeleted()) {
                            SignatureFile signatureFile = (SignatureFile) baseObject;
                            Board2 binderObject = realFeed.getBoard();
                            ActivityNavigator.navigateToSignAtFileWithoutComment(getContext(), binderObject, signatureFile, false);
                        }
                    } else if (baseObject instanceof BinderFile) {
                        BinderFile binderFile = (BinderFile) baseObject;
                        openPageEntity(realFeed, pageType, binderFile);
                    }
                }

            }
        }
    }


    //open reference
    private void openFeedReference(Feed realFeed, PageType pageType) {
        if (realFeed != null) {
            ReferenceFileList reference = realFeed.getFlowReference();
            if (reference != null && !reference.isDeleted()) {
                List<EntityBase> entityList = reference.getReferenceFiles();
                if (entityList != null && !entityList.isEmpty()) {
                    // Opens only the first usable item. Deleted pages are skipped and the loop
                    // moves on, while the first file opens whatever its state.
                    for (EntityBase entity : entityList) {
                        if (entity instanceof Page) {
                            Page page = (Page) entity;
                            if (page != null && !page.isDeleted()) {
                                openPageEntity(realFeed, pageType, page);
                                break;
                            }
                        } else if (entity instanceof BinderFile) {
                            BinderFile binderFile = (BinderFile) entity;
                            openPageEntity(realFeed, pageType, binderFile);
                            break;
                        }

                    }
                }
            }
        }
    }

    //open the first page or file of the feed's reference
    private void openFeedLinkedReference(Feed realFeed, PageType pageType) {
        if (realFeed != null) {
            Reference reference = realFeed.getTodoReference();
            if (reference != null && !reference.isDeleted()) {
                List<EntityBase> entityList = reference.getReferencedItems();
                if (entityList != null && !entityList.isEmpty()) {
                    // Same first-usable rule as openFeedReference, applied to the to-do
                    // reference's items.
                    for (EntityBase entity : entityList) {
                        if (entity instanceof Page) {
                            Page page = (Page) entity;
                            if (page != null && !page.isDeleted()) {
                                openPageEntity(realFeed, pageType, page);
                                break;
                            }
                        } else if (entity instanceof BinderFile) {
                            BinderFile binderFile = (BinderFile) entity;
                            openPageEntity(realFeed, pageType, binderFile);
                            break;
                        }

                    }
                }
            }
        }
    }

    private void showDeleteFeedDialog(Feed feed) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        // The Cancel button gets no listener. Only the positive tag tag_delete_position_comment
        // leads to presenter.deletePageComment.
        builder.setNegativeButton(R.string.Cancel);
        Bundle bundle = new Bundle();
        // The whole feed travels as a parcel, so the delete can rebuild the entity in full, not
        // just its ids.
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.fromEntity(feed);
        bundle.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }


    /**
     * The default style applies when there is no chatConfig.
     */
    private ChatConfig.InputLayout getInputLayoutStyle() {
        ChatConfig.InputLayout inputLayout = ChatConfig.InputLayout.STYLE_DEFAULT;
        if (chatConfig != null) {
            inputLayout = chatConfig.getInputLayout();
        }
        return inputLayout;
    }

    private boolean isDefaultInputLayout() {
        return ChatConfig.InputLayout.STYLE_DEFAULT == getInputLayoutStyle();
    }


    /**
     * Read receipts from the presenter go straight to the adapter.
     */
    @Override
    public void showReadStatus(BinderService3.BinderRef readStatus) {
        if (feedAdapter != null) {
            feedAdapter.onReadStatusChanged(readStatus);
        }
    }

    @Override
    public void applyPrivileges() {
        if (presenter != null) {
            MemberPrivileges privileges = presenter.getMemberPrivileges();
            if (privileges != null) {
                if (feedAdapter != null) {
                    feedAdapter.setMemberPrivileges(privileges);
                }
                // The control bar shows when the member may send messages or add files. Each
                // control then follows its own privilege: attach needs add-file rights and
                // isAddFileAllowed, and the input, voice, Save and input container need send
                // rights.
                if (privileges.canSendMessage() || privileges.canAddFile()) {
                    //bottom toolbar is shown and its controls are filtered by privilege
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                    if (attachButton != null) {
                        attachButton.setVisibility(privileges.canAddFile() && isAddFileAllowed() ? View.VISIBLE : View.GONE);
                    }
                    if (messageInput != null) {
                        messageInput.setVisibility(privileges.canSendMessage() ? View.VISIBLE : View.GONE);
                    }
                    if (moreButton != null) {
                        moreButton.setVisibility(privileges.canSendMessage() ? View.VISIBLE : View.GONE);
                    }
                    if (statusText != null) {
                        statusText.setVisibility(privileges.canSendMessage() ? View.VISIBLE : View.GONE);
                    }
                    if (bottomContainer != null) {
                        bottomContainer.setVisibility(privileges.canSendMessage() ? View.VISIBLE : View.GONE);
                    }
                } else { //no bottom toolbar
                    // A member who can neither send nor add files gets no control bar.
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void showAddTodoDialog(Feed originalFeed) {
        if (originalFeed == null) {
            return;
        }
        // Uses an AlertDialog with an edit field. Done creates the to-do; Cancel only hides the
        // keyboard.
        AlertDialog.Builder todoDialog = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        todoDialog.setTitle(R.string.Add_a_To_Do_item);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View deleteTodoLayout = inflater.inflate(R.layout.dialog_with_edit, null);
        final EditText etTodoName = (EditText) deleteTodoLayout.findViewById(R.id.editText);
        todoDialog.setView(deleteTodoLayout);
        todoDialog.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityUtils.hideSoftInput(getActivity(), etTodoName);
                String todoName = etTodoName.getText().toString();
                // An empty name or a missing presenter closes the dialog without creating
                // anything.
                if (TextUtils.isEmpty(todoName) || presenter == null) {
                    return;
                }
                // The to-do is created from the feed's resource with the typed name and any '@'
                // mentions found in it.
                presenter.addTodoWithFeedResource(originalFeed, todoName,
                        BinderMemberUtils.findMentions(todoName, feedAdapter2.getItems()));
            }

        });

        todoDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityUtils.hideSoftInput(getActivity(), etTodoName);
            }
        });
        Dialog dlg = todoDialog.create();

        // The window's soft-input mode asks for the keyboard to open together with the dialog.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }
}
