/*
 * Shows one page of a file flow and routes the user's actions on it to a FileDetailPresenter. The
 * fragment creates that presenter through createPresenter, keeps it in the inherited presenter
 * field, and casts it to FlowPresenter, ItemListProvider or FileDetailPresenter as each call
 * needs. A long press builds a context menu in group 20, and handleContextItem sends ids 1002,
 * 1004, 1005, 1006 and 1007 to the delete, copy, share, download and address-copy paths. The
 * presenter answers through the FileView methods (showFile, showPage, showEmailLink and the error
 * methods), which open the shared viewer, start a download or show a toast. The presenter is
 * detached in onDestroyView, then released and cleared in onDestroy.
 */
package com.belrazo.binder.ui.flow.file2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.app.AppConfig;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.select.folder.FolderPickerFragment;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.flow.file.FileFlowFragment;
import com.belrazo.binder.ui.flow.file.FileView;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.DownloadDialog;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * Detail screen for one page in a file flow. The bound baseObject must be a Page: the context menu,
 * download and delete paths all cast it without checking.
 */
public class FileDetailFragment extends AbsFlowDetailsFragment implements View.OnClickListener, FileView,
        PageViewHolder.PageActionListener {
    /**
     * Log tag built from FileFlowFragment's simple name, not this class's, so log lines from this
     * screen carry that name.
     */
    public static final String TAG = FileFlowFragment.class.getSimpleName();

    /**
     * Inflates the details layout against recyclerView with attachToRoot false, so the layout is
     * not added to the list. The fragment is handed to the holder in the constructor and again
     * through setListener. Whether the holder shows binder info follows shouldShowBinderName.
     */
    protected PageViewHolder createViewHolder() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_file_details, recyclerView, false);
        PageViewHolder viewHolder = new PageViewHolder(getContext(), view, this, this);
        viewHolder.setShowInfo(shouldShowBinderName());
        viewHolder.setListener(this);
        return viewHolder;
    }

    @Override
    public void onPageClick(View v, Flow flow, Page page) {
        // A click with no flow is ignored. Otherwise a Board2 is built whose object id is the
        // current flow's title, not anything from the passed flow, and the page opens in the page
        // viewer.
        if (flow != null) {
            Board2 board2 = new Board2();
            board2.setObjectId(this.currentFlow.getTitle());
            ActivityNavigator.navigateToPageView(getContext(), board2, page);
        }
    }

    @Override
    public void onTodoChecked(CompoundButton v, boolean checked) {
        // Forwards the holder's checkbox change to the base fragment's onTodoSwitched.
        onTodoSwitched(checked);
    }

    /**
     * Builds a new FileDetailPresenter on every call through createPresenter; it does not return
     * the presenter field.
     */
    protected FlowPresenter2 getPresenter() {
        return createPresenter();
    }

    @Override
    protected TodoViewHolder createDetailsHolder() {
        return createViewHolder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected FlowPresenter createPresenter() {
        return new FileDetailPresenter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Here the presenter is only detached from the view; it is kept until onDestroy releases
        // it.
        if (presenter != null) {
            ((FlowPresenter) presenter).detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing and then nulling the field makes the presenter null checks in the callbacks
        // below skip their work after destruction.
        if (presenter != null) {
            ((FlowPresenter) presenter).release();
            presenter = null;
        }
    }

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Page page = (Page) baseObject;
        boolean isImage = PageUtils.isImageType(page);
        String address = PageUtils.getLocationAddress(page);
        // Copy address appears only when the page has a location address. The same address test
        // later hides Download, so a page with an address never offers both.
        if (!TextUtils.isEmpty(address)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }
        menu.add(20, 1004, 0, getString(R.string.Copy_to));
        // Share needs a live presenter that allows it; a null presenter hides the item.
        boolean shouldShare = presenter != null && ((FlowPresenter) presenter).shouldShowShare();
        if (shouldShare) {
            menu.add(20, 1005, 0, getString(R.string.Share));
        }
        // Download needs an image page, the app-wide download setting and an empty location
        // address.
        if (isImage && AppConfig.isDownloadAllowed() && TextUtils.isEmpty(address)) {
            menu.add(20, 1006, 0, getString(R.string.Download));
        }
        // Delete is offered only when showBaseInfo holds. With a board-owner delegate it also
        // needs canManageBinder; without one it is always added. For example, a delegate with
        // canManageBinder false leaves no Delete item, while a null presenter falls to the else
        // branch and still adds Delete.
        if (showBaseInfo()) {
            if (presenter != null && ((FlowPresenter) presenter).hasBoardOwnerDelegate()) {
                if (presenter != null && ((FlowPresenter) presenter).canManageBinder()) {
                    menu.add(20, 1002, 0, getString(R.string.Delete));
                }
            } else {
                menu.add(20, 1002, 0, getString(R.string.Delete));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items, the ones added in createContextMenu, are handled here. The super
        // call still runs for every item, and its result is what gets returned.
        if (item.getGroupId() == 20) {
            handleContextItem(item);
        }
        return super.onContextItemSelected(item);
    }

    private void handleContextItem(MenuItem item) {
        // Item ids match those added in createContextMenu; any other id is ignored.
        switch (item.getItemId()) {
            case 1007:
                PageUtils.copyLocationAddress((Page) baseObject);
                break;
            case 1006:
                downloadPage();
                break;
            case 1004:
                copyPages();
                break;
            case 1005:
                shareEntity();
                break;
            case 1002:
                confirmDeleteFile();
                break;
            default:
                break;
        }
    }

    /**
     * Packs the copy request for the picker screen: the source binder, action type, action module
     * 3 and action id 118. These are the same numbers FileDetailPresenter.onSubscribeEvent checks
     * on bus event 118 before copying the page.
     */
    private void copyPages() {
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId());
        args.putString("action_type", "action_copy_pages");
        args.putInt("action_module", 3);
        args.putInt("action_id", 118);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureFlags.getInstance()
                .isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", showBaseInfo());
        // getArguments() must be non-null here, because the UserBinderVO is read from it directly.
        args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
        // When the presenter allows copying to another binder, the user picks a binder first.
        // Otherwise, including when the presenter is null, the folder picker opens directly with
        // arg_jump_to_select_folder_fragment set.
        if (presenter != null && ((FlowPresenter) presenter).shouldAllowCopyMoveToAnotherBinder()) {
            ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class
                    .getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), FolderPickerFragment.class
                    .getName(), args, FolderPickerFragment.FRAGMENT_TAG);
        }
    }

    private void shareEntity() {
        // Sharing goes through handleEntity, which in FileDetailPresenter becomes loadEntity and
        // then fetchPageViewUrls for the page.
        if (presenter != null) {
            ((FlowPresenter) presenter).handleEntity(baseObject);
        }
    }

    @Override
    public void showFile(BinderFile f, String downloadUrl, String openUrl, String fileUrl) {
        // When the presenter's handleViewUrls consumes the URLs, nothing else happens. Otherwise
        // the shared FileViewerManager singleton is reset first and then loaded with the presenter
        // as list provider, the current activity and the file.
        if (presenter != null) {
            if (((FlowPresenter) presenter).handleViewUrls(downloadUrl, openUrl, fileUrl)) return;
            FileViewerManager.getInstance().reset();
            FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
            FileViewerManager.getInstance().setActivity(getActivity());
            FileViewerManager.getInstance().setEntity(f);
            // Signature files open with the second flag false and mode 2. Other files ask
            // FileUtils3 whether the presenter lists page items for them and use mode 3.
            if (f instanceof SignatureFile) {
                FileViewerManager.getInstance().show(true, false, downloadUrl, 2);
            } else {
                FileViewerManager.getInstance().show(true, FileUtils3.hasPageItems((ItemListProvider) presenter, f),
                        downloadUrl, 3);
            }
        }
    }

    @Override
    public void showLoadError(int errorCode, String errorMsg) {
        // A toast appears only when reportError does not claim the error; with a null presenter
        // nothing is shown at all.
        if (presenter != null) {
            if (((FlowPresenter) presenter).reportError(errorCode, errorMsg)) return;
            ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Follows the same sequence as showFile, but hasItems is true when the presenter lists at
     * least one item for this page, and mode 1 is passed.
     */
    @Override
    public void showPage(Page p, String downloadUrl, String openUrl, String fileUrl) {
        if (presenter != null) {
            if (((FlowPresenter) presenter).handleViewUrls(downloadUrl, openUrl, fileUrl)) return;
            FileViewerManager.getInstance().reset();
            FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
            FileViewerManager.getInstance().setActivity(getActivity());
            FileViewerManager.getInstance().setEntity(p);
            boolean hasItems = ((ItemListProvider) presenter).listItems(p).size() > 0;
            FileViewerManager.getInstance().show(true, hasItems, downloadUrl, 1);
        }
    }

    @Override
    public void showEmailLink(String openUrl, String downloadPath) {
        // With the ignore-https-in-download flag on, the presenter downloads openUrl into the
        // public Downloads directory behind a DownloadDialog, and cancelling that dialog calls
        // cancelDownload. With the flag on and a null presenter, nothing happens.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download)) {
            if (presenter != null) {
                // Create the DownloadDialog
                DownloadDialog mxDownloadDialog = new DownloadDialog(getActivity(), new DownloadDialog.DownloadDialogListener() {
                    @Override
                    public void onCancel() {
                        if (presenter != null) {
                            ((FlowPresenter) presenter).cancelDownload();
                        }
                    }
                });
                String downloadFilePath = Environment.getExternalStoragePublicDirectory(Environment
                        .DIRECTORY_DOWNLOADS).getAbsolutePath();
                ((FlowPresenter) presenter).downloadFile(openUrl, downloadFilePath, downloadPath, mxDownloadDialog);
                // Non-cancelable is set only after downloadFile has already been handed the
                // dialog.
                mxDownloadDialog.setCancelable(false);
            }
        } else {
            // With the flag off, DownloadUtils downloads the link directly. openUrl must be
            // non-null here, since toString is called on it before parsing.
            DownloadUtils.downloadFile(getActivity(), Uri.parse(openUrl.toString()), downloadPath);
        }
    }

    @Override
    public void showEmailError(int errorCode, String errorMsg) {
        if (presenter != null) {
            if (((FlowPresenter) presenter).reportError(errorCode, errorMsg)) return;
            ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Copy errors are ignored on this screen.
     */
    @Override
    public void showCopyError(int errorCode, String errorMessage) {
    }

    private void downloadPage() {
        // When the permission is not granted yet, request it with code 119 and return. The
        // download restarts from onRequestPermissionsResult only if the permission is granted.
        // Otherwise it starts at once. A null baseObject does nothing.
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Request <WRITE_EXTERNAL_STORAGE> permission");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
        } else {
            if (baseObject != null) {
                // The callback passes what DownloadUtils resolves back to the presenter: a single
                // resource goes to fetchShareUrl, a page list to requestPublicViewUrl2. Each
                // callback checks presenter again because onDestroy can clear it.
                DownloadUtils.downloadPage(getActivity(), (ItemListProvider) presenter, (Page) baseObject, new DownloadUtils.DownloadCallback() {
                    @Override
                    public void onResourceUrl(String host, Resource resource) {
                        if (presenter != null) {
                            ((FlowPresenter) presenter).fetchShareUrl(host, resource);
                        }
                    }

                    @Override
                    public void onPagesUrl(String host, List<Page> pages, boolean isOriginal) {
                        if (presenter != null) {
                            ((FlowPresenter) presenter).requestPublicViewUrl2(host, pages, isOriginal);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 119, the one downloadPage uses, is handled. A grant re-enters
        // downloadPage, which then passes its permission check and downloads.
        switch (requestCode) {
            case 119:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPage();
                }
                break;
        }
    }

    /**
     * The dialog carries only the file's item and object ids. The tag must match the check in
     * onDialogPositiveClick. If the page has no file, no arguments are set, and confirming does
     * nothing.
     */
    private void confirmDeleteFile() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        String title = BinderAppDelegate.getBrandedString(R.string.Dlg_title_delete_file);
        String deleteMessage = BinderAppDelegate.getBrandedString(R.string.Msg_delete_file);
        builder.setTitle(title);
        builder.setMessage(deleteMessage);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        BinderFile file = ((Page) this.baseObject).getFile();
        if (file != null) {
            Bundle args = new Bundle();
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setItemId(file.getItemId());
            fileVO.setObjectId(file.getObjectId());
            args.putParcelable("entity", Parcels.wrap(fileVO));
            builder.setExtras(args);
        }
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // Only the delete dialog is handled here; every other tag goes to the base fragment. The
        // id pair is unwrapped from the parcel and rebuilt into a bare BinderFile holding just the
        // item and object ids, which is then passed to the presenter's onSyncStatusChanged.
        String tag = dialog.getTag();
        if ("delete_file_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                Object entity = Parcels.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderFileVO) {
                    BinderFile file = new BinderFile();
                    file.setItemId(((BinderFileVO) entity).getItemId());
                    file.setObjectId((((BinderFileVO) entity).getObjectId()));
                    if (presenter != null) {
                        ((FlowPresenter) presenter).onSyncStatusChanged(file);
                    }
                }
            }
        } else {
            super.onDialogPositiveClick(dialog);
        }
    }

    @Override
    protected void handleFeedMenuItem(MenuItem item, DecoratedFeed vo) {
        // Id 1019 deletes the feed's page comment, 1018 starts editing it with edit type 4, and
        // 1017 copies its text to the clipboard.
        Message2 comment = vo.getFeed().getPageComment();
        switch (item.getItemId()) {
            case 1019:
                ((FileDetailPresenter)presenter).deleteComment3(vo.getFeed());
                break;
            case 1018:
                // editingFeed must be set before startEditingComment, because submitComment later
                // saves against it through saveEditedComment.
                editingFeed = vo.getFeed();
                editingComment = comment;
                editType = 4;
                startEditingComment();
                break;
            case 1017:
                String commentMsg = CommentUtils.getCommentText(comment);
                ClipboardHelper.copyToClipboard(getActivity(), commentMsg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void submitComment() {
        // Without an input field nothing is sent. Otherwise the full text, even when empty, goes
        // to saveEditedComment.
        if (inputEditText != null) {
            final String message = inputEditText.getText().toString();
            saveEditedComment(message);
        }
    }

    /**
     * Mentions are extracted from the message and sent with it. editingFeed is cleared right after
     * the update is requested, so a second submit passes a null feed, which updateComment3
     * ignores.
     */
    public void saveEditedComment(String message) {
        ((FileDetailPresenter)presenter).updateComment3(editingFeed, message, extractMentions(message));
        editingFeed = null;
    }

    @Override
    protected void hideTodoSwitch() {
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option)) {
            if (hasActionMenu()) {
                if (todoLabel != null) {
                    todoLabel.setVisibility(presenter != null && ((FlowPresenter) presenter).shouldShowTodo() ? View.VISIBLE : View.GONE);
                }
                if (todoSwitch != null) {
                    todoSwitch.setVisibility(presenter != null && ((FlowPresenter) presenter).shouldShowTodo() ? View.VISIBLE : View.GONE);
                    todoSwitch.setEnabled(isEditable());
                    if (super.currentFlow != null) {
                        todoSwitch.setChecked(currentFlow.isFlowTodo());
                    }
                }
                // When the binder name is not shown, the input box is shown or hidden by
                // showBaseInfo.
                if (inputBoxLayout != null && !shouldShowBinderName()) {
                    inputBoxLayout.setVisibility(showBaseInfo() ? View.VISIBLE : View.GONE);
                }
            } else {
                ((PageViewHolder)todoViewHolder).setTodoChecked(currentFlow.isFlowTodo());
            }
        } else {
            ((PageViewHolder)todoViewHolder).hideTodoOption();
            if (todoLabel != null) {
                todoLabel.setVisibility(View.GONE);
            }
            if (todoSwitch != null) {
                todoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void scrollToBottom() {
        // Screens that show the binder name scroll as usual. Otherwise only the input box helper
        // is hidden, and no scroll happens.
        if (shouldShowBinderName()) {
            super.scrollToBottom();
        } else {
            inputBoxHelper.hide();
        }
    }

    @Override
    protected void initActionMenu(View view) {
        super.initActionMenu(view);
        if (hasActionMenu()) {
            ((PageViewHolder)todoViewHolder).hideTodoOption();
        } else {
            if (todoLabel != null) {
                todoLabel.setVisibility(View.GONE);
            }
            if (todoSwitch != null) {
                todoSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideProgress() {
        super.hideProgress();

        if (inputBoxLayout != null && !shouldShowBinderName()) {
            inputBoxLayout.setVisibility(showBaseInfo() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option)?View.VISIBLE: View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the same input-box rule as hideProgress on each resume.
        if (inputBoxLayout != null && !shouldShowBinderName()) {
            inputBoxLayout.setVisibility(showBaseInfo() && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo_option)?View.VISIBLE: View.GONE);
        }
    }

}
