/*
 * Drives the files screen of one binder: taps, popups and dialog buttons become calls on a
 * FileOperations presenter, and the presenter reports back through the FileListView callbacks here
 * (onListLoaded, onFilesAdded, onShared, onFilesCopied and the rest), which update FileListAdapter
 * and the toolbars. onCreate builds the presenter from the "UserBinderVO" argument, onViewCreated
 * attaches this view and reopens a saved folder, onDestroyView detaches it and onDestroy releases
 * it. Shared fields bridge the asynchronous steps: selectionMode freezes incoming list updates,
 * while pendingDownloadFile, selectedSignFile and dialog extras carry an item across permission
 * requests, other screens and dialogs.
 */
package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.files.signature.DeclineReasonFragment;
import com.belrazo.binder.ui.files.signature.FileDetailsFragment;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.folder.FolderPickerFragment;
import com.belrazo.binder.ui.settings2.FeatureFlags;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.SectionDecoration;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

import state.StateSaver;

/**
 * Files screen of one binder. Folders and files are shown through FileListAdapter, and every
 * operation goes to a FileOperations (created as FileOperationsImpl). Dialogs are told apart
 * only by their tags ("create_folder_dlg", "create_todo_dlg", "rename_file_dlg", "merge_file_dlg",
 * "delete_file_dlg", "cancel_uploading_dlg"). The same strings must match in showDialog,
 * onCreateDialogView, onDialogPositiveClick and hideKeyboard, or the dialog loses its view or its
 * action.
 */
@Deprecated
public class FilesFragment extends BaseFragment2 implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, AdapterView.OnItemClickListener, AlertDialogFragment.DialogCallback, FileListAdapter.ItemClickListener, FileListView, SectionDecoration.SectionListener {

    /**
     * Its layout manager is swapped between list and grid by switchToListView and
     * switchToTileView.
     */
    private RecyclerView recyclerView;

    /**
     * Shown instead of recyclerView when the adapter holds only headers; see updateEmptyView.
     */
    private View emptyView;

    /**
     * Title inside the empty view; its text depends on whether a folder is open.
     */
    private TextView emptyTitleView;

    /**
     * Child 0 holds the normal toolbar and child 1 the selection toolbar; switchFlipperChild
     * chooses between them.
     */
    private ViewFlipper viewFlipper;

    private FileListAdapter filesAdapter;

    /**
     * Rebuilt on every switch to tile view; its span lookup reads the span count back from this
     * field.
     */
    private GridLayoutManager gridLayoutManager;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Section decoration, added in list view and removed in tile view.
     */
    private SectionDecoration itemDecoration;

    /**
     * Visible only while the presenter reports the binder editable, and hidden while the add panel
     * is open.
     */
    private Button addFileButton;

    //Normal menu
    private Button selectButton;

    /**
     * Shown only while the add panel is open.
     */
    private ImageButton closePanelButton;

    /**
     * Its tag, "select_all" or "deselect", is set by updateSelectionState and read by
     * onSelectAllClick.
     */
    private Button selectAllButton;

    private Button cancelButton;

    private ImageButton deleteButton;

    private ImageButton moveButton;

    private ImageButton shareButton;

    //Normal menu with back button
    private View backButton;

    private TextView folderNameView;

    /**
     * Holds the child AddFileFragment; shown by showAddPanel and hidden by hideAddPanel.
     */
    private View addPagePanel;

    private ProgressBar progressBar;

    /**
     * Created in onCreate only when the arguments carry a UserBinderVO, released and nulled in
     * onDestroy. Several methods also cast it to FileOperationsImpl or ItemListProvider, so the
     * instance must be both.
     */
    private FileOperations filesPresenter;

    /**
     * Built in onCreate with only its object id set, taken from the argument's board id.
     */
    private Board2 userBinder;

    /**
     * Used only when set: for the storage permission request and to ask about jumping to a copy
     * target.
     */
    private ConversationDelegate binderController;

    /**
     * The open cancel-upload confirmation, kept so onFilesRemoved can close it when that upload
     * finishes.
     */
    private AlertDialogFragment uploadingDialog;

    /**
     * Sign file that a decline or sign flow started on; onActivityResult passes it to
     * declineSignFile.
     */
    private SignatureFile selectedSignFile;

    private TextView selectedCountView;

    /**
     * The open item menu from showItemMenu; its dismiss listener sets this back to null.
     */
    private android.support.v7.app.AlertDialog actionDialog;

    /**
     * Sign file of the open item menu; onSignaturesLoaded closes the menu when this file appears
     * in a loaded list.
     */
    private SignatureFile actionSignFile;

    /**
     * Members and bots offered as mentions in the to-do dialog, filled by onMembersLoaded and
     * onBotsLoaded.
     */
    private ParticipantAdapter mentionAdapter;

    /**
     * While true, isFolderVisible and isFileVisible reject every item, so list updates from the
     * presenter are ignored.
     */
    private boolean selectionMode;

    /**
     * 0 for list, 1 for tile. On a restored view, onViewCreated leaves it to StateSaver instead of
     * reading the preference.
     */
    int viewMode;

    /**
     * Looked up by board id under the key "ChatController"; when null, every listener check falls
     * back to the built-in behaviour.
     */
    private ChatControllerImpl chatController;

    /**
     * Taken from chatController; when null, share and download are decided by the feature flags
     * alone and no delete time limit applies.
     */
    private ChatConfig chatConfig;

    /**
     * Display name of the creator of the last sign file opened or declined.
     */
    private String currentFileName;

    /**
     * Back-button animations used by updateFolderHeader.
     */
    private Animation slideInAnim;
    private Animation slideOutAnim;

    /**
     * Folder-name animations used by updateFolderHeader.
     */
    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    /**
     * Child fragment shown inside addPagePanel; told which folder is open through
     * updateFolderHeader.
     */
    private AddFileFragment addPageFragment;
    /**
     * Properties saved and restored through {@link StateSaver}
     */
    Parcelable savedFolderParcel;
    /**
     * File awaiting download. Set before saveToAlbum and kept across the storage permission
     * request so a grant can retry; cleared once a download URL arrives.
     */
    private BinderFile pendingDownloadFile = null;

