/*
 * A Fragment that lists one binder's folders and files in a RecyclerView and lets the user open,
 * sort, select, share, move, copy, rename, delete and download them. onCreate builds a Board2 and
 * a FileOperationsImpl from the arguments, and onViewCreated wires the views, the FilesAdapter and
 * an AddFileFragment child, then attaches itself to fileOperations as its FileListView. User
 * actions become calls on fileOperations, and the results come back through the FileListView
 * callbacks (onListLoaded, onFilesAdded, onFilesMoved and the rest), which update the adapter and
 * the header. Confirmation and input dialogs carry item ids in a Bundle, and onDialogPositiveClick
 * routes on the dialog tag. The selectionMode, pendingFile, selectedSignFile and dialog fields
 * carry state across these asynchronous steps, so changes to one path often affect another.
 */
package com.belrazo.binder.ui.files2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.conversation.ConversationDelegate;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.FileListAdapter;
import com.belrazo.binder.ui.files.FileOperationsImpl;
import com.belrazo.binder.ui.files.FileListView;
import com.belrazo.binder.ui.files.FileOperations;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.files.signature.DeclineReasonFragment;
import com.belrazo.binder.ui.files.signature.FileDetailsFragment;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.folder.FolderPickerFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileShareUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.util.UIUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.DownloadDialog;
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

/**
 * UI controller of Files
 */
