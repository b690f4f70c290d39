package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatingManager;
import com.belrazo.binder.ui.page.ContactDetailsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ContactVCardHelper;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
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
import java.net.MalformedURLException;
import java.net.URL;

import org.parceler.Parcels;

/**
 * Fragment that shows a chat feed list with a message composer and handles feed-row actions from
 * the adapter. Most handlers check that the presenter is non-null, so actions arriving while it is
 * absent are dropped.
 */
public class ChatFragment extends BaseFragment3<ChatPresenter> implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, FeedAdapter2.OnFeedActionListener, FeedListView, FlowController.FlowListener,
        EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {

    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE,
    }

    private ConversationDelegate conversationDelegate;

    private FeedAdapter feedAdapter;

    private FlowController flowController;

    private String pendingText = null;

    private Handler uiHandler;

    private LinearLayout inputBarLayout;
    private LinearLayout actionBar;
    private LinearLayout attachmentPanel;

    private TextView statusText;

    private View toolbarView;

    private TextView placeholderText;
    private ImageView avatarView;

    private TextView counterText;

    private CheckableImageButton checkButton;

    private EmojiconAutoMentionedTextView messageInput;
    private BrandingImageButton attachButton;
    private ImageButton moreButton;
    private View divider;
    private Button actionButton;

    private boolean isEditing = false;
    private boolean dragging;
    private boolean recording;
    private boolean expanded = false;
    private int currentPadding = 0;

    private TextView emptyView;

    private View loadingView;

    private ChatControllerImpl chatController;

    private AlertDialogFragment callback;

    private ChatConfig chatConfig;

    private void insertMention(BinderFeed item) {
        if (messageInput == null)
            return;

        if (item == null || TextUtils.isEmpty(FeedHelper.getFeedTitle(item)))
            return;

        // clear quoted item
        clearQuotedFeed();

        messageInput.setText(String.format("@%s ", FeedHelper.getFeedTitle(item).trim()));

        final Editable chars = messageInput.getText();
        if (!TextUtils.isEmpty(chars)) {
            // Moves the caret to the end so typing continues after the trailing space.
            Selection.setSelection(chars, chars.length());
        }
        // Focus and keyboard are deferred 200 ms on the view's queue, so they run on the UI thread
        // after the current event has finished.
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                ActivityUtils.toggleSoftInput(messageInput.getContext(), messageInput);
            }
        }, 200);
    }

    /**
     * Flips the feed's current flag state. The item is dereferenced, so it must be non-null
     * whenever a presenter exists.
     */
    private void toggleFeedFlag(BinderFeed item) {
        if (presenter != null) {
            presenter.setFlag(item, !item.isFlagged());
        }
    }

    /**
     * Feed types listed here go through the 2FA check before their context menu opens. Every other
     * type opens it directly.
     */
    private boolean isDeletableFeed(DecoratedFeed df) {
        int messageType = df.getFeedType();
        return messageType == 200 || messageType == 201 || messageType == 640 || messageType == 720
                || messageType == 642 || messageType == 722 || messageType == 641 || messageType == 721
                || messageType == 647 || messageType == 645 || messageType == 646 || messageType == 726
                || messageType == 606 || messageType == 724;
    }

    /**
     * Opens the activity context menu for the anchor view. If the feed's board has a registered
     * ChatController with a 2FA listener and the feed type is in isDeletableFeed, that listener
     * must approve first. A null feed opens the menu directly. This local controller is looked up
     * per board id and shadows the field of the same name.
     */
    private void showContextMenu(DecoratedFeed df, View anchor) {
        Log.i("chat_fragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", df,
                anchor);
        if (df == null) {
            getActivity().openContextMenu(anchor);
            return;
        }
        String boardId = df.getFeed().getBoardId();
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager
                .getInstance().getObject(boardId, "ChatController");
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
                // The menu opens only on a true result. A false result or an error leaves it
                // closed, and the error is only logged.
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
     * Dispatches one feed-row action. Any case that ends with break falls through to the
     * soft-input toggle at the bottom, and so does an unmatched action type. Cases that return
     * instead skip that toggle: JOIN_MEET in several branches and SIGN on a deleted file.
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
                // For both email-resource actions, extraData must be an Integer document index.
                // Any other type throws ClassCastException here.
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
                sendAnnotation(extraData);
                break;
            }
            case TODO_ACTIVITIES: {
                sendTodo(extraData);
                break;
            }
            case NOTE: {
                startRecording2(feed.getFeed());
                break;
            }
            case ALL_PINNED_ITEMS:
                showAllPinnedItems();
                break;
            case CONTAINER_LONG:
            case TODO_LONG:
                showContextMenu(feed, actionBtn);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (conversationDelegate != null) {
                    // The binder comes from the fragment arguments under "UserBinderVO" and is
                    // unwrapped with Parceler, so that argument must be present.
                    UserBinderVO binder = (UserBinderVO) Parcels
                            .unwrap(getArguments().getParcelable("UserBinderVO"));
                    conversationDelegate.addMembers(binder.toEntity().getBinder());
                }
                break;
            case BEGINNING_ADD_SERVICE:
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
                    presenter.emailToBinder();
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
            // Order matters here. A host join listener wins first, then the client-id literal
            // stops everything, then a null meet breaks. After that, the current meet is brought
            // to full screen, a call-flagged meet joins audio, and any other meet opens the join
            // screen.
            case JOIN_MEET: {
                if (feed == null) {
                    Log.e("chat_fragment", "JOIN_MEET, feed is null");
                    break;
                }

                BinderFeed item = feed.getFeed();
                if (item == null) {
                    Log.e("chat_fragment", "JOIN_MEET, originalFeed is null");
                    break;
                }
                Board meet = item.getMeet();
                // A registered join-meet listener takes over completely. The built-in join flow
                // and the final keyboard toggle are skipped. The meet is wrapped before the null
                // check below, so the listener may receive a wrapper around a null board.
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(meet));
                    return;
                }

                String clientId = BinderAppDelegate.getInstance().getBizServerFactory()
                        .getProvider().getClientId();
                // When the provider's client id equals this literal, no join happens and the
                // keyboard toggle is skipped.
                if ("Belrazo SDK".equals(clientId)) {
                    return;
                }

                if (meet == null) {
                    break;
                }

                // If this meet is already the active session, it is shown full screen instead of
                // being joined a second time.
                if (MeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                    MeetFloatingManager.getInstance().switchToFullScreen2();
                } else if (meet.hasCallFlag()) {

                    // Audio calls are refused while a system phone call is active or another meet
                    // is running. The user gets an alert and the method returns without the
                    // keyboard toggle.
                    if (KeyboardUtils.isInSystemCall(BinderAppDelegate.getContext())) {
                        Log.w("chat_fragment", "startOrJoinCall: in system phone call, cannot start/join call");
                        MXAlertDialog.showAlert(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getBrandedString(R.string.Unable_to_access_microphone), null);
                        return;
                    }

                    if (MeetManager.isMeetInProgress()) {
                        MXAlertDialog.showAlert(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getBrandedString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress), null);
                        return;
                    }

                    // Progress is shown before the asynchronous join, and both callbacks hide it,
                    // so success and failure each clear the spinner.
                    showProgress();

                    final Meet m = new MeetImpl(meet);
                    MeetManager.getInstance().joinAudioCall(m,
                            new ApiCallback<CallSession>() {
                                @Override
                                public void onCompleted(CallSession callSession) {
                                    Log.i("chat_fragment", "joinAudioCall: completed");
                                    hideProgress();
                                    CallSessionManager.getInstance().setCallSession(callSession);
                                    Bundle extras = new Bundle();
                                    // The peer passed to the live-meet screen under
                                    // "call_peer_user" comes from the meet's inner binder member.
                                    User peer = new UserImpl(meet.getInnerBinderKind());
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
                    Bundle b = new Bundle();
                    // The meeting id is prefilled from the session key and locked against editing
                    // on the join screen.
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
            // The button's tag slots carry type (key 1), value (key 2), reply message (key 3) and
            // button text (key 4). All of them must be Strings or the casts throw. Only the two
            // bot types reach the presenter.
            case MXBUTTON: {
                if (feed != null) {
                    Log.e("chat_fragment", "MxButton:" + actionBtn.getTag(R.id.tag_key_1) + " -- " + actionBtn.getTag(R.id.tag_key_2));
                    String type = (String) (actionBtn.getTag(R.id.tag_key_1));
                    String value = (String) (actionBtn.getTag(R.id.tag_key_2));
                    String reply_message = (String) (actionBtn.getTag(R.id.tag_key_3));
                    String button_text = (String) (actionBtn.getTag(R.id.tag_key_4));
                    if ("bot_account_link".equals(type)) {
                        if (presenter != null) {
                            presenter.linkBotAccount(feed.getFeed());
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
            // A deleted signature file returns without opening anything and without the keyboard
            // toggle. The signature file must be non-null.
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
                    vo.setBinderFile(file);
                    args.putParcelable("BinderFileVO", Parcels.wrap(vo));
                    ActivityUtils.startFragment(getContext(), MXStackActivity.class, ContactDetailsFragment.class.getName(), args);
                }
                break;
            }
            case SAVE_CONTACT: {
                // The vCard to share is read from tag slot key 2 of the tapped button.
                VCard vCard = (VCard) actionBtn.getTag(R.id.tag_key_2);
                ContactVCardHelper.shareVCard(getActivity(), vCard);
                break;
            }
            // A host missed-call listener receives the caller as a User. Otherwise a call-back
            // confirmation is shown, unless the client id matches the literal.
            case INITIATE_AUDIO_CALL:
                Member actor = feed.getFeed().getMeet().getInnerBinderKind();
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    chatController.getOnMissedCallClickedListener().onAction(actionBtn, new UserImpl(actor));

                } else {

                    String clientId = BinderAppDelegate.getInstance()
                            .getBizServerFactory().getProvider().getClientId();
                    if (!"Belrazo SDK".equals(clientId)) {
                        showCallBackDialog(actor);
                    }

                }
                break;
        }

        // Runs after every case that breaks rather than returns.
        ActivityUtils.toggleSoftInput((Context) getActivity(), messageInput);
    }

    /**
     * Like the other delete dialogs, this registers the fragment as the button listener and stores
     * objectId and itemId in the extras, so the click handler can find the item. The tag says
     * which dialog was answered. A null item shows nothing.
     */
    private void showDeleteTodoDialog(BinderFeed item, String dlgTag) {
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

    /**
     * Uses the same tag as the delete-message dialog, so the tag alone does not tell these two
     * apart.
     */
    private void showDeleteItemDialog(BinderFeed item) {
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
            super.showDialog(builder.create(), "delete_chat_message_dlg");
        }
    }

    private void showDeleteMessageDialog(BinderFeed item) {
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

    private void showDeleteReplyDialog(BinderFeed item) {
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

    private void showDeleteFileDialog(BinderFeed item, String dlgTag) {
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

    private void showDeleteSignFileDialog(BinderFeed item) {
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

    /**
     * The created dialog is also kept in the callback field before it is shown.
     */
    private void showCancelUploadDialog(BinderFeed item) {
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
            // The extras here hold the callee member's ids, not a feed item's ids.
            args.putString("objectId", callee.getObjectId());
            args.putString("itemId", callee.getItemId());
            builder.setExtras(args);
            builder.setPositiveButton(R.string.Call, this);
            builder.setNegativeButton(R.string.Cancel, this);
            super.showDialog(builder.create(), "dial_missed_call_dlg");
        }
    }

    /**
     * The flow controller is created lazily on first playback. If initialisation leaves it null,
     * playback is skipped silently.
     */
    private void showFlowFeed(DecoratedFeed feed) {
        if (flowController == null) {
            initFlowHelper();
        }
        if (flowController != null) {
            flowController.playFeed(feed);
        }
    }

    /**
     * Auto-plays the next feed only when it has the same actor as this one. Otherwise the chain
     * ends and keep-screen-on is released, unless a recording still needs it. A null feed always
     * ends the chain, and feedAdapter must be non-null.
     */
    private void showNextFeed(DecoratedFeed feed) {
        DecoratedFeed nextItem = feedAdapter.getNextFeed(feed);
        if (nextItem != null && feed != null) {
            BinderFeed originalNextFeed = nextItem.getFeed();
            BinderFeed feedEntity = feed.getFeed();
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

            if (chatController != null && chatController.getMemberAvatarLongClickedActionListener() != null) {
                Member actor = feed.getFeed().getActor2();
                chatController.getMemberAvatarLongClickedActionListener().onAction(v, new UserImpl(actor));
                return;
            }

            boolean isTodoFeed = feed.isTodoFeed();
            if (!isTodoFeed) {
                insertMention(feed.getFeed());
            }

            inputBarLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the action button's space, so the bar does not
            // shift when the more button switches to the record icon.
            if (!isDefaultInputLayout() && isVoiceMessageEnabled()) {
                divider.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.INVISIBLE);
                moreButton.setImageResource(R.drawable.chat_action_record);
            }
        }
    }

}
