package com.belrazo.binder.ui.chat;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.LinkOpener;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.flow.meet.MeetEditFragment;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.select.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.AudioState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class ChatFragment extends BaseFragment3<FeedView> implements
        View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
        FeedAdapter2.OnFeedActionListener, FeedListView, FlowController.FlowListener,
        EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private final static String TAG = "chat_fragment";
    private final static int NO_KEYBOARD = 0;
    private final static int LARGE_KEYBOARD = 2;
    /**
     * Static and not final, so the value is shared by every instance of this fragment.
     */
    private static int pageSize = 20;

    private ChatConfig chatConfig;
    private boolean dragging;
    /**
     * Starts with the large keyboard, so startEditingComment only toggles the input panel after
     * the option has been set to NO_KEYBOARD.
     */
    private int chatOption = LARGE_KEYBOARD;
    /**
     * Holds the target for downloadResource. It is cleared whenever a referenced file or page is
     * downloaded instead.
     */
    private DecoratedFeed contextFeed = null; // save the decoratedFeed object for downloadResource
    private BinderFile binder = null;
    private Page selectedPage = null;
    private boolean hasMore;
    private boolean recording;
    private float touchDownX;
    private float touchDownY;
    private ListView feedListView;
    private SwipeRefreshLayout refreshLayout;
    private FeedAdapter feedAdapter;
    private ParticipantAdapter feedAdapter2;
    private ChatControllerImpl chatController;
    private FlowController flowController;
    private TextView emptyView3;
    private View toolbarView;
    private ImageButton moreButton;
    private LinearLayout attachmentPanel;
    private BrandingImageButton attachButton;
    private CheckableImageButton checkButton;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout bottomContainer;
    private LinearLayout addFilePanel;
    private ImageView avatarView;
    private TextView statusText;
    private TextView counterText;
    private DecoratedFeed selectedFeed;
    private AlphaAnimation blinkAnimation;
    private AlertDialogFragment callback;
    private Feed editingFeed;
    private String pendingText;
    private boolean isEditing = false;
    private TextView placeholderText;

    private float recordStartX = 0.0F;
    private int currentPadding = 0;
    private boolean expanded = false;
    private long recordStartTime = 0L;

    @Override
    public void showFeedItem(Feed recordingFeed) {
        Log.d(TAG, "startRecording");
        if (recordingFeed == null) {
            Log.e(TAG, "startRecording recordingFeed = null");
            return;
        }

        // If wrapping yields null, no recording state is changed.
        selectedFeed = DecoratedFeed.wrapFeed(recordingFeed);
        if (selectedFeed != null) {
            recording = true;
            if (flowController != null) {
                // Flow editing stops before recording starts, and the screen is kept on for the
                // whole recording.
                flowController.stopEditing();
            }

            KeyboardUtils.setKeepScreenOn(true, getActivity());

            RecordManager.getInstance().startRecording();
            // Reset before the first message goes to recordingHandler, which is posted only once
            // recording has started.
            recordStartTime = 0;
            recordingHandler.sendEmptyMessage(0);
            // The blink indicator runs only with the default input layout.
            if (isDefaultInputLayout()) {
                startRecordBlink();
            }
        }
    }

    /**
     * Does nothing when the feed or its comment widget is missing. The adapter is notified so the
     * changed audio state is redrawn.
     */
    private void updateFeedState(DecoratedFeed feed, AudioState state) {
        if (feed == null || feed.getCommentWidget() == null)
            return;
        feed.getCommentWidget().setAudioState(state);
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void stopFlowEditing() {
        if (flowController != null) {
            flowController.stopEditing();
        }
        // Clears the keep-screen-on flag that showFeedItem sets when recording starts.
        KeyboardUtils.setKeepScreenOn(false, getActivity());
    }

    private void uploadRecording2() {
        String filePath = RecordManager.getInstance().getFilePath();
        // Needs a recorded file path, the feed chosen when recording began, and an attached
        // activity, because the upload title comes from its string resources. If any is missing,
        // nothing happens.
        if (!TextUtils.isEmpty(filePath) && selectedFeed != null && getActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream inputStream = null;
            // Stays 0 when the duration metadata is absent or empty, which routes the recording to
            // discard below.
            long duration = 0L;
            try {
                inputStream = new FileInputStream(filePath);
                retriever.setDataSource(inputStream.getFD());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!org.apache.commons.c.g.a((CharSequence) time)) {
                    long timeInMillisec = Long.parseLong(time);
                    duration = timeInMillisec;
                }
            } catch (Throwable t) {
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
                retriever.release();
            }

            // Duration is metadata in milliseconds, cut to whole seconds by integer division, so
            // only recordings of at least one full second are uploaded. For example, 1999 ms gives
            // 1 and uploads, while 999 ms gives 0 and is discarded. The full millisecond value,
            // not the seconds, is what gets uploaded.
            long durationSecond = duration / 1000L;
            if (((double) durationSecond) > 0.8D) {
                if (this.presenter != null) {
                    this.presenter.uploadAudio(selectedFeed.getFeed(), filePath, duration, getActivity().getString(R.string.Audio));
                }

                // Only after a successful upload request is the feed's audio state set back to
                // NORMAL.
                this.updateFeedState(this.selectedFeed, AudioState.NORMAL);
            } else {
                this.discardRecording();
            }

        }
    }

    /**
     * At most one panel closes per press, and the attach panel is checked before the attachment
     * panel. performClick toggles the button so its own click handling does the closing. Returns
     * true only when a panel was closed.
     */
    public boolean handleBackPress() {
        boolean processed = false;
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

    /**
     * Saves the unsent composer text as a per-binder draft that restoreDraft reads back.
     */
    private void releaseViews() {
        String binderID = getBinderId();
        // The draft is saved only when no existing comment is being edited, so edit text never
        // overwrites or becomes the draft. The key is "C_" plus the board id, so board id abc uses
        // key C_abc.
        if (!TextUtils.isEmpty(binderID) && messageInput != null &&
                !TextUtils.isEmpty(messageInput.getText()) && editingFeed == null) {
            PrefUtils.putString(String.format("C_%s", binderID),
                    messageInput.getText().toString());
        }
    }

    private String getBinderId() {
        // Unwraps the arguments on every call. Returns null when there are no arguments or no
        // UserBinderVO parcel.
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
     * Same lookup as getBinderId, but returns the whole board entity, or null under the same
     * conditions.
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

            // The key is removed even when the stored draft is empty or the input is missing, so a
            // draft is restored at most once.
            PrefUtils.remove(key);
        }
    }


    private void showChatFeeds() {
        // Both scope changes notify the adapter so the list redraws with the new scope at once.
        if (feedAdapter != null) {
            feedAdapter.setChatScope(FeedAdapter2.ChatScope.CHAT);
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void hideChatFeeds() {
        if (feedAdapter != null) {
            feedAdapter.setChatScope(FeedAdapter2.ChatScope.NONE);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 1 items are handled here. The result of super is still returned, so handling
        // an item here does not by itself report it as consumed.
        if (item.getGroupId() == 1) {
            this.handleContextAction(item);
        }

        return super.onContextItemSelected(item);
    }

    private void handleContextAction(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position is checked against the adapter count before the item lookup.
        // Out-of-range positions only log and change nothing.
        if (info.position >= 0 && info.position < feedAdapter.getCount()) {
            DecoratedFeed df = (DecoratedFeed) feedListView.getItemAtPosition(info.position);
            if (df == null) {
                return;
            }

            Feed feed = df.getFeed();
            switch (item.getItemId()) {
                case 100:
                    // View type 7 copies the link page title; every other view type copies the
                    // comment converted to plain text.
                    if (df.getViewType() == 7) {
                        String linkTitle = FeedHelper.getLinkPageTitle(feed);
                        ClipboardHelper.copyToClipboard(getActivity(), linkTitle);
                    } else {
                        Message2 message = FeedHelper.getFeedComment(feed);
                        String comment = CommentUtils.toPlainText(message);
                        ClipboardHelper.copyToClipboard(getActivity(), comment);
                    }
                    break;
                case 101:
                    // With the delete-message flag on, a dialog always handles deletion. Without
                    // it, feeds with replies ask for confirmation first and feeds without replies
                    // are deleted at once.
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
                case 103:
                    Message2 message = feed.getComment();
                    if (message != null) {
                        String text = null;
                        // Rich text is forwarded when present, and plain text only as the
                        // fallback.
                        if (!TextUtils.isEmpty(message.getRichText())) {
                            text = message.getRichText();
                        } else {
                            text = message.getText();
                        }
                        Bundle args = new Bundle();
                        args.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                        // The forward picker is opened with the current binder hidden, and binder
                        // creation is offered only when its feature flag is on.
                        args.putBoolean("show_current_binder", false);
                        args.putString("data", text);
                        args.putInt("action_id", 114);
                        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                                ForwardBinderFragment.class.getName(),
                                args, "forward_binder_fragment");
                    }
                    break;
                case 104:
                    Message2 message1 = feed.getComment();
                    if (message1 != null) {
                        String message2 = message1.getText();
                        if (!TextUtils.isEmpty(message2) && presenter != null) {
                            ((FeedView) presenter).showMentionList(message2,
                                    null,
                                    BinderMemberUtils.getMentionedMembers(message2, feedAdapter2.getMembers()));
                        }
                    }
                    break;
                case 105:
                    if (feed != null && presenter != null) {
                        presenter.deleteFeed(feed, false);
                    }
                    // After deleting, editing stops if this feed was the one under flow editing,
                    // so the composer is not left editing a removed item.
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
                case 110:
                    if (feed != null) {
                        toggleFeedFlag(feed);
                    }
                    break;
                case 111:
                    Message2 message2 = feed.getComment();
                    startEditingComment(df, message2);
                    break;
                case 112:
                    if (presenter != null) {
                        presenter.openFlow(feed.getFlow(), true);
                    }
                    break;
                case 113:
                    // View type 9 is checked first: feed type 804 plays the session recording,
                    // otherwise the meet URL opens when non-empty. Unsupported resources open as a
                    // page. Otherwise pages come from the feed when it has no file, or from the
                    // file when its first page has type 60. In any other case notifyFilePages
                    // receives null pages.
                    if (df.getViewType() == 9) {
                        Board meetVO = feed.getMeet();
                        if (df.getFeed().getType() == 804) {
                            presenter.playMeetRecording(df.getFeed(), meetVO, feed.getSessionRecordingSequence());
                        } else {
                            if (meetVO != null) {
                                String url = meetVO.getMeetUrl();
                                if (!TextUtils.isEmpty(url)) {
                                    LinkOpener.open(url);
                                }
                            }
                        }
                    } else if (df.isUnsupportedResource()) {
                        openPageOfFeed(feed, feed.getResource());
                    } else {
                        BinderFile file = feed.getFile();
                        List<Page> pages = null;
                        if (file == null) {
                            pages = feed.getPages();
                        } else if (file.getFirstPage() != null && file.getFirstPage().getPageType() == 60) {
                            pages = file.getPages();
                        }

                        notifyFilePages(file, pages);
                    }
                    break;
                case 114:
                    // Downloads the feed's own resource, so the file and page targets left over
                    // from earlier actions are cleared first.
                    contextFeed = df;
                    binder = null;
                    selectedPage = null;
                    downloadResource();
                    break;
                case 115:
                    PageUtils.copyLocationAddress(feed.getFirstPage());
                    break;
                case 116:
                    if (presenter != null) {
                        presenter.openFlow(feed.getFlow(), false);
                    }
                    break;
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

                    notifyFilePages(files.get(0), pages2);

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

                    notifyFilePages(files.get(0), pages2);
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
                case 138:
                    sendAnnotation((Object) feed.getTodo());
                    break;
                case 139:
                    showAddTodoDialog(feed);
                    break;
            }
        } else {
            Log.i(TAG, "java.lang.IndexOutOfBoundsException  return");
        }

    }

    /**
     * Quoting is cleared before entering edit mode so the composer never holds a quote and an edit
     * together. Setting editingFeed also stops releaseViews from saving the edited text as a
     * draft.
     */
    private void startEditingComment(DecoratedFeed df, Message2 message) {
        clearQuotedFeed();
        Feed feed = df.getFeed();
        editingFeed = feed;
        if (feedAdapter != null) {
            feedAdapter.setEditingFeed(df);
        }

        // With the keyboard option off, the input panel is toggled open first so there is
        // somewhere to edit.
        if (chatOption == NO_KEYBOARD) {
            toggleInputPanel();
        }
        setInputVisible(true);
        if (feed != null && messageInput != null) {
            // With a null message the composer still switches into edit mode, but its text is left
            // unchanged.
            if (message != null) {
                pendingText = CommentUtils.toEditableText(message);
                messageInput.setText(pendingText);
                // Places the cursor after the last character of the loaded text.
                messageInput.setSelection(pendingText.length());
                // Focus and the soft keyboard are requested 200 ms later, after the text and input
                // visibility set above have been applied.
                messageInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageInput.requestFocus();
                        ActivityUtils.showSoftInput(messageInput.getContext(), messageInput);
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
                // Opens the meet editor only when the flow's base object is a board. The current
                // binder's object id is passed alongside it.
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

}
