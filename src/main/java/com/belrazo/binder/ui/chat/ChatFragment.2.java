package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.emoji.ComposerKeyboard;
import com.belrazo.binder.ui.emoji.EmojiKeyboard;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.flow.FeedItemHolder;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.MentionPopup;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import io.github.rockerhieu.emojicon.emoji.Emojicon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.parceler.Parcels;

public class ChatFragment extends BaseFragment3<FeedView> implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnTouchListener, FeedAdapter2.OnFeedActionListener,
        FeedListView, FlowController.FlowListener, EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {


    private static int pageSize = 20;
    private AlertDialogFragment callback;
    private float touchDownX;
    private float touchDownY;
    private boolean dragging;


    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private int chatOption = 2;

    private Handler uiHandler;
    private Map<Member, Long> feedReadTimes = new HashMap<Member, Long>();

    private TextView statusText;

    private EmojiconAutoMentionedTextView messageInput;

    private BrandingImageButton attachButton;

    private FeedAdapter feedAdapter;
    private boolean hasMore;

    private ListView feedListView;
    private FlowController flowController;
    private boolean recording;

    private void initFlowHelper() {
        if (flowController == null) {
            flowController = new FlowController(this);
        }
    }

    private boolean hasPendingScroll;
    private boolean isAnnotating = false;

    private BinderFile binder = null;

    @Override
    public void forwardTodo(DecoratedFeed decoratedFeed) {
        FeedItemHolder holder = null;
        if (feedListView != null && feedAdapter != null) {
            int position = feedAdapter.findItemPosition(decoratedFeed.getFeed().getItemId());
            if (position < feedListView.getFirstVisiblePosition()
                    || position > feedListView.getLastVisiblePosition()) {
                return;
            }
            View convertView = feedListView.getChildAt(position
                    - feedListView.getFirstVisiblePosition());
            FeedAdapter2.FeedViewHolder viewHolder = (FeedAdapter2.FeedViewHolder) convertView
                    .getTag(R.id.tag_key_2);
            holder = viewHolder.attachmentView;
        }
        if (holder != null && holder.view.getTag() == decoratedFeed) {
            holder.bind(decoratedFeed);
        }
    }

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private ConversationDelegate conversationDelegate;

    public void setDelegate(ConversationDelegate mDelegate) {
        Log.i("chat_fragment", "setDelegate delegate={}", mDelegate);
        this.conversationDelegate = mDelegate;
    }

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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (attachButton != null) {
            outState.putBoolean("ToolbarState", attachButton.isSelected());
        }
        outState.putInt("chat_option", chatOption);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("chat_fragment", "onCreate()");
        super.onCreate(savedInstanceState);
        Bundle args = super.getArguments();
        UserBinderVO vo = Parcels.unwrap(args.getParcelable("UserBinderVO"));

        presenter = new ChatPresenter();
        presenter.showHeader(vo.toEntity());

        EventBus.getInstance().register(this);
        hasMore = false;
        if (savedInstanceState != null) {
            chatOption = savedInstanceState.getInt("chat_option", 2);
        } else {
            chatOption = 2;
        }

        feedAdapter2 = new ParticipantAdapter<>(getActivity(), new ArrayList<>());

        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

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

    private LinearLayout attachmentPanel;

    private boolean isEditing = false;

    private TextView placeholderText;

    private ParticipantAdapter feedAdapter2;
    private boolean expanded = false;

    @Override
    public void onPlayCompleted(DecoratedFeed vo) {
        Log.i("chat_fragment", "onPlayCompleted: feed={}");
        showNextFeed(vo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment fg = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (fg instanceof DescriptionEditorFragment) {
            ((DescriptionEditorFragment) fg).setPresenter(presenter);
        }
    }

    private View toolbarView;

    @Override
    public void onPause() {
        super.onPause();
        if (flowController != null && flowController.isActive()) {
            stopFlowEditing();
        }
        if (recording) {
            discardRecording();
            if (recordingHandler != null) {
                recordingHandler.removeMessages(START_RECORDING);
            }
        }
    }

    private MentionPopup mentionPopup;
    private boolean isEditPage = false;
    private View footerView;

    private EntityBase binderVo = null;

    private long recordStartTime = 0;
    private static final int START_RECORDING = 0;
    private static final int REFRESH_STATE = 2;
    private static final int SHOW_FEED = 3;
    private static final int HIDE_MSG = 4;

    private Handler recordingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_RECORDING:
                    long currentTimestamp = System.currentTimeMillis();
                    if (recordStartTime == 0) {
                        recordStartTime = currentTimestamp;
                    }
                    long diff = currentTimestamp - recordStartTime;
                    if (diff >= 59800L) {
                        if (!isDefaultInputLayout()) {
                            mentionPopup.hide();
                        }
                        stopRecording();
                    } else if (recording) {
                        if (isDefaultInputLayout()) {
                            if (counterText != null) {
                                counterText.setText(org.apache.commons.c.c.a_2.a(diff, ""));
                            }
                        }
                        sendMessageDelayed(obtainMessage(START_RECORDING), 200L);
                    }
                    break;
                case REFRESH_STATE:
                    int count = feedListView.getCount();
                    feedAdapter.loadMore();
                    feedAdapter.notifyDataSetChanged();
                    feedListView.setSelection(feedListView.getCount() - count);
                    refreshLayout.setRefreshing(false);
                    break;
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
        refreshFeeds();
        Log.d("chat_fragment", "onResume()");
    }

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

        FileViewerManager.getInstance().release();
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
        if (presenter != null) {
            presenter.cleanup();
        }

        super.onDestroyView();

        if (recordingHandler != null) {
            recordingHandler.removeMessages(REFRESH_STATE);
        }
        releaseViews();
    }

    private LinearLayout actionBar;
    private TextView counterText;
    private FlexibleRichTextView pendingInvitesText;
    private FlexibleRichTextView bottomRichTextView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        footerView = inflater.inflate(R.layout.mx_chat_load_more, null);
        toolbarView = footerView.findViewById(R.id.progress_load_more);
        return rootView;
    }

}
