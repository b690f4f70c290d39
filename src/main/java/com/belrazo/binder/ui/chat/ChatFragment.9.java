package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.DownloadDialog;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.parceler.Parcels;

/**
 * Chat screen for one binder. The presenter can be absent, so every call into it is guarded and
 * becomes a no-op without one.
 */
public class ChatFragment extends BaseFragment3<FeedView> implements View
        .OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, FeedAdapter2
        .OnFeedActionListener, FeedListView, FlowController.FlowListener, EmojiKeyboard
        .EmojiListener, ComposerKeyboard.ComposerListener {

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE;
    }

    private FeedAdapter feedAdapter;
    private Feed editingFeed = null;
    private FlexibleRichTextView pendingDocumentsText;
    private FlexibleRichTextView bottomRichTextView;
    private FlexibleRichTextView pendingInvitesText;

    private View emptyView;
    private View emptyView2;
    private View loadingView;
    private ImageView recordDot;
    private TextView counterText;
    private AlphaAnimation blinkAnimation;
    private TextView statusText;
    private TextView dateText;
    private TextView titleText;
    private TextView hintText;
    private EmojiconAutoMentionedTextView messageInput;
    private ListView feedListView;
    private LinearLayout inputBarLayout;
    private View editChatLayout;
    private LinearLayout attachmentPanel;
    private LinearLayout headerLayout;

    private BrandingImageButton attachButton;
    private BrandingImageButton cameraButton;

    private SwipeRefreshLayout refreshLayout;
    private ImageButton moreButton;

    private boolean hasMore;
    private String pendingText = null;
    /**
     * Shared by all instances because it is static.
     */
    private static int pageSize = 20;

    private ConversationDelegate conversationDelegate;

    private RelativeLayout contentContainer;
    private RelativeLayout recordLayout;
    private CheckableImageButton checkButton;
    private LinearLayout toolbarLayout;
    private LinearLayout bottomContainer;

    private ChatControllerImpl chatController;
    private ParticipantAdapter feedAdapter2;
    private View bottomBar;
    private View toolbarView;
    private BinderFile binder = null;
    private int[] anchorLocation = new int[2];
    private int currentPadding = 0;
    private boolean expanded = false;
    private ChatConfig chatConfig;
    private EntityBase binderVo2 = null;

    /**
     * The recording panel is shown before the presenter is asked to start, so it appears even when
     * there is no presenter. A null record path is only logged, and that path is still passed on.
     */
    private void prepareRecording() {
        Log.d("chat_fragment", "preStartRecording");
        RecordManager.getInstance().prepareRecord();

        String path = RecordManager.getInstance().getRecordAbsPath();
        if (path == null) {
            Log.e("chat_fragment", "getRecordAbsPath() returns null");
        }
        setRecordingVisible(true);
        if (presenter != null) {
            presenter.startRecording(path);
        }
    }

    @Override
    public void downloadFile(String downloadUrl, String subPath) {
        // With the flag on, the presenter downloads into the public Downloads directory plus
        // subPath and reports progress in its own dialog. With the flag off, the system download
        // route handles the URL. In the flag branch nothing happens without a presenter.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download)) {
            if (presenter != null) {
                DownloadDialog mxDownloadDialog = new DownloadDialog(getActivity(),
                        new DownloadDialog.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        if (ChatFragment.this.presenter != null) {
                            ChatFragment.this.presenter.cancelDownload();
                        }
                    }
                });
                presenter.download(downloadUrl,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                        subPath, mxDownloadDialog);
                // The dialog cannot be dismissed by back or an outside tap. Its cancel listener,
                // which cancels the presenter download, is the way out.
                mxDownloadDialog.setCancelable(false);
            }
        } else {
            DownloadUtils.download(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
        }
    }

    @Override
    public void onError(int errorCode, String message) {

    }

    /**
     * A null entity is ignored. Only Feed, Flow and BinderTodo resolve to a position. The list
     * scrolls only when the entity's binder id equals the shown binder's id.
     */
    @Override
    public void scrollToFeed(EntityBase entityBase) {
        if (entityBase != null) {
            int position = 0;
            String binderId = "";
            if (entityBase instanceof Feed) {
                binderId = ((Feed) entityBase).getBinderId();
                position = feedAdapter.getPositionBySequence(((Feed) entityBase).getSequence());
            } else if (entityBase instanceof Flow) {
                binderId = ((Flow) entityBase).getBinderId();
                position = feedAdapter.getPosition((Flow) entityBase);
            } else if (entityBase instanceof BinderTodo) {
                binderId = ((BinderTodo) entityBase).getBinderId();
                position = feedAdapter.getPosition((BinderTodo) entityBase);
            }
            if (!binderId.equals(getBinder().getId())) {
                Log.w("chat_fragment", "scrollToFeed: not this binder, skip!");
            } else {
                scrollToPosition(position);
            }
        }
    }

    /**
     * The listener is registered before notifyDataSetChanged, so the layout pass that call
     * triggers fires it. It removes itself so it runs once per request.
     */
    private void scrollToPosition(final int position) {
        ViewTreeObserver observer = feedListView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16. Older devices need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    feedListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    feedListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The selection is applied one second after layout so the refreshed rows are in
                // place first.
                feedListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (feedAdapter != null) {
                            // the list shows feeds counted from its end
                            int displayPos = feedAdapter.getCount() - position;
                            Log.e("chat_fragment", "scrollToFeedByPosition:" + displayPos);
                            feedListView.setSelection(displayPos);
                        }
                    }
                }, 1000);
            }
        });

        feedAdapter.notifyDataSetChanged();
        feedAdapter.setHighlightPosition(position);
    }

    /**
     * Returns false while the RECORD_AUDIO request is pending, and the caller must not start
     * recording then. Request code 136 must match the case in onRequestPermissionsResult.
     */
    private boolean checkRecordPermission() {
        if (KeyboardUtils.needRequestPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.i("chat_fragment", "Request <RECORD_AUDIO> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 136);
            }
            return false;
        }
        return true;
    }

    @Override
    public void showToolbarView() {
        if (toolbarView != null) {
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideToolbarView() {
        if (toolbarView != null) {
            toolbarView.setVisibility(View.GONE);
        }
    }

    /**
     * The unread divider uses the last-read timestamp only when the binder reports unread feeds.
     * Otherwise 0L is passed.
     */
    @Override
    public void onFeedsLoaded() {

        if (feedAdapter != null) {
            Board userBinder = getBinder();
            if (userBinder != null) {
                boolean hasChanges = userBinder.getUnreadFeedCount() > 0;
                feedAdapter.updateUnreadMark(feedAdapter.getLastReadIndex(),
                        hasChanges ? userBinder.getLastReadTimestamp() : 0L);
            }
            feedAdapter.notifyDataSetChanged();
            //to hide divider line
            feedListView.setHeaderDividersEnabled(false);
        }

        // The unread indicator is refreshed one second later so it reflects the list after this
        // update.
        feedListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // A null binderVo2 is ignored by scrollToFeed.
        scrollToFeed(binderVo2);

    }

    /**
     * Reports not ready when there is no presenter.
     */
    private boolean isBinderReady() {
        return presenter != null ? presenter.isReady() : false;
    }

    /**
     * Can run twice: first it requests storage permission (code 127), then the result handler
     * calls it again once permission is granted.
     */
    public void openPendingBinder() {
        if (isDetached()) {
            return;
        }

        if (KeyboardUtils.needRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.i("chat_fragment", "Request <READ_EXTERNAL_STORAGE> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 127);
            }
            return;
        }

        Board oriBinder = null;
        if (getArguments().containsKey("extra_open_in_binder")) {
            UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"));
            oriBinder = userBinderVO.getUserBinder();
            // The argument is removed after reading, so a later call does not open the same binder
            // again.
            getArguments().remove("extra_open_in_binder");
        }

        if (presenter != null && oriBinder != null) {
            presenter.openInBinder(oriBinder);
        }
    }



    @Override
    public void notifyFeedsChanged() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }


    /**
     * With zero invites the panel is hidden and its old text is left as is. The first format
     * argument is the branding color as "#" plus hex. Example: 0xFF3366CC gives "#ff3366cc". The
     * count is the second argument only in the plural string.
     */
    @Override
    public void showPendingInvites(int unreadInvites) {
        if (emptyView != null) {
            emptyView.setVisibility(unreadInvites > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingInvitesText != null && unreadInvites > 0) {
            if (unreadInvites == 1) {
                pendingInvitesText.setText(String.format(getResources().getString(R.string.you_have_one_pending_invites_to_approve), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2())));
            } else {
                String signString = String.format(
                        getResources().getString(R.string.you_have_number_pending_invites_to_approve),
                        "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2()),unreadInvites);
                pendingInvitesText.setText(signString);
            }
        }
    }

    /**
     * Same pattern as pending invites: hidden at zero, singular string for one, and the color and
     * count for more.
     */
    @Override
    public void showPendingDocuments(int pendingCount) {
        // The "{}" placeholder is logged as written unless Log fills it in. The count is passed as
        // an extra argument.
        Log.i("chat_fragment", "showPendingDocuments() called with: pendingDocumentsCount = {}", pendingCount);
        if (emptyView2 != null) {
            emptyView2.setVisibility(pendingCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (pendingDocumentsText != null && pendingCount > 0) {
            if (pendingCount == 1) {
                pendingDocumentsText.setText(String.format(getResources().getString(R.string.You_have_document_to_sign), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2())));
            } else {
                String signString = String.format(
                        getResources().getString(R.string.You_have_documents_to_sign),
                        "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2()),pendingCount);
                pendingDocumentsText.setText(signString);
            }
        }
    }

    /**
     * Same pattern as pending invites, applied to the loading view and the bottom text.
     */
    @Override
    public void showActiveTransactions(int pendingCount) {
        if (loadingView != null) {
            loadingView.setVisibility(pendingCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (bottomRichTextView != null && pendingCount > 0) {
            if (pendingCount == 1) {
                bottomRichTextView.setText(String.format(getResources().getString(R.string.you_have_one_active_transaction), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2())));
            } else {
                String signString = String.format(
                        getResources().getString(R.string.you_have_number_active_transaction),
                        "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2()),pendingCount);
                bottomRichTextView.setText(signString);
            }
        }
    }


    /**
     * Codes 117, 127 and 136 must match the codes used when requesting. Only the first result is
     * checked. An empty array, as when the request is interrupted, is treated as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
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

    /**
     * true switches the bar to the edit-message layout and hides the other controls. false
     * restores them and reserves 44dp for the side button.
     */
    private void setInputVisible(boolean visible) {
        if (visible) {
            setTextInputMode(false);
            editChatLayout.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            attachButton.setVisibility(View.INVISIBLE);

            if (contentContainer != null)
                contentContainer.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.INVISIBLE);

        } else {
            editChatLayout.setVisibility(View.GONE);
            attachButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.INVISIBLE);
            if (contentContainer != null)
                contentContainer.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
            // The default style keeps the button on the right, so the margin goes on the right.
            // Other styles put it on the left.
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                params.setMargins(0, 0, ActivityUtils.dpToPx(getActivity(), 44.0F), 0);
            } else {
                params.setMargins(ActivityUtils.dpToPx(getActivity(), 44.0F), 0, 0, 0);
            }
            inputBarLayout.setLayoutParams(params);

        }

    }

    /**
     * Does nothing unless a feed is being edited. The layout and the adapter's edit mark are reset
     * before the feed reference is dropped.
     */
    private void clearQuotedFeed() {
        if (editingFeed != null) {
            setInputVisible(false);
            if (feedAdapter != null) {
                feedAdapter.clearEditingFeed(editingFeed);
            }
            editingFeed = null;
            pendingText = null;
            if (messageInput != null) {
                messageInput.setText("");
            }
        }
    }

    @Override
    public void backToTimeline() {
        ActivityNavigator.navigateToTimeline(getContext(), null);
    }

    private void setRecordingVisible(boolean isRecording) {
        if (statusText != null) {
            statusText.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        }
        if (recordLayout != null) {
            recordLayout.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 101 and 102 show the tinted record icon with no background. 103 shows it on a branded filled
     * circle with foreground tint. 104 shows an untinted stop icon. Other values leave the button
     * unchanged.
     */
    private void updateRecordButton(int state) {
        if (moreButton == null) {
            return;
        }
        switch (state) {
            case 101:
            case 102:
                moreButton.setBackgroundDrawable(null);
                moreButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
                moreButton.setImageResource(R.drawable.chat_action_record);
                break;
            case 103:
                moreButton.setImageResource(R.drawable.chat_action_record);
                Drawable bg = getResources().getDrawable(R.drawable.blue_circle_bg);
                bg.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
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

    private void startRecordBlink() {
        // Fades from opaque to clear in 500 ms and back, so one blink lasts one second. It runs
        // until the animation is cleared.
        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(500);
        blinkAnimation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordDot.startAnimation(blinkAnimation);
    }

    /**
     * An empty URL is ignored. A malformed one is only logged, and null is passed on to openUrl.
     */
    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            URL mUrl = null;
            try {
                mUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            ActivityUtils.openUrl(getActivity(), mUrl);
        }
    }


    //open feed comment
    private void openFeed(DecoratedFeed feed, boolean showInput) {
        if (!feed.isDeleted() && feed != null) {
            Feed realFeed = feed.getFeed();
            ActivityNavigator.navigateToFeedFlow(getActivity(), realFeed, showInput);
        }
    }

    //open the object attached to the feed's flow
    private void openFeedAttachment(Feed realFeed, PageType pageType) {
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
                            Board2 binderObject = realFeed.getBinderObject();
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
            ReferenceFileList reference = realFeed.getReferenceFiles();
            if (reference != null && !reference.isDeleted()) {
                List<EntityBase> entityList = reference.getEntities();
                if (entityList != null && !entityList.isEmpty()) {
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
            Reference reference = realFeed.getReference();
            if (reference != null && !reference.isDeleted()) {
                List<EntityBase> entityList = reference.getEntities();
                if (entityList != null && !entityList.isEmpty()) {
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

    /**
     * The feed travels in the dialog extras under "BinderFeedVO". The positive button calls back
     * into this fragment, which uses the tag to tell this dialog apart.
     */
    private void showDeleteFeedDialog(Feed feed) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        Bundle bundle = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.setFeed(feed);
        bundle.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }


    /**
     * Without a ChatConfig the default layout is assumed.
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


    @Override
    public void onReadStatusUpdated(BinderService3.BinderRef readStatus) {
        if (feedAdapter != null) {
            feedAdapter.updateReadStatus(readStatus);
        }
    }

    /**
     * The bottom bar shows if the member may send messages or add files, and each control is then
     * filtered. Attach needs the privilege and isAddFileAllowed() together.
     */
    @Override
    public void updateByPrivileges() {
        if (presenter != null) {
            MemberPrivileges privileges = presenter.getMemberPrivileges();
            if (privileges != null) {
                if (feedAdapter != null) {
                    feedAdapter.setMemberPrivileges(privileges);
                }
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
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A null feed opens nothing. An empty name, or a missing presenter, closes the dialog without
     * creating a to-do.
     */
    private void showAddTodoDialog(Feed originalFeed) {
        if (originalFeed == null) {
            return;
        }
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
                if (TextUtils.isEmpty(todoName) || presenter == null) {
                    return;
                }
                presenter.createTodo(originalFeed, todoName,
                        BinderMemberUtils.parseMentionedMembers(todoName, feedAdapter2.getMembers()));
            }

        });

        todoDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons hide the keyboard, because the dialog opens with it shown.
                ActivityUtils.hideSoftInput(getActivity(), etTodoName);
            }
        });
        Dialog dlg = todoDialog.create();

        // Set before show() so the keyboard appears together with the dialog.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }
}
