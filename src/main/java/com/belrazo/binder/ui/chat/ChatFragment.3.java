package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.settings.SdkSettings;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingDialog;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BaseFragment3<FeedView> implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnTouchListener,
        FeedAdapter2.OnFeedActionListener, FeedListView, FlowController.FlowListener, EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private Binder binder = null;
    private Page mPage = null;
    private Feed editingFeed = null;
    private String pendingText = null;

    // chat message list view
    private ListView feedListView;

    // input controls
    private View bottomBar;
    private LinearLayout inputBarLayout;
    private Button actionButton;

    // for editing
    private View editChatLayout;
    private TextView statusText;

    private boolean hasPendingScroll;

    // chat out feed list adapter
    private FeedAdapter feedAdapter;

    private View emptyView;
    private FlexibleRichTextView pendingInvitesText;

    private View emptyView2;
    private FlexibleRichTextView pendingDocumentsText;

    private View loadingView;
    private FlexibleRichTextView bottomRichTextView;

    private ChatControllerImpl chatController;

    private TextView placeholderText;
    private LinearLayout actionBar;
    private Handler uiHandler;
    private Map<Member, Long> feedReadTimes = new HashMap<Member, Long>();

    private LinearLayout inputContainer;

    private TextView counterText;

    private ImageView recordDot;

    private RelativeLayout recordLayout;

    private RelativeLayout voiceRecordLayout;

    private float recordStartX = 0f;

    private AlphaAnimation fadeAnimation;

    private TextView emptyView3;

    private CheckableImageButton checkButton;

    private LinearLayout attachmentPanel;

    private TextView countView;

    private LinearLayout leftContainer;

    private BrandingImageButton attachButton;

    private ImageButton moreButton;

    private LinearLayout addFilePanel;

    private EmojiconAutoMentionedTextView messageInput;

    private DecoratedFeed selectedFeed;

    private boolean recording;

    private TextView dateText;

    private ProgressBar loadingProgress;

    private int[] anchorLocation = new int[2];

    private RecordingDialog mentionPopup;

    private AlertDialogFragment callback;

    private View footerView;

    private ChatConfig chatConfig;

    private int currentPadding = 0;

    private SwipeRefreshLayout refreshLayout;

    private ImageView overlayImage;

    private View divider;

    private BrandingImageButton cameraButton;

    private View toolbarView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputContainer = (LinearLayout) view.findViewById(R.id.layout_chat_fragment);

        if (chatConfig != null && chatConfig.getChatBackgroundColor() != 0) {
            inputContainer.setBackgroundColor(chatConfig.getChatBackgroundColor());
        }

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
        bottomBar.setVisibility(View.GONE);

        editChatLayout = toolBar.findViewById(R.id.layout_edit_chat);
        editChatLayout.setVisibility(View.GONE);
        toolBar.findViewById(R.id.tv_cancel).setOnClickListener(this);
        statusText = (TextView) toolBar.findViewById(R.id.tv_save);
        statusText.setOnClickListener(this);
        feedListView = (ListView) view.findViewById(R.id.lv_chat_content_list);

        feedListView.setOnTouchListener(this);
        feedListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                FeedAdapter2.FeedViewHolder holder = (FeedAdapter2.FeedViewHolder) view.getTag();
                if (holder != null && holder.imageView != null) {
                    com.c.a.c_2.b(BinderAppDelegate.getAppContext()).a(holder.imageView);
                }
            }
        });
        feedListView.setHeaderDividersEnabled(false);
        feedListView.addFooterView(footerView);

        toolbarView.setVisibility(View.GONE);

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
                    if (feedAdapter != null) {
                        int position = feedAdapter.isReadReceiptEnabled();

                        boolean isSeparatorShown = !(feedListView == null || position < feedListView.getFirstVisiblePosition() || position > feedListView.getLastVisiblePosition());
                        if (leftContainer != null && isSeparatorShown) {
                            leftContainer.setVisibility(View.GONE);
                        }
                    }
                    dateText.setVisibility(View.GONE);
                }

                int firstPosition = feedListView.getFirstVisiblePosition();
                DecoratedFeed decoratedFeed = (DecoratedFeed) feedAdapter.getItem(firstPosition);
                dateText.setText(DateTimeUtils.formatRelativeDateNoTime(decoratedFeed.getFeed().getCreatedTime()));
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });

        feedListView.setDivider(null);

        feedAdapter = new FeedAdapter(BinderAppDelegate.getInstance().getContext(), (FeedDataProvider) mPresenter);
        feedAdapter.setItemClickListener(this);
        feedListView.setAdapter(feedAdapter);
        feedListView.setOnCreateContextMenuListener(contextMenuListener);

        addFilePanel = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        attachmentPanel = (LinearLayout) view.findViewById(R.id.layout_emojicon);

        // emoji toggle
        checkButton = (CheckableImageButton) toolBar.findViewById(R.id.iv_emoji);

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

        initButtonsFragment(savedInstanceState);
        initEmojiconFragment(savedInstanceState);
        initInputView(toolBar, savedInstanceState);

        // set up recording flag
        recording = false;
        selectedFeed = null;

        if (KeyboardUtils.isTablet((Context) getActivity())) {
            loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        }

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
                recordingHandler.sendEmptyMessage(2);

            }
        });

        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple);


        cameraButton = (BrandingImageButton) toolBar.findViewById(R.id.btn_send);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(false);
            }
        });

        if (!isVoiceMessageEnabled()) {
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC || (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed())) {
                cameraButton.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        initVoiceButton(toolBar, true);

        updateInputHint();
        if (savedInstanceState == null) {
            restoreDraft();
        }

        leftContainer = (LinearLayout) view.findViewById(R.id.unread_badge_layout);

        GradientDrawable background = (GradientDrawable) leftContainer.getBackground();

        background.setColor(FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor2() : BinderAppDelegate.getColor2(R.color.def_primary_color));

        countView = (TextView) view.findViewById(R.id.unread_badge);

        // To navigate to the first unread record
        leftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (feedAdapter != null) {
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

        feedListView.setPadding(0, 0, 0, 48);

        // add the powered-by watermark when needed
        String userAgent = BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent();
        if ("Belrazo SDK".equals(userAgent) && !SdkSettings.getInstance().isWatermarkDisabled()) {

            // 1. show water mark
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.powered_by_belrazo_chat_water_mark);
            int image_height = bd.getBitmap().getHeight();
            int dimen1 = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
            overlayImage = (ImageView) view.findViewById(R.id.iv_water_mark_icon);
            overlayImage.setVisibility(View.VISIBLE);
            // 2. set padding for listview
            feedListView.setPadding(0, 0, 0, image_height + dimen1);
        }

        feedListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = right - left;
                int padding = 0;
                if (width > ActivityUtils.dipToPixels(getActivity(), 600.0F)) {
                    padding = width * 10 / 100;
                }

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

        actionBar = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        placeholderText = (TextView) view.findViewById(R.id.typing_indicator_text);
        // message 1 updates the typing users, message 2 clears the typing indicator
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        List<Member> users = (ArrayList<Member>) msg.obj;
                        Bundle bundle = msg.getData();
                        long typingStartTime = System.currentTimeMillis();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            typingStartTime = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        boolean addOrDelete = false;
                        if (msg.arg1 == 2) {
                            addOrDelete = true;
                        }

                        for (Member user : users) {
                            if (user == null || user.isEditor()) {
                                continue;
                            }

                            synchronized (ChatFragment.this) {

                                if (addOrDelete) {
                                    removeMessages(2);
                                }

                                // drop this user's old entry or someone idle for more than 7 seconds
                                for (Member mem : feedReadTimes.keySet()) {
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

                            if (addOrDelete) {
                                sendEmptyMessageDelayed(2, 7000);
                            }
                        } else {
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

                super.handleMessage(msg);
            }
        };

        emptyView = view.findViewById(R.id.pending_invites_holder);
        emptyView.setOnClickListener(this);

        emptyView2 = view.findViewById(R.id.pending_documents_holder);
        emptyView2.setOnClickListener(this);

        loadingView = view.findViewById(R.id.transaction_holder);
        loadingView.setOnClickListener(this);

        pendingInvitesText = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        pendingInvitesText.setOnViewClickListener(new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onImageClick(ImageView view) {

            }

            @Override
            public void onViewClick(View view) {

            }

            @Override
            public void onTextClick(View view) {
                openAttachmentPage();
            }

            @Override
            public boolean onTextLongClick(View view) {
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
                openFilesPage();
            }

            @Override
            public boolean onTextLongClick(View view) {
                return false;
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
                // skip
            }
        });

        bottomRichTextView = (FlexibleRichTextView) view.findViewById(R.id.tv_transaction);
        bottomRichTextView.setOnViewClickListener(new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onImageClick(ImageView view) {

            }

            @Override
            public void onViewClick(View view) {

            }

            @Override
            public void onTextClick(View view) {
                openBinderPage();
            }

            @Override
            public boolean onTextLongClick(View view) {
                return false;
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment attachment) {
                // skip
            }
        });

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

        actionButton = (Button) toolBar.findViewById(R.id.btn_hold_talk);

        mentionPopup = RecordingDialog.create(getActivity());

        if (actionButton != null) {
            actionButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if ((action == MotionEvent.ACTION_DOWN) && !recording) {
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
                            if (event.getY() < 0) {
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    private void updateUnreadIndicator() {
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
        if (id == R.id.tv_cancel) {
            clearQuotedFeed();
        } else if (id == R.id.tv_save) {
            if (messageInput == null || !org.apache.commons.c.g.a(messageInput.getText().toString(), pendingText)) {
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
            hideEmptyView();
        } else if (id == R.id.pending_invites_holder) {
            openAttachmentPage();
        } else if (id == R.id.btn_close_doc_notification) {
            hideUnreadView();
        } else if (id == R.id.pending_documents_holder) {
            openFilesPage();
        } else if (id == R.id.et_input) {
            if (attachmentPanel != null && checkButton != null && checkButton.isChecked()) {
                checkButton.setChecked(false);
                attachmentPanel.setVisibility(View.GONE);
            }

            if (attachButton.isSelected()) {
                attachButton.setSelected(false);
                addFilePanel.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_close_transaction) {
            hideLoadingView();
        } else if (id == R.id.transaction_holder) {
            openBinderPage();
        }
    }

}
