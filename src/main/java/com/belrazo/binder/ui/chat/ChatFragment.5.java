package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;
import java.util.List;

public class ChatFragment extends BaseFragment3<FeedView>
        implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, FeedAdapter2.OnFeedActionListener, FeedListView,
        FlowController.FlowListener,
        EmojiKeyboard.EmojiListener, ComposerKeyboard.ComposerListener {
    private LinearLayout inputBarLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private TextView counterText;
    private BrandingImageButton attachButton;
    private ImageButton moreButton;
    private CheckableImageButton checkButton;
    private Button actionButton;
    private View bottomBar;
    private LinearLayout attachmentPanel;
    private LinearLayout addFilePanel;
    private FlowController flowController;
    private LinearLayout inputContainer;
    private AddFileFragment buttonsFragment;
    private View editChatLayout;
    private DecoratedFeed selectedFeed;
    private LinearLayout actionBar;
    private TextView dateText;
    private View divider;
    private FlexibleRichTextView bottomRichTextView;
    private FlexibleRichTextView pendingInvitesText;
    private FlexibleRichTextView pendingDocumentsText;
    private TextView emptyView3;
    private View emptyView;
    private View emptyView2;
    private View loadingView;
    private TextView placeholderText;

    private int chatOption = 2;

    private ParticipantAdapter feedAdapter2;

    private long lastTypingTime = 0;

    private Feed editingFeed = null;

    private String pendingText = null;

    private boolean recording;

    private RelativeLayout recordLayout;

    private float recordStartX = 0;
    private float recordLayoutStartX = 0;
    private float touchDownX;
    private int[] anchorLocation = new int[2];
    private ImageView avatarView;

    private boolean hasPendingScroll;
    private boolean isAnnotating = false;

    private boolean expanded = false;

    private boolean isEditPage = false;

    private AlphaAnimation blinkAnimation;

    private ChatConfig chatConfig;

    private ChatControllerImpl chatController;

    private AlertDialogFragment callback;

    private View toolbarView;

    private enum PageType {
        NORMAL_PAGE,//正常页面
        COMMENT_PAGE,//回复消息页面
        ANNOTATE_PAGE,//标注状态页面
        RECORDING_PAGE,//录音页面
        EDIT_PAGE//编辑消息页面
    }

    private void initVoiceButton(View view, boolean sendFile) {
        moreButton = (ImageButton) view.findViewById(R.id.iv_voice);
        // Hidden when voice messages are off, but its listeners are still set up below.
        if (!isVoiceMessageEnabled()) {
            moreButton.setVisibility(View.GONE);
        }
        // In a non-default layout the button only switches between text and record mode. Gestures
        // are used in the default layout only.
        if (!isDefaultInputLayout()) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTextInputMode(!isEditPage);
                }
            });
        } else {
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
                                if (startX == 0) {
                                    startX = lastX;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Only a hands-free recording (started by double tap) can be
                                // cancelled from this label. It slides only the record layout, not
                                // the voice button.
                                if (recording && isAnnotating) {
                                    float offset = lastX - event.getRawX();
                                    slideRecordLayout(offset);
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

                    // Hold-to-record. hasPendingScroll makes MOVE drag the button and makes UP
                    // post message 4 after 300 ms. expanded is cleared before
                    // setTextInputMode(true), so the 3000 ms message 3 is not posted. It is
                    // ignored while a double-tap recording is running.
                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (!isAnnotating && checkRecordPermission()) {
                            recordingHandler.removeMessages(3);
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
                        if (checkRecordPermission()) {
                            if (recording) {
                                stopRecording();
                                hasPendingScroll = false;
                                isAnnotating = false;
                                expanded = false;
                                setTextInputMode(false);
                            } else {
                                recordingHandler.removeMessages(3);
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
                moreButton.setOnTouchListener(new View.OnTouchListener() {
                    float startX = 0.0F;
                    float lastX = 0.0F;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // recordStartX and recordLayoutStartX hold the home positions that
                        // resetVoiceButton returns to. They are read lazily on the first touch,
                        // and 0 means "not captured yet", so a real position of exactly 0 is read
                        // again on every touch.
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
                                    // startX is only set while it is 0. That way the cancel
                                    // distance is measured from the press that began the gesture,
                                    // not from later ACTION_DOWNs. It is put back to 0 whenever
                                    // the button is reset.
                                    if (startX == 0) {
                                        startX = lastX;
                                    }
                                    if (presenter != null) {
                                        presenter.setVoiceButtonPressed(true);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                if (hasPendingScroll) {
                                    recordingHandler.sendEmptyMessageDelayed(4, 300);
                                    if (startX != 0) {
                                        startX = 0;
                                        resetVoiceButton();
                                    }
                                }
                                // The pressed state is cleared only when no recording is running,
                                // so it stays set for a recording that continues after the finger
                                // lifts.
                                if (!recording && presenter != null) {
                                    presenter.setVoiceButtonPressed(false);
                                }
                                avatarView.setVisibility(View.GONE);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (recording && hasPendingScroll) {
                                    // lastX minus rawX is positive when the finger moves left.
                                    // animateVoiceButton subtracts it from x, so the button
                                    // follows the finger.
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
                        // The detector is fed after the drag handling, and true is always returned
                        // so that MOVE and UP events keep arriving. Long press and double tap are
                        // detected from this same stream.
                        singleGestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
            } else {
                Log.d("chat_fragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
            }
            // Created after the listeners are set, but they only touch it when events fire. Adding
            // it to the window's decor view lets it float above the chat layout while the button
            // is dragged. It stays hidden until a long press or drag.
            avatarView = new ImageView(getContext());
            avatarView.setImageResource(R.drawable.chat_action_record);
            avatarView.setScaleType(ImageView.ScaleType.CENTER);
            Drawable bgDrawable = getResources().getDrawable(R.drawable.blue_circle_bg);
            bgDrawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
            avatarView.setBackgroundDrawable(bgDrawable);
            avatarView.setColorFilter(BrandingManager.getInstance().getBrandingFgColorFilter());
            ((ViewGroup) (getActivity().getWindow().getDecorView())).
                    addView(avatarView, ActivityUtils.dpToPx(getActivity(), 88.0F), ActivityUtils.dpToPx(getActivity(), 88.0F));
            avatarView.setVisibility(View.GONE);
        }
    }

    private void updateRecordIndicatorPosition() {
        // Centers the 88 dp indicator on the voice button in window coordinates. It lives in the
        // decor view, so translation is measured from the window origin. Example: a 96 px button
        // at (900, 1700) has its center at (948, 1748). A 264 px indicator then gets translation
        // (816, 1616).
        moreButton.getLocationInWindow(anchorLocation);
        int x = anchorLocation[0] + moreButton.getWidth() / 2;
        int y = anchorLocation[1] + moreButton.getHeight() / 2;
        float screenX = x - avatarView.getWidth() / 2f;
        float screenY = y - avatarView.getHeight() / 2f;
        avatarView.setTranslationX(screenX);
        avatarView.setTranslationY(screenY);
    }

    private void resetVoiceButton() {
        // These offsets are the distance from the home positions. Subtracting them in
        // animateVoiceButton puts both views back where the gesture started.
        float offsetX = moreButton.getX() - recordStartX;
        float layoutOffsetX = recordLayout.getX() - recordLayoutStartX;
        animateVoiceButton(offsetX, layoutOffsetX);
        // Scale 1 to 1 only keeps the button at its normal size.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(moreButton, "scaleX", 1f, 1f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(moreButton, "scaleY", 1f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1, animator2);
        animatorSet.setDuration(500);
        animatorSet.start();
        updateRecordIndicatorPosition();
        avatarView.setVisibility(View.GONE);
    }

    private void dragVoiceButton(float offsetX) {
        animateVoiceButton(offsetX, offsetX);
        updateRecordIndicatorPosition();
        avatarView.setVisibility(View.VISIBLE);
    }

    private void slideRecordLayout(float offsetX) {
        float newOffsetX = recordLayout.getX() - offsetX;
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(recordLayout, "x", recordLayout.getX(), newOffsetX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator3);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void animateVoiceButton(float offsetX, float offsetLayout) {
        // The button's x is clamped to [0, screenWidth - buttonWidth], e.g. 0..936 for a 144 px
        // button on a 1080 px screen. The record layout is moved by its own offset without
        // clamping.
        float newOffsetX = moreButton.getX() - offsetX;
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
        // A duration of 0 applies the new positions at once, so the views track the finger without
        // lag.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private boolean isAddFileAllowed() {
        // A missing chat config allows adding files, but the presenter must still permit it.
        boolean addFileAllowed = (chatConfig == null || chatConfig.isAddFileEnabled());
        return presenter != null && presenter.canAddFile() && addFileAllowed;
    }

    private boolean isVoiceMessageEnabled() {
        // A missing chat config leaves voice messages on.
        return (chatConfig == null || chatConfig.isVoiceMessageEnabled());
    }

    private void initAddFileButton(View view, boolean sendFile) {
        attachButton = (BrandingImageButton) view.findViewById(R.id.iv_addbutton);
        // Starts disabled; setEnabled turns it on.
        attachButton.setEnabled(false);
        attachButton.setSelected(sendFile);
        attachButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.GONE);
        // The tip is shown while the preference is still true. Dismissing the bubble writes false,
        // so it does not appear again.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_tips_view) && isAddFileAllowed() && (boolean) SharedPrefsUtils.get(BinderAppDelegate.getContext(), "sharing_content_tips", true)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTipsBubble(attachButton);
                }
            }, 100);
        }
        View.OnClickListener addFileClickListener;
        if (presenter.useExternalAddFiles()) {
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
                    // The 2FA listener is asked only when opening the panel (button not yet
                    // selected). Closing always toggles straight away. On a false result or an
                    // error the selection stays as it was.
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
            // Brings the add-file panel in line with the initial selection passed in as sendFile.
            refreshFeeds();
        }
        attachButton.setOnClickListener(addFileClickListener);
    }

    /**
     * isClicked true shows record mode and false shows text input. isEditPage mirrors the mode
     * shown. Nothing changes while moreButton is null.
     */
    private void setTextInputMode(boolean isClicked) {
        Log.d("chat_fragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (moreButton != null) {
            isEditPage = isClicked;
            if (!isClicked) {
                if (isDefaultInputLayout()) {
                    inputBarLayout.setVisibility(View.VISIBLE);
                    recordingHandler.removeMessages(3);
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
                    if (expanded) {
                        // Message 3 is only scheduled after a single tap (expanded true). Going
                        // back to text input removes it.
                        recordingHandler.sendEmptyMessageDelayed(3, 3000);
                    }
                } else {
                    divider.setVisibility(View.INVISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    moreButton.setImageResource(R.drawable.keyboard_emoji);
                }
                if (attachmentPanel != null && checkButton != null && checkButton.isChecked()) {
                    // performClick rather than setChecked, so the emoji panel is closed by the
                    // button's own click handling.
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

    private boolean isFeedFileNotExpired(Feed originalFeed, int expiringTime) {
        boolean fileNotExpired = true;
        // -1 means the file never expires. Otherwise the feed's age in milliseconds, measured
        // against currentTimeMillis, must not exceed expiringTime. Example: with 86,400,000 and a
        // feed two days old, the result is false.
        if (!(expiringTime == -1 || System.currentTimeMillis() - originalFeed.getTimestamp() <= expiringTime)) {
            fileNotExpired = false;
        }
        return fileNotExpired;
    }

    private void refreshFeeds() {
        if (addFilePanel != null && attachButton != null) {
            ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
            // The add-file panel and the emoji panel are mutually exclusive: opening this one
            // unchecks and hides the emoji panel. Closing it resets the buttons fragment.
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
                    buttonsFragment.reset();
            }
        }
    }

    private void showShareTipsBubble(View v) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View popView = inflater.inflate(R.layout.bubble_share_content, null);
            FteBubble bubble = (FteBubble) popView.findViewById(R.id.bubble_layout);
            com.cpiz.android.bubbleview.a_2 bubbleView = new com.cpiz.android.bubbleview.a_2(popView, bubble);
            bubbleView.a(true);
            bubbleView.b(true);
            bubbleView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    SharedPrefsUtils.put(BinderAppDelegate.getContext(), "sharing_content_tips", false);
                }
            });

            com.cpiz.android.bubbleview.c_2 bubbleDesc = new com.cpiz.android.bubbleview.c_2(2, 1);
            bubbleView.a(v, bubbleDesc, -ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 15.0F), -ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 30.0F));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmojiPanel() {
        if (attachmentPanel != null && checkButton != null) {
            if (checkButton.isChecked()) {
                ActivityUtils.hideSoftKeyboard(messageInput.getContext(), messageInput);
                messageInput.requestFocus();
                attachmentPanel.setVisibility(View.VISIBLE);
                // Mirror of refreshFeeds: opening emoji deselects the attach button and hides the
                // add-file panel.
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
            attachButton.setEnabled(true);
            attachButton.setSelected(false);
        }
        // Only a panel that is already showing is changed. Disabling hides it, and enabling never
        // opens it by itself.
        if (addFilePanel != null && addFilePanel.getVisibility() == View.VISIBLE) {
            addFilePanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (!enabled) {
            // A quoted feed is cleared whenever input is disabled.
            clearQuotedFeed();
        }
    }

    @Override
    public void showHeaders(List<Member> headers) {
        BinderMemberUtils.setMembers(feedAdapter2, headers);
    }

    @Override
    public void showMarkers(List<Bot> markers) {
        BinderMemberUtils.setBots(feedAdapter2, markers);
    }

    private void sendMessage(boolean isEditing) {
        if (messageInput != null) {
            String messageText = messageInput.getText().toString();
            // Empty input sends nothing and leaves chatOption, the hint and lastTypingTime
            // untouched.
            if (!TextUtils.isEmpty(messageText)) {
                if (chatController != null && chatController.getChatMessageFilter() != null) {
                    // The filter runs first, so mentions are looked up in the text that is
                    // actually sent.
                    messageText = chatController.getChatMessageFilter().filter(messageText);
                }
                if (presenter != null) {
                    if (isEditing) {
                        // editingFeed must be set whenever isEditing is true. Types 630, 632, 635,
                        // 636 and 637 go through editCommentFeed, 260 through editNoteFeed, 605
                        // through editDiscussionFeed, and every other type through editFeed.
                        int code = editingFeed.getType();
                        if (code == 630
                                || code == 632
                                || code == 635
                                || code == 636
                                || code == 637) {
                            presenter.editCommentFeed(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        } else if (code == 260) {
                            presenter.editNoteFeed(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        } else if (code == 605) {
                            presenter.editDiscussionFeed(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        } else {
                            presenter.editFeed(editingFeed, messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                        }
                    } else {
                        switch (chatOption) {
                            case 0:
                                presenter.sendText(messageText, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                                break;
                            case 1:
                            case 2:
                                // For options 1 and 2, input that is a URL once trimmed is shared
                                // as a link, without mentions. Any other text is sent as a message
                                // with mentions. Option 0 always sends plain text.
                                if (UrlUtils.isUrl(messageText.trim())) {
                                    // URL sharing
                                    presenter.shareUrl(messageText.trim(), (Folder2) null, (String) null);
                                } else {
                                    presenter.sendMessage(messageText, null, 0L, null, BinderMemberUtils.findMentions(messageText, feedAdapter2.getItems()));
                                }
                                break;
                            default:
                                break;
                        }
                        // Only new messages call setInputOff, never edits.
                        setInputOff(false);
                    }
                }
                if (messageInput != null) {
                    messageInput.setText("");
                }
                // Input goes back to option 2 after every send.
                chatOption = 2;
                updateInputHint();

                lastTypingTime = 0;
            }
        }
    }

    private void stopRecording() {
        Log.d("chat_fragment", "stopRecording");
        // stop(false) keeps the recording, which is then uploaded. Gesture flags are left for the
        // caller to reset.
        RecordManager.getInstance().stop(false);
        // The keyboard lock is released only when the flow controller is not active.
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
        // stop(true) drops the recording. This path also clears the selected feed and every
        // gesture flag, then returns to text input.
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
}
