package com.belrazo.binder.ui.chat;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.emojicon.ComposerKeyboard;
import com.belrazo.binder.ui.emojicon.EmojiKeyboard;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.files.signature.SignFileListFragment;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.profile.MemberProfileFragment;
import com.belrazo.binder.ui.transaction.TransactionListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

/**
 * Fragment showing the chat feeds of a binder, with a chat input field at the bottom.
 */
public class ChatFragment extends BaseFragment3<FeedView> implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, BaseFeedAdapter.OnFeedActionListener, FeedListView, FlowController.FlowListener,
        EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {

    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    private static int pageSize = 20;

    private View emptyView;
    private View emptyView2;
    private View loadingView;

    private TextView statusText;

    private LinearLayout inputContainer;
    private LinearLayout bottomContainer;
    private LinearLayout inputBarLayout;
    private ImageButton moreButton;
    private BrandingImageButton attachButton;
    private BrandingImageButton cameraButton;
    private TextView placeholderText;
    private ComposerKeyboard emojiconFragment;
    private boolean hasPendingScroll;

    private ListView feedListView;
    private FeedAdapter feedAdapter;
    private EmojiconAutoMentionedTextView messageInput;
    private View toolbarView;

    private AlertDialogFragment callback;

    private boolean dragging;
    private boolean isScrolling = false;
    private boolean isAnnotating = false;
    private AddFileFragment buttonsFragment;
    private LinearLayout actionBar;
    private boolean expanded = false;
    private DecoratedFeed selectedFeed;
    private BinderObject binderVo = null;

    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private void openChatOverview() {
        ActivityUtils.startFragmentActivityWithClass(getContext(), ActivityNavigator.getActivityClass(8),
                ChatOverviewFragment.class, super.getArguments());
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void openSignFileList() {
        ActivityUtils.startFragmentActivityWithClass(getContext(), ActivityNavigator.getActivityClass(8),
                SignFileListFragment.class, super.getArguments());
    }

    private void hideEmptyView2() {
        if (emptyView2 != null) {
            emptyView2.setVisibility(View.GONE);
        }
    }

    private void openTransactionList() {
        Bundle args = new Bundle();
        // Only the binder id is passed, unlike the other screens opened from here, which receive
        // this fragment's arguments.
        args.putString("binderId", getBinderId());
        ActivityUtils.startFragmentActivityWithClass(getContext(), ActivityNavigator.getActivityClass(8),
                TransactionListFragment.class, args);
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFeeds(List<Feed> feeds) {
        // Feeds that arrive before the adapter exists are dropped.
        if (feedAdapter == null)
            return;
        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        for (Feed feed : feeds) {
            // Matching uses reference identity, so only the same Feed instance as the selected one
            // clears the selection. The posted task checks hasPendingScroll and isAnnotating when
            // it runs, not when it is posted.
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
                // Clearing here means a later feed in the same batch cannot post a second
                // recording task.
                selectedFeed = null;
            }
        }

        feedAdapter.addFeeds(feeds);
        feedAdapter.notifyDataSetChanged();

        // One entry per feed, so a member who authored several feeds appears several times and a
        // null actor is added as is.
        List<Member> joinMembers = new ArrayList<>();
        for (Feed feed : feeds) {
            Member actor = feed.getActor2();
            joinMembers.add(actor);
        }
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
            Board lastChat = getBinder();
            if (lastChat != null) {
                long lastAccessTime = 0;
                // With no unread feeds, 0 is passed instead of the accessed time.
                if (lastChat.getFeedUnreadCount() > 0) {
                    lastAccessTime = lastChat.getAccessedTime();
                }
                feedAdapter.setFeeds(list, lastAccessTime);
            }

            feedAdapter.notifyDataSetChanged();
            feedListView.setHeaderDividersEnabled(false);
        }

        // The unread indicator is refreshed 1000 ms after the feeds are set. This runs whether or
        // not the adapter exists.
        feedListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // Annotation is sent before openPendingBinder runs.
        if (annotationSupported) {
            sendAnnotation(binderVo);
        }

        openPendingBinder();
    }

    @Override
    public void showItems(List<Feed> values) {
        if (feedAdapter == null)
            return;
        boolean uiUpdate = false;
        for (Feed feed : values) {
            if (callback != null && callback.isAdded()) {
                Bundle arguments = callback.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                // The dialog is dismissed only by a server feed whose object and item ids both
                // equal its arguments. Setting callback to null makes later feeds in the batch
                // skip this check.
                boolean isFileProcessed = feed.isServerFeed() && feed.getObjectId().equals(objectId)
                        && feed.getItemId().equals(itemId);
                if (isFileProcessed) {
                    callback.dismissDialog();
                    callback = null;
                }
            }

            // Only non-server feeds with progress status 10 update their progress bar in place.
            // Any other feed forces a full list redraw, so a batch made only of such feeds never
            // calls notifyDataSetChanged.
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
            int itemPosition = feedAdapter.findItemPosition(feed.getItemId());
            // Only positions in the visible range have a child view. The child index is relative
            // to the first visible row: position 15 with first visible 12 gives child 2.
            if (itemPosition >= feedListView.getFirstVisiblePosition() && itemPosition <= feedListView.getLastVisiblePosition()) {
                View v = feedListView.getChildAt(itemPosition - feedListView.getFirstVisiblePosition());
                BaseFeedAdapter.FeedViewHolder vh = (BaseFeedAdapter.FeedViewHolder) v.getTag(R.id.tag_key_2);
                if (vh != null) {
                    uploadProgress = vh.uploadBar;
                }
            }
        }
        if (uploadProgress != null) {
            DecoratedFeed df = (DecoratedFeed) uploadProgress.getTag();
            // Row views are recycled, so the bar's tag is checked to still belong to this feed
            // before its progress is written.
            if (df.getFeed() == feed) {
                // The percent is truncated to an int, so 42.9 shows as 42.
                uploadProgress.setProgress((int) feed.getProgressPercent());
            }
        }
    }

    @Override
    public void showMoreItems(List<Feed> values) {
        if (feedAdapter != null && values != null && !values.isEmpty()) {
            for (Feed feed : values) {
                feedAdapter.updateFeed(feed);
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    private void hideInputKeyboard() {
        // Focus is cleared before the keyboard is hidden so the input does not keep focus.
        messageInput.clearFocus();
        ActivityUtils.hideSoftKeyboard((Context) getActivity(), messageInput);
    }

    // chatOption: 0 = to-do, 1 = silent message, 2 = normal message
    private void updateInputHint() {
        // Case 1 keeps whatever drawable padding the previous mode left. Case 0 sets 4dp and case
        // 2 resets it to 0. Any other value changes nothing.
        switch (chatOption) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Add_a_To_Do_item_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(BinderAppDelegate.getDrawable2(R.drawable.chat_todo_indicator), null, null, null);
                    messageInput.setCompoundDrawablePadding(ActivityUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_a_silent_message_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(BinderAppDelegate.getDrawable2(R.drawable.chat_silent_indicator), null, null, null);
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
        chatOption = 0;
        updateInputHint();
    }

    public void setMessageMode() {
        chatOption = 2;
        updateInputHint();
    }

    private void setToolbarVisible(boolean visible) {
        // The flag is stored as isScrolling and forwarded to the presenter. No view visibility
        // changes here.
        this.isScrolling = visible;
        if (presenter != null) {
            presenter.setScrolling(visible);
        }
    }

    /**
     * Starts in normal message mode.
     */
    private int chatOption = 2;


    private void openMemberProfile(DecoratedFeed feedVO) {
        if (feedVO == null) return;
        Member member = feedVO.getFeed().getActor2();
        // Returns without navigating when there is no actor or the presenter says to skip this
        // member. It also returns when the profile page flag is off.
        if (member == null || (presenter != null && presenter.shouldSkipProfile(member))) return;
        boolean disableUserProfilePage = !FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page);
        if (disableUserProfilePage) return;
        Bundle bundle = new Bundle();
        ObjectItemVO vo = new ObjectItemVO();
        vo.setObjectId(member.getObjectId());
        vo.setItemId(member.getItemId());
        bundle.putParcelable("vo", Parcels.wrap(vo));
        ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(8),
                MemberProfileFragment.class.getName(), bundle);
    }


    @Override
    public void showItemTime(Member to, long feedTime) {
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

    private long lastTypingTime = 0;
    private Map<Member, Long> feedReadTimes = new HashMap<>();

    private int[] anchorLocation = new int[2];
    private ParticipantAdapter feedAdapter2;

    private Handler uiHandler;

    private BinderFile binder = null;
    private Page selectedPage = null;
    private Feed editingFeed = null;
    private String pendingText = null;
    private boolean isEditing = false;
    private void initButtonsFragment(Bundle savedInstanceState) {
        // Create the child fragment only on a fresh start. After recreation the child fragment
        // manager restores it, so it is looked up and its delegate is pointed at the current
        // parent. The parent fragment must implement OnAddFileListener, or the cast throws.
        if (savedInstanceState == null && buttonsFragment == null) {
            buttonsFragment = AddFileFragment.newInstance(
                    (AddFileFragment.OnAddFileListener) getParentFragment(), getBinderId(), false);
            Bundle args = buttonsFragment.getArguments();
            // Marks requests from this screen with REQUEST_FROM set to CHAT.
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

    private void initEmojiconFragment(Bundle savedInstanceState) {
        // Same create-or-restore rule as the buttons fragment. The lookup can return null if
        // nothing was restored into the container.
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
        messageInput.setAdapter(feedAdapter2);
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onAutoMentioned(CharSequence mention) {
                if (feedAdapter2 != null) {
                    feedAdapter2.addItem(mention.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = !TextUtils.isEmpty(s);

                if (cameraButton != null) {
                    // && binds tighter than ||. The camera shows when there is text and no feed is
                    // being edited, or when voice messages are off and either the layout is not
                    // classic or adding files is not allowed.
                    boolean showCamera = hasText && editingFeed == null
                            || !isVoiceMessageEnabled() && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC
                            || !isVoiceMessageEnabled() && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed();

                    cameraButton.setVisibility(showCamera ? View.VISIBLE : View.GONE);
                    // The cast requires inputBarLayout to sit inside a RelativeLayout.
                    RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
                    // 44dp is reserved only when the input is empty, nothing is being edited and
                    // voice messages are on. It goes on the left in the classic layout and on the
                    // right otherwise.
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
                    isEditing = false;
                }

                if (moreButton != null && isVoiceMessageEnabled()) {
                    moreButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
                }

                if (attachButton != null && isAddFileAllowed()) {
                    attachButton.setVisibility((!hasText && editingFeed == null)
                            ? View.VISIBLE : View.GONE);
                }
                // This throttles presenter.hideKeyboard to once per 4000 ms. With lastTypingTime
                // starting at 0, keystrokes at 0 s, 1.5 s and 4.2 s trigger it on the first and
                // third only.
                if (System.currentTimeMillis() - 4000 > lastTypingTime) {
                    lastTypingTime = System.currentTimeMillis();
                    if (presenter != null) {
                        presenter.hideKeyboard();
                    }
                }

                // refresh runs once when an '@' first appears. isEditing stays true until the
                // input is emptied, so further '@'s do not refresh again.
                if (!isEditing && s.toString().contains("@")) {
                    if (presenter != null) {
                        isEditing = true;
                        presenter.refresh();
                    }
                }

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
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
                // Returning false lets the view's default long-click handling run after the
                // keyboard is hidden.
                return false;
            }
        });
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDelKeyEvent() {
                // Pressing delete on an empty input in to-do mode drops back to normal message
                // mode.
                if (chatOption == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
                    setMessageMode();
                }
            }
        });
        // The toolbar state is restored from "ToolbarState" and defaults to false on a fresh
        // start.
        if (savedInstanceState != null) {
            boolean tollbars = savedInstanceState.getBoolean("ToolbarState");
            initAddFileButton(parentView, tollbars);
        } else {
            initAddFileButton(parentView, false);
        }
    }

}
