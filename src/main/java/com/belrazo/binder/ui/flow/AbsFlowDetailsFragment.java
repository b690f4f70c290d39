package com.belrazo.binder.ui.flow;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Board2;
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
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.todo2.AttachmentsFragment;
import com.belrazo.binder.ui.flow.todo2.CustomDatePickerDialog;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.todo.detail.assignee.SelectAssigneeFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.MemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * T is the presenter that user actions are forwarded to. K is the type that the flow's base object
 * is cast to in showFlow. V is the header holder placed above the feed rows. All the listener
 * interfaces route back into this one fragment, so state such as editingComment and currentFlow is
 * shared across every callback.
 */
public abstract class AbsFlowDetailsFragment<T extends FlowPresenter2, K extends EntityBase, V extends TodoViewHolder> extends BaseFragment3<T> implements
        View.OnClickListener,
        BaseActivity.ActionBarListener, ActionBarListenerProvider,
        TodoViewHolder.TodoActionListener,
        CustomDatePickerDialog.CustomClickListener,
        FeedAdapter.FeedActionListener,
        FeedFlowView,
        ChatFlowActions.FileSelectorListener,
        ChatFlowActions.FlowCallback,
        InputBoxHelper.InputListener,
        FlowController.FlowListener {

    public static final String TAG = AbsFlowDetailsFragment.class.getSimpleName();
    /**
     * Created in onViewCreated and null before then, which is why most callbacks check it before
     * use. It holds the header holder and the decorated feeds.
     */
    protected FeedAdapter feedAdapter;
    /**
     * Unwrapped from the "BinderFlowVO" argument in onCreate and null when that argument is
     * absent. Its title serves as the binder id for ChatFlowActions and as the key of the chat
     * controller lookup.
     */
    protected Flow initialFlow;
    /**
     * Rebuilt by showFlow for every non-null flow, with only its object id set to the flow title.
     * It is the key for the second-step controller lookups and the binder passed to navigation, so
     * those paths need showFlow to have run first.
     */
    protected Board2 flowBinder;
    protected LinearLayout inputBoxLayout;
    protected InputBoxHelper inputBoxHelper;

    /**
     * Made by createDetailsHolder in onViewCreated and installed as the adapter's header.
     * showFlow, setWritable and updateMentionAdapter push state into it.
     */
    protected V todoViewHolder;

    protected ContextMenuRecyclerView recyclerView;
    /**
     * Pull-to-refresh wrapper of the feed list, for subclasses whose layout has one. This
     * screen's layout has none, so it stays null here.
     */
    protected SwipeRefreshLayout refreshLayout;
    protected ActionBarView actionBarView;
    protected BrandingSwitch todoSwitch;
    protected TextView todoLabel;
    private View actionMenuView;
    protected BrandingStateImageView bookmarkView;
    protected ImageView moreButton;
    protected LinearLayout editMessageBox;
    protected EmojiconAutoMentionedTextView inputEditText;
    protected TextView saveButton;
    private ParticipantAdapter<Contact> participantAdapter;
    /**
     * Set to 1 when menu item 1001 starts a comment edit. The value 1 is also its starting value.
     */
    public int editType = 1;
    /**
     * The feed whose comment is open in the inline editor. submitComment reads its type to choose
     * between the offline update and the reply path. resetInput leaves it alone and only onDestroy
     * clears it.
     */
    public Feed editingFeed = null;
    /**
     * The last flow handed to showFlow, possibly null. getReminderTime, isFlagged and
     * deleteTodoIfFlow read it without a null check.
     */
    protected Flow currentFlow;
    private boolean userScrolling;
    /**
     * Created lazily by playVoiceFeed. It is released and set to null in onPause and onDestroy, so
     * playback after a resume builds a new controller.
     */
    private FlowController flowController;
    /**
     * Assigned only from the first non-null flow seen by showFlow, through an unchecked cast to K.
     * Later flows do not replace it.
     */
    protected K baseObject;
    /**
     * Set in onCreate when a controller is registered under the flow title. chatConfig then
     * supplies the edit and delete time windows used by the context menu. While it is null, the
     * menu falls back to fixed defaults.
     */
    protected ChatControllerImpl chatController;
    protected ChatConfig chatConfig;
    protected ChatFlowActions chatFlowActions;
    private MXAlertDialog.AlertListener importAlertListener = null;
    /**
     * Read from "arg_flow_show_is_half". When true, updateBookmark hides the bookmark icon.
     */
    protected boolean halfScreen = false;
    /**
     * Raised by onSendText and onAudioRecorded. The next addFeeds call lowers it after scheduling
     * a scroll.
     */
    protected boolean pendingScrollToBottom = false;
    /**
     * Used by showFlow to show the input box after a one-second delay.
     */
    protected Handler handler = new Handler();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // When the argument is missing, initialFlow stays null. The presenter then gets a null
        // binder, and neither chatFlowActions nor chatController is created, so the file selector
        // and the chat-config time windows are not available.
        if (getArguments().containsKey("BinderFlowVO")) {
            Parcelable parcel = getArguments().getParcelable("BinderFlowVO");
            BinderFlowVO vo = Parcels.unwrap(parcel);
            initialFlow = vo.toEntity();
        }
        halfScreen = getArguments().getBoolean("arg_flow_show_is_half", false);
        participantAdapter = new ParticipantAdapter<>(getActivity(), new ArrayList<>());
        // The presenter exists from onCreate onward, but it gets its view only in onViewCreated.
        // It must not call view methods before that point.
        presenter = createPresenter();
        presenter.setBinder(initialFlow);
        if (initialFlow != null) {
            // The fragment serves as all three collaborators of ChatFlowActions, so file-selector
            // results come back through the on...Picked methods below.
            chatFlowActions = new ChatFlowActions(this, this, this);
            chatFlowActions.setBinderId(initialFlow.getTitle());

            // The controller is found in the shared listener registry under the flow title and the
            // key "ChatController". If nothing is registered, chatConfig stays null.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(initialFlow.getTitle(), "ChatController");
            if (chatController != null)
                chatConfig = chatController.getChatConfig();
        }
    }

    /**
     * Does nothing if a controller already exists, so repeated playback requests reuse one
     * instance until onPause or onDestroy releases it.
     */
    private void initFlowController() {
        if (flowController == null) {
            flowController = new FlowController(this);
        }
    }

    @Override
    public void onFileSelectorShown() {
        Log.i(TAG, "onFileSelectorShown");

        if (inputBoxHelper != null)
            inputBoxHelper.setFileSelectorVisible(true);
    }

    @Override
    public void onFileSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");

        if (inputBoxHelper != null)
            inputBoxHelper.setFileSelectorVisible(false);
    }

    @Override
    public void updateFeedItem(DecoratedFeed feed) {
        FeedItemHolder voiceCommentHolder = null;
        if (recyclerView != null && feedAdapter != null) {
            final int position = feedAdapter.indexOfFeed(feed);
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                final int firstItemPosition = linearManager.findFirstVisibleItemPosition();
                final int lastItemPosition = linearManager.findLastVisibleItemPosition();
                if (position >= firstItemPosition && position <= lastItemPosition) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null && viewHolder instanceof FeedItemViewHolder) {
                        voiceCommentHolder = ((FeedItemViewHolder) viewHolder).itemHolder;
                    }
                }
            }
        }
        if (voiceCommentHolder != null && voiceCommentHolder.view.getTag() == feed) {
            voiceCommentHolder.bind(feed);
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed curFeed) {
        playNextFeed(curFeed);
    }

    @Override
    public void showFlow(Flow flow) {
        currentFlow = flow;
        if (flow != null) {
            if (baseObject == null)
                baseObject = (K)flow.getBaseObject();

            flowBinder = new Board2();
            flowBinder.setObjectId(flow.getTitle());
        }

        // The header learns the flow, base object, binder, writability and activity in one place,
        // so it stays consistent each time the presenter sends a new flow.
        if (todoViewHolder != null) {
            todoViewHolder.setFlow(flow);
            todoViewHolder.setBaseObject(baseObject);
            todoViewHolder.setBinderObject(flowBinder);
            todoViewHolder.updateWritable(isWritable());
            todoViewHolder.setActivity(getActivity());
        }

        if (feedAdapter != null) {
            feedAdapter.refresh();
        }

        hideProgress();
        // The value passed to setWritable is taken from flowBinder.isRestricted(), false while
        // no flow has set flowBinder.
        boolean canWrite = flowBinder != null && flowBinder.isRestricted();
        setWritable(canWrite);

        // The input box is opened one second later only when canWrite is true and the
        // "arg_flow_detail_show_keyboard" argument is true. Otherwise the method returns here.
        if (!canWrite || !shouldShowKeyboard()){
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setInputBoxVisible(true);
            }
        }, 1000);
    }

    /**
     * Visibility follows presenter.canWriteFlow through isWritable, not the flag passed to
     * setWritable, and is GONE when there is no presenter.
     */
    protected void updateInputBoxVisibility() {
        if (inputBoxLayout != null)
            inputBoxLayout.setVisibility(isWritable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideProgress() {
        updateBookmark(currentFlow != null && currentFlow.isBookmarked());
        hideMoreButton();
        hideTodoSwitch();
    }

    /**
     * Returns 0 when there is no flow. showDueDatePicker treats only values above 0 as an existing
     * due date.
     */
    protected long getDueDate() {
        return  currentFlow != null ? currentFlow.getDueDate() : 0L;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_abs_flow_details, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (ContextMenuRecyclerView) view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        feedAdapter = new FeedAdapter(this);
        todoViewHolder = createDetailsHolder();
        // Whether the header shows the binder name comes from the
        // "arg_flow_detail_show_binder_name" argument.
        todoViewHolder.setShowBinderName(shouldShowBinderName());
        feedAdapter.setHeaderHolder(todoViewHolder);
        recyclerView.setAdapter(feedAdapter);

        // A drag on the list closes the file selector. userScrolling is raised on any scroll and
        // lowered when scrolling goes idle.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (chatFlowActions != null) {
                        chatFlowActions.dismissFileSelector();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });

        // When the list gets shorter, for example because the keyboard opened, the last row is
        // passed to recyclerView.smoothScrollToPosition after 100 ms. With 5 items the index passed is 4. With 0 or 1
        // item nothing happens, because itemCount - 1 must be above 0.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int itemCount = recyclerView.getAdapter().getItemCount();
                            if (itemCount - 1 > 0) {
                                recyclerView.smoothScrollToPosition(itemCount - 1);
                            }
                        }
                    }, 100);
                }
            }
        });
        // Long-press menus for rows come from contextMenuListener. The chosen items come back
        // through onContextItemSelected.
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);

        // Audio and attach buttons follow isAudioInputEnabled, false by default, and
        // isAttachInputEnabled, true by default. Subclasses can change either one.
        inputBoxHelper = InputBoxHelper.builder()
                .init(getActivity(), view)
                .setAudioEnabled(isAudioInputEnabled())
                .setAttachEnabled(isAttachInputEnabled())
                .setListener(this);

        inputBoxLayout = (LinearLayout) view.findViewById(R.id.layout_input_box);
        // The first visibility depends only on whether a flow argument was given. Once the
        // presenter reports, updateInputBoxVisibility switches it to follow writability.
        inputBoxLayout.setVisibility(initialFlow != null ? View.VISIBLE : View.GONE);

        // Pickers restored by the fragment manager under these two tags get this fragment back as
        // their custom-button listener. That way onCustomButtonClicked still receives the clear
        // action after the fragment is recreated.
        if (getActivity() != null) {
            final FragmentManager fm = getActivity().getFragmentManager();
            if (fm != null) {
                CustomDatePickerDialog duePickerDlg = (CustomDatePickerDialog)fm.findFragmentByTag("FLOW_DUE_DATE_DLG");
                if (duePickerDlg != null) {
                    duePickerDlg.setCustomClickListener(this);
                }
                CustomDatePickerDialog remindPickerDlg = (CustomDatePickerDialog)fm.findFragmentByTag("REMIND_DATE_PICKER");
                if (remindPickerDlg != null) {
                    remindPickerDlg.setCustomClickListener(this);
                }
            }
        }

        /* Feed editor related settings */
        editMessageBox = (LinearLayout) view.findViewById(R.id.layout_edit_message_box);
        inputEditText = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_msg_input);
        // While the comment editor has focus the window resizes for the keyboard, so the editor
        // stays visible. Otherwise the window pans.
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        // Save is enabled only while the editor holds at least one character, so an empty edit
        // cannot be saved.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasContent = !TextUtils.isEmpty(s);
                if (saveButton != null)
                    saveButton.setEnabled(hasContent);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Cancel and Save both go through onClick, which routes them by view id.
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        saveButton = (TextView) view.findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);

        if (presenter != null) {
            // From here on the presenter can call the view methods of this fragment.
            presenter.attachView(this);
        }
        // Any change to the activity's support back stack hides the input box, for example when a
        // checklist or attachments fragment is pushed on top.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i(TAG, "onBackStackChanged");
                if (inputBoxHelper != null)
                    inputBoxHelper.hide();

            }
        });
    }

    protected boolean showBaseInfo() {
        // Defaults to true when the "arg_flow_show_base_info" key is absent.
        return getArguments().containsKey("arg_flow_show_base_info") ?
                getArguments().getBoolean("arg_flow_show_base_info", true) : true;
    }

    protected boolean shouldShowBinderName() {
        // Defaults to false when the "arg_flow_detail_show_binder_name" key is absent.
        return getArguments().containsKey("arg_flow_detail_show_binder_name") ?
                getArguments().getBoolean("arg_flow_detail_show_binder_name", false) : false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null)
            presenter.release();

        if (chatFlowActions != null) {
            chatFlowActions.unregister();
            chatFlowActions = null;
        }

        if (flowController != null) {
            flowController.release();
            flowController = null;
        }

        editingComment = null;
        editingFeed = null;
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the views are torn down, so it stops calling view
        // methods on dead views.
        if (presenter != null)
            presenter.detachView();

        super.onDestroyView();
    }

    @Override
    public void showFeeds(List<Feed> feeds) {
        if (feeds != null) {
            List<DecoratedFeed> decoratedFeeds = new ArrayList<>();
            Feed firstFeed = null;
            if (!feeds.isEmpty()) {
                firstFeed = feeds.get(0);
            }
            final Iterator<Feed> itFeed = feeds.iterator();
            while (itFeed.hasNext()) {
                final Feed feed = itFeed.next();

                if (!FeedHelper.isFeedTypeDisplayable(feed)) {
                    com.belrazo.util.Log.w(TAG, "setListData: not supported feed type: {}", feed.getType());
                    continue;
                }

                if (FeedHelper.isFirstSignFeed(firstFeed, feed)) {
                    com.belrazo.util.Log.w(TAG, "setListData: signature created feed is not supported!");
                    continue;
                }

                final DecoratedFeed df = DecoratedFeed.wrapFeed(feed);
                decoratedFeeds.add(df);
            }
            feedAdapter.setFeeds(decoratedFeeds);
            feedAdapter.refresh();
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (flowController != null) {

            stopVoicePlayback();
            flowController.release();
            flowController = null;
        }

        if (inputBoxHelper != null)
            inputBoxHelper.hide();
    }

    @Override
    public void onSendText(String text) {
        pendingScrollToBottom = true;
        if (presenter != null)
            presenter.sendTextMessage(text, extractMentions(text));
    }

    /**
     * The comment chosen from a row's context menu. startEditingComment, the Save branch of
     * onClick and updateComment read it, and each use path clears it afterwards.
     */
    protected Message2 editingComment;

    public void updateComment(String text) {
        // Sends the new text as an update of editingComment and then clears it, so one edit
        // produces one update.
        if (presenter != null)
            presenter.replyToComment(editingComment, text, extractMentions(text));

        editingComment = null;
    }

    public List<String> extractMentions(String text) {
        // The result depends on the members and bots already delivered by showMembers and
        // showBots. Before those arrive, the list is empty and no names can match.
        return BinderMemberUtils.findMentions(text, participantAdapter.getItems());
    }

    @Override
    public void onAudioRecorded(String audioFilePath, long duration) {
        pendingScrollToBottom = true;
        if (presenter != null) {
            presenter.sendMediaMessage(audioFilePath, duration, getActivity().getString(R.string.Audio));
        }
    }

    /**
     * While true, playNextFeed leaves the keyboard alone when playback ends.
     */
    protected boolean recording;

    @Override
    public void onRecordStart() {
        // Any voice playback is stopped so that recording and playback never run together.
        recording = true;

        stopVoicePlayback();
    }

    @Override
    public void onRecordStop() {
        recording = false;
    }

    @Override
    public void onAttachClick(View view) {
        if (!presenter.canEditFlow())
            show2FAFileSelector(view);
    }

    @Override
    public boolean checkAudioPermission() {
        boolean permitted = false;
        if (KeyboardUtils.needsPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.i(TAG, "Request <RECORD_AUDIO> permission");
            super.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 104);
        } else {
            permitted = true;
        }
        return permitted;
    }

    @Override
    public void onAudioFileCreated(String audioFilePath) {
        Log.i(TAG, "onCreateAudioFeed: path={}", audioFilePath);
        if (presenter != null) {
            presenter.setPendingFilePath(audioFilePath);
        }
    }

    @Override
    public void onUnsupported() {
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 104: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }

        if (chatFlowActions != null) {
            chatFlowActions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Parcelable parcel = data.getParcelableExtra("vo");
                        Object vo = Parcels.unwrap(parcel);
                        if (vo instanceof BinderMemberVO) {
                            Member member = ((BinderMemberVO) vo).toEntity();
                            if (presenter != null) {
                                presenter.assignTodo(member);
                            }

                        } else if (vo instanceof MemberVO) {
                            Team2 team = ((MemberVO) vo).toEntity();
                            if (presenter != null) {
                                presenter.assignTodo(team);
                            }
                        }
                    } else {
                        if (presenter != null) {
                            presenter.assignTodo((Contact)null);
                        }
                    }
                }
                break;
            }
            default: {
                if (chatFlowActions != null) {
                    chatFlowActions.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(R.id.btn_left_text == id) {
            onDataLoaded();
        } else if(R.id.iv_flow_book_mark == id) {
            toggleBookmark();
        } else if(R.id.btn_more == id) {
            onMoreClick(view);
        } else if(id == R.id.tv_cancel) {
            resetInput();
        } else if(id == R.id.tv_save) {
            // Save compares the edited text with the comment's original text through StringUtils.equals. When
            // that returns true, the input is only reset. Otherwise the comment is submitted.
            final String originalText = CommentUtils.getPlainText(editingComment);
            if (inputEditText != null && StringUtils.equals(inputEditText.getText().toString(), originalText)) {
                resetInput();
            } else {
                submitComment();
                resetInput();
            }
        }
    }

    /**
     * Empties and hides the comment editor and drops editingComment. editingFeed is kept until the
     * next edit replaces it.
     */
    private void resetInput() {
        if (inputEditText != null) {
            inputEditText.setText("");
        }
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.GONE);
        }
        editingComment = null;
    }

    protected void startEditingComment() {
        // Does nothing without editingComment. The editor is filled with the comment's plain text
        // and the cursor is put at the end. Focus and the keyboard toggle wait 200 ms, and the
        // runnable checks the field again in case the view was torn down in the meantime.
        if (editingComment != null) {
            final String originalText = CommentUtils.getPlainText(editingComment);
            if (editMessageBox != null) {
                editMessageBox.setVisibility(View.VISIBLE);
            }
            if (inputEditText != null) {
                inputEditText.setText(originalText);
                inputEditText.setSelection(originalText.length());

                getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (inputEditText != null) {
                            inputEditText.requestFocus();
                            ActivityUtils.toggleKeyboard(inputEditText.getContext(), inputEditText);
                        }
                    }
                }, 200);
            }
        }
    }

    protected void submitComment() {
        // A feed of type 102 is updated through updateCommentOffline with the feed itself. Other
        // types go through updateComment, which uses editingComment. With no editingFeed nothing
        // is sent, but the keyboard is still hidden.
        if (inputEditText != null) {
            final String newText = inputEditText.getText().toString();
            if (editingFeed != null) {
                if (editingFeed.getType() == 102) {
                    if (presenter != null)
                        presenter.updateCommentOffline(editingFeed, newText, extractMentions(newText));
                } else {
                    updateComment(newText);
                }
            }
            ActivityUtils.hideSoftInput(inputEditText.getContext(), inputEditText);
        }
    }

    /**
     * Hook for subclasses; the more button does nothing here.
     */
    protected void onMoreClick(View view) {

    }

    @Override
    public void onDataLoaded() {
        presenter.notifyFlowShown();
        ActivityUtils.hideKeyboard(getActivity());
    }

    private void toggleBookmark() {
        // The icon is flipped first and its new state is what the presenter receives. For example,
        // an inactive icon becomes active and toggleBookmark(true) is called.
        Log.d(TAG, "onBookmarkClicked");
        updateBookmark(!bookmarkView.isActivated());

        if (presenter != null)
            presenter.toggleBookmark(bookmarkView.isActivated());
    }

    protected void updateBookmark(boolean bookmark) {
        // The icon is hidden when the bookmark feature flag is off or the screen is half size.
        // Nothing here makes it visible again, but its activated state is still updated.
        if (bookmarkView != null) {
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark) || halfScreen) {
                bookmarkView.setVisibility(View.GONE);
            }
            bookmarkView.setActivated(bookmark);
        }
    }

    private void showDueDatePicker() {
        // The clear button appears only when a due date already exists. Its click reaches
        // onCustomButtonClicked under the "FLOW_DUE_DATE_DLG" tag. Choosing a date changes only
        // year, month and day, so the time of day of the old due date, or of now, is kept. For
        // example, a 15:30 due date moved to another day is still due at 15:30.
        Log.d(TAG, "onDueDateClicked");
        final CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        if(getDueDate() > 0) {
            calendar.setTimeInMillis(getDueDate());
            Bundle bundle = new Bundle();
            bundle.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(bundle);
        }
        datePickerDialog.setCustomClickListener(this);
        datePickerDialog.initialize(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);

                        if (presenter != null)
                            presenter.setDueDate(calendar.getTimeInMillis());
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
        );

        // Today is the minimum date offered, so a due date cannot be picked in the past from this
        // dialog.
        final Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTime(new Date());
        datePickerDialog.setMinDate(minCalendar);
        datePickerDialog.show(getActivity().getFragmentManager(), "FLOW_DUE_DATE_DLG");
    }

    @Override
    public void onCustomButtonClicked(String from, View view) {
        if ("FLOW_DUE_DATE_DLG".equals(from)) {
            if (presenter != null)
                presenter.setDueDate(0);
        } else if ("REMIND_DATE_PICKER".equals(from)) {
            if (presenter != null)
                presenter.setRemindMe(0);
        }
    }

    private void showChecklistEditor(Flow flow) {
        // The checklist editor gets the flow as a parcel and the current writability as
        // "editable". It runs with this fragment as its target, on the back stack.
        if (flow != null) {
            ChecklistEditFragment checklistFragment = new ChecklistEditFragment();
            checklistFragment.setTargetFragment(this, 0);
            Bundle args = new Bundle();
            BinderFlowVO vo = new BinderFlowVO();
            vo.fromEntity(flow);
            args.putParcelable("BinderFlowVO", Parcels.wrap(vo));
            args.putBoolean("editable", isEditable());
            ActivityUtils.addFragment(getActivity(), checklistFragment, args, true, ChecklistEditFragment.TAG);
        }
    }

    protected boolean isEditable() {
        return isWritable();
    }

    // Hide Switch button and switch label
    protected void hideTodoSwitch() {
        if (todoLabel != null) {
            todoLabel.setVisibility(View.GONE);
        }

        if (todoSwitch != null) {
            todoSwitch.setVisibility(View.GONE);
        }
    }

    // Hide more button
    protected void hideMoreButton() {
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
    }


    /**
     * Read both when the input box is built and again in scrollToBottom.
     */
    protected boolean isAudioInputEnabled() {
        return false;
    }

    protected boolean isAttachInputEnabled() {
        return true;
    }

    protected void setInputBoxVisible(boolean show) {
        if (inputBoxHelper != null) {
            inputBoxHelper.setInputVisible(show);
        }
    }

    protected boolean hasActionMenu() {
        return true;
    }

    protected void onActionBarConfigured() {

    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootPage) {
        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionBar) {
                actionBarView = actionBar;
                setupBackButton();

                actionBar.setTitle("");
                if (hasActionMenu()) {
                    if (actionMenuView == null) {
                        actionMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.mx_flow_action_menu, null);
                        initActionMenu(actionMenuView);
                        actionBar.setRightCustomizeLayout(actionMenuView);
                    } else {
                        actionBar.setRightFlipperVisible(true);
                    }
                } else {
                    actionBar.hideRightFlipper();
                }

                onActionBarConfigured();
                actionBar.findViewById(R.id.btn_left_text).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        todoViewHolder.titleAlertEnabled = false;
                        return false;
                    }
                });
            }
        };
    }

    protected void setupBackButton() {
        // Null arguments or a missing "key_show_back" flag mean the back button is shown.
        if (getArguments() == null || getArguments().getBoolean("key_show_back", true)) {
            actionBarView.setBackButton(0);
        } else {
            actionBarView.hideLeftSwitcher();
        }
    }

    // Init Action Menu
    protected void initActionMenu(View actionMenuView) {

        bookmarkView = (BrandingStateImageView)actionMenuView.findViewById(R.id.iv_flow_book_mark);
        bookmarkView.setOnClickListener(this);
        moreButton = (ImageView)actionMenuView.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);

        todoLabel = (TextView)actionMenuView.findViewById(R.id.tv_todo);
        todoSwitch = (BrandingSwitch)actionMenuView.findViewById(R.id.btn_switch);
        if(todoSwitch != null) {
            if (todoLabel != null) {
                todoLabel.setTextColor(todoSwitch.isChecked() ?
                        BinderAppDelegate.getColor(R.color.flow_todo_title_enable) : BinderAppDelegate.getColor(R.color.flow_todo_title_disable) );
            }
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onTodoSwitched(isChecked);

                    if (todoLabel != null) {
                        todoLabel.setTextColor(isChecked ?
                                BinderAppDelegate.getColor(R.color.flow_todo_title_enable) : BinderAppDelegate.getColor(R.color.flow_todo_title_disable) );
                    }
                }
            });
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    todoViewHolder.titleAlertEnabled = false;
                    return false;
                }
            });

        }

        hideProgress();
    }

    /**
     * When a second-step listener is registered for this binder, the selector opens only after it
     * completes with true. Errors are only logged. flowBinder must already be set by
     * showFlow.
     */
    private void show2FAFileSelector(final View anchor) {
        // The controller is looked up again by flowBinder's object id rather than taken from the
        // field set in onCreate.
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(flowBinder.getObjectId(), "ChatController");
        if (chatController != null && chatController.get2FAActionListener() != null) {
            ActionListener<ApiCallback<Boolean>> actionListener = chatController.get2FAActionListener();
            actionListener.onAction(anchor, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    if (result && chatFlowActions != null) {
                        chatFlowActions.showFileSelector(getChildFragmentManager(), flowBinder.getObjectId());
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });

        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (chatFlowActions != null) {
                chatFlowActions.showFileSelector(getChildFragmentManager(), flowBinder.getObjectId());
            }
        }
    }

    @Override
    public void onPhotosPicked(List<ImageSizeUtils.PhotoInfo> items) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null)
            presenter.createImagesWithGroup(items);
    }

    @Override
    public void onFlowClosed() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            String fileName = BinderAppDelegate.getBrandedString(R.string.Whiteboard) + "_" + DateTimeUtils.formatCurrentDateTime(getActivity());
            int[] dimensions = KeyboardUtils.getScreenSize(getActivity().getApplication());
            presenter.createWhiteboardFile(dimensions[0], dimensions[1], fileName);
        }
    }

    @Override
    public void onFolderFilesPicked(Folder2 parentFolder, List<String> pathsStr) {
        Log.i(TAG, "uploadFile");
        if (presenter != null)
            presenter.uploadFiles(parentFolder, pathsStr);
    }

    @Override
    public void onVideoPicked(ImageSizeUtils.ProcessDataInfo data) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null)
            presenter.createVideo2(data);
    }

    @Override
    public void onGeoLocationPicked(ImageSizeUtils.PhotoInfo photo, String address) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null)
            presenter.createLocationFile(photo, address);
    }

    @Override
    public void onUrlPicked(String url, String fileName) {
        Log.i(TAG, "createUrlFile");
        if (presenter != null)
            presenter.createUrlFile2(url, fileName);
    }

    @Override
    public void onWebNotePicked(String path, String fileName) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            // A web note is created with zero width and height and a null final argument.
            presenter.createWebFile(path, fileName, 0, 0, null);
        }
    }

    @Override
    public void onBinderFilesPicked(String binderId, List<BinderFile> fileList) {
        Log.i(TAG, "onCopyBinderFiles");
        if (presenter != null) {
            presenter.copyFiles(binderId, fileList);
        }
    }

    @Override
    public void onAgentEntryPicked(Device device, FileEntry file) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            presenter.importDesktopFiles(device, file);
        }
    }

    /**
     * Always returns true. The first back press closes the file selector if it is showing,
     * otherwise onDataLoaded runs.
     */
    @Override
    public boolean onBackPressed() {
        if (chatFlowActions != null && chatFlowActions.isFileSelectorShowing()) {
            chatFlowActions.dismissFileSelector();
        } else {
            onDataLoaded();
        }

        return true;
    }

    @Override
    public void showMembers(List<Member> members) {
        BinderMemberUtils.setMembers(participantAdapter, members);
        updateMentionAdapter();
    }

    @Override
    public void showBots(List<Bot> bots) {
        BinderMemberUtils.setBots(participantAdapter, bots);
        updateMentionAdapter();
    }

    public ParticipantAdapter getParticipantAdapter() {
        return participantAdapter;
    }

    private void updateMentionAdapter() {
        // The input box, the header and the comment editor share one participant adapter, so they
        // suggest the same names.
        if (inputBoxHelper != null) {
            inputBoxHelper.setMentionAdapter(participantAdapter);
        }

        if (todoViewHolder != null) {
            todoViewHolder.setAdapter(participantAdapter);
        }

        if (inputEditText != null) {
            inputEditText.setAdapter(participantAdapter);
            inputEditText.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onAutoMentioned(CharSequence text) {
                    if (participantAdapter != null) {
                        // An auto-completed mention becomes the filter text of the member list.
                        participantAdapter.setFilterText(text.toString());
                    }
                }
            });
        }
    }

    // FeedAdapter.FeedActionListener
    @Override
    public void onFeedAction(final FeedAdapter.FeedAction type, final DecoratedFeed feed, final View view, final Object arg) {
        switch (type) {
            case AUDIO: {
                playVoiceFeed(feed);
                break;
            }
            case ATTACHMENT: {
                openFeedAttachment(feed);
                break;
            }
            default:
                break;
        }
    }

    private void openFeedAttachment(final DecoratedFeed feed) {
        Log.i(TAG, "onAttachmentClick: feed={}", feed);

        if (feed == null) {
            return;
        }
        final Feed f = feed.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", f);

        if (f == null) {
            return;
        }

        if (f.getType() == 606) {
            if (f.getTodoReference().isDeleted()) {
                return;
            }
            final List<EntityBase> files = f.getReferencedItems();
            if (files != null && !files.isEmpty()) {
                final EntityBase entity = files.get(0);
                if (entity != null) {
                    ActivityNavigator.navigateToAttachmentsPageViewFromTodo(getContext(), flowBinder, (TodoItem2)baseObject, entity);
                }
            }
        } else {
            if (f.getFlowReference().isDeleted()) {
                return;
            }
            final List<EntityBase> files = f.getReferencedItems();
            openFileEntity(files);
        }
    }

    private void openFileEntity(final List<EntityBase> files) {
        // Only a first item that is a Page or BinderFile is opened, and only once showFlow has set
        // flowBinder.
        if (files != null && !files.isEmpty()) {
            final EntityBase entity = files.get(0);
            if (flowBinder != null && entity != null && (entity instanceof Page || entity instanceof BinderFile)) {
                ActivityNavigator.navigateToAttachmentsPageViewFromFlow(getContext(), flowBinder, currentFlow, entity);
            }
        }
    }

    protected void playVoiceFeed(DecoratedFeed feed) {
        // Creates the controller on demand, since onPause may have released it.
        if (flowController == null) {
            initFlowController();
        }

        if (flowController != null)
            flowController.playFeed(feed);
    }

    private void playNextFeed(DecoratedFeed feed) {
        // Plays the next feed only when it has the same actor id as the one that just finished, so
        // a run of messages from one sender plays through. TextUtils.equals also counts two null
        // ids as equal. Otherwise, if no recording is in progress, the keyboard is hidden.
        final DecoratedFeed nextFeed = feedAdapter.getNextFeed(feed);
        if (nextFeed != null && feed != null) {
            final Feed nf = nextFeed.getFeed();
            final Feed cf = feed.getFeed();
            final String nfActorId = nf.getActorId();
            final String cfActorId = cf.getActorId();
            if (TextUtils.equals(nfActorId, cfActorId)) {
                playVoiceFeed(nextFeed);
                return;
            }
        }

        if (!recording) {
            KeyboardUtils.setKeyboardVisible(false, getActivity());
        }
    }

    public void stopVoicePlayback() {
        // The keyboard is hidden even when no controller exists.
        if (flowController != null)
            flowController.stop();

        KeyboardUtils.setKeyboardVisible(false, getActivity());
    }

    @Override
    public void addFeeds(List<Feed> feeds) {
        if (feedAdapter != null) {
            if (feeds != null && !feeds.isEmpty()) {
                feedAdapter.addFeeds(feeds);
            }

            if (pendingScrollToBottom) {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(feedAdapter.getItemCount());
                    }
                }, 600);
                pendingScrollToBottom = false;
            }
        }
    }

    @Override
    public void updateFeeds(List<Feed> feeds) {
        if (feedAdapter != null) {
            if (feeds != null && !feeds.isEmpty()) {
                for (Feed feed : feeds) {
                    feedAdapter.updateFeed(feed);
                }
            }
        }
    }

    @Override
    public void removeFeeds(List<Feed> feeds) {
        if (feedAdapter != null) {
            if (feeds != null && !feeds.isEmpty()) {
                for (Feed feed : feeds) {
                    feedAdapter.removeFeed(feed);
                }
            }
        }
    }

    @Override
    public void onLoadStarted() {
        if (feedAdapter != null)
            feedAdapter.refresh();
    }

    protected boolean isWritable() {
        // False until a presenter exists. Otherwise presenter.canWriteFlow decides, and the input
        // box, the header and the context menu all follow that answer.
        return presenter != null ? presenter.canWriteFlow() : false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 18) {
            handleContextMenuItem(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Hook for row menu items that handleContextMenuItem does not handle itself, such as 1013 and
     * 1017 to 1022.
     */
    protected void handleFeedMenuItem(MenuItem item, DecoratedFeed feed) {

    }

    private void handleContextMenuItem(MenuItem item) {
        // editingComment is set from the row's feed before the switch. Copy, delete and any
        // unhandled item clear it afterwards. Edit keeps it for startEditingComment, and only when
        // the feed has a comment. Delete and copy also require a comment.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        DecoratedFeed feed = null;
        if (feedAdapter != null)
            feed = feedAdapter.getFeedAt(info.position);

        if (feed != null) {

            editingComment = FeedHelper.getFeedComment(feed.getFeed());
            switch (item.getItemId()) {
                case 1001: {
                    if (editingComment != null) {
                        editingFeed = feed.getFeed();
                        editType = 1;
                        startEditingComment();
                    }
                    break;
                }
                case 1002: {
                    if (editingComment != null && presenter != null) {
                        // delete feed
                        presenter.deleteFeed(feed.getFeed());
                        editingComment = null;
                    }
                    break;
                }
                case 1003: {
                    if (editingComment != null) {
                        final String text = CommentUtils.getPlainText(editingComment);
                        ClipboardHelper.copyToClipboard(getActivity(), text);
                        editingComment = null;
                    }
                    break;
                }
                case 1012:  {
                    if (feed != null) {
                        final DecoratedFeed theFeed = feed;
                        // The controller is looked up by flowBinder's object id, which
                        // showFlow sets to the flow title. If a second-step listener is
                        // registered, the confirm dialog opens only when it completes with true.
                        // Errors are only logged.
                        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(flowBinder.getObjectId(), "ChatController");
                        if (chatController != null && chatController.get2FAActionListener() != null) {
                            ActionListener<ApiCallback<Boolean>> actionListener = chatController.get2FAActionListener();
                            actionListener.onAction(recyclerView, new ApiCallback<Boolean>() {
                                @Override
                                public void onCompleted(Boolean result) {
                                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                                    if (result) {
                                        showDeleteAttachmentDialog(theFeed.getFeed().getFlowReference());
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                                }
                            });
                        } else {
                            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
                            showDeleteAttachmentDialog(theFeed.getFeed().getFlowReference());
                        }
                    }
                    break;
                }
                default: {
                    editingComment = null;
                    handleFeedMenuItem(item, feed);
                    break;
                }
            }
        }
    }


    /**
     * Subclasses may override the delete path.
     */
    protected void deleteAttachment(final ReferenceFileList attachment) {
        presenter.deleteFlowAttachment(attachment);
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if ("delete_flow_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                final Bundle bundle = dialog.getArguments();
                final String objectId = bundle.getString("objectId");
                final String itemId = bundle.getString("itemId");
                final ReferenceFileList attachment = new ReferenceFileList();
                attachment.setObjectId(objectId);
                attachment.setItemId(itemId);
                deleteAttachment(attachment);
            }
        }
    }

    protected void showDeleteAttachmentDialog(ReferenceFileList attachment) {
        // A null attachment shows nothing. The ids ride in the dialog's extras so the positive
        // click can rebuild the attachment later.
        if (attachment != null) {
            final AlertDialogFragment.DialogBuilder dlgFragBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
            final String confirmMessage = BinderAppDelegate.getBrandedString(R.string.Are_you_sure_to_remove_this_attachment);
            dlgFragBuilder.setMessage(confirmMessage);

            dlgFragBuilder.setPositiveButton(R.string.Delete, this);
            dlgFragBuilder.setNegativeButton(R.string.Cancel, this);

            final Bundle bundle = new Bundle();
            bundle.putString("objectId", attachment.getObjectId());
            bundle.putString("itemId", attachment.getItemId());
            dlgFragBuilder.setExtras(bundle);
            super.showDialog(dlgFragBuilder.create(), "delete_flow_attachment_dlg");
        }
    }


    @Override
    public void openUrl(String link) {
        // Null or empty links are ignored.
        if (!TextUtils.isEmpty(link)) {
            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            ActivityUtils.openUrl(getActivity(), url);
        }
    }

    @Override
    public void showEmptyState() {
        if (feedAdapter != null)
            feedAdapter.refresh();
    }

    @Override
    public void hideEmptyState() {
        onDataLoaded();
    }

    @Override
    public void showImportingAlert() {
        // One listener is reused while the alert is up, so dismissImportingAlert can dismiss it.
        // Cancelling clears the listener.
        if (importAlertListener == null) {
            importAlertListener = new MXAlertDialog.AlertListener() {
                @Override
                public void onCancel() {
                    importAlertListener = null;
                }
            };
        }
        MXAlertDialog.showMessageAlert(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), importAlertListener);
    }

    @Override
    public void dismissImportingAlert() {
        if (importAlertListener != null) {
            MXAlertDialog.dismissByListener(importAlertListener);
        }
    }

    @Override
    public void openFile(BinderFile file) {
        if (currentFlow != null && file != null && file.getFirstPage() != null && file.getFirstPage().getPageType() == 0) {
            Board2 binder = new Board2();
            binder.setObjectId(currentFlow.getTitle());
            ActivityNavigator.navigateToPageView(getActivity(), binder, file);
        }
    }

    @Override
    public void setWritable(boolean canWrite) {
        hideProgress();
        updateInputBoxVisibility();
        if (todoViewHolder != null) {
            todoViewHolder.setWritable(canWrite);
        }
        if (!canWrite) {
            resetInput();
        }
    }

    @Override
    public void showBinderDeleted() {
        if (getActivity() == null)  {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_flow_binder_deleted), R.string.OK, new MXAlertDialog.AlertListener(){
            @Override
            public void onCancel() {
                onDataLoaded();
            }
        });
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        if (errorCode == 2050) {
            MXAlertDialog.showMessageAlert(getContext(), getString(R.string.file_not_support), null);
        } else if (errorCode == 2040) {
            MXAlertDialog.showMessageAlert(getContext(), getString(R.string.malware_detected), null);
        }
    }

    protected boolean shouldShowKeyboard() {
        // Defaults to false when the "arg_flow_detail_show_keyboard" key is absent.
        return getArguments().containsKey("arg_flow_detail_show_keyboard") ?
                getArguments().getBoolean("arg_flow_detail_show_keyboard") : false;
    }

    @Override
    public void onCompletedChanged(boolean completed) {
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null)
            presenter.completeTodo(completed);
    }

    @Override
    public void onPriorityClick() {
        Log.i(TAG, "onSetPriority");
        if (presenter != null)
            presenter.flagTodo(!isFlagged());
    }

    @Override
    public void onTitleChanged(String text) {
        Log.i(TAG, "onUpdateTodoName {}", text);
        if (presenter != null)
            presenter.updateTodo(text, extractMentions(text));
    }

    @Override
    public void onDescriptionChanged(String text) {
        Log.i(TAG, "onUpdateTodoDes {}", text);
        if (presenter != null)
            presenter.updateTodoDescription(text);
    }

    @Override
    public void onAssignClick() {
        Bundle args = new Bundle();
        args.putString("binder_id", getBinderId());
        ActivityUtils.startFragmentForResult(getActivity(), this, 100, ActivityNavigator.getActivityClass(8), SelectAssigneeFragment.class.getName(), args);
    }

    @Override
    public void onRemindClick() {
        final CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog();
        final Calendar calendar = Calendar.getInstance();
        final long reminder = getReminderTime();
        if(reminder > 0) {
            calendar.setTimeInMillis(reminder);
            Bundle bundle = new Bundle();
            bundle.putBoolean("showCustomButton", true);
            datePickerDialog.setArguments(bundle);
        }
        datePickerDialog.setCustomClickListener(this);
        datePickerDialog.initialize(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                        final TimePickerDialog timePickerDialog =
                                TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);

                                        if (presenter != null)
                                            presenter.setRemindMe(calendar.getTimeInMillis());
                                    }
                                },
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                false);
                        timePickerDialog.setThemeDark(false);
                        timePickerDialog.setTimeInterval(1, 5);
                        timePickerDialog.show(getActivity().getFragmentManager(), "REMIND_TIME_PICKER_DLG");
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE)
        );
        // Today is the minimum reminder date offered.
        final Calendar minCalendar = Calendar.getInstance();
        minCalendar.setTime(new Date());
        datePickerDialog.setMinDate(minCalendar);
        datePickerDialog.show(getActivity().getFragmentManager(), "REMIND_DATE_PICKER");
    }

    @Override
    public void onChecklistClick() {
        showChecklistEditor(currentFlow);
    }

    @Override
    public void onDueDateClick() {
        showDueDatePicker();
    }

    @Override
    public void onTitleSubmitted(String text) {
        if (presenter != null)
            presenter.createTodo(text, extractMentions(text));
    }

    /**
     * Builds the menu for a long press on position 0.
     */
    protected abstract void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) ;

    /**
     * Position 0 goes to the subclass's createContextMenu. Other rows get items by feed type, all
     * in group 18, and several depend on chatConfig time windows measured from the feed's creation
     * time. Feed types not listed get no items.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo != null) {
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                final int position = info.position;
                if (position == 0) {
                    createContextMenu(menu, v, menuInfo);
                } else {
                    DecoratedFeed feed = null;
                    if (feedAdapter != null)
                        feed = feedAdapter.getFeedAt(position);
                    if (feed != null) {
                        int feedType;
                        // Without chatConfig, editing and deleting comments are allowed for
                        // 1,800,000 ms, which is 30 minutes. File deletion defaults to -1, meaning
                        // no time limit. For example, a comment created 10 minutes ago has an age
                        // of 600,000 ms, which is within the window, so Edit is offered.
                        int modifyExpireTime = 1800000;
                        if (chatConfig != null) {
                            modifyExpireTime = chatConfig.getModifyExpireTime();
                        }

                        int deleteExpireTime = 1800000;
                        if (chatConfig != null) {
                            deleteExpireTime = chatConfig.getDeleteExpireTime();
                        }

                        int fileDeleteExpireTime = -1;
                        if (chatConfig != null) {
                            fileDeleteExpireTime = chatConfig.getFileDeleteExpireTime();
                        }

                        feedType = feed.getFeed().getType();
                        switch (feedType) {
                            case 630:
                            case 632:
                            case 635:
                            case 636:
                            case 637:
                            case 102:
                                Message2 binderComment = FeedHelper.getFeedComment(feed.getFeed());
                                if (!CommentUtils.isEmpty(binderComment)) {
                                    menu.add(18, 1003, 0, getString(R.string.Copy));
                                }
                                // Edit and Delete appear only for hidden feeds while the flow is
                                // writable. Delete also needs the delete-content feature flag.
                                if (feed.isHidden() && isWritable()) {
                                    if (!CommentUtils.isEmpty(FeedHelper.getFeedComment(feed.getFeed())) && (modifyExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= modifyExpireTime)) {
                                        menu.add(18, 1001, 0, getString(R.string.Edit));
                                    }
                                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && (deleteExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                        menu.add(18, 1002, 0, getString(R.string.Delete));
                                    }
                                }
                                break;
                            case 640:
                            case 641:
                            case 642:
                            case 645:
                            case 646:
                            case 647:
                                // Item 1012 is offered only while the flow reference still exists
                                // and the file window allows it. handleContextMenuItem then asks
                                // for confirmation.
                                if (isWritable() && !feed.getFeed().getFlowReference().isDeleted() && (fileDeleteExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= fileDeleteExpireTime)) {
                                    menu.add(18, 1012, 0, getString(R.string.Delete));
                                }
                                break;
                            case 720:
                            case 721:
                            case 722:
                            case 724:
                            case 726:
                                if (isWritable() && !feed.getFeed().getFlowReference().isDeleted() && (fileDeleteExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= fileDeleteExpireTime)) {
                                    menu.add(18, 1012, 0, getString(R.string.Delete));
                                }
                                break;

                            case 606:
                            {
                                if (isWritable() && !feed.getFeed().getTodoReference().isDeleted()
                                        && (fileDeleteExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= fileDeleteExpireTime)) {
                                    // This Delete uses item 1013, which reaches the subclass
                                    // through handleFeedMenuItem.
                                    menu.add(18, 1013, 0, getString(R.string.Delete));
                                }
                                break;
                            }
                            case 260: {
                                // System feeds get no items. The Copy, Edit and Delete ids here,
                                // 1017 to 1022, are all left to handleFeedMenuItem.
                                if (!feed.isSystemFeed()) {
                                    if (!CommentUtils.isEmpty(FeedHelper.getFeedComment(feed.getFeed()))) {
                                        menu.add(18, 1017, 0, getString(R.string.Copy));
                                    }
                                    if (feed.isHidden() && isWritable()) {
                                        if (!CommentUtils.isEmpty(FeedHelper.getFeedComment(feed.getFeed())) && (modifyExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= modifyExpireTime)) {
                                            menu.add(18, 1018, 0, getString(R.string.Edit));
                                        }
                                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && (deleteExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                            menu.add(18, 1019, 0, getString(R.string.Delete));
                                        }
                                    }
                                }
                                break;
                            }
                            case 605: {
                                if (!feed.isSystemFeed()) {
                                    if (!CommentUtils.isEmpty(FeedHelper.getFeedComment(feed.getFeed()))) {
                                        menu.add(18, 1020, 0, getString(R.string.Copy));
                                    }
                                    if (feed.isHidden() && isWritable()) {
                                        if (!CommentUtils.isEmpty(FeedHelper.getFeedComment(feed.getFeed())) && (modifyExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= modifyExpireTime)) {
                                            menu.add(18, 1021, 0, getString(R.string.Edit));
                                        }
                                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_delete_binder_content) && (deleteExpireTime == -1 || System.currentTimeMillis() - feed.getFeed().getCreatedTime() <= deleteExpireTime)) {
                                            menu.add(18, 1022, 0, getString(R.string.Delete));
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onBinderNameClick(View view) {
        final UserBinderVO value = new UserBinderVO();
        value.fromEntity(flowBinder.getUserBoard());
        final BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.fromEntity(currentFlow);
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowVO));
        ActivityNavigator.navigateToBinderWithVO(getActivity(), value, bundle);
    }


    /**
     * These getters require currentFlow to be set by showFlow.
     */
    protected long getReminderTime() {
        return currentFlow.getMyReminderTime();
    }
    protected boolean isFlagged() {
        return currentFlow.isMarked();
    }
    protected String getBinderId() {
        // Returns an empty id until showFlow has set flowBinder.
        return flowBinder != null ? flowBinder.getUserBoard().getBoardId() : "";
    }
    public void onTodoSwitched(boolean checked) {
        if (!checked) {
            deleteTodoIfFlow();
        }else {
            if (currentFlow != null && !currentFlow.isFlowTodo()) {
                if (currentFlow != null && !TextUtils.isEmpty(currentFlow.getName())) {
                    onTitleSubmitted(currentFlow.getName());
                }
                todoViewHolder.titleView.requestFocus();
                todoViewHolder.titleView.setSelection(todoViewHolder.titleView.getText().length());
                KeyboardUtils.showKeyboard(getActivity(), todoViewHolder.titleView);
            }
        }

        if (todoViewHolder.todoLayout != null){
            todoViewHolder.todoLayout.setVisibility(checked ? View.VISIBLE: View.GONE);
        }
    }

    public void deleteTodoIfFlow() {
        // currentFlow must be set by showFlow before this runs.
        if (presenter != null && currentFlow.isFlowTodo())
            presenter.deleteTodo();
    }

    protected abstract V createDetailsHolder();
    protected abstract T createPresenter();


    @Override
    public void onAttachmentClick() {
        final AttachmentsFragment fragment = new AttachmentsFragment();
        fragment.setTargetFragment(this, 256);
        final Bundle args = new Bundle();
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.fromEntity(currentFlow);
        args.putParcelable("arg_base_object", Parcels.wrap(binderFlowVO));
        ActivityUtils.addFragment(getActivity(), fragment, args, true, AttachmentsFragment.TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void scrollToBottom() {
        if (inputBoxHelper != null) {
            inputBoxHelper.setAudioEnabled(isAudioInputEnabled());
        }
        hideTodoSwitch();
    }
}