public class FilesFragment extends BaseFragment2 implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AlertDialogFragment.DialogCallback,
        FileListAdapter.ItemClickListener,
        FileListView,
        SectionDecoration.SectionListener {

    /**
     * The two view modes are persisted under FILE_VIEW_MODE_KEY and kept in viewMode. Grid is the
     * default when no preference has been saved. toggleViewMode flips between exactly these two
     * values, so any third value would be treated as grid by toggleViewMode and by updateViewMode.
     */
    private static final int DEF_VIEW_MODE_LIST = 0;
    private static final int DEF_VIEW_MODE_GRID = 1;
    private static final String FILE_VIEW_MODE_KEY = "file_view_mode";
    /**
     * This request code is passed to delegate.requestPermissionsFor when the storage permission is
     * missing. onRequestPermissionsResult matches it to resume downloadPendingFile once the
     * permission is granted.
     */
    private static final int REQ_CODE_WRITE_STORAGE = 118;
    /**
     * The action ids serve as keys of the SparseIntArray built in showFileActions and as item ids
     * in showMoveCopyMenu. onMenuItemClick switches on the literals 0 and 1, which must stay equal
     * to MOVE and COPY. INFO is negative, so it never collides with the other keys.
     */
    private static final int MENU_ITEM_FILE_MOVE = 0;
    private static final int MENU_ITEM_FILE_COPY = 1;
    private static final int MENU_ITEM_FILE_ASSIGN_SIGN = 3;
    private static final int MENU_ITEM_FILE_SHARE = 4;
    private static final int MENU_ITEM_FILE_TODO = 5;
    private static final int MENU_ITEM_FILE_ROTATE = 6;
    private static final int MENU_ITEM_FOLDER_RENAME = 7;
    private static final int MENU_ITEM_FOLDER_DELETE = 8;
    private static final int MENU_ITEM_FILE_DOWNLOAD = 9;
    private static final int MENU_ITEM_FILE_CONTENT = 10;
    private static final int MENU_ITEM_FILE_INFO = -10;
    /**
     * These are child indexes of the ViewFlipper: 0 is the normal toolbar and 1 is the selection
     * toolbar. They are passed to showFlipperChild by onViewCreated, enterSelectionMode and
     * onBack.
     */
    private static final int FILE_VIEW_MODE_FLIPPER_GRID = 0;
    private static final int FILE_VIEW_MODE_FLIPPER_SELECTION = 1;
    private static final String TAG = "files_fragment";
    private View backToParentButton;
    private TextView folderNameView;
    private View emptyView;
    private View listHeader;
    private TextView emptyTitleView;
    private View addPageContainer;
    private FileOperations fileOperations;
    private Button selectButton;
    private Button selectAllButton;
    private Button cancelButton;
    private ImageButton deleteButton;
    private ImageButton moveButton;
    private ImageButton shareButton;
    private ProgressBar loadingProgress;
    private Button addFileButton;
    private ImageButton closePanelButton;
    private TextView selectedNumView;
    private ImageView viewModeIcon;
    private TextView sortTypeView;
    private ImageView sortDropdownIcon;
    private AddFileFragment addPageFragment;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private AlertDialogFragment dialog;
    private ConversationDelegate delegate;
    /**
     * This is the file the user asked to download. It is kept here so the download can resume
     * after a permission request. Both download callbacks in downloadPendingFile set it back to
     * null.
     */
    private BinderFile pendingFile = null;
    private ParticipantAdapter mentionAdapter;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    /**
     * Holds the display name of the creator of the last signature file that was opened or
     * declined. onFileDeleted inserts it into its alert text, so that alert names whoever was
     * stored most recently.
     */
    private String signFileName;
    /**
     * Set by onDeclineClicked and onSignClicked. onActivityResult reads it for request code 125 to
     * decline that same file with the reason the user entered.
     */
    private SignatureFile selectedSignFile;
    private RecyclerView recyclerView;
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SectionDecoration itemDecoration;
    private FilesAdapter fileAdapter;
    /**
     * Holds DEF_VIEW_MODE_LIST or DEF_VIEW_MODE_GRID. On a first creation it comes from
     * preferences, and after recreation it comes from the saved state. updateViewMode reads it to
     * choose the layout for ordinary folders.
     */
    int viewMode;
    private RecyclerView.AdapterDataObserver emptyDataObserver;
    /**
     * True while the selection toolbar is shown. Under canUpdateFile and canUpdateFolder,
     * incremental file and folder callbacks are dropped rather than queued while it is true.
     * onListLoaded still replaces the whole list.
     */
    private boolean selectionMode;
    private ViewFlipper flipper;
    /**
     * The open per-item action sheet and, for a signature file, the file it was built for. Both
     * are set in showFileActions and cleared by the sheet's dismiss listener. onSignaturesLoaded
     * uses them to close a sheet whose signature file has just been reloaded.
     */
    private AlertDialog actionDialog;
    private SignatureFile pendingSignFile;
    private Board2 binder;
    /**
     * The current sort key and direction. They are pushed to the adapter when it is created and
     * again after each pick in the sort popup. The same key picked twice flips the direction, and
     * a new key resets it to ASC.
     */
    FilesAdapter.SortType sortType = FilesAdapter.SortType.DATE;
    FilesAdapter.SortOrder sortOrder = FilesAdapter.SortOrder.ASC;
    /**
     * Holds the last non-null folder passed to updateFolderHeader, wrapped as a BinderFolderVO.
     * onViewCreated reopens it when the view is rebuilt.
     */
    Parcelable savedFolderParcel;

    /**
     * Receives the conversation delegate. It is used to request the storage permission and to ask
     * about jumping to a copy's target binder. Both of those paths do nothing while it is null.
     */
    public void setDelegate(ConversationDelegate delegate) {
        Log.i(TAG, "setDelegate delegate={}", delegate);
        this.delegate = delegate;
    }


    /**
     * Returns a fragment with no arguments set. onCreate reads the binder from the arguments, and
     * onViewCreated dereferences binder, so the arguments must carry a non-empty binder_id or a
     * UserBinderVO before the view is created.
     */
    public static FilesFragment newInstance() {
        FilesFragment fragment = new FilesFragment();
        return fragment;
    }

    /**
     * Resolves the binder, in order, from binder_id and then from the UserBinderVO argument. Each
     * source yields a Board2 that carries only the object id. fileOperations and the chat objects
     * are created only when a binder was found, which is why most later methods null-check
     * fileOperations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the saved fields before super.onCreate, so the restored values, such as the
        // sort fields, are already in place when the rest of setup runs.
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);
        super.onCreate(savedInstanceState);

        Bundle args = super.getArguments();
        // A non-empty binder_id wins. The UserBinderVO argument is consulted only when binder_id
        // is missing or empty. An empty string counts as absent under TextUtils.isEmpty.
        if (args != null) {
            String binderId = args.getString("binder_id");
            if (!TextUtils.isEmpty(binderId)) {
                binder = new Board2();
                binder.setObjectId(binderId);
            } else {
                UserBinderVO binderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
                if (binderVO != null) {
                    Board userBinder = binderVO.toEntity();
                    binder = new Board2();
                    binder.setObjectId(userBinder.getBoardId());
                }
            }
            // The mention adapter below is created whether or not a binder was found. It starts
            // empty and is filled later by onMembersLoaded and onBotsLoaded.
            if (binder != null) {
                fileOperations = new FileOperationsImpl();
                fileOperations.setBinder(binder);
                // Looks up the chat controller registered under this board id with the key
                // "ChatController". It may be null. In that case chatConfig stays null, and the
                // checks below that test chatConfig == null leave the feature allowed.
                chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                        .getObject(binder.getUserBoard().getBoardId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getChatConfig();
                }
            }
        }

        // Init the mention adapter
        mentionAdapter = new ParticipantAdapter<>(getActivity(), new ArrayList<>());
    }

    /**
     * An item is selectable only when the adapter and the item both exist and the item is not a
     * header, a section or a folder. Any other case returns false, so only files can be checked.
     */
    public boolean isItemSelectable(RecyclerView parent, int position, long id) {
        boolean selectable = false;
        if (fileAdapter != null) {
            FileItem file = fileAdapter.getItem(position);
            if (file != null) {
                selectable = !(file.isHeader() || file.isSection() || file.isFolder());
            }
        }
        return selectable;
    }

    /**
     * Closes the add-file panel first, then routes the click. The new-folder placeholder opens the
     * create dialog, a folder is opened through fileOperations, and anything else goes to
     * openFile, which ignores items that are not openable.
     */
    @Override
    public void onItemClicked(View view, int position, long id) {
        if (fileAdapter != null) {
            FileItem file = fileAdapter.getItem(position);
            if (file != null) {
                hideAddFilePanel();
                if (file.isNewFolder()) {
                    showCreateFolderDialog();
                } else if (file.isFolder()) {
                    onFolderItemClick(file);
                } else {
                    openFile(file);
                }
            }
        }
    }

    /**
     * A check toggle only refreshes the selection toolbar. The selection itself is kept by the
     * adapter.
     */
    @Override
    public void onItemCheckChanged(View view, int position, long id, boolean selected) {
        updateSelectionActions();
    }

    /**
     * Only entities that are BinderFile instances get the cancel-upload confirmation. Clicks on
     * other entity types are ignored.
     */
    @Override
    public void onCancelUploadClicked(View view, int position, long id) {
        if (fileAdapter != null) {
            FileItem file = fileAdapter.getItem(position);
            if (file != null) {
                EntityBase entityBase = file.getEntity();
                if (entityBase instanceof BinderFile) {
                    showCancelUploadDialog((BinderFile) entityBase);
                }
            }
        }
    }


    @Override
    public void onViewModeClicked(View view, int position, long id) {
        toggleViewMode();
    }


    /**
     * Does nothing while offline. Otherwise it remembers the signature file and its creator's
     * name, copies the fragment's arguments into a new bundle, adds the file and the binder, and
     * starts DeclineReasonFragment for request code 125. onActivityResult completes the decline
     * from that result.
     */
    @Override
    public void onDeclineClicked(int position) {
        if (UIUtils.isNetworkConnected(getContext())) {
            if (fileAdapter != null) {
                FileItem file = fileAdapter.getItem(position);
                if (file != null) {
                    selectedSignFile = (SignatureFile) file.getEntity();
                    signFileName = NameUtils.getDisplayName(selectedSignFile.getCreator());
                    Bundle bundle = new Bundle(getArguments());
                    bundle.putParcelable("KEY_SIGN_FILE", selectedSignFile);
                    BinderObjectVO binderObjectVO = new BinderObjectVO();
                    binderObjectVO.fromEntity(binder);
                    bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));

                    ActivityUtils.startFragmentForResult(getActivity(), this, 125, ActivityNavigator.getActivityClass(8), DeclineReasonFragment.class.getName(), bundle);
                }
            }
        }
    }

    /**
     * Does nothing while offline. It stores the signature file in selectedSignFile before
     * navigating, and the last argument passed to navigateToSignAtFile is false.
     */
    @Override
    public void onSignClicked(int position) {
        if (UIUtils.isNetworkConnected(getContext())) {
            if (fileAdapter != null) {
                FileItem file = fileAdapter.getItem(position);
                if (file != null) {
                    selectedSignFile = (SignatureFile) file.getEntity();
                    ActivityNavigator.navigateToSignAtFile(getContext(), binder, selectedSignFile, false);
                }
            }
        }
    }

    /**
     * The confirmation stores the upload's objectId and itemId in the dialog extras. The dialog is
     * also kept in the dialog field, so onFilesUpdated can close it once that same file reports as
     * a server file, for example when the upload finishes before the user answers.
     */
    private void showCancelUploadDialog(BinderFile file) {
        if (file != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String message = BinderAppDelegate.getBrandedString(R.string.Msg_confirm_cancel_upload);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.Confirm, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putString("objectId", file.getObjectId());
            args.putString("itemId", file.getItemId());
            builder.setExtras(args);
            dialog = builder.create();
            super.showDialog(dialog, "cancel_uploading_dlg");
        }
    }

    /**
     * When the chat controller has a 2FA listener, the action sheet opens only after the callback
     * reports true. A false result or an error only logs. Without the listener the sheet opens at
     * once.
     */
    @Override
    public void onInfoClicked(View view, int position, long id) {
        if (fileAdapter != null) {
            final FileItem file = fileAdapter.getItem(position);
            if (chatController != null && chatController.get2FAActionListener() != null) {
                chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                        if (result) {
                            showFileActions(file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                    }
                });
            } else {
                Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
                showFileActions(file);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_files, container, false);
        return rootView;
    }

    /**
     * Refreshes the selection buttons first, so the child that fades in already shows the current
     * count and enabled states.
     */
    private void showFlipperChild(int child) {
        updateSelectionActions();

        if (flipper != null) {
            flipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
            flipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
            flipper.setDisplayedChild(child);
        }
    }

    /**
     * Super runs first, then Icepick writes its fields into the same bundle, which onCreate and
     * onViewCreated restore later.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        icepick.Icepick.saveInstanceState(this, outState);
    }

    /**
     * Binds every view, creates the adapter and the empty-state observer, picks the view mode, and
     * creates or re-finds the AddFileFragment child. It then attaches to fileOperations. binder
     * must be non-null here, because the adapter is built from binder.isRestricted().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModeIcon = (ImageView) view.findViewById(R.id.iv_view_mode);
        viewModeIcon.setOnClickListener(this);

        sortTypeView = (TextView) view.findViewById(R.id.tv_sort_type);
        sortTypeView.setOnClickListener(this);
        listHeader = view.findViewById(R.id.layout_list_header);
        // The label is set from sortType before any sort runs, so a restored sort key shows at
        // once.
        updateSortLabel();
        // Registered here and unregistered in onDestroyView, so the registration lasts only as
        // long as the view.
        super.registerForContextMenu(sortTypeView);

        sortDropdownIcon = (ImageView) view.findViewById(R.id.iv_sort_dropdown);
        sortDropdownIcon.setOnClickListener(this);

        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);

        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
        emptyView = view.findViewById(R.id.files_empty);

        // The flipper starts on the normal toolbar. showFlipperChild also runs
        // updateSelectionActions, while the action buttons it touches are still unbound, and the
        // null checks there skip them.
        flipper = (ViewFlipper) view.findViewById(R.id.flipper02);
        showFlipperChild(FILE_VIEW_MODE_FLIPPER_GRID);


        // The add-file panel starts hidden. showAddFilePanel and hideAddFilePanel toggle it, and
        // handleBackPressed closes it first.
        addPageContainer = view.findViewById(R.id.add_page_container);
        addPageContainer.setVisibility(View.GONE);

        backToParentButton = view.findViewById(R.id.btn_back_to_parent);
        backToParentButton.setOnClickListener(this);

        folderNameView = (TextView) view.findViewById(R.id.btn_folder_name);
        folderNameView.setOnClickListener(this);

        loadingProgress = (ProgressBar) view.findViewById(R.id.pb_binder_loading);
        // One decoration instance is kept. switchToListMode adds it and switchToGridMode removes
        // it, so section headers are drawn by the decoration only in list mode.
        itemDecoration = new SectionDecoration(null);
        itemDecoration.setSectionListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The adapter is created with this fragment as its item and section listener and with the
        // binder's restricted flag. The current sort is applied before any items arrive.
        fileAdapter = new FilesAdapter(this, this, binder.isRestricted());
        fileAdapter.setSort(sortType, sortOrder);

        // The empty view follows every full change, insertion and removal in the adapter. The
        // observer is unregistered in onDestroy with the same reference.
        emptyDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyState();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyState();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyState();
            }
        };
        fileAdapter.registerAdapterDataObserver(emptyDataObserver);

        recyclerView.setAdapter(fileAdapter);

        // The saved preference is read only on a first creation. After recreation the field comes
        // from the saved state instead. No layout manager is set in this method; switchToGridMode
        // or switchToListMode, reached through updateViewMode or toggleViewMode, installs
        // one.
        if (savedInstanceState == null) {
            viewMode = PrefUtils.getInt(FILE_VIEW_MODE_KEY, DEF_VIEW_MODE_GRID);
        } else {
            icepick.Icepick.restoreInstanceState(this, savedInstanceState);
        }

        // The child AddFileFragment is created only on a first creation. After recreation the
        // child manager already holds one, so it is looked up by container id and its listener is
        // bound again. The parent fragment must implement OnAddFileListener, or either cast
        // throws.
        if (savedInstanceState == null && addPageFragment == null) {
            addPageFragment = AddFileFragment.newInstance((AddFileFragment.OnAddFileListener) getParentFragment(),
                    binder.getUserBoard().getBoardId(), false);
            // REQUEST_FROM is written into the child's own argument bundle before the fragment is
            // added.
            Bundle args = addPageFragment.getArguments();
            args.putString("REQUEST_FROM", "FILES");
            FragmentUtils.addFragmentNoTag(getChildFragmentManager(), addPageFragment, args,
                    R.id.add_page_container);
        } else {
            addPageFragment = (AddFileFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.add_page_container);
            if (addPageFragment != null) {
                addPageFragment.setDelegate((AddFileFragment.OnAddFileListener) getParentFragment());
            }
        }

        // The button text is "+ " followed by the localized Add string.
        addFileButton = (Button) view.findViewById(R.id.btn_add_file);
        addFileButton.setText("+ " + getString(R.string.Add));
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

        selectedNumView = (TextView) view.findViewById(R.id.file_selected_num);
        // Hide the share button if sharing is not allowed
        boolean bCanShare = (fileOperations != null && fileOperations.isShareEnabled());
        // Sharing needs both fileOperations and chatConfig to allow it, and a missing chatConfig
        // does not block it. updateSelectionActions recomputes this visibility later, when it also
        // requires editability.
        if (chatConfig != null) {
            bCanShare &= chatConfig.isShareFileEnabled();
        }
        if (!bCanShare) {
            shareButton.setVisibility(View.GONE);
        }

        // Attaching lets fileOperations deliver the FileListView callbacks to this fragment.
        // onDestroyView detaches it, so callbacks stop while no view exists.
        if (fileOperations != null) {
            fileOperations.attachView(this);
        }

        // savedFolderParcel is written by updateFolderHeader for every non-null folder. When
        // the view is rebuilt, the folder last opened is opened again instead of starting at the
        // root.
        if (savedFolderParcel != null) {
            openFolder(Parcels.<BinderFolderVO>unwrap(savedFolderParcel).toEntity());
        }
    }

    /**
     * Maps the three known sort types to their labels. Any other value leaves the previous label
     * in place.
     */
    private void updateSortLabel() {
        if (sortType == FilesAdapter.SortType.DATE) {
            sortTypeView.setText(R.string.File_Modified_Date);
        } else if (sortType == FilesAdapter.SortType.NAME) {
            sortTypeView.setText(R.string.File_Name);
        } else if (sortType == FilesAdapter.SortType.TYPE) {
            sortTypeView.setText(R.string.File_Type);
        }
    }


    /**
     * Supplies the custom body for the dialogs that take input, chosen by tag. Tags such as
     * delete_file_dlg and cancel_uploading_dlg get null, so those dialogs have no custom view.
     */
    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        View view = null;
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etFolderName = (EditText) view.findViewById(R.id.editText);
            etFolderName.setHint(R.string.Enter_Folder_Name);
        } else if ("create_todo_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_auto_mention_edit, null);
            AutoMentionedTextView etInput = (AutoMentionedTextView) view.findViewById(R.id.editText);
            // The field filters the mention adapter with the text typed after a mention trigger.
            // The same adapter later resolves mentions in onDialogPositiveClick.
            etInput.setAdapter(mentionAdapter);
            etInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionFilter(CharSequence filterName) {
                    if (mentionAdapter != null) {
                        mentionAdapter.getFilter().filter(filterName.toString());
                    }
                }
            });
        } else if ("rename_file_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setSingleLine();

            // Set the default Text and select it
            etName.setText(dialog.getArguments().getString("defaultText"));
            // Pre-filling and selecting the whole name lets typing replace it at once. The text
            // comes from the defaultText extra set by showRenameDialog.
            etName.selectAll();
        } else if ("merge_file_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) view.findViewById(R.id.editText);
            etName.setHint(R.string.Input_File_Name);
        }
        return view;
    }

    /**
     * Both negative and cancel only hide the soft keyboard for dialogs that have an input field.
     * Nothing is changed in the binder.
     */
    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        super.onDialogNegativeClick(dialog);
        clearDialogFocus(dialog);
    }

    @Override
    public void onDialogCancel(AlertDialogFragment dialog) {
        clearDialogFocus(dialog);
    }

    private void clearDialogFocus(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            EditText etFolderName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideKeyboard((Context) getActivity(), etFolderName);

        } else if ("rename_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideKeyboard((Context) getActivity(), etName);

        } else if ("create_todo_dlg".equals(tag)) {
            EditText etTodoName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideKeyboard((Context) getActivity(), etTodoName);
        }
    }

    /**
     * Dispatches on the dialog tag. Each branch rebuilds id-only entities from the VOs stored in
     * the dialog's arguments and then calls the matching fileOperations method. Branches with a
     * text field ignore empty input.
     */
    @Override
    public void onDialogPositiveClick(final AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_folder_dlg".equals(tag)) {
            // Get the folder name
            EditText etFolderName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String folderName = etFolderName.getText().toString();

            // An empty folder name creates nothing, but the keyboard is hidden either way.
            if (!TextUtils.isEmpty(folderName)) {
                if (fileOperations != null) {
                    fileOperations.createFolder(folderName);
                }
            }

            ActivityUtils.hideKeyboard((Context) getActivity(), etFolderName);
        } else if ("create_todo_dlg".equals(tag)) {
            // Get the todo name
            EditText etTodoName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            final String todoName = etTodoName.getText().toString();

            if (!TextUtils.isEmpty(todoName)) {
                if (fileOperations != null) {
                    fileOperations.addTodo(todoName, BinderMemberUtils.findMentions(todoName, mentionAdapter.getItems()), new Callbacks.AsyncCallback<TodoItem2>() {
                        @Override
                        public void onCompleted(TodoItem2 todoItem) {
                            onTodoAdded(todoItem);
                        }

                        private void onTodoAdded(TodoItem2 todoItem) {
                            ActivityUtils.showMessage(getActivity(), R.string.New_To_Do_added);
                            if (fileOperations != null && todoItem != null) {
                                // The entity extra was written by showAddTodoDialog as either a
                                // BinderFileVO or a BinderPageVO. Any other type, or none,
                                // attaches nothing.
                                Object source = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                                if (source instanceof BinderFileVO) {
                                    List<EntityBase> entityBaseList = new ArrayList<>();
                                    BinderFile binderFile = new BinderFile();
                                    binderFile.setItemId(((ObjectItemVO) source).getItemId());
                                    binderFile.setObjectId(((ObjectItemVO) source).getObjectId());
                                    entityBaseList.add(binderFile);
                                    fileOperations.addTodoAttachments(todoItem, entityBaseList);
                                } else if (source instanceof BinderPageVO) {
                                    List<EntityBase> entityBaseList = new ArrayList<>();
                                    Page page = new Page();
                                    page.setItemId(((BinderPageVO) source).getItemId());
                                    page.setObjectId(((BinderPageVO) source).getObjectId());
                                    entityBaseList.add(page);
                                    fileOperations.addTodoAttachments(todoItem, entityBaseList);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "addTodoItem(), errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }

            ActivityUtils.hideKeyboard((Context) getActivity(), etTodoName);
        } else if ("delete_file_dlg".equals(tag)) {
            // A delete comes from one of three sources, keyed in the arguments: entity for a
            // single item from showDeleteDialog, files for a multi-selection from
            // showDeleteFilesDialog, and pages. The two list paths also leave selection mode
            // through onBack.
            if (fileOperations != null) {
                if (dialog.getArguments().containsKey("entity")) {
                    Object source = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (source instanceof BinderFileVO) {
                        if (((BinderFileVO) source).isSignFile()) {
                            // A signature file whose status2 is 30 is not deleted. The generic
                            // error toast is shown instead.
                            if (((BinderFileVO) source).toSignatureFile().getStatus2() == 30) {
                                showGenericError();
                            } else {
                                fileOperations.deleteFiles(Arrays.asList(new BinderFile[]{((BinderFileVO) source).toSignatureFile()}));
                            }
                        } else {
                            fileOperations.deleteFiles(Arrays.asList(new BinderFile[]{((BinderFileVO) source).toEntity()}));
                        }
                    } else if (source instanceof BinderFolderVO) {
                        Folder2 folder2 = new Folder2();
                        folder2.setItemId(((BinderFolderVO) source).getItemId());
                        folder2.setObjectId(((BinderFolderVO) source).getObjectId());
                        fileOperations.deleteFolder(folder2);
                    }
                } else if (dialog.getArguments().containsKey("files")) {
                    // The list is unwrapped and cast without element checks, so every element must
                    // be a BinderFileVO. Signature VOs become SignatureFile entities, and the rest
                    // become plain BinderFile entities.
                    Object source = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (source instanceof ArrayList<?>) {
                        ArrayList<BinderFileVO> items = (ArrayList<BinderFileVO>) source;
                        List<BinderFile> binderFileList = new ArrayList<>();
                        for (BinderFileVO binderFileVO : items) {
                            if (binderFileVO.isSignFile()) {
                                binderFileList.add(binderFileVO.toSignatureFile());
                            } else {
                                binderFileList.add(binderFileVO.toEntity());
                            }
                        }
                        fileOperations.deleteFiles(binderFileList);
                    }
                    // onBack runs after the delete request is sent, not after it completes.
                    // Selection mode ends at once and fileOperations' selection is cleared.
                    onBack();
                } else if (dialog.getArguments().containsKey("pages")) {
                    Object source = Parcels.unwrap(dialog.getArguments().getParcelable("pages"));
                    if (source instanceof ArrayList<?>) {
                        ArrayList<BinderPageVO> items = (ArrayList<BinderPageVO>) source;
                        List<Page> binderPageList = new ArrayList<>();
                        for (BinderPageVO binderPageVO : items) {
                            Page page = new Page();
                            page.setItemId(binderPageVO.getItemId());
                            page.setObjectId(binderPageVO.getObjectId());
                            binderPageList.add(page);
                        }
                        fileOperations.deletePages(binderPageList);
                    }
                    onBack();
                }
            }
        } else if ("rename_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String fileName = etName.getText().toString();

            // An empty new name does nothing. For a signature file with status2 30, the method
            // shows the generic error and returns before the keyboard-hiding line below.
            if (!TextUtils.isEmpty(fileName)) {
                if (fileOperations != null) {
                    Object source = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
                    if (source instanceof BinderFileVO) {
                        if (((BinderFileVO) source).isSignFile()) {
                            if (((BinderFileVO) source).toSignatureFile().getStatus2() == 30) {
                                showGenericError();
                                return;
                            }
                            fileOperations.renameFile((BinderFile) ((BinderFileVO) source).toSignatureFile(), fileName);
                        } else {
                            fileOperations.renameFile(((BinderFileVO) source).toEntity(), fileName);
                        }
                    } else if (source instanceof BinderFolderVO) {
                        Folder2 folder2 = new Folder2();
                        folder2.setItemId(((BinderFolderVO) source).getItemId());
                        folder2.setObjectId(((BinderFolderVO) source).getObjectId());
                        fileOperations.renameFolder(folder2, fileName);
                    }
                }
            }
            ActivityUtils.hideKeyboard((Context) getActivity(), etName);
        } else if ("merge_file_dlg".equals(tag)) {
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String fileName = etName.getText().toString();
            // The merge name is trimmed, so a name of only spaces counts as empty and nothing is
            // merged. onBack still runs in that case.
            if (fileName != null) {
                fileName = fileName.trim();
            }
            if (!TextUtils.isEmpty(fileName)) {
                if (dialog.getArguments().containsKey("files")) {
                    Object source = Parcels.unwrap(dialog.getArguments().getParcelable("files"));
                    if (source != null) {
                        List<BinderFile> files = new ArrayList<>();
                        for (BinderFileVO item : (ArrayList<BinderFileVO>) source) {
                            BinderFile file = new BinderFile();
                            file.setItemId(item.getItemId());
                            file.setObjectId(item.getObjectId());
                            files.add(file);
                        }
                        // The merged files are sent as id-only BinderFile objects, in the order
                        // they appear in the stored list.
                        fileOperations.mergeFiles(files, fileName);
                    }
                } else if (dialog.getArguments().containsKey("pages")) {
                    Object source = Parcels.unwrap(dialog.getArguments().getParcelable("pages"));
                    if (source != null) {
                        List<Page> pages = new ArrayList<>();
                        for (BinderPageVO item : (ArrayList<BinderPageVO>) source) {
                            Page page = new Page();
                            page.setItemId(item.getItemId());
                            page.setObjectId(item.getObjectId());
                            pages.add(page);
                        }
                        fileOperations.mergePages(pages, fileName);
                    }
                }
            }
            // Selection mode ends whether or not a merge request was sent.
            onBack();
        } else if ("cancel_uploading_dlg".equals(tag)) {
            // The cancel is rebuilt from the ids stored by showCancelUploadDialog, so it targets
            // the file that was shown when the dialog opened.
            if (fileOperations != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                BinderFile file = new BinderFile();
                file.setObjectId(objectId);
                file.setItemId(itemId);
                fileOperations.cancelUpload(file);
            }
        }
    }

    /**
     * Recomputes the selection toolbar from the adapter's selected files: the count badge and its
     * colour, and the enabled state and visibility of move, share and delete. It also sets the
     * select-all label and tag. A null adapter or a null list counts as nothing selected.
     */
    private void updateSelectionActions() {
        boolean hasSelectedItems = false;
        boolean isEditable = fileOperations != null && fileOperations.isEditable();
        if (fileAdapter != null) {
            List<BinderFile> allSelectedFilesAndFolders = fileAdapter.getSelectedFiles();
            if (allSelectedFilesAndFolders != null) {
                // Update the selected number
                if (allSelectedFilesAndFolders.size() > 0) {
                    // With at least one item selected the badge takes the branding tint. With none
                    // it uses the mxCommon6 colour. The text is the count followed by the branded
                    // SELECTED string, so 3 items show as "3 " plus that string.
                    selectedNumView.getBackground().setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                } else {
                    selectedNumView.getBackground().setColorFilter(new LightingColorFilter(Color.BLACK, BinderAppDelegate.getColor(R.color.mxCommon6)));
                }
                selectedNumView.setText(allSelectedFilesAndFolders.size() + " " + BinderAppDelegate.getBrandedString(R.string.SELECTED));

                hasSelectedItems = !allSelectedFilesAndFolders.isEmpty();
                boolean pageSelectionMode = hasSelectedItems && canGroupFiles(allSelectedFilesAndFolders);
            }
        }


        // Move is enabled whenever anything is selected. Editability is checked later, in
        // showMoveCopyMenu, which offers only Copy to when the move rule fails.
        if (moveButton != null) {
            moveButton.setEnabled(hasSelectedItems);
        }


        // Share is enabled only when editable and something is selected. It is visible only when
        // sharing is allowed and the binder is editable, which overrides the visibility set in
        // onViewCreated.
        if (shareButton != null) {
            boolean bCanShare = (fileOperations != null && fileOperations.isShareEnabled());
            if (chatConfig != null) {
                bCanShare &= chatConfig.isShareFileEnabled();
            }
            shareButton.setEnabled(fileOperations != null && fileOperations.isEditable() && hasSelectedItems);
            shareButton.setVisibility(bCanShare && isEditable ? View.VISIBLE : View.GONE);
        }

        if (deleteButton != null) {
            if (fileOperations != null && fileOperations.isEditable() && hasSelectedItems) {
                deleteButton.setEnabled(true);
                deleteButton.setColorFilter(new LightingColorFilter(Color.BLACK, BinderAppDelegate.getColor(R.color.mxRed)));
            } else {
                deleteButton.setEnabled(false);
            }
            // When canEdit is true, delete is shown only while searching. Otherwise it is shown
            // whenever the binder is editable. showFileActions and showMoveCopyMenu apply the same
            // rule to Delete and Move.
            if (fileOperations != null && fileOperations.canEdit()) {
                deleteButton.setVisibility(fileOperations != null && fileOperations.isSearching() ? View.VISIBLE : View.GONE);
            } else {
                deleteButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            }
        }

        // The tag written here is what onSelectAllClicked reads to decide between selecting and
        // deselecting. The label and the tag must change together.
        if (selectAllButton != null) {
            boolean isAllItemsSelected = fileAdapter != null && fileAdapter.isAllSelected();

            selectAllButton.setText(isAllItemsSelected ? R.string.DESELECT : R.string.Select_All);
            selectAllButton.setTag(isAllItemsSelected ? "deselect" : "select_all");
        }
    }

    /**
     * Returns true only for a non-empty list in which every non-null file has a page count other
     * than 0. Null entries are skipped. For example, page counts [3, 5] give true, [3, 0] give
     * false, and an empty list gives false.
     */
    private boolean canGroupFiles(List<BinderFile> files) {
        if (files != null && !files.isEmpty()) {
            for (BinderFile f : files) {
                if (f != null) {
                    if (f.getPageCount() == 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds the per-item action sheet by mapping MENU_ITEM_* ids to labels in a SparseIntArray,
     * following the rules below. It then shows the sheet and routes a pick to onFolderMenuSelected
     * or onFileMenuSelected. For example, an editable plain file with canEdit false gets Info,
     * Move, Copy and Rename, plus Share, To-Do, Rotate, Delete and Download when their own checks
     * pass.
     */
    private void showFileActions(final FileItem wrapper) {
        if (wrapper != null && wrapper.getEntity() != null) {
            BinderFile binderFile = null;
            if (wrapper.getEntity() instanceof BinderFile) {
                binderFile = (BinderFile) wrapper.getEntity();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            builder.setTitle(wrapper.getName());

            // Folders get no Info entry. Every other item starts with it.
            final SparseIntArray ids = new SparseIntArray();
            if (!wrapper.isFolder()) {
                ids.put(MENU_ITEM_FILE_INFO, R.string.File_Info);
            }
            boolean isEditable = fileOperations != null && fileOperations.isEditable();
            // For a signature file the entity is also kept in pendingSignFile. Sign Activities is
            // offered only when status2 is 30, 40 or 0.
            if (wrapper.isSignFile()) {
                pendingSignFile = (SignatureFile) wrapper.getEntity();
                int status = pendingSignFile.getStatus2();
                if (status == 30 || status == 40 || status == 0) {
                    ids.put(MENU_ITEM_FILE_ASSIGN_SIGN, R.string.Sign_Activities);
                }
            }
            // Move, Copy and the key 2 entry apply only to plain files, not to folders or
            // signature files. Move additionally needs editability and the same canEdit and
            // searching rule used for delete.
            if (!wrapper.isFolder() && !wrapper.isSignFile()) {
                if (isEditable) {
                    if (fileOperations != null && fileOperations.canEdit()) {
                        if (fileOperations != null && fileOperations.isSearching()) {
                            ids.put(MENU_ITEM_FILE_MOVE, R.string.Move_to);
                        }
                    } else {
                        ids.put(MENU_ITEM_FILE_MOVE, R.string.Move_to);
                    }
                }
                // Copy to is offered for every plain file, even when the binder is not editable.
                ids.put(MENU_ITEM_FILE_COPY, R.string.Copy_to);
                if (binderFile != null) {
                    String addr = PageUtils.getLocationAddress(binderFile.getFirstPage());
                    if (!TextUtils.isEmpty(addr)) {
                        ids.put(2, R.string.copy_address);
                    }
                }
            }
            // Every entry in this block needs an editable binder.
            if (isEditable) {
                boolean bCanShare = (fileOperations != null && fileOperations.isShareEnabled());
                if (chatConfig != null) {
                    bCanShare &= chatConfig.isShareFileEnabled();
                }
                // A plain item can be shared whenever sharing is allowed. A signature file can be
                // shared only when it is unavailable and has a converted PDF resource.
                if (bCanShare && (!wrapper.isSignFile()
                        || (wrapper.isUnavailable() && ((SignatureFile) wrapper.getEntity()).getConvertedPdfResource() != null))) {
                    ids.put(MENU_ITEM_FILE_SHARE, R.string.Share);
                }
                boolean bCanTodo = true;

                if (chatConfig != null) {
                    bCanTodo = chatConfig.isTodoEnabled();
                }

                // To-Do and Rotate are offered only for non-folder, non-signature items. Rotate
                // also needs a BinderFile whose first page PageUtils.canRotate accepts.
                if (!wrapper.isFolder()) {
                    if (fileOperations != null && fileOperations.isTodoEnabled() && !wrapper.isSignFile() && bCanTodo) {
                        ids.put(MENU_ITEM_FILE_TODO, R.string.Add_a_To_Do);
                    }

                    if (binderFile != null && PageUtils.canRotate(binderFile.getFirstPage()) && !wrapper.isSignFile()) {
                        ids.put(MENU_ITEM_FILE_ROTATE, R.string.Rotate);
                    }
                }

                // For signature files, Rename and Delete follow the creator rule stated in the
                // comment below, and the item must not be unavailable. Delete also follows the
                // canEdit and searching rule.
                if (wrapper.isSignFile()) {
                    // Only the creator may rename or delete a signature file
                    if (((SignatureFile) wrapper.getEntity()).getCreator().isMyself() && !wrapper.isUnavailable()) {
                        ids.put(MENU_ITEM_FOLDER_RENAME, wrapper.isFolder() ? R.string.Rename_Folder :
                                R.string.Rename_File);

                        if (fileOperations != null && fileOperations.canEdit()) {
                            if (fileOperations != null && fileOperations.isSearching()) {
                                ids.put(MENU_ITEM_FOLDER_DELETE, wrapper.isFolder() ? R.string.Delete_Folder
                                        : R.string.Delete_File);
                            }
                        } else {
                            ids.put(MENU_ITEM_FOLDER_DELETE, wrapper.isFolder() ? R.string.Delete_Folder
                                    : R.string.Delete_File);
                        }
                    }
                } else {
                    // Folder type 10 is the folder shown as Emails_Folder in
                    // updateFolderHeader. It can be deleted under the usual rule but never
                    // renamed.
                    boolean isEmailFolder = wrapper.getFolderType() == 10;
                    // Rename is skipped only for folder type 10. Delete below still follows the
                    // canEdit and searching rule.
                    if (!isEmailFolder) {
                        ids.put(MENU_ITEM_FOLDER_RENAME, wrapper.isFolder() ? R.string.Rename_Folder :
                                R.string.Rename_File);
                    }

                    if (fileOperations != null && fileOperations.canEdit()) {
                        if (fileOperations != null && fileOperations.isSearching()) {
                            ids.put(MENU_ITEM_FOLDER_DELETE, wrapper.isFolder() ? R.string.Delete_Folder : R
                                    .string.Delete_File);
                        }
                    } else {
                        ids.put(MENU_ITEM_FOLDER_DELETE, wrapper.isFolder() ? R.string.Delete_Folder : R
                                .string.Delete_File);
                    }
                }
            }
            // A file whose pages are all images can be downloaded even without a resource. For an
            // unavailable item, the converted PDF resource stands in for the item's own resource.
            boolean isImgSign = false;
            if (binderFile != null) {
                isImgSign = PageUtils.allImageType(binderFile.getPages());
            }

            Resource res = wrapper.getResource();
            if (wrapper.isUnavailable()) {
                res = ((SignatureFile) wrapper.getEntity()).getConvertedPdfResource();
            }
            //check for download
            if ((res != null || isImgSign) && ActivityUtils.isDownloadAllowed((Context) getActivity())
                    && com.belrazo.binder.app.AppConfig.isDownloadAllowed() && (chatConfig == null || chatConfig.isDownloadEnabled())
                    && (!wrapper.isSignFile() || (wrapper.isUnavailable()
                    && ((SignatureFile) wrapper.getEntity()).getConvertedPdfResource() != null))) {
                // Download needs a resource or all-image pages, the two download-allowed checks, a
                // chatConfig that is absent or allows downloads, and, for a signature file, an
                // unavailable state with a converted PDF.
                ids.put(MENU_ITEM_FILE_DOWNLOAD, R.string.Download);
            }

            // The adapter is built from the collected ids, so only the actions added above appear
            // in the sheet.
            final ArrayAdapter<String> arrayAdapter = UIUtils.createMenuAdapter(getActivity(), ids);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The tapped position is converted to an id through the adapter. That id is
                    // compared against the MENU_ITEM_* keys placed in ids.
                    int id = (int) arrayAdapter.getItemId(which);

                    if (wrapper.isFolder()) {
                        onFolderMenuSelected(wrapper, id);
                    } else {
                        onFileMenuSelected(wrapper, id);
                    }
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // show() returns the live dialog, and the dismiss listener is attached to it. A
            // dismiss also happens when onSignaturesLoaded closes the sheet.
            actionDialog = builder.show();
            actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing both fields here stops onSignaturesLoaded from dismissing a
                    // sheet that is already closed, and drops the reference to the file it was
                    // built for.
                    actionDialog = null;
                    pendingSignFile = null;
                }
            });
        }
    }


    /**
     * Performs the action picked from a file's sheet. Move and copy wrap the single file into a
     * one-element list so they reuse the multi-select flows. Unknown ids fall to the default case
     * and do nothing.
     */
    private void onFileMenuSelected(final FileItem wrapper, final int which) {
        BinderFile binderFile = null;
        if (wrapper.getEntity() instanceof BinderFile) {
            binderFile = (BinderFile) wrapper.getEntity();
        }
        switch (which) {
            case MENU_ITEM_FILE_MOVE:
                if (binderFile != null) {
                    List<BinderFile> binderFiles = new ArrayList<>();
                    binderFiles.add(binderFile);
                    moveFiles(binderFiles);
                }
                break;
            case MENU_ITEM_FILE_COPY:
                if (binderFile != null) {
                    List<BinderFile> binderFiles = new ArrayList<>();
                    binderFiles.add(binderFile);
                    copyFiles(binderFiles);
                }
                break;
            case MENU_ITEM_FILE_ASSIGN_SIGN:
                showSignActivities(wrapper);
                break;
            case MENU_ITEM_FILE_SHARE:
                shareFileItem(wrapper);
                break;
            case MENU_ITEM_FILE_TODO:
                showAddTodoDialog(wrapper);
                break;
            case MENU_ITEM_FILE_ROTATE:
                rotateFile(wrapper);
                break;
            case MENU_ITEM_FOLDER_RENAME:
                showRenameDialog(wrapper);
                break;
            case MENU_ITEM_FOLDER_DELETE:
                showDeleteDialog(wrapper);
                break;
            // The file is stored in pendingFile before downloading, so it survives a
            // storage-permission request. downloadPendingFile clears it when a URL arrives.
            case MENU_ITEM_FILE_DOWNLOAD: {
                if (binderFile != null) {
                    pendingFile = binderFile;
                    downloadPendingFile();
                }
            }
            break;
            case MENU_ITEM_FILE_CONTENT:
                showFileContent(wrapper);
                break;
            // Info is reached through the negative MENU_ITEM_FILE_INFO key added for every
            // non-folder item.
            case MENU_ITEM_FILE_INFO:
                showFileInfo(wrapper);
                break;
            default:
                break;
        }
    }

    /**
     * Opens FileInfoFragment in an MXStackActivity. Only BinderFile entities are passed as the vo
     * extra, with the sign flag set for SignatureFile instances. Other entities open the screen
     * with an empty bundle.
     */
    private void showFileInfo(FileItem wrapper) {
        if (wrapper == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }

        Bundle args = new Bundle();
        EntityBase object = wrapper.getEntity();
        if (object instanceof BinderFile) {
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setSignFile(object instanceof SignatureFile);
            binderFileVO.fromEntity((BinderFile) object);
            args.putParcelable("vo", Parcels.wrap(binderFileVO));
        }

        ActivityUtils.startFragment(getContext(), MXStackActivity.class,
                FileInfoFragment.class, args);
    }

    /**
     * When the write-storage permission still has to be requested, the method asks through the
     * delegate and returns with pendingFile kept. onRequestPermissionsResult calls it again once
     * the permission is granted. With no delegate the request is never made. fileOperations is
     * cast to ItemListProvider, so it must implement that interface.
     */
    public void downloadPendingFile() {
        if (UIUtils.needRequestPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i(TAG, "Request <WRITE_EXTERNAL_STORAGE> permission");
            if (delegate != null) {
                delegate.requestPermissionsFor(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE_WRITE_STORAGE);
            }
            return;
        }
        // With the permission granted and no pending file there is nothing to do. Each of the two
        // callbacks below downloads through fileOperations and then clears pendingFile.
        if (pendingFile != null) {
            DownloadUtils.downloadFileEntity(getActivity(), (ItemListProvider) fileOperations, pendingFile, new DownloadUtils.DownloadCallback() {
                @Override
                public void onResourceUrl(String downloadUrl, Resource resource) {
                    if (fileOperations != null) {
                        fileOperations.downloadResource(downloadUrl, resource);
                    }
                    pendingFile = null; // reset pending download file
                }

                @Override
                public void onPagesUrl(String downloadUrl, List<Page> pages, boolean isOriginal) {
                    if (fileOperations != null) {
                        fileOperations.downloadPages(downloadUrl, pages, isOriginal);
                    }
                    pendingFile = null; // reset pending download file
                }
            });
        }
    }

    /**
     * Rotation is requested only for BinderFile entities, and only while fileOperations exists.
     */
    private void rotateFile(FileItem wrapper) {
        if (wrapper != null) {
            EntityBase object = wrapper.getEntity();
            if (object instanceof BinderFile) {
                if (fileOperations != null) {
                    fileOperations.rotateFile((BinderFile) object);
                }
            }
        }
    }

    private void showAddTodoDialog(final FileItem wrapper) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setViewCallback(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setViewCallback(this);
        Bundle args = new Bundle();
        EntityBase item = wrapper.getEntity();
        if (item instanceof BinderFile) {
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setItemId(item.getItemId());
            binderFileVO.setObjectId(item.getObjectId());
            args.putParcelable("entity", Parcels.wrap(binderFileVO));
        } else if (item instanceof Page) {
            BinderPageVO binderPageVO = new BinderPageVO();
            binderPageVO.setItemId(item.getItemId());
            binderPageVO.setObjectId(item.getObjectId());
            args.putParcelable("entity", Parcels.wrap(binderPageVO));
        }
        builder.setExtras(args);
        super.showDialog(builder.create(), "create_todo_dlg");
    }

    /**
     * Folder sheets are routed to this method. It handles share, rename and delete, and any other
     * id is ignored.
     */
    private void onFolderMenuSelected(final FileItem wrapper, int which) {
        switch (which) {
            case MENU_ITEM_FILE_SHARE:
                shareFileItem(wrapper);
                break;
            case MENU_ITEM_FOLDER_RENAME:
                showRenameDialog(wrapper);
                break;
            case MENU_ITEM_FOLDER_DELETE:
                showDeleteDialog(wrapper);
                break;
            default:
                break;
        }
    }

    /**
     * Asks fileOperations to share the item. The resulting links come back through onShared, which
     * either hands them to the chat share listener or opens the viewer.
     */
    private void shareFileItem(FileItem wrapper) {
        if (wrapper == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }

        if (fileOperations == null) {
            return;
        }

        EntityBase shareObject = wrapper.getEntity();
        if (shareObject instanceof Folder2) {
            fileOperations.shareFolder((Folder2) shareObject);
        } else if (shareObject instanceof BinderFile) {
            fileOperations.shareFile((BinderFile) shareObject);
        }
    }

    /**
     * The viewer manager is a shared singleton, so it is reset before being configured. Its
     * activity, list provider and entity are then set before show. The entity is cast to
     * BinderFile.
     */
    private void showFileContent(FileItem wrapper) {
        FileViewerManager.getInstance().reset();
        FileViewerManager.getInstance().setActivity(getActivity());
        FileViewerManager.getInstance().setListProvider((ItemListProvider) fileOperations);
        FileViewerManager.getInstance().setEntity((BinderFile) wrapper.getEntity());
        FileViewerManager.getInstance().show();
    }

    /**
     * Routes toolbar clicks by view id. The folder-name label and the back arrow both go to the
     * parent folder, and both the sort label and its dropdown icon open the sort popup.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            onBack();

        } else if (id == R.id.btn_file_delete) {
            onDeleteClicked();

        } else if (id == R.id.btn_back_to_parent) {
            backToParent();

        } else if (id == R.id.btn_file_move) {
            showMoveCopyMenu(v);

        } else if (id == R.id.btn_file_share) {
            shareSelectedFiles();

        } else if (id == R.id.btn_folder_name) {
            backToParent();

        } else if (id == R.id.btn_select) {
            onSelectClicked();

        } else if (id == R.id.btn_select_all) {
            onSelectAllClicked(v);

        } else if (id == R.id.btn_add_file) {
            onAddFileClicked();

        } else if (id == R.id.btn_close_panel) {
            hideAddFilePanel();

        } else if (id == R.id.iv_view_mode) {
            toggleViewMode();
        } else if (id == R.id.tv_sort_type || id == R.id.iv_sort_dropdown) {
            showSortMenu(v);
        }
    }

    /**
     * Flips between ASC and DESC. Only showSortMenu calls it, when the user picks the key that is
     * already active.
     */
    private void toggleSortOrder() {
        // Toggle the sort order
        if (sortOrder == FilesAdapter.SortOrder.ASC) {
            sortOrder = FilesAdapter.SortOrder.DESC;
        } else {
            sortOrder = FilesAdapter.SortOrder.ASC;
        }
    }

    /**
     * The popup's menu item order value is mapped to a SortType. Picking a new key sorts
     * ascending, and picking the current key flips the direction. For example, NAME ASC followed
     * by NAME gives NAME DESC, and then DATE gives DATE ASC. The adapter is re-sorted and the
     * label refreshed.
     */
    private void showSortMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FilesAdapter.SortType oldType = FilesAdapter.SortType.fromValue(item.getOrder());
                if (sortType != oldType) {
                    sortOrder = FilesAdapter.SortOrder.ASC;

                    sortType = oldType;
                } else {
                    toggleSortOrder();
                }
                if (fileAdapter != null) {
                    fileAdapter.setSort(sortType, sortOrder);
                    fileAdapter.sortItems();
                }
                updateSortLabel();
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();

        Menu menus = popup.getMenu();
        inflater.inflate(R.menu.menu_file_sort, menus);
        // A null sortType falls back to DATE before its menu entry is read. The entry at the
        // type's value index gets an up arrow for ascending or a down arrow for descending, so the
        // menu positions must match the SortType values.
        if (sortType == null) {
            sortType = FilesAdapter.SortType.DATE;
        }
        menus.getItem(sortType.getValue()).setTitle(String.format("%s\t%s", menus.getItem(sortType
                .getValue()).getTitle(), sortOrder == FilesAdapter.SortOrder.ASC ? "\u2191" : "\u2193"));

        popup.show();
    }

    /**
     * The button's tag, written by updateSelectionActions, decides between selecting and
     * deselecting. Either way the fragment and the adapter are set to selection mode before the
     * toolbar is refreshed.
     */
    private void onSelectAllClicked(View v) {
        String action = (String) v.getTag();

        selectionMode = true;
        if (fileAdapter != null) {
            fileAdapter.setSelectionMode(true);
            if ("select_all".equals(action)) {
                fileAdapter.selectAll();
            } else if ("deselect".equals(action)) {
                fileAdapter.deselectAll();
            }
        }
        // Update the status of delete,share and move buttons
        updateSelectionActions();
    }

    /**
     * The selected files are handed to fileOperations.shareFiles, which is not called when
     * fileOperations is null.
     */
    private void shareSelectedFiles() {
        List<BinderFile> selectedFiles = getSelectedFiles();

        if (fileOperations != null) {
            fileOperations.shareFiles(selectedFiles);
        }
    }

    /**
     * Returns an empty list when there is no adapter, and otherwise whatever the adapter reports.
     */
    private List<BinderFile> getSelectedFiles() {
        List<BinderFile> selectedFiles = new ArrayList<>();
        if (fileAdapter != null) {
            selectedFiles = fileAdapter.getSelectedFiles();
        }
        return selectedFiles;
    }

    /**
     * Handles the toolbar's move/copy popup. Ids 0 and 1 are the MOVE and COPY ids added in
     * showMoveCopyMenu. Copy runs only for a non-empty selection, while move passes the adapter's
     * selection as it is. Returning false reports the click as not consumed.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        switch (itemId) {
            case 0:
                if (fileAdapter != null) {
                    List<BinderFile> selectedFiles = fileAdapter.getSelectedFiles();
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
     * Move to is added under the same editability, canEdit and searching rule as delete, and Copy
     * to is always added. The themed context gives the popup the app's theme.
     */
    private void showMoveCopyMenu(View anchor) {

        Context context = new ContextThemeWrapper(getActivity(), R.style.MXTheme);
        android.support.v7.widget.PopupMenu menu = new android.support.v7.widget.PopupMenu(context, anchor);
        menu.setOnMenuItemClickListener(this);
        if (fileOperations != null && fileOperations.isEditable()) {
            if (fileOperations != null && fileOperations.canEdit()) {
                if (fileOperations != null && fileOperations.isSearching()) {
                    menu.getMenu().add(0, MENU_ITEM_FILE_MOVE, 0, R.string.Move_to);
                }
            } else {
                menu.getMenu().add(0, MENU_ITEM_FILE_MOVE, 0, R.string.Move_to);
            }
        }
        menu.getMenu().add(0, MENU_ITEM_FILE_COPY, 0, R.string.Copy_to);
        menu.show();
    }

    /**
     * Only request code 125, from onDeclineClicked, is handled. The decline is sent for
     * selectedSignFile, so that field must still hold the file the reason was entered for.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 125:
                if (resultCode == Activity.RESULT_OK) {
                    // The decline is sent only on RESULT_OK, and it goes to the file remembered by
                    // onDeclineClicked.
                    String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (fileOperations != null) {
                        fileOperations.declineSignFile(selectedSignFile, declineReason);
                    }
                }
                break;
        }
    }

    /**
     * Maps list ids to actions: 0 adds a file, 1 creates a folder, and 2 and 3 both enter
     * selection. Any other id does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 0:
                onAddFileClicked();
                break;
            case 1:
                showCreateFolderDialog();
                break;
            case 2:
            case 3: {
                onSelectClicked();
            }
            break;
            default:
                break;
        }
    }

    /**
     * An add-files listener on the chat controller takes precedence. It is called after the
     * current folder for this binder is cleared to null. Otherwise a 2FA listener must report true
     * before the panel opens, and with neither listener the panel opens at once.
     */
    private void onAddFileClicked() {
        if (chatController != null && chatController.getAddFilesActionListener() != null) {
            AppSession.setCurrentFolder(binder, null);
            chatController.getAddFilesActionListener().onAction(null, null);
        } else if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showAddFilePanel();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddFilePanel();
        }
    }

    /**
     * Selection mode is entered at once unless the chat controller has a 2FA listener. In that
     * case it is entered only when the check reports true, and an error only logs.
     */
    private void onSelectClicked() {
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(selectButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        enterSelectionMode();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectionMode();
        }
    }

    /**
     * Sets the fragment and the adapter into selection mode, shows the count badge and switches
     * the flipper to the selection toolbar. While the flag is set, canUpdateFile and
     * canUpdateFolder drop incremental list updates.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        selectedNumView.setVisibility(View.VISIBLE);
        if (fileAdapter != null) {
            fileAdapter.setSelectionMode(true);
        }

        showFlipperChild(FILE_VIEW_MODE_FLIPPER_SELECTION);
    }

    /**
     * Leaves selection mode in the adapter and in the fragment, clears fileOperations' selection
     * and shows the normal toolbar again. The delete, merge, copy and move flows also call it
     * after they act.
     */
    @Override
    public void onBack() {
        selectionMode = false;
        selectedNumView.setVisibility(View.GONE);
        if (fileAdapter != null) {
            fileAdapter.setSelectionMode(false);
        }

        if (fileOperations != null) {
            fileOperations.clearSelectedFiles();
        }

        showFlipperChild(FILE_VIEW_MODE_FLIPPER_GRID);
    }

    /**
     * Flips the mode and passes true, so the choice is written to preferences and used on the next
     * first creation.
     */
    private void toggleViewMode() {
        if (viewMode == DEF_VIEW_MODE_LIST) {
            // Change to grid
            viewMode = DEF_VIEW_MODE_GRID;
            switchToGridMode(true);
        } else {
            // Change to list
            viewMode = DEF_VIEW_MODE_LIST;
            switchToListMode(true);
        }
    }

    /**
     * Creating folders is blocked while the adapter is in selection mode. The dialog's input field
     * comes from onCreateDialogView under the create_folder_dlg tag.
     */
    public void showCreateFolderDialog() {
        if (fileAdapter != null && fileAdapter.isSelectionMode()) {
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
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
     * Hides the add-file panel and its close button, and shows the add button only when the binder
     * is editable. updateEmptyState then restores the select button that showAddFilePanel hid,
     * unless the list is empty.
     */
    private void hideAddFilePanel() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.GONE);
        }
        if (addFileButton != null) {
            boolean isEditable = fileOperations != null && fileOperations.isEditable();
            addFileButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        }
        updateEmptyState();
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the add and select buttons while the panel is open. hideAddFilePanel and
     * handleBackPressed undo this.
     */
    private void showAddFilePanel() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.VISIBLE);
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
     * A new LinearLayoutManager is installed on each call, and the section decoration is added.
     * savePreference is false when updateViewMode forces list mode, so the user's saved choice is
     * kept.
     */
    private void switchToListMode(boolean savePreference) {
        if (savePreference) {
            PrefUtils.putInt(FILE_VIEW_MODE_KEY, DEF_VIEW_MODE_LIST);
        }
        listLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(listLayoutManager);

        if (viewModeIcon != null) {
            viewModeIcon.setImageResource(R.drawable.file_action_collection);
        }

        if (fileAdapter != null) {
            fileAdapter.setViewMode(FileListAdapter.ViewMode.LIST);
        }
    }

    /**
     * Installs a new GridLayoutManager whose column count comes from an integer resource, and
     * removes the section decoration. Headers span the full row. For example, with 3 columns a
     * header takes 3 spans and each file takes 1. Without an adapter every position spans the full
     * row.
     */
    private void switchToGridMode(boolean savePreference) {
        if (savePreference) {
            PrefUtils.putInt(FILE_VIEW_MODE_KEY, DEF_VIEW_MODE_GRID);
        }
        gridLayoutManager = new GridLayoutManager(getActivity(), BinderAppDelegate.getInteger(R.integer
                .pages_thumb_grid_columns));

        // Setup span size look up: headers take the full row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (fileAdapter != null && !fileAdapter.isHeaderAt(position)) ? 1 :
                        gridLayoutManager.getSpanCount();
            }
        });

        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        if (viewModeIcon != null) {
            viewModeIcon.setImageResource(R.drawable.file_action_list);
        }

        if (fileAdapter != null) {
            fileAdapter.setViewMode(FileListAdapter.ViewMode.TILE);
        }
    }

    /**
     * Releases the data observer, cleans up and drops fileOperations, and resets the shared file
     * viewer. After this, the null checks on fileOperations turn later callbacks into no-ops.
     */
    @Override
    public void onDestroy() {
        if (fileAdapter != null) {
            fileAdapter.unregisterAdapterDataObserver(emptyDataObserver);
        }
        if (fileOperations != null) {
            fileOperations.cleanup();
            fileOperations = null;
        }
        // The shared viewer may still hold this fragment's activity and list provider, so it is
        // reset here.
        FileViewerManager.getInstance().reset(); // clean up resource
        dialog = null;
        super.onDestroy();

    }

    /**
     * Detaches from fileOperations before the view goes, so no FileListView callback touches views
     * that no longer exist. The context-menu registration from onViewCreated is removed here as
     * well.
     */
    @Override
    public void onDestroyView() {
        if (fileOperations != null) {
            fileOperations.detachView();
        }
        super.unregisterForContextMenu(sortTypeView);
        super.onDestroyView();
    }

    /**
     * Updates the child AddFileFragment's target folder, the back arrow, the folder name and the
     * view-mode icon for the folder being shown. Null means the root. The back arrow animates in
     * only when it was not already visible, and a non-null folder is stored in savedFolderParcel.
     */
    @Override
    public void updateFolderHeader(Folder2 folder) {
        if (addPageFragment != null) {
            addPageFragment.setBinderFolder(folder);
        }
        if (backToParentButton != null) {
            if (folder != null && backToParentButton.getVisibility() != View.VISIBLE) {
                backToParentButton.setVisibility(View.VISIBLE);
                backToParentButton.startAnimation(slideInAnimation);
            } else if (folder == null) {
                backToParentButton.setVisibility(View.GONE);
                backToParentButton.startAnimation(slideOutAnimation);
            }
        }

        if (folderNameView != null) {
            folderNameView.setVisibility(folder != null ? View.VISIBLE : View.GONE);

            // The label fades in when a folder is shown and fades out at the root. The signature
            // folder shows a fixed label, folder type 10 shows the Emails_Folder string, and other
            // folders show their name.
            if (folderNameView.getVisibility() == View.VISIBLE) {
                folderNameView.startAnimation(fadeInAnimation);
            } else {
                folderNameView.startAnimation(fadeOutAnimation);
            }

            boolean bShowViewMode = true;
            // The signature folder hides the view-mode toggle, since updateViewMode
            // always shows it as a list.
            if (folder != null && folder.isSignFolder()) {
                bShowViewMode = false;
                folderNameView.setText(R.string.Signature_Files);
            } else if (folder != null) {
                folderNameView.setText(folder.getFolderType() == 10 ?
                        getString(R.string.Emails_Folder) : folder.getName());
            } else {
                folderNameView.setText("");
            }
            viewModeIcon.setVisibility(bShowViewMode ? View.VISIBLE : View.GONE);
        }

        if (folder != null) {
            BinderFolderVO mBinderFolderVo = new BinderFolderVO();
            mBinderFolderVo.fromEntity(folder);
            savedFolderParcel = Parcels.wrap(mBinderFolderVo);
        }
    }

    /**
     * Replaces the adapter's whole content with a fresh load. Unlike the incremental callbacks,
     * this also runs in selection mode.
     */
    @Override
    public void onListLoaded(List<Folder2> folders, List<BinderFile> files, boolean hasSignFile,
                             boolean signRequired, long lastSignModifiedTime) {
        if (fileAdapter != null) {
            fileAdapter.setCanWrite(binder.isRestricted());
            fileAdapter.updateItems(folders, files, hasSignFile, signRequired, lastSignModifiedTime);
        }
    }

    /**
     * Each allowed folder is added and the list is re-sorted after every addition. Folders are
     * skipped entirely while selection mode is on.
     */
    @Override
    public void onFoldersLoaded(List<Folder2> folders) {

        if (null != folders && null != fileAdapter) {
            for (Folder2 folder : folders) {
                if (canUpdateFolder(folder)) {
                    fileAdapter.addFolder(folder);
                    fileAdapter.sortItems();
                }
            }
        }
    }

    /**
     * Each changed folder is refreshed through notifyEntityChanged followed by a full
     * notifyDataSetChanged. Updates are skipped in selection mode.
     */
    @Override
    public void onFoldersChanged(List<Folder2> folders) {

        if (null != folders && null != fileAdapter) {
            for (Folder2 folder : folders) {
                if (canUpdateFolder(folder)) {
                    fileAdapter.notifyEntityChanged(folder);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each removed folder is taken out of the adapter, and the whole list is then redrawn.
     * Removals are skipped while selecting.
     */
    @Override
    public void onFoldersRemoved(List<Folder2> folders) {
        if (null != folders && null != fileAdapter) {
            for (Folder2 folder : folders) {
                if (canUpdateFolder(folder)) {
                    fileAdapter.removeFolder(folder);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Files already in the adapter, as found by findFileItem, are not added again, so duplicate
     * deliveries are ignored. The list is sorted once after the loop, even when nothing was added.
     */
    @Override
    public void onFilesAdded(List<BinderFile> files) {
        if (null != files && null != fileAdapter) {
            for (BinderFile file : files) {
                if (canUpdateFile(file)) {
                    FileItem fileItem = fileAdapter.findFileItem(file);
                    if (fileItem == null) {
                        fileAdapter.addFile(file);
                    }
                }
            }
            fileAdapter.sortItems();
        }
    }

    /**
     * Applies per-file updates, refreshing only the progress bar for files still uploading. It
     * then checks the cancel-upload dialog: when that dialog is open and a file with matching
     * objectId and itemId reports as a server file, the dialog is closed.
     */
    @Override
    public void onFilesUpdated(List<BinderFile> files) {
        if (null != files && null != fileAdapter) {
            boolean updateSuccessful = false;
            for (BinderFile file : files) {
                if (canUpdateFile(file)) {
                    // Uploading files only refresh their progress bar
                    if (file.getStatus() == 10) {
                        updateSuccessful = !updateSuccessful ? false : true;
                        updateFileProgress(file);
                    } else {
                        updateSuccessful = true;
                    }
                    if (updateSuccessful) {
                        fileAdapter.notifyEntityChanged(file);
                    }
                }
                if (dialog != null && dialog.isAdded()) {
                    Bundle bundle = dialog.getArguments();
                    String objectId = bundle.getString("objectId");
                    String itemId = bundle.getString("itemId");

                    if (file.isServerFile() && file.getObjectId().equals(objectId) && file.getItemId().equals(itemId)) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }
        }
    }

    /**
     * Updates the progress bar for the file's row only when that row lies in the visible range.
     * The bar's tag holds the row's FileItem, and the identity check ensures the recycled holder
     * is still bound to the same BinderFile object before the progress value is set.
     */
    public void updateFileProgress(BinderFile binderFile) {
        ProgressBar fileProgress = null;
        if (recyclerView != null && fileAdapter != null) {
            int pos = fileAdapter.indexOfFile(binderFile);
            int iFirstVisItem = 0;
            int iLastVisItem = 0;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager ln = (LinearLayoutManager) layoutManager;
                iFirstVisItem = ln.findFirstVisibleItemPosition();
                iLastVisItem = ln.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gn = (GridLayoutManager) layoutManager;
                iFirstVisItem = gn.findFirstVisibleItemPosition();
                iLastVisItem = gn.findLastVisibleItemPosition();
            }
            // Positions outside the visible range are skipped, because rows that are not laid out
            // have no holder. Those rows pick up the progress when they are bound again.
            if (pos >= iFirstVisItem && pos <= iLastVisItem) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);
                if (viewHolder != null && viewHolder instanceof FileViewHolder) {
                    fileProgress = ((FileViewHolder) viewHolder).uploadProgress;
                }
            }
        }
        if (fileProgress != null) {
            FileItem decoratedFile = (FileItem) fileProgress.getTag();
            EntityBase entityBase = decoratedFile.getEntity();
            if (entityBase instanceof BinderFile && entityBase == binderFile) {
                fileProgress.setProgress((int) binderFile.getProgressPercent());
            }
        }
    }

    @Override
    public void onPagesLoaded(List<Page> pages) {

    }

    /**
     * A refresh only re-sorts the items already in the adapter. Nothing is reloaded here.
     */
    @Override
    public void onRefresh() {
        if (fileAdapter != null) {
            fileAdapter.sortItems();
        }
    }

    @Override
    public void onFolderMoved(Folder2 from, Folder2 to) {

    }

    /**
     * Receives share links from fileOperations. A chat share listener gets the view and download
     * URLs. Otherwise the shared viewer is reset and opened for a folder, a file, a signature file
     * or a list. A signature file shows its converted PDF resource, and a plain file's original
     * sharing follows FileShareUtils.isOriginalSharable.
     */
    @Override
    public <T> void onShared(T object, String viewUrl, String pictureUrl, String downloadUrl) {

        if (fileOperations != null) {
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(viewUrl, downloadUrl));
            } else {
                FileViewerManager.getInstance().reset();
                FileViewerManager.getInstance().setActivity(getActivity());
                FileViewerManager.getInstance().setListProvider((ItemListProvider) fileOperations);
                if (object instanceof Folder2) {
                    FileViewerManager.getInstance().setEntity((Folder2) object);
                    FileViewerManager.getInstance().show(viewUrl, 3);
                } else if (object instanceof BinderFile) {
                    if (object instanceof SignatureFile) {
                        FileViewerManager.getInstance().setResource(((SignatureFile) object).getConvertedPdfResource());
                        FileViewerManager.getInstance().show(true, false, viewUrl, 2);
                    } else {
                        FileViewerManager.getInstance().setEntity((BinderFile) object);
                        FileViewerManager.getInstance().show(true, FileShareUtils.isOriginalSharable((ItemListProvider) fileOperations, (BinderFile) object), viewUrl, 3);
                    }
                } else if (object instanceof List<?>) {
                    FileViewerManager.getInstance().setEntity(object);
                    FileViewerManager.getInstance().show(true, false, viewUrl, 3);
                }
            }
        }
    }

    /**
     * Any result reported here is handed to fileOperations.handleError with its code and message.
     * The result object itself is not used.
     */
    @Override
    public <T> void onResult(T result, int errCode, String errMsg) {
        if (fileOperations != null) {
            fileOperations.handleError(errCode, errMsg);
        }
    }

    /**
     * Each removed file is taken out of the adapter and the list is redrawn. Removals are skipped
     * in selection mode.
     */
    @Override
    public void onFilesRemoved(List<BinderFile> files) {
        if (null != files && null != fileAdapter) {
            for (BinderFile file : files) {
                if (canUpdateFile(file)) {
                    fileAdapter.removeFile(file);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows or hides the loading spinner. Both methods tolerate a call before the view is bound.
     */
    @Override
    public void showProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the back press was consumed. An open add panel closes first, and otherwise
     * an open folder navigates up. At the root with no panel it returns false. fileOperations is
     * cast to FileOperationsImpl to read the current folder.
     */
    public boolean handleBackPressed() {
        boolean ret = false;
        if (addPageContainer != null && addPageContainer.getVisibility() == View
                .VISIBLE) {
            hideAddFilePanel();
            ret = true;
        } else if (fileOperations != null && ((FileOperationsImpl) fileOperations).getCurrentFolder() != null) {
            backToParent();
            ret = true;
        }
        return ret;
    }


    private void onDeleteClicked() {
        showDeleteFilesDialog();
    }

    /**
     * Asks before deleting the multi-selection. Only the ids of each selected file are stored, as
     * BinderFileVOs under files, and onDialogPositiveClick rebuilds entities from them. Nothing is
     * shown for an empty selection.
     */
    private void showDeleteFilesDialog() {
        if (fileAdapter == null)
            return;

        List<BinderFile> binderFiles = fileAdapter.getSelectedFiles();
        if (binderFiles != null && !binderFiles.isEmpty()) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            builder.setTitle(R.string.Confirm);
            builder.setMessage(R.string.Do_you_want_to_delete_the_selected_files);
            builder.setPositiveButton(R.string.Remove, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            List<BinderFileVO> binderFileList = new ArrayList<>();
            for (BinderFile binderFile : binderFiles) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setItemId(binderFile.getItemId());
                binderFileVO.setObjectId(binderFile.getObjectId());
                binderFileList.add(binderFileVO);
            }
            args.putParcelable("files", Parcels.wrap(binderFileList));
            builder.setExtras(args);
            super.showDialog(builder.create(), "delete_file_dlg");
        }
    }

    /**
     * Folders cannot be opened while the adapter is in selection mode. Otherwise the folder is
     * opened through fileOperations, whose updateFolderHeader and updateViewMode callbacks then
     * update the header and layout.
     */
    private void onFolderItemClick(FileItem wrapper) {
        if (fileAdapter != null && fileAdapter.isSelectionMode()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
            return;
        }
        if (wrapper != null) {
            openFolder((Folder2) wrapper.getEntity());
        }
    }

    /**
     * Items that are not openable are ignored. A signature file records its creator's name and
     * opens the sign screen without comments, and any other BinderFile opens the page viewer.
     */
    private void openFile(FileItem wrapper) {
        if (wrapper != null && wrapper.isOpenable()) {

            EntityBase item = wrapper.getEntity();
            if (wrapper.isSignFile()) {
                signFileName = NameUtils.getDisplayName(((SignatureFile) wrapper.getEntity()).getCreator());
                ActivityNavigator.navigateToSignAtFileWithoutComment(getActivity(), binder, (SignatureFile) wrapper.getEntity(), false);
            } else if (item instanceof BinderFile) {
                BinderFile binderFile = (BinderFile) item;
                ActivityNavigator.navigateToPageView(getActivity(), binder, binderFile);
            }
        }
    }

    /**
     * Closes the add panel before asking fileOperations to move up one folder level.
     */
    private void backToParent() {
        hideAddFilePanel();
        if (fileOperations != null) {
            fileOperations.navigateUp();
        }
    }

    private void openFolder(Folder2 folder) {
        if (fileOperations != null) {
            fileOperations.openFolder(folder);
        }
    }

    /**
     * Both checks reject null entries and reject every update while selectionMode is true.
     */
    private boolean canUpdateFolder(Folder2 folder) {
        return folder != null && !selectionMode;
    }

    private boolean canUpdateFile(BinderFile file) {
        return file != null && !selectionMode;
    }


    /**
     * Shows the empty view when the adapter holds only headers, and then hides the list, the
     * select button and the list header. The empty title depends on whether a folder is open:
     * No_Files_Uploaded at the root and Empty_Folder inside a folder.
     */
    private void updateEmptyState() {
        if (emptyView != null && fileAdapter != null) {
            boolean empty = fileAdapter.containsOnlyHeaders();
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (null != recyclerView) {
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
            if (null != selectButton) {
                selectButton.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
            if (listHeader != null) {
                listHeader.setVisibility(empty ? View.GONE : View.VISIBLE);
            }

            if (fileOperations != null && emptyTitleView != null) {
                Folder2 currentFolder = ((FileOperationsImpl) fileOperations).getCurrentFolder();
                if (currentFolder == null) {
                    emptyTitleView.setText(getString(R.string.No_Files_Uploaded));
                } else {
                    emptyTitleView.setText(getString(R.string.Empty_Folder));
                }
            }
        }
    }

    /**
     * An unavailable item gets the generic error instead of a dialog. For other items, an id-only
     * VO is stored under entity, with the sign flag set for signature files, so the delete branch
     * can choose the signature path.
     */
    private void showDeleteDialog(FileItem wrapper) {
        if (wrapper != null) {
            if (wrapper.isUnavailable()) {
                showGenericError();
            } else {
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
                Bundle args = new Bundle();

                EntityBase item = wrapper.getEntity();
                if (item instanceof Folder2) {
                    BinderFolderVO binderFolderVo = new BinderFolderVO();
                    binderFolderVo.setItemId(item.getItemId());
                    binderFolderVo.setObjectId(item.getObjectId());
                    args.putParcelable("entity", Parcels.wrap(binderFolderVo));
                } else if (item instanceof BinderFile) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.setItemId(item.getItemId());
                    binderFileVO.setObjectId(item.getObjectId());
                    if (wrapper.isSignFile()) { //is sign file?
                        binderFileVO.setSignFile(true);
                    }
                    args.putParcelable("entity", Parcels.wrap(binderFileVO));
                }
                builder.setExtras(args);
                super.showDialog(builder.create(), "delete_file_dlg");
            }
        }
    }


    /**
     * Unavailable items get the generic error. Otherwise the dialog stores the name without its
     * extension as defaultText, which onCreateDialogView pre-fills and selects, and it stores an
     * id-only VO of the folder or file under entity.
     */
    private void showRenameDialog(FileItem wrapper) {
        if (wrapper != null) {
            if (wrapper.isUnavailable()) {
                showGenericError();
            } else {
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

                Bundle args = new Bundle();
                args.putString("defaultText", FileUtils.stripFileExtension(wrapper.getName()));

                EntityBase item = wrapper.getEntity();

                if (item instanceof Folder2) {
                    BinderFolderVO binderFolderVo = new BinderFolderVO();
                    binderFolderVo.setItemId(item.getItemId());
                    binderFolderVo.setObjectId(item.getObjectId());
                    args.putParcelable("entity", Parcels.wrap(binderFolderVo));
                } else if (item instanceof BinderFile) {
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.setItemId(item.getItemId());
                    binderFileVO.setObjectId(item.getObjectId());
                    if (wrapper.isSignFile()) { //is sign file?
                        binderFileVO.setSignFile(true);
                    }
                    args.putParcelable("entity", Parcels.wrap(binderFileVO));
                }

                builder.setExtras(args);
                super.showDialog(builder.create(), "rename_file_dlg");
            }
        }
    }

    /**
     * The files are staged in fileOperations before a picker opens. When copying to other binders
     * is allowed, SelectBinderFragment opens; otherwise FolderPickerFragment opens with the jump
     * flag. The outcome arrives through onFilesCopied or onCopyFailed.
     */
    private void copyFiles(List<BinderFile> binderFile) {
        if (fileOperations != null && binderFile != null) {
            fileOperations.setFilesToCopy(binderFile);

            // Launch select binder fragment to select target binder
            Bundle args = new Bundle();
            // The source id comes from the UserBinderVO argument and is null when only binder_id
            // was supplied.
            args.putString("sourceBoardId", getSourceBinderId());
            args.putString("action_type", "action_copy");
            args.putBoolean("only_show_folders", true);
            args.putBoolean("show_create_binder", com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
            args.putBoolean("show_current_binder", true);
            args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            args.putInt("action_id", 125);

            if (fileOperations != null && fileOperations.canCopyToOtherBinder()) {
                ActivityUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
            } else {
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                ActivityUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), FolderPickerFragment.class.getName(), args, FolderPickerFragment.FRAGMENT_TAG);
            }
        }
    }


    /**
     * Moving always uses the folder picker, with the jump flag, action_move_files and action id
     * 126.
     */
    private void moveFiles(final List<BinderFile> selectedFiles) {
        if (fileOperations != null && selectedFiles != null) {
            // The files are handed to fileOperations before the picker opens. The pick result is
            // then reported back through onFilesMoved or onMoveFailed.
            fileOperations.setFilesToMove(selectedFiles);

            Bundle args = new Bundle();
            args.putString("sourceBoardId", getSourceBinderId());
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_move_files");
            args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            args.putInt("action_id", 126);
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            ActivityUtils.showFragment(getActivity(), ActivityNavigator.getActivityClass(8), FolderPickerFragment.class.getName(), args, FolderPickerFragment.FRAGMENT_TAG);
        }
    }


    /**
     * Opens FileDetailsFragment with the fragment's own arguments plus the file as a BinderFileVO
     * marked as a signature file. The entity is cast to BinderFile.
     */
    private void showSignActivities(FileItem wrapper) {
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.fromEntity((BinderFile) wrapper.getEntity());
        binderFileVO.setSignFile(true);
        Bundle bundle = new Bundle(getArguments());
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        ActivityUtils.startFragment(getContext(), ActivityNavigator.getActivityClass(8), FileDetailsFragment.class, bundle);
    }

    /**
     * Returns the board id from the UserBinderVO argument. It returns null when there are no
     * arguments or that argument is missing.
     */
    private String getSourceBinderId() {
        String binderId = null;
        if (getArguments() != null) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (vo != null) {
                binderId = vo.toEntity().getBoardId();
            }
        }
        return binderId;
    }


    /**
     * Confirms the copy and leaves selection mode if it is on. Only when the target is a different
     * binder does it notify the chat copy listener, or, if there is none and the feature flag is
     * on, ask the delegate about jumping there.
     */
    @Override
    public void onFilesCopied(Board targetBinder) {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
        if (selectionMode) {
            onBack();
        }
        // Jump only when the target binder is not the current one.
        boolean isCurrentBinder = BinderUtils.isSameBinder(targetBinder, getCurrentBinder());
        if (!isCurrentBinder) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(targetBinder));
            } else if (delegate != null && com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                delegate.askJumpToTargetBinder(targetBinder);
            }
        }
    }

    @Override
    public void onCopyFailed() {
        // Error handling.
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Confirms the move, leaves selection mode if it is on, and notifies the chat move listener
     * when one is registered. No jump is offered for a move.
     */
    @Override
    public void onFilesMoved(Board toBinder) {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Move_successfully);
        if (selectionMode) {
            onBack();
        }
        if (chatController != null && chatController.getMoveFileEventListener() != null) {
            chatController.getMoveFileEventListener().onEvent(new ChatImpl(toBinder));
        }
    }

    @Override
    public void onMoveFailed() {
        // Error handling.
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed_to_move);
    }


    /**
     * Returns the current binder taken from the fragment arguments.
     */
    private Board getCurrentBinder() {
        // Returns null when there are no arguments or no UserBinderVO. In that case onFilesCopied
        // passes null to BinderUtils.isSameBinder.
        if (super.getArguments() != null) {
            UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (vo != null) {
                return vo.toEntity();
            }
        }
        return null;
    }

    /**
     * With the flag on, the file is fetched by fileOperations into the public Downloads directory
     * under subPath, with a dialog whose cancel calls cancelDownload. With the flag off,
     * DownloadUtils downloads the parsed URI instead.
     */
    @Override
    public void downloadFile(String downloadUrl, String subPath) {
        if (com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download)) {
            if (fileOperations != null) {
                DownloadDialog mxDownloadDialog = new DownloadDialog(getActivity(),
                        new DownloadDialog.DownloadDialogListener() {
                            @Override
                            public void onCancel() {
                                if (fileOperations != null) {
                                    fileOperations.cancelDownload();
                                }
                            }
                        });
                fileOperations.download(downloadUrl, Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), subPath, mxDownloadDialog);
                mxDownloadDialog.showDialog(false);
            }
        } else {
            DownloadUtils.downloadFile(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
        }
    }

    @Override
    public void showErrorCode(int code, String msg) {

    }

    /**
     * Clearing only closes the add-file panel.
     */
    @Override
    public void onClear() {
        hideAddFilePanel();
    }

    /**
     * Re-reads editability for the add button and the adapter's write flag, then redraws the whole
     * list.
     */
    @Override
    public void onSelectionChanged() {
        boolean isEditable = fileOperations != null && fileOperations.isEditable();
        addFileButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        if (fileAdapter != null) {
            fileAdapter.setCanWrite(isEditable);
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The add button follows editability. The flipper toolbar is visible while show is true and
     * hidden while it is false.
     */
    @Override
    public void setLoading(boolean show) {
        boolean isEditable = fileOperations != null && fileOperations.isEditable();
        addFileButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        flipper.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the layout for the folder being opened without saving a preference. The signature
     * folder is always a list without the files header, and other folders restore the user's
     * viewMode with the header shown. fileAdapter is used without a null check.
     */
    @Override
    public void updateViewMode(Folder2 folder2) {
        // The signature folder is always shown as a list
        if (folder2 != null && folder2.isSignFolder()) {
            switchToListMode(false);
            fileAdapter.setFilesHeaderVisible(false);
        } else {
            if (viewMode == DEF_VIEW_MODE_GRID) {
                switchToGridMode(false);
            } else {
                switchToListMode(false);
            }
            fileAdapter.setFilesHeaderVisible(true);
        }
    }

    /**
     * Used whenever an action is refused, for example rename or delete on an unavailable item or
     * on a signature file whose status2 is 30.
     */
    @Override
    public void showGenericError() {
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The message names signFileName, so it shows the creator from the last signature file opened
     * or declined. The alert's cancel listener does nothing.
     */
    @Override
    public void onFileDeleted() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, signFileName), R.string.OK,
                new MXAlertDialog.AlertListener() {
                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    /**
     * Closes the open action sheet when its signature file is in the reloaded list, so the sheet's
     * entries are not left based on the old state. contains() compares with equals().
     */
    @Override
    public void onSignaturesLoaded(List<SignatureFile> files) {
        if (actionDialog != null && pendingSignFile != null && files.contains(pendingSignFile)) {
            actionDialog.dismiss();
        }
    }

    @Override
    public void onMembersLoaded(List<Member> members) {
        BinderMemberUtils.setMembers(mentionAdapter, members);
    }

    @Override
    public void onBotsLoaded(List<Bot> bots) {
        BinderMemberUtils.setBots(mentionAdapter, bots);
    }

    /**
     * A grant for the storage request resumes the download still held in pendingFile. A denial or
     * an empty result array leaves pendingFile set and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPendingFile();
                }
            }
            break;
            default:
                break;
        }
    }
}
