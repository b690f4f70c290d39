package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderAnnotation;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.files.FilesPresenter;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.keyboard.ComposerKeyboard;
import com.belrazo.binder.ui.keyboard.EmojiKeyboard;
import com.belrazo.binder.ui.select.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.pick.folder.FolderPickerFragment;
import com.belrazo.binder.ui.share.ShareHelper;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.FeedItemVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

import org.parceler.Parcels;

/**
 * Chat fragment that reacts to feed actions: opening pages, sharing, downloading, copying to
 * another binder, and results from confirmation dialogs. Most actions go through mvpView and do
 * nothing while it is null.
 */
public class ChatFragment extends BaseFragment3<FeedView> implements View.OnClickListener,
        View.OnFocusChangeListener,
        View.OnTouchListener,
        FeedAdapter2.OnFeedActionListener,
        FeedListView,
        FlowController.FlowListener,
        EmojiKeyboard.EmojiListener,
        ComposerKeyboard.ComposerListener {
    private FlexibleRichTextView richTextView;
    private boolean enabled;
    private ImageView imageView;
    private ChatControllerImpl chatController;
    private CheckableImageButton checkableButton;
    private ConversationDelegate conversationDelegate;
    private TextView titleView;
    private View contentView;
    private BrandingImageButton attachButton;
    private ImageButton imageButton;
    private TextView hintView;
    /**
     * Download targets for downloadResource(). They are checked in this order: contextFeed, then
     * binder, then selectedPage. Each is cleared only when its download callback fires.
     */
    private FeedItemVO contextFeed = null;
    private BinderFile binder = null;
    private Page selectedPage = null;
    private boolean started = false;
    private int count = 0;
    private boolean loaded = false;

    /**
     * Selects which page view openPageEntity navigates to.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE;
    }

    /**
     * Only type 200 feeds open anything. A type 260 feed passes the preview check but is not acted
     * on below.
     */
    private void openFeedPage(final Feed feed) {
        if (feed == null) {
            return;
        }

        if (!hasPreviewablePages(feed)) {
            return;
        }

        // findReadyPage uses the same test as hasPreviewablePages, so for type 200 a page is
        // normally found here.
        if (feed.getType() == 200) {
            Page page = findReadyPage(feed);
            if (page != null) {
                String vectorPath = page.getVectorPath();
                Uri mediaUri = null;
                // With no local vector path, the remote vector URL is parsed instead. A local path
                // is used only if the file exists; otherwise mediaUri stays null.
                if (TextUtils.isEmpty(vectorPath)) {
                    vectorPath = page.getVectorUrl();
                    mediaUri = Uri.parse(vectorPath);
                } else {
                    File mediaFile = new File(vectorPath);
                    if (mediaFile.exists()) {
                        mediaUri = FileUriUtils.getUriForFile(BinderAppDelegate.getContext(), mediaFile);
                    }
                }

                // Returns when there is neither a local path nor a URL.
                if (TextUtils.isEmpty(vectorPath)) {
                    return;
                }

                // Flow editing is stopped before leaving for a viewer, even for page types that
                // open nothing.
                stopFlowEditing();
                // Page types 30 and 70 open in the media viewer and 40 in the document viewer.
                // Other types open nothing.
                switch (page.getPageType()) {
                    case 30:
                    case 70:
                        ActivityUtils.openMedia(BinderAppDelegate.getContext(), mediaUri);
                        break;
                    case 40:
                        ActivityUtils.openDocument(BinderAppDelegate.getContext(), mediaUri);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * True for a type 200 feed with at least one non-null annotatable page. True for a type 260
     * feed whose page comment has media with a positive duration. False for null or any other
     * type.
     */
    private boolean hasPreviewablePages(Feed feed) {
        boolean enablePreview = false;
        if (feed != null) {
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
                Message message = feed.getPageComment();
                if (message.hasMedia() && message.getMediaDuration() > 0L) {
                    enablePreview = true;
                }
            }
        }
        return enablePreview;
    }

    /**
     * Returns the first non-null annotatable page of a type 200 feed, or null.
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

    /**
     * Picks the target in priority order: the page of the feed's page comment, then the page of a
     * PositionComment flow target, then the file when the feed has no first page, else the first
     * non-null page that is not deleted.
     */
    private void openPageOfFeed(Feed feed, PageType type) {
        if (feed == null) {
            return;
        }

        if (feed.getPageComment() != null) {
            Page page = feed.getPageComment().getPage();
            if (page != null) {
                openPageEntity(feed, type, page);
                return;
            }
        }

        if (feed.getFlow() != null &&
                feed.getFlow().getTarget() != null &&
                feed.getFlow().getTarget() instanceof PositionComment) {
            Page page = ((PositionComment)feed.getFlow().getTarget()).getPage();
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

    /**
     * Only Page and BinderFile entities are opened, and only when the feed has a board. Anything
     * else returns silently.
     */
    private void openPageEntity(Feed feed, PageType type, EntityBase entity) {
        if (feed == null || type == null || entity == null) {
            return;
        }
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            return;
        }
        Board2 board = feed.getBoard();
        if (entity != null && board != null) {
            // Flow editing is stopped before navigating to any page view.
            stopFlowEditing();
            switch (type) {
                case NORMAL_PAGE:
                    ActivityNavigator.navigateToPageView2(getActivity(), board, entity);
                    break;
                case COMMENT_PAGE:
                    ActivityNavigator.navigateToCommentAtPageView2((Context) getActivity(), board, (Comment) null, entity);
                    break;
                case ANNOTATE_PAGE:
                    ActivityNavigator.navigateToAnnotationAtPageView2(getActivity(), board, entity, false);
                    break;
                case EDIT_PAGE:
                    ActivityNavigator.navigateToEditAtPageView2(getActivity(), board, entity, false);
                    break;
                case RECORDING_PAGE:
                    ActivityNavigator.navigateToAutoRecordingAtPageView2(getActivity(), board, entity);
                    break;
                default:
                    break;
            }
        }
    }

    private void requestPagesShareUrl(BinderFile file, List<Page> pages) {
        if (mvpView != null) {
            mvpView.requestShareUrls(file, pages);
        }
    }

    @Override
    public void onPagesShareUrlReady(BinderFile file, List<Page> pages, String viewUrl, String pictureUrl,
            String downloadUrl) {
        // A true return from handleShareUrls means the view handled the URLs. Otherwise the shared
        // ShareHelper is used. It is reset first so state from an earlier share is not reused.
        // mvpView must also be a FilesPresenter or the cast throws.
        if (mvpView != null && !mvpView.handleShareUrls(viewUrl, pictureUrl, downloadUrl)) {
            ShareHelper.getInstance().reset();
            ShareHelper.getInstance().setFilesPresenter((FilesPresenter) mvpView);
            ShareHelper.getInstance().setActivity(getActivity());
            boolean hasAnnotation = false;
            // A file takes precedence over pages. The annotation flag is taken from the first page
            // only.
            if (file != null) {
                ShareHelper.getInstance().setFile(file);
            } else if (pages != null && !pages.isEmpty()) {
                Page firstPage = pages.get(0);
                if (firstPage != null) {
                    if (((FilesPresenter) mvpView).getAnnotations(firstPage).size() > 0) {
                        hasAnnotation = true;
                    } else {
                        hasAnnotation = false;
                    }
                    ShareHelper.getInstance().setPage(firstPage);
                }
            }
            ShareHelper.getInstance().show(PageUtils.isMultiplePages(pages), hasAnnotation, viewUrl, 1);
        }
    }

    @Override
    public void onPagesShareUrlFailed(int code, String message) {
        if (mvpView != null && !mvpView.handleShareError(code, message)) {
            ActivityUtils.showErrorToast(BinderAppDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void onResourceShareUrlReady(Feed feed, String viewUrl, String pictureUrl, String downloadUrl) {
        // feed must be non-null here. The annotation flag is always false, and multiple pages
        // means the feed is not single-page.
        if (mvpView != null && !mvpView.handleShareUrls(viewUrl, pictureUrl, downloadUrl)) {
            ShareHelper.getInstance().reset();
            ShareHelper.getInstance().setFilesPresenter((FilesPresenter) mvpView);
            ShareHelper.getInstance().setActivity(getActivity());
            ShareHelper.getInstance().setResource(feed.getResource());
            ShareHelper.getInstance().show(!feed.isSinglePage(), false, viewUrl, 2);
        }
    }

    @Override
    public void onResourceShareUrlFailed(int code, String message) {
        if (mvpView != null && !mvpView.handleShareError(code, message)) {
            ActivityUtils.showErrorToast(BinderAppDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * resId must be non-null; unboxing a null Integer throws. A missing attachment is only logged.
     */
    private void onEmailResourceClick(final Feed feed, final Integer resId) {
        final Resource resource = findResource(feed, resId.intValue());
        if (resource == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }

        BinderFile file = resource.getResourceFile();
        if (file != null) {
            ActivityNavigator.navigateToPageView2(getActivity(), feed.getBoard(), file);
        }
    }

    /**
     * id is an index into the feed's email attachments. A negative or out-of-range id, or a null
     * feed, gives null.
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

    private void onEmailResourceShareClick(Feed feed, int resId) {
        if (feed == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }

        List<Resource> resources = feed.getEmailAttachments();
        // findResource reads the attachment list's size, so the list is checked first. The
        // resource passed on can still be null when resId is out of range.
        if (resources != null) {
            Resource resource = findResource(feed, resId);
            notifyResourceSelected(feed, resource);
        }
    }

    private void notifyResourceSelected(Feed feed, Resource resource) {
        if (mvpView != null) {
            mvpView.shareResource(feed, resource);
        }
    }

    /**
     * object must be a BinderAnnotation or the cast throws.
     */
    private void sendAnnotation(Object object) {
        if (conversationDelegate != null) {
            conversationDelegate.showAnnotation((BinderAnnotation) object, true);
        }
    }

    private void sendTodo(Object object) {
        if (conversationDelegate != null) {
            conversationDelegate.openTodo((TodoItem2) object);
        }
    }

    private void doNothing() {
    }

    private void startRecording2(Feed feed) {
        if (feed != null) {
            openPageOfFeed(feed, PageType.RECORDING_PAGE);
        }
    }

    @Override
    public void showTitle(String title) {
        // The title is passed under the "binder_email" key.
        Bundle extra = new Bundle();
        extra.putString("binder_email", title);
        ActivityUtils.startFragmentActivity(getActivity(),
                ActivityNavigator.getActivityClass(8),
                PagerParams.class.getName(),
                extra);
    }

    public void forwardTodo(TodoItem2 todo) {
        if (todo != null) {
            if (mvpView != null) {
                mvpView.showTodo(todo);
                Bundle extras = new Bundle();
                extras.putInt("page_choice_mode", 1);
                // The current binder is hidden from the forward target list. Whether a new binder
                // can be created follows the feature flag.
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

    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already shown under this tag is removed so only one editor is on screen.
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        // Added to the back stack so Back pops the dialog transaction.
        ft.addToBackStack((String) null);

        // Create and show the dialog.
        DescriptionEditorFragment newFragment = DescriptionEditorFragment.newInstance(description);
        newFragment.setListener(mvpView);
        newFragment.show(ft, "descriptionEditor");
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        // Dispatches by dialog tag; unknown tags are ignored. Most branches rebuild a Feed that
        // carries only the objectId and itemId stored in the dialog arguments.
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.showFeedMenu(feed);
            }

        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.showFeedUnpin(feed);
            }

        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.showFeedHistory(feed);
            }

        } else if ("delete_todo_dlg".equals(tag) ||
                "delete_chat_message_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.setFeedState(feed, false);
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.showFeedDelete(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.showFeedClose(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                mvpView.showFeedLike(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (mvpView != null) {
                Bundle bundle = dialog.getArguments();
                // This dialog carries a whole BinderFeedVO wrapped with Parceler rather than the
                // two ids.
                BinderFeedVO feedVO = Parcels.unwrap(bundle.getParcelable("BinderFeedVO"));
                mvpView.showFeedRead(feedVO.toEntity());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            // Unlike the other branches, the feed is built before mvpView is checked.
            Bundle data = dialog.getArguments();
            String objectId = data.getString("objectId");
            String itemId = data.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            if (feed != null) {
                if (mvpView != null) {
                    mvpView.showFeedOpen(feed);
                }
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            if (mvpView != null) {
                Bundle data = dialog.getArguments();
                String objectId = data.getString("objectId");
                String itemId = data.getString("itemId");
                // This dialog's ids identify a Member rather than a Feed.
                Member member = new Member();
                member.setObjectId(objectId);
                member.setItemId(itemId);
                mvpView.removeItem(member);
            }
        }
    }

    /*
     * check the write external storage permission first.
     * then download the resource.
     */
    public void downloadResource() {
        // Without the write permission, a request is made with request code 117 and this call
        // returns without downloading. A later call is needed after the permission is granted.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.i("chat_fragment", "Request <WRITE_EXTERNAL_STORAGE> permission");
            if (conversationDelegate != null) {
                conversationDelegate.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 117);
            }
            return;
        }
        // Only one target is downloaded per call. Each callback clears its own field so a later
        // call moves on to the next target.
        if (contextFeed != null) {
            DownloadUtils.downloadFeed(getActivity(), (FilesPresenter) mvpView, contextFeed.getFeed(), new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String url, Resource resource) {
                    if (mvpView != null) {
                        mvpView.showReplyDetail(url, resource);
                    }
                    contextFeed = null;
                }

                @Override
                public void onPagesUrl(String url, List<Page> pages, boolean isAllPages) {
                    if (mvpView != null) {
                        mvpView.showMemberList(url, pages, isAllPages);
                    }
                    contextFeed = null;
                }
            });
        } else if (binder != null) {
            DownloadUtils.downloadFileEntity(getActivity(), (FilesPresenter) mvpView, binder, new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String url, Resource resource) {
                    if (mvpView != null) {
                        mvpView.showReplyDetail(url, resource);
                    }
                    binder = null;
                }

                @Override
                public void onPagesUrl(String url, List<Page> pages, boolean isAllPages) {
                    if (mvpView != null) {
                        mvpView.showMemberList(url, pages, isAllPages);
                    }
                    binder = null;
                }
            });
        } else if (selectedPage != null) {
            DownloadUtils.downloadPage(getActivity(), (FilesPresenter) mvpView, selectedPage, new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String url, Resource resource) {
                    if (mvpView != null) {
                        mvpView.showReplyDetail(url, resource);
                    }
                    selectedPage = null;
                }

                @Override
                public void onPagesUrl(String url, List<Page> pages, boolean isAllPages) {
                    if (mvpView != null) {
                        mvpView.showMemberList(url, pages, isAllPages);
                    }
                    selectedPage = null;
                }
            });
        }
    }

    private void copyToBinder(Feed feed, List<BinderFile> binders, List<Page> pages) {
        if (feed != null) {
            Bundle extra = new Bundle();
            extra.putString("sourceBoardId", getBinderId());
            // Action id 119 is used for a feed resource, 118 for pages when no files are given,
            // and 124 for a list of files.
            extra.putInt("action_module", 2);
            if (feed.getResource() != null) {
                extra.putString("action_type", "action_copy_feed_resource");
                extra.putInt("action_id", 119);
                if (mvpView != null) {
                    mvpView.showFeedShare(feed);
                }

            } else if (binders == null || binders.isEmpty()) {
                // no files selected: copy the pages instead
                extra.putString("action_type", "action_copy_pages");
                extra.putInt("action_id", 118);
                if (mvpView != null) {
                    mvpView.showTaskList(pages);
                }
            } else {
                extra.putString("action_type", "action_copy_feed_resource");
                extra.putInt("action_id", 124);
                if (mvpView != null) {
                    mvpView.showBinderList(binders);
                }
            }

            extra.putBoolean("only_show_folders", true);
            extra.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
            extra.putBoolean("show_current_binder", isBinderReady());
            // getArguments() must be non-null and is expected to hold "UserBinderVO".
            extra.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            // When pinning is allowed, a binder picker opens. Otherwise the folder picker opens
            // with a flag to jump straight to folder selection.
            if (mvpView != null && mvpView.canPin()) {
                ActivityUtils.startFragmentActivity(getActivity(),
                        ActivityNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(),
                        extra,
                        "select_binder_fragment");
            } else {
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
    public void showHeaderState(Board targetBinder, boolean openTarget) {

        // The success toast is always shown. Further steps apply only when the copy target is not
        // opened directly.
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);

        if (!openTarget) {
            // A registered copy-file listener takes precedence. Jumping to the target binder also
            // requires the feature flag.
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(targetBinder));
            } else if (conversationDelegate != null && FeatureFlags.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                conversationDelegate.openBinder(targetBinder);
            }
        }
    }

    /**
     * This method only shows the copy-failure toast.
     */
    @Override
    public void showProgress() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void hideProgress() {
        // attachButton must already be bound. Its selection is cleared before the feeds are
        // refreshed.
        attachButton.setSelected(false);
        refreshFeeds();
    }

}