    /**
     * Calls updateEmptyView whenever the adapter reports a change, an insert or a removal;
     * unregistered in onDestroy.
     */
    private RecyclerView.AdapterDataObserver scrollObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved fields are put back before the base class and the code below run.
        StateSaver.restoreInstanceState(FilesFragment.this, savedInstanceState);
        super.onCreate(savedInstanceState);
        UserBinderVO userBinderVO = null;
        // Without arguments or a UserBinderVO, userBinder and filesPresenter stay null;
        // onViewCreated then reads userBinder.isRestricted(), so this fragment needs that
        // argument.
        if (getArguments() != null) {
            userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                Board2 tmpBinder = new Board2();
                tmpBinder.setObjectId(userBinderVO.toEntity().getBoardId());
                userBinder = tmpBinder;
                filesPresenter = new FileOperationsImpl();
                filesPresenter.setBinder(userBinder);
                // The controller is registered elsewhere under this board id; it is cast to
                // ChatControllerImpl to reach getChatConfig.
                chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(userBinder.getUserBoard().getBoardId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getChatConfig();
                }
            }
        }
        // Created empty; member and bot lists arrive later through onMembersLoaded and
        // onBotsLoaded.
        mentionAdapter = new ParticipantAdapter<Member>(getActivity(), new ArrayList<Member>());
    }

    /**
     * Returns true only for a plain file row, one that is not a header, section or folder; nothing
     * else happens, so a long press on a file is just consumed. Any other row, a null item or a
     * missing adapter returns false.
     */
    public boolean onItemLongClick(RecyclerView parent, int position, long id) {
        if (filesAdapter != null) {
            FileItem wrapper = filesAdapter.getItem(position);
            if (wrapper != null && !wrapper.isHeader() && !wrapper.isSection() && !wrapper.isFolder()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onItemClicked(View itemView, int position, long id) {
        // Every tap first closes the add panel. The new-folder placeholder opens the create-folder
        // dialog, a folder opens unless selection mode is on, and anything else goes to
        // onFileItemClick, which ignores rows that are not openable.
        if (filesAdapter != null) {
            FileItem wrapper = filesAdapter.getItem(position);
            if (wrapper != null) {
                hideAddPanel();
                if (wrapper.isNewFolder()) {
                    showCreateFolderDialog();
                } else if (wrapper.isFolder()) {
                    openFolderItem(wrapper);
                } else {
                    onFileItemClick(wrapper);
                }
            }
        }
    }

    @Override
    public void onItemCheckChanged(View v, int position, long id, boolean isChecked) {
        // Each check change recomputes the count label and which toolbar buttons are enabled or
        // shown.
        updateSelectionState();
    }

    @Override
    public void onCancelUploadClicked(View v, int position, long id) {
        // Only rows holding a BinderFile get the confirmation; any other entity type is ignored.
        if (filesAdapter != null) {
            FileItem wrapper = filesAdapter.getItem(position);
            if (wrapper != null) {
                EntityBase entity = wrapper.getEntity();
                if (entity instanceof BinderFile) {
                    showCancelUploadDialog((BinderFile) entity);
                }
            }
        }
    }

    @Override
    public void onViewModeClicked(View itemView, int position, long id) {
        toggleViewMode();
    }

    @Override
    public void onDeclineClicked(int position) {
        // Returns without any feedback when there is no network.
        if (!KeyboardUtils.isNetworkAvailable(getContext())) return;
        if (filesAdapter != null) {
            FileItem wrapper = filesAdapter.getItem(position);
            if (wrapper != null) {
                // The cast assumes the row holds a SignatureFile; the value is kept for
                // onActivityResult.
                selectedSignFile = (SignatureFile) wrapper.getEntity();
                // The creator's display name is reused later by onFileDeleted in its alert text.
                currentFileName = NameUtils.getDisplayName(selectedSignFile.getCreator2());
                // Starts from a copy of this fragment's arguments, so the decline screen also
                // receives UserBinderVO, then adds the sign file and the binder.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("KEY_SIGN_FILE", selectedSignFile);
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.fromEntity(userBinder);
                args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                // Request code 125 is the one onActivityResult matches before declining
                // selectedSignFile with the returned reason.
                ActivityUtils.openFragmentForResult(getActivity(), this, 125, ActivityNavigator.getActivityClass(8), DeclineReasonFragment.class.getName(), args);
            }
        }
    }

    @Override
    public void onSignClicked(int position) {
        // Same network check as onDeclineClicked; selectedSignFile is updated, but the sign screen
        // is started directly and returns no result here.
        if (!KeyboardUtils.isNetworkAvailable(getContext())) return;
        if (filesAdapter != null) {
            FileItem wrapper = filesAdapter.getItem(position);
            if (wrapper != null) {
                selectedSignFile = (SignatureFile) wrapper.getEntity();
                ActivityNavigator.navigateToSignAtFile(getContext(), userBinder, selectedSignFile, false);
            }
        }
    }

    /**
     * Both buttons report back to this fragment. The object and item ids travel in the dialog
     * extras, since onDialogPositiveClick and onFilesRemoved read them from the dialog's
     * arguments.
     */
    private void showCancelUploadDialog(BinderFile entity) {
        if (entity != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String message = BinderAppDelegate.getBrandedString(R.string.Msg_confirm_cancel_upload);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.Confirm, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            bundle.putString("objectId", entity.getObjectId());
            bundle.putString("itemId", entity.getItemId());
            builder.setExtras(bundle);
            // Kept so onFilesRemoved can dismiss this dialog when the upload it refers to
            // completes.
            uploadingDialog = builder.create();
            super.showDialog(uploadingDialog, "cancel_uploading_dlg");
        }
    }

    @Override
    public void onInfoClicked(final View v, int position, long id) {
        // With a two-factor listener on the chat controller, the item menu opens only after it
        // reports true; an error writes only a log line. Without a listener the menu opens at
        // once.
        if (filesAdapter != null) {
            final FileItem file = filesAdapter.getItem(position);
            if (chatController != null && chatController.get2FAActionListener() != null) {
                chatController.get2FAActionListener().onAction(v, new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {
                        handleResult(aBoolean);
                    }

                    private void handleResult(Boolean result) {
                        Log.i("files_fragment", "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                        if (result) {
                            showItemMenu(file);
                        }
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        Log.e("files_fragment", "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errCode, message);
                    }
                });
            } else {
                Log.i("files_fragment", "FilesFragment add file 2FA: no 2FA required");
                showItemMenu(file);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is a field of the base class.
        rootView = inflater.inflate(R.layout.fragment_files, container, false);
        return rootView;
    }

    /**
     * updateSelectionState runs first so the toolbar about to show has current counts and button
     * states. Child 0 is used by onViewCreated and onBack, child 1 by enterSelectionMode.
     */
    private void switchFlipperChild(int child) {
        updateSelectionState();
        if (viewFlipper != null) {
            viewFlipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
            viewFlipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
            viewFlipper.setDisplayedChild(child);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // StateSaver writes the saved fields, among them savedFolderParcel, after the base class
        // state.
        StateSaver.saveInstanceState(FilesFragment.this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded once per view; updateFolderHeader replays them.
        slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
        slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        emptyView = view.findViewById(R.id.files_empty);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.flipper02);
        switchFlipperChild(0);
        addPagePanel = view.findViewById(R.id.add_page_container);
        addPagePanel.setVisibility(View.GONE);
        backButton = view.findViewById(R.id.btn_back_to_parent);
        backButton.setOnClickListener(this);
        folderNameView = (TextView) view.findViewById(R.id.btn_folder_name);
        folderNameView.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        itemDecoration = new SectionDecoration(null);
        itemDecoration.setSectionListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The third argument is the binder's restricted flag; this reads userBinder, which exists
        // only when onCreate found a UserBinderVO.
        filesAdapter = new FileListAdapter(this, this, userBinder.isRestricted());
        // Any of these three events can switch between the empty view and the list.
        scrollObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int i, int i1) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int i, int i1) {
                updateEmptyView();
            }
        };
        filesAdapter.registerAdapterDataObserver(scrollObserver);
        recyclerView.setAdapter(filesAdapter);
        // A fresh screen reads the stored view mode with 1 (tile) as default; a restored one takes
        // viewMode back from the saved state.
        if (savedInstanceState == null) {
            viewMode = PrefUtils.getInt("file_view_mode", 1);
        } else {
            StateSaver.restoreInstanceState(this, savedInstanceState);
        }
        // On first creation the add-file child is created and placed in add_page_container. After
        // a restore the child manager already holds it, so it is found by container id and given
        // the parent as its delegate again. The parent fragment must implement
        // AddFileFragment.OnAddFileListener, or the cast throws.
        if (savedInstanceState == null && addPageFragment == null) {
            addPageFragment = AddFileFragment.newInstance((AddFileFragment.OnAddFileListener) getParentFragment(), userBinder.getUserBoard().getBoardId(), false);
            Bundle args = addPageFragment.getArguments();
            args.putString("REQUEST_FROM", "FILES");
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(), addPageFragment, args, R.id.add_page_container);
        } else {
            addPageFragment = (AddFileFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.add_page_container);
            if (addPageFragment != null) {
                addPageFragment.setDelegate((AddFileFragment.OnAddFileListener) getParentFragment());
            }
        }
        addFileButton = (Button) view.findViewById(R.id.btn_add_file);
        addFileButton.setText("+ " + getString(R.string.ADD_FILE));
        addFileButton.setOnClickListener(this);
        emptyTitleView = (TextView) view.findViewById(R.id.tv_empty_title);
        selectButton = (Button) view.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);
        closePanelButton = (ImageButton) view.findViewById(R.id.btn_close_panel);
        closePanelButton.setOnClickListener(this);
        selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        deleteButton = (ImageButton) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);
        moveButton = (ImageButton) view.findViewById(R.id.btn_file_move);
        moveButton.setOnClickListener(this);
        shareButton = (ImageButton) view.findViewById(R.id.btn_file_share);
        shareButton.setOnClickListener(this);
        selectedCountView = (TextView) view.findViewById(R.id.file_selected_num);
        // Share stays visible only when the share feature flag is on and, if a chat config exists,
        // it also allows file sharing; updateSelectionState later applies the same test plus write
        // access.
        boolean enableShare = FeatureFlags.getInstance().showShare();
        if (chatConfig != null) {
            enableShare = (enableShare && chatConfig.isShareFileEnabled());
        }
        if (!enableShare) {
            shareButton.setVisibility(View.GONE);
        }
        // Attaching here lets presenter callbacks reach the views just found; onDestroyView undoes
        // it.
        if (filesPresenter != null) {
            filesPresenter.attachView(this);
        }
        // savedFolderParcel is written by updateFolderHeader and restored by StateSaver, so the
        // folder open before a recreation is opened again.
        if (savedFolderParcel != null) {
            BinderFolderVO folderfrom = (BinderFolderVO) Parcels.unwrap(savedFolderParcel);
            Folder2 folder = folderfrom.toEntity();
            openFolder(folder);

        }

    }

    @Override
    public View onCreateDialogView(AlertDialogFragment fragment) {
        View view = null;
        String tag = fragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etFolderName = (EditText) view.findViewById(R.id.editText);
            etFolderName.setHint(R.string.Enter_Folder_Name);
        } else if ("create_todo_dlg".equals(tag)) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_auto_mention_edit, null);
            AutoMentionedTextView etInput = (AutoMentionedTextView) view.findViewById(R.id.editText);
            etInput.setAdapter(mentionAdapter);
            // Each mention filter the user types filters mentionAdapter.
            etInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionFilter(CharSequence filter) {
                    if (mentionAdapter != null) {
                        mentionAdapter.getFilter().filter(filter.toString());
                    }
                }
            });

        } else if ("rename_file_dlg".equals(tag)) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setSingleLine();
            // defaultText is the name without its extension, put into the extras by
            // confirmRenameItem; selecting it all lets typing replace it.
            etName.setText(fragment.getArguments().getString("defaultText"));
            etName.selectAll();
        } else if ("merge_file_dlg".equals(tag)) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            // Merge starts with an empty field and only a hint.
            etName.setHint(R.string.Input_File_Name);
        }
        return view;
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment fragment) {
        super.onDialogDismissed(fragment);
        hideKeyboard(fragment);
    }

    @Override
    public void onDialogPositiveClick(final AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText etFolderName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String folderName = etFolderName.getText().toString();
            // An empty name creates nothing, but the keyboard is still hidden.
            if (!TextUtils.isEmpty(folderName)) {
                if (filesPresenter != null) {
                    filesPresenter.createFolder(folderName);
                }
            }
            ActivityUtils.hideSoftKeyboard(getActivity(), etFolderName);
        } else if ("create_todo_dlg".equals(tag)) {
            EditText etTodoName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            final String todoName = etTodoName.getText().toString();
            if (!TextUtils.isEmpty(todoName)) {
                if (filesPresenter != null) {
                    // Mentions are found by matching the text against the members and bots now in
                    // mentionAdapter. On success a toast shows, and the item stored under "entity"
                    // is attached to the new to-do.
                    filesPresenter.addTodo(todoName, BinderMemberUtils.findMentions(todoName, mentionAdapter.getItems()), new Callbacks.Callback<TodoItem2>() {
                        @Override
                        public void onCompleted(TodoItem2 response) {
                            handleResult(response);
                        }

                        private void handleResult(TodoItem2 response) {
                            ActivityUtils.showToast(getActivity(), R.string.New_To_Do_added);
                            if (filesPresenter != null && response != null) {
                                Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                                if (entity instanceof BinderFileVO) {
                                    // Only the ids are copied into a new BinderFile; the presenter
                                    // receives this bare entity as the attachment.
                                    List<EntityBase> items = new ArrayList<>();
                                    BinderFile item = new BinderFile();
                                    item.setItemId(((ObjectItemVO) entity).getItemId());
                                    item.setObjectId(((ObjectItemVO) entity).getObjectId());
                                    items.add(item);
                                    filesPresenter.addTodoAttachments(response, items);
                                } else if (entity instanceof BinderPageVO) {
                                    List<EntityBase> items = new ArrayList<>();
                                    com.belrazo.binder.model.entity.Page item = new com.belrazo.binder.model.entity.Page();
                                    item.setItemId(((com.belrazo.binder.model.entity.Page) entity).getItemId());
                                    item.setObjectId(((com.belrazo.binder.model.entity.Page) entity).getObjectId());
                                    items.add(item);
                                    filesPresenter.addTodoAttachments(response, items);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e("files_fragment", "addTodoItem(), errorCode={}, message={}", errorCode, errorMsg);
                        }
                    });
                }
            }
            ActivityUtils.hideSoftKeyboard(getActivity(), etTodoName);
        } else if ("delete_file_dlg".equals(tag)) {
            if (filesPresenter != null) {
                // The argument key tells the source: "entity" is one item from confirmDeleteItem,
                // "files" the selection from confirmDelete, and "pages" a list of pages.
                if (dialog.getArguments().containsKey("entity")) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        // A sign file with status 30 is refused with a generic error; any other
                        // status, or a plain file, is deleted as a one-item list.
                        if (((BinderFileVO) entity).isSignFile()) {
                            if (((BinderFileVO) entity).toSignatureFile().getStatus2() == 30) {
                                showGenericError();
                            } else {
                                filesPresenter.deleteFiles(Arrays.asList((BinderFile) ((BinderFileVO) entity).toSignatureFile()));
                            }
                        } else
                            filesPresenter.deleteFiles(Arrays.asList(((BinderFileVO) entity).toEntity()));
                    } else if (entity instanceof BinderFolderVO) {
                        // Only the ids are copied into a new Folder2 for the presenter.
                        Folder2 item = new Folder2();
                        item.setItemId(((BinderFolderVO) entity).getItemId());
                        item.setObjectId(((BinderFolderVO) entity).getObjectId());
                        filesPresenter.deleteFolder(item);
                    }
                } else if (dialog.getArguments().containsKey("files")) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (entity instanceof ArrayList) {
                        ArrayList<BinderFileVO> entities = (ArrayList) entity;
                        List<BinderFile> files = new ArrayList<>();
                        for (BinderFileVO item : entities) {
                            if (item.isSignFile()) {
                                files.add(item.toSignatureFile());
                            } else
                                files.add(item.toEntity());
                        }
                        filesPresenter.deleteFiles(files);
                    }
                    // After a multi-item delete the fragment leaves selection mode and clears the
                    // presenter's selection.
                    onBack();
                } else if (dialog.getArguments().containsKey("pages")) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("pages"));
                    if (entity instanceof ArrayList) {
                        ArrayList<BinderPageVO> entities = (ArrayList) entity;
                        List<com.belrazo.binder.model.entity.Page> files = new ArrayList<>();
                        for (BinderPageVO item : entities) {
                            com.belrazo.binder.model.entity.Page file = new com.belrazo.binder.model.entity.Page();
                            file.setItemId(item.getItemId());
                            file.setObjectId(item.getObjectId());
                            files.add(file);
                        }
                        filesPresenter.deletePages(files);
                    }
                    onBack();
                }
            }
        } else if ("rename_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String name = etName.getText().toString();
            // Empty names are ignored. A sign file with status 30 shows the generic error and
            // returns before any rename.
            if (!TextUtils.isEmpty(name)) {
                if (filesPresenter != null) {
                    Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        if (((BinderFileVO) entity).isSignFile()) {
                            if (((BinderFileVO) entity).toSignatureFile().getStatus2() == 30) {
                                showGenericError();
                                return;
                            }
                            filesPresenter.renameFile((BinderFile) ((BinderFileVO) entity).toSignatureFile(), name);
                        } else
                            filesPresenter.renameFile(((BinderFileVO) entity).toEntity(), name);
                    } else if (entity instanceof BinderFolderVO) {
                        Folder2 item = new Folder2();
                        item.setItemId(((BinderFolderVO) entity).getItemId());
                        item.setObjectId(((BinderFolderVO) entity).getObjectId());
                        filesPresenter.renameFolder(item, name);
                    }
                }
            }
            ActivityUtils.hideSoftKeyboard(getActivity(), etName);
        } else if ("merge_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String name = etName.getText().toString();
            // The name is trimmed, so a name of only spaces counts as empty and nothing is merged;
            // onBack still runs and leaves selection mode.
            if (name != null) {
                name = name.trim();
            }
            if (!TextUtils.isEmpty(name)) {
                if (dialog.getArguments().containsKey("files")) {
                    // Only the ids are copied into new BinderFile objects, in the stored order,
                    // before mergeFiles gets the list and the name.
                    ArrayList<BinderFileVO> entities = (ArrayList) Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (entities != null) {
                        List<BinderFile> files = new ArrayList<>();
                        for (BinderFileVO item : entities) {
                            BinderFile file = new BinderFile();
                            file.setItemId(item.getItemId());
                            file.setObjectId(item.getObjectId());
                            files.add(file);
                        }
                        filesPresenter.mergeFiles(files, name);
                    }
                } else if (dialog.getArguments().containsKey("pages")) {
                    ArrayList<BinderPageVO> entities = (ArrayList) Parcels.unwrap(dialog.getArguments().getParcelable("pages"));
                    if (entities != null) {
                        List<com.belrazo.binder.model.entity.Page> files = new ArrayList<>();
                        for (BinderPageVO item : entities) {
                            com.belrazo.binder.model.entity.Page file = new com.belrazo.binder.model.entity.Page();
                            file.setItemId(item.getItemId());
                            file.setObjectId(item.getObjectId());
                            files.add(file);
                        }
                        filesPresenter.mergePages(files, name);
                    }
                }
            }
            onBack();
        } else if ("cancel_uploading_dlg".equals(tag)) {
            // Rebuilds the uploading file from the ids that showCancelUploadDialog stored and asks
            // the presenter to cancel it.
            if (filesPresenter != null) {
                Bundle bundle = dialog.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                BinderFile item = new BinderFile();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                filesPresenter.cancelUpload(item);
            }
        }
    }

    /**
     * Recomputes the selection toolbar from the adapter's selected files. Example: 3 selected in
     * an editable binder with no delete time limit give the label "3" plus the SELECTED string on
     * the branding tint, move and share enabled, and delete tinted red. With 0 selected the label
     * gets the grey tint and move, share and delete are disabled.
     */
    private void updateSelectionState() {
        boolean hasSelectedItems = false;

        boolean canDelete = true;
        boolean canWrite = filesPresenter != null && filesPresenter.isEditable();

        if (filesAdapter != null) {
            List<BinderFile> files = filesAdapter.getSelectedFiles();
            if (files != null) {
                // Update File Selected Count
                if (files.size() > 0) {
                    selectedCountView.getBackground().setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                } else {
                    // LightingColorFilter multiplies by its first colour and adds its second; with
                    // black as multiplier the result is simply mxCommon6, a flat tint. The red
                    // delete tint works the same way.
                    selectedCountView.getBackground().setColorFilter(new LightingColorFilter(Color.BLACK, BinderAppDelegate.getColor(R.color.mxCommon6)));
                }
                selectedCountView.setText(files.size() + " " + BinderAppDelegate.getBrandedString(R.string.SELECTED));

                // canDelete starts true and turns false at the first file outside the delete time
                // window of canDeleteItem; with nothing selected it stays true.
                hasSelectedItems = !files.isEmpty();
                if (hasSelectedItems) {
                    for (BinderFile item : files) {
                        if (!canDeleteItem(item)) {
                            canDelete = false;
                            break;
                        }
                    }
                }
                boolean canGroup = canGroupSelectedFiles(files);
                if (!files.isEmpty() && canGroup) {
                }
            }
        }

        if (moveButton != null) {
            moveButton.setEnabled(hasSelectedItems);
        }
        if (shareButton != null) {
            boolean enableShare = FeatureFlags.getInstance().showShare();
            if (chatConfig != null) {
                enableShare = (enableShare && chatConfig.isShareFileEnabled());
            }
            // Share is enabled only when editable with something selected, and shown only when
            // sharing is allowed and the user can write.
            shareButton.setEnabled(filesPresenter != null && filesPresenter.isEditable() && hasSelectedItems);
            shareButton.setVisibility(enableShare && canWrite ? View.VISIBLE : View.GONE);
        }

        if (deleteButton != null) {
            if (filesPresenter != null && filesPresenter.isEditable() && hasSelectedItems && canDelete) {
                deleteButton.setColorFilter(new LightingColorFilter(Color.BLACK, BinderAppDelegate.getColor(R.color.mxRed)));
            } else {
                deleteButton.setColorFilter(BrandingManager.getInstance().getDisabledGreyColorFilter());
            }

            // Visibility is decided apart from the tint: when the presenter reports canEdit,
            // delete shows only while it is also searching; otherwise it needs write access.
            if (filesPresenter != null && filesPresenter.canEdit()) {
                canDelete = canDelete && filesPresenter.isSearching();
            } else {
                canDelete = canDelete && canWrite;
            }
            deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        }
        if (selectAllButton != null) {
            // The tag set here is what onSelectAllClick reads to choose between selectAll and
            // deselectAll.
            boolean isAllItemsSelected = filesAdapter != null && filesAdapter.isAllSelected();
            selectAllButton.setText(isAllItemsSelected ? R.string.DESELECT : R.string.Select_All);
            selectAllButton.setTag(isAllItemsSelected ? "deselect" : "select_all");
        }


    }

    /**
     * True only for a non-empty list in which no non-null file has a page count of 0; null entries
     * are skipped. Example: page counts 2, 5, 1 give true; 2, 0 give false; an empty or null list
     * gives false.
     */
    private boolean canGroupSelectedFiles(List<BinderFile> files) {
        if (files != null && !files.isEmpty()) {
            boolean canGroup = true;
            for (BinderFile item : files) {
                if (item != null && item.getPageCount() == 0) {
                    canGroup = false;
                    break;
                }
            }
            return canGroup;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the action menu for one row. ids maps an action number to a label; those numbers are
     * the cases of onItemMenuAction and handleFolderMenuAction, read back through
     * arrAdapter.getItemId. Example: a plain file in a writable binder without canEdit and without
     * a location address gets 0 Move to, 1 Copy to, 4 Share when sharing is on, 7 Rename File, 8
     * Delete File inside the delete window, and 9 Download when downloads are allowed.
     */
    private void showItemMenu(final FileItem wrapper) {
        if (wrapper != null && wrapper.getEntity() != null) {
            BinderFile entity = null;
            if (wrapper.getEntity() instanceof BinderFile) {
                entity = (BinderFile) wrapper.getEntity();
            }
            // Computed once from the row's timestamp and used for both the plain and the sign-file
            // delete entries.
            boolean fileDeleteEnabled = canDeleteItem(wrapper);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            builder.setTitle(wrapper.getName());
            SparseIntArray ids = new SparseIntArray();
            boolean canWrite = filesPresenter != null && filesPresenter.isEditable();
            if (wrapper.isSignFile()) {
                SignatureFile signFile = (SignatureFile) wrapper.getEntity();
                // save the sign file when open pop dialog.
                actionSignFile = signFile;
                // Sign activities are offered only for status 30, 40 or 0.
                if (signFile.getStatus2() == 30 || signFile.getStatus2() == 40 || signFile.getStatus2() == 0) {
                    ids.put(3, R.string.Sign_Activities);
                }
            }
            // Move and copy are for plain files only; Move needs write access and, when the
            // presenter reports canEdit, an active search as well.
            if (!wrapper.isFolder() && !wrapper.isSignFile()) {
                if (canWrite) {
                    if (filesPresenter != null && filesPresenter.canEdit()) {
                        if (filesPresenter != null && filesPresenter.isSearching()) {
                            ids.put(0, R.string.Move_to);
                        }
                    } else {
                        ids.put(0, R.string.Move_to);
                    }
                }
                ids.put(1, R.string.Copy_to);
                if (entity != null) {
                    // Copy address is added only when the first page yields a non-empty location
                    // address.
                    String address = PageUtils.getLocationAddress(entity.getFirstPage());
                    if (!TextUtils.isEmpty(address)) {
                        ids.put(2, R.string.copy_address);
                    }
                }
            }
            if (canWrite) {
                boolean enableShare = FeatureFlags.getInstance().showShare();
                if (chatConfig != null) {
                    enableShare = (enableShare && chatConfig.isShareFileEnabled());
                }
                // Share is offered for any non-sign row, folders included, and for a sign file
                // only when it is unavailable and has a converted PDF.
                if (enableShare && (!wrapper.isSignFile() || (wrapper.isUnavailable() && ((SignatureFile) wrapper.getEntity()).getConvertedPdfResource() != null))) {
                    ids.put(4, R.string.Share);
                }
                if (!wrapper.isFolder() && entity != null && PageUtils.canRotate(entity.getFirstPage()) && !wrapper.isSignFile()) {
                    ids.put(6, R.string.Rotate);
                }
                // the sign file ,can't rename and delete
                if (!wrapper.isSignFile()) {
                    ids.put(7, wrapper.isFolder() ? R.string.Rename_Folder : R.string.Rename_File);
                    if (fileDeleteEnabled) {
                        if (filesPresenter != null && filesPresenter.canEdit()) {
                            if (filesPresenter != null && filesPresenter.isSearching()) {
                                ids.put(8, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                            }
                        } else {
                            ids.put(8, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                        }

                    }
                }
                // A sign file created by the current user that is still available does get rename
                // and delete, under the same delete rules; isFolder is false for it, so the file
                // labels are used.
                if (wrapper.isSignFile() && ((SignatureFile) wrapper.getEntity()).getCreator2().isMyself() && !wrapper.isUnavailable()) {
                    ids.put(7, wrapper.isFolder() ? R.string.Rename_Folder : R.string.Rename_File);
                    if (fileDeleteEnabled) {
                        if (filesPresenter != null && filesPresenter.canEdit()) {
                            if (filesPresenter != null && filesPresenter.isSearching()) {
                                ids.put(8, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                            }
                        } else {
                            ids.put(8, wrapper.isFolder() ? R.string.Delete_Folder : R.string.Delete_File);
                        }

                    }
                }
            }
            boolean isImageType = false;
            if (entity != null) {
                // isImageType lets a file without a resource still be downloaded when all its
                // pages are images.
                isImageType = PageUtils.allImageType(entity.getPages());
            }

            Resource resource = wrapper.getResource();
            // An unavailable row's resource is replaced by its converted PDF; the cast assumes
            // only sign files are reported unavailable.
            if (wrapper.isUnavailable()) {
                // If the sign file is unavailable ,then using converted pdf resource
                resource = ((SignatureFile) wrapper.getEntity()).getConvertedPdfResource();
            }
            if ((resource != null || isImageType)) {
                // Download needs all of: download support on the device, the app-wide switch, a
                // chat config that allows downloads or none at all, and a non-sign row or an
                // unavailable sign file with a converted PDF.
                if (ActivityUtils.canDownload(getActivity())
                    && com.belrazo.binder.app.AppConfig.isDownloadAllowed()
                    && (chatConfig == null || chatConfig.isDownloadEnabled()) &&
                    (!wrapper.isSignFile() || (wrapper.isUnavailable() && ((SignatureFile) wrapper.getEntity()).getConvertedPdfResource() != null))) {
                        ids.put(9, R.string.Download);
                }
            }

            final ArrayAdapter<String> arrAdapter = KeyboardUtils.createAdapter(getActivity(), ids);
            builder.setAdapter(arrAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int wh) {
                    // wh is the row position; getItemId turns it back into the action number
                    // stored in ids.
                    int ori = (int) arrAdapter.getItemId(wh);
                    if (wrapper.isFolder()) {
                        handleFolderMenuAction(wrapper, ori);
                    } else {
                        onItemMenuAction(wrapper, ori);
                    }

                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Kept in actionDialog so onSignaturesLoaded can close it; the dismiss listener set
            // after show() clears both menu fields.
            actionDialog = builder.show();
            actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    actionDialog = null;
                    actionSignFile = null;
                }
            });
        }
    }

    /**
     * Runs the action number chosen in showItemMenu for a non-folder row. Move, copy and download
     * act on the row's BinderFile and do nothing when the entity is of another type.
     */
    private void onItemMenuAction(FileItem wrapper, int ori) {
        BinderFile entity = null;
        if (wrapper.getEntity() instanceof BinderFile) {
            entity = (BinderFile) wrapper.getEntity();
        }
        switch (ori) {
            case 0:
                if (entity != null) {
                    List<BinderFile> selectedFiles = new ArrayList<>();
                    selectedFiles.add(entity);
                    moveFiles(selectedFiles);
                }
                break;
            case 1:
                if (entity != null) {
                    List<BinderFile> selectedFiles = new ArrayList<>();
                    selectedFiles.add(entity);
                    copyFiles(selectedFiles);
                }
                break;

            case 3:
                openSignActivities(wrapper);
                break;
            case 4:
                shareItem(wrapper);
                break;

            case 5:
                addToDoItem(wrapper);
                break;
            // Action 6 is labelled Rotate in the menu; hideItem passes the file to rotateFile.
            case 6:
                hideItem(wrapper);
                break;
            case 7:
                confirmRenameItem(wrapper);
                break;
            case 8:
                confirmDeleteItem(wrapper);
                break;
            case 9:
                if (entity != null) {
                    // Stored before saveToAlbum because the download may have to wait for the
                    // storage permission.
                    pendingDownloadFile = entity;
                    saveToAlbum();
                }
                break;
            case 10:
                openInViewer(wrapper);
                break;
        }
    }

    /**
     * Two phases: without WRITE_EXTERNAL_STORAGE it only asks for it through binderController with
     * request code 118, and a grant in onRequestPermissionsResult calls back here. With the
     * permission it resolves pendingDownloadFile to a resource URL or a page URL, passes that to
     * the presenter, then clears pendingDownloadFile. With no binderController the request is
     * skipped and nothing happens.
     */
    public void saveToAlbum() {
        if (KeyboardUtils.needsPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            Log.i("files_fragment", "Request <WRITE_EXTERNAL_STORAGE> permission");
            if (binderController != null) {
                binderController.requestPermissionsFor(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 118);
            }
        } else {
            if (pendingDownloadFile != null) {
                // The presenter is cast to ItemListProvider so the download helper can read the
                // file's items from it.
                DownloadUtils.downloadFileEntity(getActivity(), (ItemListProvider) filesPresenter, pendingDownloadFile, new DownloadUtils.DownloadCallback() {
                    @Override
                    public void onResourceUrl(String resourceUrl, Resource resource) {
                        if (filesPresenter != null) {
                            filesPresenter.downloadResource(resourceUrl, resource);
                        }

                        pendingDownloadFile = null;

                    }

                    @Override
                    public void onPagesUrl(String url, List<com.belrazo.binder.model.entity.Page> pages, boolean isOriginal) {
                        if (filesPresenter != null) {
                            filesPresenter.downloadPages(url, pages, isOriginal);
                        }
                        pendingDownloadFile = null;
                    }
                });
            }
        }
    }

    /**
     * Hands a BinderFile row to the presenter's rotateFile; any other entity is ignored.
     */
    private void hideItem(FileItem wrapper) {
        if (wrapper != null) {
            EntityBase entity = wrapper.getEntity();
            if (entity instanceof BinderFile) {
                if (filesPresenter != null) {
                    filesPresenter.rotateFile((BinderFile) entity);
                }
            }
        }
    }

    /**
     * Only the ids are stored, wrapped as a BinderFileVO or BinderPageVO under "entity", so the
     * positive-click handler can attach the new to-do to the same item. The view callback builds
     * the mention-enabled input for the "create_todo_dlg" tag.
     */
    private void addToDoItem(final FileItem wrapper) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setViewCallback(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setViewCallback(this);
        Bundle extras = new Bundle();
        EntityBase entity = wrapper.getEntity();
        if (entity instanceof BinderFile) {
            BinderFileVO item = new BinderFileVO();
            item.setItemId(entity.getItemId());
            item.setObjectId(entity.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(item));
        } else if (entity instanceof com.belrazo.binder.model.entity.Page) {
            BinderPageVO item = new BinderPageVO();
            item.setItemId(entity.getItemId());
            item.setObjectId(entity.getObjectId());
            extras.putParcelable("entity", Parcels.wrap(item));
        }
        builder.setExtras(extras);
        super.showDialog(builder.create(), "create_todo_dlg");
    }

    /**
     * Folders accept only share, rename and delete; any other action number is ignored.
     */
    private void handleFolderMenuAction(FileItem wrapper, int ori) {
        switch (ori) {
            case 4:
                shareItem(wrapper);
                break;

            case 7:
                confirmRenameItem(wrapper);
                break;
            case 8:
                confirmDeleteItem(wrapper);
                break;
        }
    }

    /**
     * Folders and files go to different presenter calls; the share links come back through
     * onShared.
     */
    private void shareItem(FileItem wrapper) {
        if (wrapper == null) {
            Log.w("files_fragment", "onMenuShare(), no share object.");
        } else {
            if (filesPresenter != null) {
                EntityBase entity = wrapper.getEntity();
                if (entity instanceof Folder2) {
                    filesPresenter.shareFolder((Folder2) entity);
                } else if (entity instanceof BinderFile) {
                    filesPresenter.shareFile((BinderFile) entity);
                }
            }
        }
    }

    /**
     * FileViewerManager is a shared singleton, so it is reset before the activity, list provider
     * and entity are set; the cast assumes a BinderFile row.
     */
    private void openInViewer(FileItem wrapper) {
        FileViewerManager.getInstance().reset();
        FileViewerManager.getInstance().setActivity(getActivity());
        FileViewerManager.getInstance().setListProvider((ItemListProvider) filesPresenter);
        FileViewerManager.getInstance().setEntity((BinderFile) wrapper.getEntity());
        FileViewerManager.getInstance().show();
    }

    @Override
    public void onClick(View v) {
        // The folder-name label acts like the back button and goes up one folder.
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            onBack();
        } else if (id == R.id.btn_file_delete) {
            onDeleteClick();
        } else if (id == R.id.btn_back_to_parent) {
            onBackToParent();
        } else if (id == R.id.btn_file_move) {
            showMoveMenu(v);
        } else if (id == R.id.btn_file_share) {
            shareSelectedFiles();
        } else if (id == R.id.btn_folder_name) {
            onBackToParent();
        } else if (id == R.id.btn_select) {
            onSelectClick();
        } else if (id == R.id.btn_select_all) {
            onSelectAllClick(v);
        } else if (id == R.id.btn_add_file) {
            onAddFileClick();
        } else if (id == R.id.btn_close_panel) {
            hideAddPanel();
        }
    }

    /**
     * Turns selection mode on, then selects or deselects everything according to the tag
     * updateSelectionState put on the button, and refreshes the toolbar.
     */
    private void onSelectAllClick(View v) {
        String action = (String) v.getTag();
        selectionMode = true;
        if (filesAdapter != null) {
            filesAdapter.setSelectionMode(true);
            if ("select_all".equals(action)) {
                filesAdapter.selectAll();
            } else if ("deselect".equals(action)) {
                filesAdapter.deselectAll();
            }
        }
        updateSelectionState();
    }

    /**
     * Shares all selected files in one presenter call; an empty list is passed on as well.
     */
    private void shareSelectedFiles() {
        List<BinderFile> selectedFiles = getSelectedFiles();
        if (filesPresenter != null) {
            filesPresenter.shareFiles(selectedFiles);
        }
    }

    /**
     * Without an adapter an empty list is returned.
     */
    private List<BinderFile> getSelectedFiles() {
        return filesAdapter != null ? filesAdapter.getSelectedFiles() : new ArrayList<BinderFile>();
    }

    /**
     * Handles the popup from showMoveMenu: 0 moves the adapter's selected files, 1 copies them
     * only when some are selected. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case 0:
                if (filesAdapter != null) {
                    List<BinderFile> selectedFiles = filesAdapter.getSelectedFiles();
                    moveFiles(selectedFiles);
                }
                break;
            case 1:
                List<BinderFile> selectedFiles = getSelectedFiles();
                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    copyFiles(selectedFiles);
                }
                break;
        }
        return false;
    }

    /**
     * The popup is styled through an MXTheme wrapper. Move_to uses the same gate as the item menu,
     * write access and, with canEdit, an active search; Copy_to is always added.
     */
    private void showMoveMenu(View v) {
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.MXTheme);
        PopupMenu menu = new PopupMenu(wrapper, v);
        menu.setOnMenuItemClickListener(this);

        if (filesPresenter != null && filesPresenter.isEditable()) {
            if (filesPresenter != null && filesPresenter.canEdit()) {
                if (filesPresenter != null && filesPresenter.isSearching()) {
                    menu.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.Move_to);
                }
            } else {
                menu.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.Move_to);
            }
        }
        menu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Copy_to);
        menu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 125 is the request code that onDeclineClicked uses. data is read without a null check
        // on RESULT_OK.
        if (requestCode == 125 && resultCode == Activity.RESULT_OK) {
            String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
            if (filesPresenter != null) {
                // selectedSignFile was set by onDeclineClicked before the decline screen opened.
                filesPresenter.declineSignFile(selectedSignFile, declineReason);
            }
        }
    }

    /**
     * Ids 0 and 1 open the add panel and the create-folder dialog; ids 2 and 3 both enter
     * selection through onSelectClick.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 0:
                onAddFileClick();
                break;
            case 1:
                showCreateFolderDialog();
                break;
            case 2:
                onSelectClick();
                break;
            case 3:
                onSelectClick();
                break;
        }
    }

    /**
     * Three paths in order: a chat add-files listener takes over entirely after the binder's
     * current folder in AppSession is set to null; otherwise a two-factor listener must report
     * true before the add panel opens; otherwise the panel opens at once. A two-factor error
     * writes only a log line.
     */
    private void onAddFileClick() {
        if (chatController != null && chatController.getAddFilesActionListener() != null) {
            AppSession.setCurrentFolder(userBinder, null);
            chatController.getAddFilesActionListener().onAction(null, null);
        } else if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    handleResult(aBoolean);
                }

                private void handleResult(Boolean result) {
                    Log.i("files_fragment", "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showAddPanel();
                    }
                }

                @Override
                public void onError(int errCode, String message) {
                    Log.e("files_fragment", "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errCode, message);
                }
            });
        } else {
            Log.i("files_fragment", "FilesFragment add file 2FA: no 2FA required");
            showAddPanel();
        }
    }

    /**
     * Selection mode starts only after a two-factor listener, when there is one, reports true.
     */
    private void onSelectClick() {
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(selectButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    handleResult(aBoolean);
                }

                private void handleResult(Boolean result) {
                    Log.i("files_fragment", "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        enterSelectionMode();
                    }
                }

                @Override
                public void onError(int errCode, String message) {
                    Log.e("files_fragment", "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errCode, message);
                }
            });
        } else {
            Log.i("files_fragment", "FilesFragment select file 2FA: no 2FA required");
            enterSelectionMode();
        }
    }

    /**
     * Shows the count label, puts the adapter into selection mode and flips to the selection
     * toolbar, which also refreshes its button states.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        selectedCountView.setVisibility(View.VISIBLE);
        if (filesAdapter != null) {
            filesAdapter.setSelectionMode(true);
        }
        switchFlipperChild(1);
    }

    /**
     * Reverses enterSelectionMode and also clears the presenter's selected files; with
     * selectionMode false, isFolderVisible and isFileVisible accept updates again.
     */
    @Override
    public void onBack() {
        selectionMode = false;
        selectedCountView.setVisibility(View.GONE);
        if (filesAdapter != null) {
            filesAdapter.setSelectionMode(false);
        }
        if (filesPresenter != null) {
            filesPresenter.clearSelectedFiles();
        }
        switchFlipperChild(0);
    }

    // view mode 0 is the list, 1 the tiles
    private void toggleViewMode() {
        // The new mode is written to the preferences, unlike the switches made by updateViewMode.
        if (viewMode == 0) {
            viewMode = 1;
            switchToTileView(true);
        } else {
            viewMode = 0;
            switchToListView(true);
        }
    }

    /**
     * Refused in selection mode. The view callback builds the edit field and hint for the
     * "create_folder_dlg" tag.
     */
    private void showCreateFolderDialog() {
        if (filesAdapter != null && filesAdapter.isSelectionMode()) {
            Log.w("files_fragment", "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }

        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(R.string.Folder_Name);
        builder.setViewCallback(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setViewCallback(this);
        super.showDialog(builder.create(), "create_folder_dlg");
    }

    /**
     * The add button comes back only for an editable binder; updateEmptyView then restores the
     * select button that showAddPanel hid, unless the list is empty.
     */
    private void hideAddPanel() {
        if (addPagePanel != null) {
            addPagePanel.setVisibility(View.GONE);
        }
        if (addFileButton != null) {
            boolean canWrite = filesPresenter != null && filesPresenter.isEditable();
            addFileButton.setVisibility(
                    canWrite ? View.VISIBLE : View.GONE);
        }
        updateEmptyView();
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the add and select buttons while the panel is open; hideAddPanel reverses this.
     */
    private void showAddPanel() {
        if (addPagePanel != null) {
            addPagePanel.setVisibility(View.VISIBLE);
        }
        if (addFileButton != null) {
            addFileButton.setVisibility(View.GONE);
        }
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.VISIBLE);
        }
        if (selectButton != null) {
            selectButton.setVisibility(View.GONE);
        }
    }

    /**
     * save is true only from toggleViewMode; updateViewMode passes false, so a forced list view
     * does not change the stored preference. A new LinearLayoutManager is built on each call.
     */
    private void switchToListView(boolean save) {
        if (save) {
            PrefUtils.putInt("file_view_mode", 0);
        }
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (filesAdapter != null) {
            filesAdapter.setViewMode(FileListAdapter.ViewMode.LIST);
        }
    }

    private void switchToTileView(boolean save) {
        if (save) {
            PrefUtils.putInt("file_view_mode", 1);
        }
        // The column count comes from a resource. In the span lookup, folders and section items
        // get gridLayoutManager.getSpanCount(), and every other file gets 1.
        gridLayoutManager = new GridLayoutManager(getActivity(), BinderAppDelegate.getInteger(R.integer.pages_thumb_grid_columns));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanCount;
                // Example: with 3 columns, a folder row spans 3 and fills a row by itself, while
                // three files sit side by side.
                if (filesAdapter != null && !filesAdapter.isSectionItem(position)) {
                    FileItem file = filesAdapter.getItem(position);
                    spanCount = file != null && file.isFolder() ? gridLayoutManager.getSpanCount() : 1;
                } else {
                    spanCount = gridLayoutManager.getSpanCount();
                }
                return spanCount;
            }
        });
        // The section decoration is used only in list view.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        if (filesAdapter != null) {
            filesAdapter.setViewMode(FileListAdapter.ViewMode.TILE);
        }
    }

    @Override
    public void onDestroy() {
        // The observer is removed before the presenter is released and nulled; the shared
        // FileViewerManager is reset after that.
        if (filesAdapter != null) {
            filesAdapter.unregisterAdapterDataObserver(scrollObserver);
        }
        if (filesPresenter != null) {
            filesPresenter.release();
            filesPresenter = null;
        }
        FileViewerManager.getInstance().reset();
        uploadingDialog = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with attachView in onViewCreated; the presenter itself lives on until onDestroy.
        if (filesPresenter != null) {
            filesPresenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void updateFolderHeader(Folder2 folder) {
        // A null folder hides the back button and the folder name.
        if (addPageFragment != null) {
            addPageFragment.setBinderFolder(folder);
        }
        if (backButton != null) {
            // The slide-in plays only when the button was not visible already, so moving between
            // sub-folders does not replay it; null always hides it and plays the slide-out.
            if (folder != null && backButton.getVisibility() != View.VISIBLE) {
                backButton.setVisibility(View.VISIBLE);
                backButton.startAnimation(slideInAnim);
            } else if (folder == null) {
                backButton.setVisibility(View.GONE);
                backButton.startAnimation(slideOutAnim);
            }
        }
        if (folderNameView != null) {
            folderNameView.setVisibility(folder == null ? View.GONE : View.VISIBLE);
            if (folderNameView.getVisibility() == View.VISIBLE) {
                folderNameView.startAnimation(fadeInAnim);
            } else {
                folderNameView.startAnimation(fadeOutAnim);
            }

            // The signature folder shows a fixed title instead of its name.
            if (folder != null && folder.isSignFolder()) {
                folderNameView.setText(R.string.Signature_Files);
            } else {
                folderNameView.setText(folder == null ? "" : folder.getName());
            }
        }

        // Only a non-null folder is saved, wrapped as a BinderFolderVO so StateSaver can keep it
        // and onViewCreated can reopen it.
        if (folder != null) {
            BinderFolderVO mBinderFolderVo = new BinderFolderVO();
            mBinderFolderVo.fromEntity(folder);

            savedFolderParcel = Parcels.wrap(mBinderFolderVo);
        }
    }

    @Override
    public void onListLoaded(List<Folder2> folderVoList, List<BinderFile> fileVoList,
                             boolean hasSignFile, boolean hasSignFileCreatedByCurrentUser, long signFileModifiedTime) {
        // A full load goes to the adapter's loadData; the write flag passed first is the binder's
        // restricted flag.
        if (filesAdapter != null) {
            filesAdapter.setCanWrite(userBinder.isRestricted());
            filesAdapter.loadData(folderVoList, fileVoList, hasSignFile, hasSignFileCreatedByCurrentUser, signFileModifiedTime);
        }
    }

    @Override
    public void onFoldersLoaded(List<Folder2> folderVoList) {
        // Each folder accepted by isFolderVisible is added, and the list is re-sorted after every
        // add. In selection mode nothing is accepted.
        if (folderVoList != null && filesAdapter != null) {
            for (Folder2 item : folderVoList) {
                if (isFolderVisible(item)) {
                    filesAdapter.addFolder(item);
                    filesAdapter.sortItems();
                }
            }
        }
    }

    @Override
    public void onFoldersRemoved(List<Folder2> folderVoList) {
        // Each visible folder in the list is passed to filesAdapter.refreshFolder, then the list
        // is re-sorted.
        if (folderVoList != null && filesAdapter != null) {
            for (Folder2 item : folderVoList) {
                if (isFolderVisible(item)) {
                    filesAdapter.refreshFolder(item);
                    filesAdapter.sortItems();
                }
            }
        }
    }

    @Override
    public void onFoldersChanged(List<Folder2> folderVoList) {
        // Each visible folder in the list is passed to filesAdapter.removeFolder, then the list is
        // re-sorted.
        if (folderVoList != null && filesAdapter != null) {
            for (Folder2 item : folderVoList) {
                if (isFolderVisible(item)) {
                    filesAdapter.removeFolder(item);
                    filesAdapter.sortItems();
                }
            }
        }
    }

    @Override
    public void onFilesAdded(List<BinderFile> fileVoList) {
        // A file that findItemForFile already finds is not added again. Sorting happens once,
        // after the loop.
        if (fileVoList != null && filesAdapter != null) {
            for (BinderFile item : fileVoList) {
                if (isFileVisible(item)) {
                    FileItem file = filesAdapter.findItemForFile(item);
                    if (file == null) {
                        filesAdapter.addFile(item);
                    }
                }
            }
            filesAdapter.sortItems();
        }
    }

    @Override
    public void onFilesRemoved(List<BinderFile> fileVoList) {
        // Status 10 updates the row's progress bar in place; any other status sets needRefresh,
        // which stays true for the rest of the list, so every later visible file goes to moveFile.
        // Example: statuses 10, 20, 10 give a progress update for the first, moveFile for the
        // second, and both for the third.
        if (fileVoList != null && filesAdapter != null) {
            boolean needRefresh = false;
            for (BinderFile item : fileVoList) {
                if (isFileVisible(item)) {
                    if (item.getStatus() == 10) {
                        updateFileProgress(item);
                    } else {
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        filesAdapter.moveFile(item);
                    }
                }
                // if have upload dialog , and already upload completed.
                if (uploadingDialog != null && uploadingDialog.isAdded()) {
                    Bundle bundle = uploadingDialog.getArguments();
                    String objectId = bundle.getString("objectId");
                    String itemId = bundle.getString("itemId");
                    // Closes the dialog only for a server file whose object and item ids both
                    // equal those stored by showCancelUploadDialog; this check runs for every
                    // item, visible or not.
                    if (item.isServerFile() && item.getObjectId().equals(objectId) && item.getItemId().equals(itemId)) {
                        uploadingDialog.dismiss();
                        uploadingDialog = null;
                    }
                }
            }
        }
    }

    /**
     * Touches a row only when its position lies between the first and last visible positions and a
     * FileViewHolder is bound there. GridLayoutManager extends LinearLayoutManager, so the first
     * branch serves both view modes.
     */
    public void updateFileProgress(BinderFile file) {
        ProgressBar progressView = null;
        if (recyclerView != null && filesAdapter != null) {
            int position = filesAdapter.indexOfFile(file);
            int firstIndex = 0;
            int lastIndex = 0;

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                        layoutManager;
                firstIndex = linearLayoutManager.findFirstVisibleItemPosition();
                lastIndex = linearLayoutManager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager linearLayoutManager = (GridLayoutManager)
                        layoutManager;
                firstIndex = linearLayoutManager.findFirstVisibleItemPosition();
                lastIndex = linearLayoutManager.findLastVisibleItemPosition();
            }

            if (position >= firstIndex && position <= lastIndex) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null && viewHolder instanceof FileViewHolder) {
                    progressView = ((FileViewHolder) viewHolder).uploadProgress;
                }
            }
        }
        if (progressView != null) {
            // The progress bar's tag holds the bound FileItem; the == check makes sure the
            // recycled row still shows this exact file object before its progress is set.
            FileItem item = (FileItem) progressView.getTag();
            EntityBase entity = item.getEntity();
            if (entity instanceof BinderFile && entity == file) {
                progressView.setProgress((int) file.getProgressPercent());
            }
        }
    }

    @Override
    public void onPagesLoaded(List<com.belrazo.binder.model.entity.Page> pages) {

    }

    @Override
    public void onRefresh() {
        // Only re-sorts the current items; nothing is fetched here.
        if (filesAdapter != null) {
            filesAdapter.sortItems();
        }
    }

    @Override
    public void onFolderMoved(Folder2 targetFolder, Folder2 folderToBeMoved) {
    }

    @Override
    public <T> void onShared(T entity, String moUrl, String pageUrl, String link) {
        // A chat share listener, when present, gets the URL and link as ShareData and nothing else
        // is shown. Otherwise the shared FileViewerManager is reset and set up by entity type: a
        // folder, a sign file shown through its converted PDF, a plain file, or a list.
        if (filesPresenter != null) {
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(moUrl, link));
            } else {
                FileViewerManager.getInstance().reset();
                FileViewerManager.getInstance().setActivity(getActivity());
                FileViewerManager.getInstance().setListProvider((ItemListProvider) filesPresenter);
                if (entity instanceof Folder2) {
                    FileViewerManager.getInstance().setEntity((Folder2) entity);
                    FileViewerManager.getInstance().show(moUrl, 3);
                } else if (entity instanceof BinderFile) {
                    if (entity instanceof SignatureFile) {
                        FileViewerManager.getInstance().setResource(((SignatureFile) entity).getConvertedPdfResource());
                        FileViewerManager.getInstance().show(true, false, moUrl, 2);
                    } else {
                        FileViewerManager.getInstance().setEntity((BinderFile) entity);
                        // For a plain file the second flag comes from FileUtils3.hasPageItems;
                        // sign files and lists pass false.
                        FileViewerManager.getInstance().show(true, FileUtils3.hasPageItems((ItemListProvider) filesPresenter, (BinderFile) entity), moUrl, 3);
                    }
                } else if (entity instanceof List) {
                    FileViewerManager.getInstance().setEntity(entity);
                    FileViewerManager.getInstance().show(true, false, moUrl, 3);
                }
            }
        }
    }

    @Override
    public <T> void onResult(T entity, int resultOri, String message) {
        if (filesPresenter != null && !filesPresenter.handleError(resultOri, message)) {

        }
    }

    @Override
    public void onFilesUpdated(List<BinderFile> items) {
        // Each visible file in the list is passed to filesAdapter.removeFile, re-sorting after
        // each one.
        if (items != null && filesAdapter != null) {
            for (BinderFile item : items) {
                if (isFileVisible(item)) {
                    filesAdapter.removeFile(item);
                    filesAdapter.sortItems();
                }
            }
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onDeleteClick() {
        confirmDelete();
    }

    /**
     * Does nothing without a selection. Only the ids of the selected files go under "files", so
     * the positive-click handler deletes them and then leaves selection mode; unlike
     * confirmDeleteItem, no sign-file flag is set on these entries.
     */
    private void confirmDelete() {
        if (filesAdapter != null) {
            List<BinderFile> files = filesAdapter.getSelectedFiles();
            if (files != null && !files.isEmpty()) {
                AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
                builder.setTitle(R.string.Confirm);
                builder.setMessage(R.string.Do_you_want_to_delete_the_selected_files);
                builder.setPositiveButton(R.string.Remove, this);
                builder.setNegativeButton(R.string.Cancel, this);

                Bundle extras = new Bundle();
                List<BinderFileVO> entityList = new ArrayList<>();
                for (BinderFile item : files) {
                    BinderFileVO file = new BinderFileVO();
                    file.setItemId(item.getItemId());
                    file.setObjectId(item.getObjectId());
                    entityList.add(file);
                }
                extras.putParcelable("files", Parcels.wrap(entityList));
                builder.setExtras(extras);

                super.showDialog(builder.create(), "delete_file_dlg");
            }
        }
    }

    /**
     * Blocked in selection mode; the cast assumes folder rows hold a Folder2.
     */
    private void openFolderItem(FileItem wrapper) {
        if (filesAdapter != null && filesAdapter.isSelectionMode()) {
            Log.w("files_fragment", "onFolderItemClick: disabled for multi selection mode");
            return;
        }
        if (wrapper != null) {
            EntityBase entity = wrapper.getEntity();
            openFolder((Folder2) entity);
        }
    }

    /**
     * Sign files open the signing screen without comments and record the creator name; any other
     * BinderFile opens the page viewer.
     */
    private void onFileItemClick(FileItem wrapper) {
        if (wrapper == null || !wrapper.isOpenable()) return;

        EntityBase entity = wrapper.getEntity();
        if (wrapper.isSignFile()) {
            // Records the creator name that onFileDeleted later shows.
            currentFileName = NameUtils.getDisplayName(((SignatureFile) wrapper.getEntity()).getCreator2());
            ActivityNavigator.navigateToSignAtFileWithoutComment(getActivity(), userBinder, (SignatureFile) wrapper.getEntity(), false);
        } else if (entity instanceof BinderFile) {
            ActivityNavigator.navigateToPageView(getActivity(), userBinder, (BinderFile) entity);
        }
    }

    /**
     * Closes the add panel first, then asks the presenter to go up one level.
     */
    private void onBackToParent() {
        hideAddPanel();
        if (filesPresenter != null) {
            filesPresenter.navigateUp();
        }
    }

    private void openFolder(Folder2 folder) {
        if (filesPresenter != null) {
            filesPresenter.openFolder(folder);
        }
    }

    /**
     * Accepts any non-null folder outside selection mode; the folder's own properties are not
     * checked.
     */
    private boolean isFolderVisible(Folder2 folder) {
        return folder != null && !selectionMode;
    }

    /**
     * Accepts any non-null file outside selection mode.
     */
    private boolean isFileVisible(BinderFile item) {
        return item != null && !selectionMode;
    }

    /**
     * The empty view shows when the adapter holds nothing but headers, and the list and select
     * button are then hidden. The title uses No_Files_Uploaded when no folder is open and
     * Empty_Folder inside one; the presenter is cast to FileOperationsImpl to read the current
     * folder.
     */
    private void updateEmptyView() {
        if (emptyView != null && filesAdapter != null) {
            final boolean emptyViewVisible = filesAdapter.hasOnlyHeaders();
            if (filesPresenter != null && filesPresenter.isEditable()) {
            }
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
            if (recyclerView != null) {
                recyclerView.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (selectButton != null) {
                selectButton.setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
            if (filesPresenter != null && emptyTitleView != null) {
                Folder2 mBinderFolderVo = ((FileOperationsImpl) filesPresenter).getCurrentFolder();
                if (mBinderFolderVo == null) {
                    emptyTitleView.setText(getString(R.string.No_Files_Uploaded));
                } else {
                    emptyTitleView.setText(getString(R.string.Empty_Folder));
                }
            }
        }
    }

    /**
     * Unavailable rows get a generic error instead of a dialog. Folders and files get different
     * titles and messages, and sign files their own message. Only the ids, plus the sign-file
     * flag, go under "entity"; the positive-click handler reads them back and checks the sign
     * file's status before deleting.
     */
    private void confirmDeleteItem(FileItem wrapper) {
        if (wrapper != null) {
            if (wrapper.isUnavailable()) {
                showGenericError();
                return;
            }
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            if (wrapper.isFolder()) {
                builder.setTitle(R.string.Confirm);
                builder.setMessage(R.string.Do_you_want_to_delete_the_folder);
            } else {
                builder.setTitle(R.string.Dlg_title_delete_file);
                builder.setMessage(wrapper.isSignFile() ? R.string.Msg_delete_sign_file : R.string.Msg_delete_file);
            }
            builder.setPositiveButton(R.string.Remove, this);
            builder.setNegativeButton(R.string.Cancel, this);

            Bundle extras = new Bundle();
            EntityBase entity = wrapper.getEntity();
            if (entity instanceof Folder2) {
                BinderFolderVO item = new BinderFolderVO();
                item.setItemId(entity.getItemId());
                item.setObjectId(entity.getObjectId());
                extras.putParcelable("entity", Parcels.wrap(item));
            } else if (entity instanceof BinderFile) {
                BinderFileVO item = new BinderFileVO();
                item.setItemId(entity.getItemId());
                item.setObjectId(entity.getObjectId());
                if (wrapper.isSignFile()) {
                    item.setSignFile(true);
                }
                extras.putParcelable("entity", Parcels.wrap(item));
            }
            builder.setExtras(extras);

            super.showDialog(builder.create(), "delete_file_dlg");
        }
    }

    /**
     * Unavailable rows get a generic error. The extras mirror confirmDeleteItem, ids under
     * "entity" with the sign-file flag, so the positive-click handler can rename the item and
     * refuse sign files with status 30.
     */
    private void confirmRenameItem(FileItem wrapper) {
        if (wrapper != null) {
            if (wrapper.isUnavailable()) {
                showGenericError();
                return;
            }
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            if (wrapper.isFolder()) {
                builder.setTitle(R.string.Rename_Folder);
            } else {
                builder.setTitle(R.string.Rename_File);
            }
            builder.setPositiveButton(R.string.Rename, this);
            builder.setNegativeButton(R.string.Cancel, this);
            builder.setViewCallback(this);
            builder.setViewCallback(this);
            Bundle extras = new Bundle();
            // Stored so onCreateDialogView can prefill the field.
            extras.putString("defaultText", FileUtils.stripFileExtension(wrapper.getName()));
            EntityBase entity = wrapper.getEntity();
            if (entity instanceof Folder2) {
                BinderFolderVO item = new BinderFolderVO();
                item.setItemId(entity.getItemId());
                item.setObjectId(entity.getObjectId());
                extras.putParcelable("entity", Parcels.wrap(item));
            } else if (entity instanceof BinderFile) {
                BinderFileVO item = new BinderFileVO();
                item.setItemId(entity.getItemId());
                item.setObjectId(entity.getObjectId());
                if (wrapper.isSignFile()) {
                    item.setSignFile(true);
                }
                extras.putParcelable("entity", Parcels.wrap(item));
            }
            builder.setExtras(extras);
            super.showDialog(builder.create(), "rename_file_dlg");
        }
    }

    /**
     * The files go to the presenter first, then a picker opens with the source binder, the copy
     * action and action id 125. When copying to another binder is allowed the binder picker opens,
     * with an option to create a binder if that flag is on; otherwise the folder picker opens
     * directly.
     */
    private void copyFiles(List<BinderFile> files) {
        if (filesPresenter != null && files != null) {
            filesPresenter.setFilesToCopy(files);
            Bundle bundle = new Bundle();
            bundle.putString("sourceBoardId", getBinderId());
            bundle.putString("action_type", "action_copy");
            bundle.putBoolean("only_show_folders", true);
            bundle.putBoolean("show_create_binder", com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
            bundle.putBoolean("show_current_binder", true);
            bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            bundle.putInt("action_id", 125);
            if (FeatureFlags.getInstance().allowCopyMoveToAnotherBinder()) {
                ActivityUtils.startFragmentWithTag(getActivity(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
            } else {
                bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
                ActivityUtils.startFragmentWithTag(getActivity(), ActivityNavigator.getActivityClass(8), FolderPickerFragment.class.getName(), bundle, FolderPickerFragment.FRAGMENT_TAG);
            }
        }
    }

    /**
     * Like copyFiles, but it always opens the folder picker, with action id 126 and no choice of
     * another binder.
     */
    private void moveFiles(List<BinderFile> files) {
        if (filesPresenter != null && files != null) {
            filesPresenter.setFilesToMove(files);
            Bundle bundle = new Bundle();
            bundle.putString("sourceBoardId", getBinderId());
            bundle.putBoolean("only_show_folders", true);
            bundle.putString("action_type", "action_move_files");
            bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            bundle.putInt("action_id", 126);
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            ActivityUtils.startFragmentWithTag(getActivity(), ActivityNavigator.getActivityClass(8), FolderPickerFragment.class.getName(), bundle, FolderPickerFragment.FRAGMENT_TAG);
        }
    }

    /**
     * Passes the file as a BinderFileVO marked as a sign file, along with this fragment's
     * arguments, to the file-details screen.
     */
    private void openSignActivities(FileItem wrapper) {
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.fromEntity((BinderFile) wrapper.getEntity());
        binderFileVO.setSignFile(true);

        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        ActivityUtils.startActivity(getContext(), ActivityNavigator.getActivityClass(8), FileDetailsFragment.class, bundle);
    }

    /**
     * Reads the board id straight from the arguments; null only when there are no arguments.
     */
    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        String binderId = userBinderVO.toEntity().getBoardId();
        return binderId;
    }

    /**
     * A negative expireTime, the default when there is no chat config, allows any delete.
     * Otherwise the age in milliseconds, now minus the FileItem timestamp or the BinderFile
     * created time, must not exceed it: with 60000, a file created 30000 ms ago can be deleted and
     * one created 90000 ms ago cannot. Any other object gives false.
     */
    private boolean canDeleteItem(Object entity) {
        int expireTime = -1;
        if (chatConfig != null) {
            expireTime = chatConfig.getFileDeleteExpireTime();
        }

        if (expireTime > -1) {
            if (entity instanceof FileItem) {
                return (System.currentTimeMillis() - ((FileItem) entity).getTimestamp()) <= expireTime;
            } else if (entity instanceof BinderFile) {
                return (System.currentTimeMillis() - ((BinderFile) entity).getCreatedTime()) <= expireTime;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onFilesCopied(Board binder) {
        // Selection mode is left if it was on. When the copy went to another binder, a chat copy
        // listener gets a ChatImpl for it; without one, and with the jump-after-copy flag and a
        // binderController, the user is asked about going there.
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
        if (selectionMode) {
            onBack();
        }
        boolean isCurrentBinder = BinderUtils.isSameBinder(binder, getCurrentBinder());
        if (!isCurrentBinder) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
            } else if (binderController != null && com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                binderController.askJumpToTargetBinder(binder);
            }
        }
    }

    @Override
    public void onCopyFailed() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void onFilesMoved(Board binder) {
        // Unlike onFilesCopied, the chat move listener is told whichever binder the files went to.
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Move_successfully);
        if (selectionMode) {
            onBack();
        }
        if (chatController != null && chatController.getMoveFileEventListener() != null) {
            chatController.getMoveFileEventListener().onEvent(new ChatImpl(binder));
        }
    }

    @Override
    public void onMoveFailed() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_move);
    }

    /**
     * Builds the binder entity from the arguments on each call; null without them.
     */
    private Board getCurrentBinder() {
        if (getArguments() != null) {
            UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (userBinderVO != null) {
                return userBinderVO.toEntity();
            }
        }
        return null;
    }

    @Override
    public void downloadFile(String downloadUrl, String subPath) {
        // Parses the URL and hands it, with the sub path, to the download helper.
        DownloadUtils.downloadFile(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
    }

    @Override
    public void showErrorCode(int errorCode, String message) {
    }

    @Override
    public void onClear() {
        hideAddPanel();
    }

    @Override
    public void onSelectionChanged() {
        // Only resets the add button to match the editable state.
        boolean canWrite = filesPresenter != null && filesPresenter.isEditable();
        addFileButton.setVisibility(
                canWrite ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        // The flipper holding both toolbars is visible only while loading is true.
        boolean canWrite = filesPresenter != null && filesPresenter.isEditable();
        addFileButton.setVisibility(canWrite ? View.VISIBLE : View.GONE);
        viewFlipper.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateViewMode(Folder2 folder) {
        // The signature folder is always shown as a list without the files header; other folders
        // follow viewMode. Neither path stores the preference.
        if (folder != null && folder.isSignFolder()) {
            switchToListView(false);
            filesAdapter.setFilesHeaderVisible(false);
        } else {
            if (viewMode == 1) {
                switchToTileView(false);
            } else {
                switchToListView(false);
            }
            filesAdapter.setFilesHeaderVisible(true);
        }
    }

    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileDeleted() {
        MXAlertDialog.showAlert(getContext(),
                getString(R.string.file_has_deleted, currentFileName)
                , R.string.OK, new MXAlertDialog.AlertListener() {
                    @Override
                    public void onCancel() {
                    }
                });

    }

    @Override
    public void onSignaturesLoaded(List<SignatureFile> items) {
        // contains relies on the sign file's equals; a match closes the open menu, and its dismiss
        // listener then clears actionSignFile.
        if (actionDialog != null && actionSignFile != null && items.contains(actionSignFile)) {
            actionDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 118 is the request code saveToAlbum uses; only the first result is checked, and a grant
        // retries saveToAlbum, which still holds pendingDownloadFile.
        switch (requestCode) {
            case 118:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToAlbum();
                }
                break;
        }
    }

    @Override
    public void onDialogCancel(AlertDialogFragment fragment) {
        hideKeyboard(fragment);
    }

    /**
     * Handles only the create-folder, rename and to-do dialogs; each looks up the editText id its
     * content view was built with.
     */
    private void hideKeyboard(AlertDialogFragment fragment) {
        String tag = fragment.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText etFolderName = (EditText) fragment.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideSoftKeyboard(getActivity(), etFolderName);
        } else if ("rename_file_dlg".equals(tag)) {
            EditText etName = (EditText) fragment.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideSoftKeyboard(getActivity(), etName);
        } else if ("create_todo_dlg".equals(tag)) {
            EditText etTodoName = (EditText) fragment.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideSoftKeyboard(getActivity(), etTodoName);
        }
    }

    @Override
    public void onMembersLoaded(List<Member> items) {
        // Supplies the members that the to-do dialog offers as mentions.
        BinderMemberUtils.setMembers(mentionAdapter, items);
    }

    @Override
    public void onBotsLoaded(List<Bot> items) {
        // Adds bots to the same mention list.
        BinderMemberUtils.setBots(mentionAdapter, items);
    }
}
