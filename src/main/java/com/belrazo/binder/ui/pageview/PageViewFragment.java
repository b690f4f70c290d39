/*
 * Hosts a pager of binder pages and binder files under an inflated PageDetailActionPanel. It
 * relays panel clicks, gestures and dialog results to a PageViewPresenter, and implements the
 * callbacks through which that presenter and the page fragments report back. The presenter is
 * created in onCreate, gets this view in onViewCreated, loses it in onDestroyView and is cleaned
 * up and dropped in onDestroy, so most handlers check for a null presenter. Signing behaviour
 * depends on the mode held by the process-wide AnnotationColors singleton, which this class sets
 * when a sign file opens and resets through clearSignState. Clip recording runs from
 * onStartClipClicked through startClip and doRecord to a CameraController, binding RecordService
 * and FloatingWindowService when needed, and permission or activity results re-enter the same
 * steps. Dialogs are AlertDialogFragments told apart by tag in onCreateDialogView and
 * onDialogPositiveClick, with entity ids carried as wrapped value objects under "entity".
 */
package com.belrazo.binder.ui.pageview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.cameraview.CameraView;
import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import org.apache.commons.io.FilenameUtils;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.member.ParticipantAdapter;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.pageview.manager.PageAnnotationManager;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.PdfViewerFragment;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.clip2.WatermarkScreenRecorder;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.files.signature.DeclineReasonFragment;
import com.belrazo.binder.ui.files.signature.FileDetailsFragment;
import com.belrazo.binder.ui.files.sign.SignatureFilesFragment;
import com.belrazo.binder.ui.files2.FileInfoFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.binder.ui.pageview.annotation.tools.ToolsFragment;
import com.belrazo.binder.ui.pageview.clip.ClipPreviewFragment;
import com.belrazo.binder.ui.pageview.signee.ChooseFieldDialog;
import com.belrazo.binder.ui.pageview.signee.ReorderSigneeDialog;
import com.belrazo.binder.ui.pageview.signee.SignerSelectFragment;
import com.belrazo.binder.ui.pageview.widget.PageSelectionListener;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.select.folder.FolderPickerFragment;
import com.belrazo.binder.ui.picker.track.ChooseTranslationDialogFragment;
import com.belrazo.binder.ui.camera.CameraController;
import com.belrazo.binder.ui.camera.CameraVideoRecorder;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderMemberUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.BitmapRecycler;
import com.belrazo.binder.ui.util.BitmapDecodeUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileListUtils;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.watermark.WatermarkManager;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.DownloadDialog;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.meetsdk.CameraConfig;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

/**
 * The fragment viewing entities: pages and binder files.
 */
public class PageViewFragment extends BasePageViewFragment implements PositionCommentLayer.PositionCommentDragListener,
        FloatingWindowService.FloatingWindowListener, AlertDialogFragment.DialogCallback, CameraController.RecordingListener,
        PageControl, ChooseFieldDialog.OnFieldChosenListener, PageViewListener, PageView,
        PageSelectionListener, AdapterView.OnItemClickListener {
    /**
     * Shared by the add-to-do dialog input and the position comment input for mention suggestions.
     * showMembers and showBots fill it, and findMentions resolves typed text against the items it
     * holds at that moment.
     */
    private ParticipantAdapter mentionAdapter;
    /**
     * Container of the position comment input. initPositionComments looks it up, onPointSelected
     * shows it and hidePositionComments hides it again.
     */
    private View positionCommentsLayout;
    /**
     * Looked up in onCreate from ActionListenerManager under the user board id and the key
     * "ChatController". It is null when nothing is registered there.
     */
    private ChatControllerImpl chatController;
    /**
     * Taken from chatController in onCreate. While it is null, the checks in this class fall back
     * to the presenter's answer or treat the feature as allowed: share and e-sign follow the
     * presenter, download and to-do stay true, and canDelete applies no age limit.
     */
    private ChatConfig chatConfig;
    // used for file deleting alert
    private AlertDialogFragment deleteFileDialog;
    /**
     * The entity that was current when recording started. onClipSaved attaches it to the clip
     * preview as a page or file value object.
     */
    private EntityBase lastEntity;
    /**
     * Inflated from the view stub in onViewCreated and set to null in onDestroy, so callbacks that
     * arrive outside that window must check it.
     */
    private PageDetailActionPanel actionPanel;
    private View commentsLayout;
    /**
     * Created in onCreate and set to null in onDestroy after cleanup.
     */
    private PageViewPresenter presenter;
    /**
     * Created anew by each doRecord(true) that gets past the audio permission check. onDestroy
     * removes its frame listener and drops the reference.
     */
    private CameraController recorder;
    /**
     * Set only when the RecordService binding started in onStartClipClicked connects.
     * WatermarkScreenRecorder and the screen capture result (request 129) read it.
     */
    private RecordService recordService;
    /**
     * Sign popup from KeyboardUtils.createSignPopup. Its buttons come back through onClick, and
     * onDestroyView dismisses it if it is still showing.
     */
    private PopupWindow popupWindow;
    /**
     * Filled through floatingServiceConnection once the binding started in startFloatingCamera
     * connects. It is null before that and after a disconnect.
     */
    private FloatingWindowService floatingWindowService;
    /**
     * Created in startFloatingCamera when absent and reused until stopFloatingCamera unbinds it
     * and sets it back to null.
     */
    private ServiceConnection floatingServiceConnection;
    /**
     * Full name of the creator of the current sign file, set by setSignFile, showSign and the
     * decline button. onSignFileDeleted names this person in its alert, and falls back to the
     * generic deleted notice when the value is empty.
     */
    private String signFileOwnerName;
    /**
     * Created on first use in detectGeneralGesture and reused afterwards, so later gestures show
     * the same chooser instance.
     */
    private ChooseFieldDialog fieldChooserDialog;
    /**
     * Facing id of the last requested camera. It is kept so the camera permission result (110) and
     * the overlay settings result (109) can start the same camera.
     */
    private int cameraId;
    private EmojiconAutoMentionedTextView positionCommentInput;
    /**
     * Tied to the looper of the thread that constructs the fragment. Its posts defer UI steps
     * until the current message has finished. Several posted runnables recheck getActivity because
     * the fragment can be torn down in between.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate from whether the device runs API 21 or later. When it is false, doRecord
     * only logs and startClip falls through to that path.
     */
    private boolean clipSupported = false;
    /**
     * Set just before this fragment asks the presenter to delete a file. The next
     * onCurrentPageDeleted call consumes it and shows nothing, so a delete the user started is not
     * reported back as a deletion by someone else.
     */
    private boolean deleteInProgress = false;
    /**
     * Bound in onStartClipClicked when clips are supported. onDestroy unbinds it when the service
     * has connected.
     */
    private ServiceConnection recordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("PageView", "onServiceConnected");
            // The binding can complete after the fragment has lost its activity; the service
            // reference is not kept in that case.
            if (getActivity() == null) {
                Log.w("PageView", "onServiceConnected: activity is destroyed!");
            } else {
                RecordService.RecordServiceBinder binder = (RecordService.RecordServiceBinder) service;
                recordService = binder.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("PageView", "onServiceDisconnected");
            recordService = null;
        }
    };
    /**
     * Preview view of whichever camera is open, taken from the floating window service or from the
     * action panel. setCameraView keeps this field and the recorder in step, and doRecord hands it
     * to a recorder created later.
     */
    private CameraView cameraView = null;
    /**
     * Set to 1 when onRecordTick stopped recording at the size cap, and to 0 when the user pressed
     * done. onClipSaved adds the size-limit message to the preview only for 1.
     */
    private int sizeLimitReached = 0;
    /**
     * Chooses the camera that startCameraWithPermission opens: true leads to startFullScreenCamera
     * and false to startFloatingCamera. openInlineCamera sets it true and openFullscreenCamera
     * sets it false.
     */
    private boolean fullscreenCamera = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_page_view;
    }

    /**
     * Builds the state that needs no view: clip support, the presenter bound to the inherited
     * binder, an empty mention adapter, and the chat controller with its config. When re-created
     * from saved state while AnnotationColors holds a non-zero mode, it also schedules restoring
     * the sign UI on the current entity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clip recording relies on API 21 calls such as MediaProjectionManager, which startClip
        // and doRecord use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipSupported = true;
        } else {
            clipSupported = false;
        }
        // presenter.init runs before any view exists; attachView follows in onViewCreated.
        presenter = new PageViewPresenterImpl();
        presenter.init(binder);
        mentionAdapter = new ParticipantAdapter<>(getActivity(), new ArrayList<>());
        // The controller is registered per board elsewhere; when none is found, chatConfig stays
        // null.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // restore the sign state after the fragment was re-created
        if (savedInstanceState != null && currentEntity != null && AnnotationColors.getInstance().getMode() != 0) {
            // Deferred with handler.post because the runnable uses actionPanel and viewPager,
            // which are set up in onViewCreated after onCreate. It casts currentEntity to Page, so
            // the restore expects the saved entity to be a page that carries its signature file.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SignatureFile signatureFile = ((Page) currentEntity).getSignatureFile();
                    presenter.setSignFile(signatureFile);
                    viewPager.jumpTo(currentEntity);
                    actionPanel.setSignMode(true);
                    updatePageIndicator();
                    actionPanel.resetSignButtons();
                    actionPanel.setSignDoneVisible(false);
                    // In mode 3 the done button reappears only when the file's status2 is 20 and
                    // the current signee's actor is this user. In the other modes it reappears
                    // when isBeingEdited(null) reports an edit in progress.
                    if (AnnotationColors.getInstance().getMode() == 3) {
                        if (signatureFile.getStatus2() == 20 && signatureFile.getCurrentSignee() != null
                                && signatureFile.getCurrentSignee().getActor().isMyself()) {
                            actionPanel.setSignDoneVisible(true);
                        }
                        updateSignButtons(signatureFile);
                        actionPanel.setTitle(signatureFile.getFileName());
                    } else if (isBeingEdited(null)) {
                        // check saved signee state
                        actionPanel.setSignDoneVisible(true);
                    }
                }
            });
        }
    }

    /**
     * Arguments with "binder-clip" set open the clip panel at once, passing true to prepareClip;
     * the path through onClipClicked passes false.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (clipSupported && isClipMode()) {
            actionPanel.prepareClip(true);
        }
    }

    /**
     * Inflates the action panel and applies write and config restrictions. It registers this
     * fragment as listener for the panel and the pages, attaches the presenter, and hooks changes
     * of the primary page to the indicator and sign updates.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentsLayout = view.findViewById(R.id.layout_comments_layout);

        // inflate the action panel
        ViewStub stub = (ViewStub) view.findViewById(R.id.MX_ActionPanel_Stub);
        // The stub is replaced by the action panel layout, and the panel itself is found inside
        // the inflated root.
        stub.setLayoutResource(R.layout.page_detail_action_panel);
        View root = stub.inflate();
        PageDetailActionPanel actionPanel = (PageDetailActionPanel) root.findViewById(R.id.MX_PageDetail_ActionPanel);
        // Without write access, annotation, edit and comments start disabled. With write access,
        // edit follows AppSession.isRestricted.
        if (!canWriteBinder()) {
            actionPanel.setAnnotationAvailable(false, false);
            actionPanel.setEditEnabled(false);
            actionPanel.setCommentEnabled(false);
        } else {
            actionPanel.setEditEnabled(!AppSession.isRestricted());
        }
        this.actionPanel = actionPanel;
        this.actionPanel.setOnActionPanelEventListener(this);
        this.actionPanel.setCallback(this);

        // set default tool sizes and colors
        this.actionPanel.setDefaultPenSize(4);
        // Default tool styles: pen size 4 with AnnotationColors.COLORS[3], and highlight and arrow
        // size 9 with COLORS[6].
        this.actionPanel.setDefaultPenColor(AnnotationColors.COLORS[3]);
        this.actionPanel.setDefaultHighlightSize(9);
        this.actionPanel.setDefaultHighlightColor(AnnotationColors.COLORS[6]);
        this.actionPanel.setDefaultArrowSize(9);
        this.actionPanel.setDefaultArrowColor(AnnotationColors.COLORS[6]);

        // This fragment receives recording status events from the panel.
        this.actionPanel.setOnRecordStatusListener(this);

        // Wires the position comment input. Its send action and mention filter use the presenter
        // and mentionAdapter created in onCreate.
        initPositionComments();
        // The clip button follows the API level check made in onCreate.
        this.actionPanel.setVideoClipEnabled(clipSupported);

        // Runs after the write check, so when a config exists its annotation flag replaces the
        // value set above.
        if (chatConfig != null) {
            this.actionPanel.setAnnotationToolsConfig(chatConfig.getAnnotationToolsConfig());
            this.actionPanel.setAnnotationAvailable(chatConfig.isAnnotationEnabled(), false);
        }

        if (super.getRequestedPageIndex() != -1) {}

        // From here on the presenter can call back into this view.
        if (presenter != null) {
            presenter.attachView(this);
        }
        // The pages report to this screen.
        pageAdapter.setPageControl(this);

        // Dismisses an action sheet left over from before the fragment was re-created. All three
        // action sheets in this class use the tag "action_sheet".
        Fragment actionSheetFragment = getFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheetFragment instanceof com.baoyz.actionsheet.ActionSheet) {
            ((com.baoyz.actionsheet.ActionSheet) actionSheetFragment).dismiss();
        }

        // Each time the pager's primary page changes, the indicator is recomputed and the signing
        // mode is re-applied to the new page fragment.
        pageAdapter.setOnPrimaryItemChangedListener(new PageAdapter.OnPrimaryItemChangedListener() {
            @Override
            public void onPrimaryItemChanged() {
                updatePageIndicator();
                updateAccordingToSignStatus();
            }
        });
    }

    /**
     * Dismisses the sign popup, detaches the presenter and removes the primary item listener
     * before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        pageAdapter.setOnPrimaryItemChangedListener(null);
        super.onDestroyView();
    }

    /**
     * Clears the presenter's recording flag and cleans up the presenter, unbinds the record
     * service and closes both cameras. It then resets the shared sign and file viewer state and
     * releases the recorder and panel listeners. The presenter becomes null first, so callbacks
     * that arrive later find it missing.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.setRecording(false);
            presenter.cleanup();
            presenter = null;
        }
        // recordService is non-null only while the binding is connected, so no unbind happens when
        // it never connected.
        if (recordService != null) {
            getContext().unbindService(recordServiceConnection);
            recordServiceConnection = null;
        }
        // Both camera kinds are stopped whichever one is open; stopFloatingCamera checks for a
        // missing service and stopFullScreenCamera for a missing panel.
        stopFloatingCamera();
        stopFullScreenCamera(false);
        // Also resets the shared AnnotationColors state, in case the fragment is destroyed without
        // going through closeViewer.
        clearSignState();
        // FileViewerManager is a singleton that showPageDetails, showDocumentWith and
        // showFileViewer fill with this activity and the presenter; it is reset here when the
        // fragment goes.
        FileViewerManager.getInstance().reset();
        // The frame listener points back at this fragment, so it is cleared before the recorder is
        // dropped.
        if (recorder != null) {
            recorder.setFrameListener(null);
            recorder = null;
        }
        if (actionPanel != null) {
            actionPanel.setOnActionPanelEventListener(null);
            actionPanel = null;
        }
        super.onDestroy();
    }

    /**
     * Each request code retries, once granted, the action that asked for the permission: 104 from
     * doRecord restarts recording, 110 from startCameraWithPermission opens the camera, and 119
     * from exportFile repeats the export. A denial or an empty result array changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // grantResults can be empty when the request is interrupted, hence the length check
            // before reading index 0.
            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doRecord(true);
                }
                break;
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PageView", "REQUEST_CODE_CAMERA_PERMISSION: mCameraId={}", cameraId);
                    startCameraWithPermission();
                }
                break;
            case 119:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportFile();
                }
                break;
            // Answer to onClipClicked, which asks only for the permissions still missing. The clip
            // panel opens only if every requested permission was granted.
            case 10104: {
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Log.i("PageView", "onRequestPermissionsResult, do not show clip action panel: permissions={}, results={}", permissions, grantResults);
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    actionPanel.prepareClip(false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles results from activities this fragment started: 102 from the web note editor, 109
     * from the overlay permission settings, 125 from the decline reason screen and 129 from the
     * screen capture prompt.
     */
    @TargetApi(21)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result from the web note editor started by openWebEditor. lockWebEditor(page, "", false) runs
            // on every return, OK or not. page stays null if the result carries no BinderPageVO.
            case 102:
                if (presenter != null) {
                    Page page = null;
                    if (data != null) {
                        Object pageVO = Parcels.unwrap(data.getParcelableExtra("entity"));
                        if (pageVO instanceof BinderPageVO) {
                            page = new Page();
                            page.setItemId(((BinderPageVO) pageVO).getItemId());
                            page.setObjectId(((BinderPageVO) pageVO).getObjectId());
                        }
                    }
                    presenter.lockWebEditor(page, "", false);

                    // Only an OK result with the update action carries new content. Its Uri is
                    // read through FileUriUtils and saved against the page rebuilt above, which is
                    // null when the result held no page value object.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String action = data.getAction();
                        if ("com.belrazo.action.UPDATE_WEB_NOTE".equals(action)) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                presenter.updateWebNote(page, FileUriUtils.readContent(getActivity(), uri));
                            }
                        }
                    }
                }
                break;
            // Return from the settings screen opened by startFloatingCamera. On devices that need
            // the overlay permission, a grant enables the floating camera option and starts it
            // with the saved cameraId, and a refusal disables the option.
            case 109:
                if (KeyboardUtils.isOverlayPermissionRequired()) {
                    if (Settings.canDrawOverlays(getContext())) {
                        Log.i("PageView", "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                        actionPanel.setFloatingCameraEnabled(true);
                        startFloatingCamera(cameraId);
                        break;
                    }
                    Log.w("PageView", "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    actionPanel.setFloatingCameraEnabled(false);
                }
                break;
            // DeclineReasonFragment was started from onClick with this code. An OK result declines
            // the presenter's current signature file with the entered reason.
            case 125:
                if (resultCode == Activity.RESULT_OK) {
                    String reason = data.getStringExtra("KEY_DECLINE_REASON");
                    if (presenter != null) {
                        presenter.declineSign(presenter.getSignatureFile(), reason);
                    }
                }
                break;
            // Started from startClip. A declined prompt stops here. Otherwise the projection built
            // from the result goes to the record service before doRecord(true) creates the
            // recorder. When the service binding has not connected yet, recording does not start.
            case 129:
                if (resultCode != Activity.RESULT_OK) {
                    Log.w("PageView", "REQUEST_CODE_SCREEN_CAPTURE: request declined");
                    break;
                }
                if (recordService != null) {
                    MediaProjectionManager mpm = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    MediaProjection projection = mpm.getMediaProjection(resultCode, data);
                    recordService.setMediaProjection(projection);
                    doRecord(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The presenter reports that no pages are left, so the viewer closes and clears the sign
     * state.
     */
    @Override
    public void onPagesEmpty() {
        closeViewer(null);
    }

    /**
     * Both the page fragment on screen and the presenter receive the new file data.
     */
    @Override
    public void onFileUpdated(BinderFile file) {
        PageFragment pageFragment = getCurrentFragment();
        if (pageFragment != null) {
            pageFragment.updateFile(file);
        }
        if (presenter != null) {
            presenter.updateFile(file);
        }
    }

    /**
     * Returns false when the notice is swallowed because this fragment started the delete, and
     * true otherwise. deleteFileDialog keeps a single notice on screen: a second deletion while it
     * shows creates nothing new but still returns true.
     */
    @Override
    public boolean onCurrentPageDeleted() {
        boolean shown = false;
        if (deleteInProgress) {
            deleteInProgress = false;
        } else {
            if (deleteFileDialog == null) {
                AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
                String message = BinderAppDelegate.getBrandedString(R.string.This_file_has_been_deleted_its_not_available_anymore);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.OK, this);
                builder.setViewCallback(this);
                deleteFileDialog = builder.create();
                super.showDialog(deleteFileDialog, "delete_file_alert_dlg");
            }
            shown = true;
        }
        return shown;
    }

    /**
     * Closing the deleted-file notice leaves the viewer through hideSignPanel. Clearing the field
     * lets a later deletion show a new notice.
     */
    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_file_alert_dlg".equals(tag)) {
            deleteFileDialog = null;
            hideSignPanel();
        }
    }

    /**
     * A share action listener registered on the page's board chat controller takes the url pair.
     * Without one, the page opens in FileViewerManager with the presenter as list provider.
     */
    @Override
    public void showPageDetails(Page page, String url, String thumbnailUrl, String downloadUrl) {
        if (presenter != null) {
            ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(page.getBinderId(), "ChatController");
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(url, downloadUrl));
            } else {
                FileViewerManager.getInstance().reset();
                FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
                FileViewerManager.getInstance().setActivity(getActivity());
                FileViewerManager.getInstance().setEntity(page);
                // hasNext is true when the presenter lists at least one item for the page.
                boolean hasNext = ((ItemListProvider) presenter).listItems(page).size() > 0;
                FileViewerManager.getInstance().show(true, hasNext, url, 1);
            }
        }
    }

    /**
     * Passes the error to the presenter; nothing is shown here whatever it returns.
     */
    @Override
    public void showMessage(int code, String message) {
        if (presenter != null && !presenter.handleShareError(code, message)) {}
    }

    /**
     * Unless the presenter consumes the links itself, the file opens in FileViewerManager.
     * Signature files are shown without a next file, while other files ask
     * FileListUtils.hasNextFile.
     */
    @Override
    public void showDocumentWith(BinderFile file, String url, String thumbUrl, String downloadUrl) {
        if (presenter != null && !presenter.handleShareLinks(url, thumbUrl, downloadUrl)) {
            FileViewerManager.getInstance().reset();
            FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
            FileViewerManager.getInstance().setActivity(getActivity());
            FileViewerManager.getInstance().setEntity(file);
            if (file instanceof SignatureFile) {
                FileViewerManager.getInstance().show(true, false, url, 2);
            } else {
                FileViewerManager.getInstance().show(true, FileListUtils.hasNextFile((ItemListProvider) presenter, file), url, 3);
            }
        }
    }

    /**
     * A toast asks the user to retry only when the presenter did not handle the error.
     */
    @Override
    public void showShareError(int code, String message) {
        if (presenter != null && !presenter.handleShareError(code, message)) {
            ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Only the page's item and object ids travel with the dialog. onDialogPositiveClick rebuilds a
     * bare Page from them and passes it to rotatePage.
     */
    @Override
    public void confirmRotatePage(Page page) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setMessage(R.string.Rotate_Page_Warning);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(R.string.Cancel);

        Bundle args = new Bundle();
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getItemId());
        pageVO.setObjectId(page.getObjectId());
        args.putParcelable("entity", Parcels.wrap(pageVO));
        builder.setExtras(args);

        super.showDialog(builder.create(), "rotate_page_dlg");
    }

    @Override
    public void onRenamed() {
        updateTitle(getCurrentEntity());
    }

    @Override
    public void onTodoCreated() {
        ActivityUtils.showToast(getActivity(), R.string.New_To_Do_added);
    }

    @Override
    public void showAlert(int code, String message) {}

    /**
     * Tells the chat copy listener, if one is registered, and then confirms with a toast. Copy
     * failures only show a toast.
     */
    @Override
    public void showPagesCopied(Board targetBinder) {
        notifyCopyListener(targetBinder, true);
        ActivityUtils.showInfoToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showPagesCopyFailed(int code, String message) {
        ActivityUtils.showInfoToast(BinderAppDelegate.getContext(), R.string.Failed_to_copy);
    }

    @Override
    public void showFilesCopied(Board targetBinder) {
        notifyCopyListener(targetBinder, true);
        ActivityUtils.showInfoToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showFilesCopyFailed(int code, String message) {
        ActivityUtils.showInfoToast(BinderAppDelegate.getContext(), R.string.Failed_to_copy);
    }

    /**
     * Fires the chat controller's copy event with the target board wrapped as a ChatImpl. This
     * happens only when success is true and a listener is registered.
     */
    private void notifyCopyListener(Board targetBinder, boolean success) {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getUserBoard().getBoardId(), "ChatController");
        if (chatController != null && chatController.getCopyFileEventListener() != null && success) {
            chatController.getCopyFileEventListener().onEvent(new ChatImpl(targetBinder));
        }
    }

    /**
     * The presenter locks the web note for editing with the given content. The matching
     * lockWebEditor(page, "", false) runs when the editor returns with request 102.
     */
    @Override
    public void showPageNamed(Page page, String content) {
        if (presenter != null) {
            presenter.lockWebEditor(page, content, true);
        }
    }

    /**
     * Routes the positive button by dialog tag. Each branch rebuilds a bare Page or BinderFile
     * from the ids wrapped under "entity" and hands it to the presenter, so these presenter calls
     * work from ids alone.
     */
    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("rotate_page_dlg".equals(tag)) {
            // With a null arguments bundle, the rotation does not happen.
            Bundle args = dialog.getArguments();
            if (args != null) {
                Object entity = Parcels.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderPageVO) {
                    Page page = new Page();
                    page.setItemId(((BinderPageVO) entity).getItemId());
                    page.setObjectId(((BinderPageVO) entity).getObjectId());
                    if (presenter != null) {
                        presenter.rotatePage(page);
                    }
                }
            }
        } else if ("rename_dlg".equals(tag)) {
            // A blank name is ignored, and no rename reaches the presenter.
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideKeyboard(getActivity(), etName);
            String newName = etName.getText().toString();
            if (!TextUtils.isEmpty(newName)) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = Parcels.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderPageVO) {
                        Page page = new Page();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        if (presenter != null) {
                            presenter.renamePage(page, newName);
                        }
                    } else if (entity instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        // The value object records whether the file is a signature file;
                        // toSignatureFile turns the bare file into that type before renaming.
                        if (((BinderFileVO) entity).isSignFile()) {
                            file = file.toSignatureFile();
                        }
                        if (presenter != null) {
                            presenter.renameFile(file, newName);
                        }
                    }
                }
            }
        } else if ("delete_file_dlg".equals(tag)) {
            // showDeleteDialog sets no "entity" extra when it found no file, and then no
            // BinderFileVO is found and nothing is deleted.
            Bundle args = dialog.getArguments();
            if (args != null) {
                Object entity = Parcels.unwrap(args.getParcelable("entity"));
                if (entity instanceof BinderFileVO) {
                    BinderFile file = new BinderFile();
                    file.setItemId(((BinderFileVO) entity).getItemId());
                    file.setObjectId(((BinderFileVO) entity).getObjectId());
                    // Same sign-file conversion as for renaming.
                    if (((BinderFileVO) entity).isSignFile()) {
                        file = file.toSignatureFile();
                    }
                    if (presenter != null) {
                        // Must be set before deleteFile, because the deletion notice can come back
                        // through onCurrentPageDeleted while this call runs or soon after.
                        deleteInProgress = true;
                        presenter.deleteFile(file);
                    }
                }
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            // An empty title adds nothing. Mentions are matched against mentionAdapter's items at
            // the moment of the click.
            EditText etName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideKeyboard(getActivity(), etName);
            String name = etName.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object entity = Parcels.unwrap(args.getParcelable("entity"));
                    if (entity instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        file.setItemId(((BinderFileVO) entity).getItemId());
                        file.setObjectId(((BinderFileVO) entity).getObjectId());
                        // add to-do on file
                        if (presenter != null) {
                            presenter.addFileTodo(name, BinderMemberUtils.findMentions(name, mentionAdapter.getItems()), file);
                        }
                    } else if (entity instanceof BinderPageVO) {
                        Page page = new Page();
                        page.setItemId(((BinderPageVO) entity).getItemId());
                        page.setObjectId(((BinderPageVO) entity).getObjectId());
                        // add to-do on page
                        if (presenter != null) {
                            presenter.addPageTodo(name, BinderMemberUtils.findMentions(name, mentionAdapter.getItems()), page);
                        }
                    }
                }
            }
        } else if ("enter_password_dlg".equals(tag)) {
            // A blank password re-opens the prompt through enterPassword instead of calling the
            // presenter.
            EditText etPass = (EditText) dialog.getContentView().findViewById(R.id.editText);
            ActivityUtils.hideKeyboard(getActivity(), etPass);
            String pwd = etPass.getText().toString();
            // The file stays null if the arguments hold no BinderFileVO, and enterPassword only
            // logs a null file.
            Object entity = Parcels.unwrap(dialog.getArguments().getParcelable("entity"));
            BinderFile file = null;
            if (entity instanceof BinderFileVO) {
                file = ((BinderFileVO) entity).toEntity();
            }
            if (!TextUtils.isEmpty(pwd)) {
                if (presenter != null) {
                    presenter.openWithPassword(file, pwd);
                }
            } else {
                // ask for the password again
                enterPassword(file);
            }
        }
    }

    /**
     * Builds the content view for the three dialogs that take input, chosen by tag, and returns
     * null for any other tag. The "defaultText" argument pre-fills the rename and to-do fields.
     */
    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        View root = null;
        String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            root = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etName = (EditText) root.findViewById(R.id.editText);
            // Names are entered on a single line.
            etName.setSingleLine();
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defaultText = args.getString("defaultText", "");
                etName.setText(defaultText);
            }
        } else if ("add_to_do_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            root = inflater.inflate(R.layout.dialog_with_auto_mention_edit, null);
            AutoMentionedTextView etInput = (AutoMentionedTextView) root.findViewById(R.id.editText);
            // The to-do input shares mentionAdapter with the position comment input, and each
            // mention being typed filters that adapter.
            etInput.setAdapter(mentionAdapter);
            etInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionFilter(CharSequence text) {
                    if (mentionAdapter != null) {
                        mentionAdapter.getFilter().filter(text.toString());
                    }
                }
            });
            Bundle args = dialog.getArguments();
            if (args != null) {
                String defaultText = args.getString("defaultText", "");
                etInput.setText(defaultText);
            }
        } else if ("enter_password_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            root = inflater.inflate(R.layout.dialog_with_password, null);
            EditText etPass = (EditText) root.findViewById(R.id.editText);
            etPass.setHint(R.string.Hint_Enter_Password);
        }
        return root;
    }

    /**
     * Item clicks from an HListView select that pager position through the base class.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.selectPosition(position);
    }

    /**
     * Brings the screen in line with the newly selected entry. It closes edits left from the
     * previous page, then syncs comments, title, action buttons, the thumbnail strip, the sign
     * button and the page indicator. It then defers the position comment tips and any requested
     * comment flow.
     */
    @Override
    public void onPageSelected(int position) {
        Log.i("PageView", "onPageSelected() called with: position = {}", position);
        super.onPageSelected(position);
        // Position comments and editors belong to the page being left, so they are closed before
        // the new page's state is applied.
        hidePositionComments();
        resetEditors();
        EntityBase page = null;
        if (pageAdapter != null) {
            Log.i("PageView", "onPageSelected: count={}", pageAdapter.getCount());
            page = pageAdapter.getPage(position);
            // For a Page an open comments panel is re-opened on the new page. For a BinderFile or
            // a missing entry the panel is hidden.
            if (page != null && !(page instanceof BinderFile)) {
                if (isCommentsVisible()) {
                    openComments(null);
                }
            } else {
                hideComments();
            }
            updateTitle(page);
            updateActionButtons(page);
        }

        // Keeps the thumbnail strip's checked item and scroll position on the selected page.
        if (actionPanel != null) {
            HListView listView = actionPanel.getPageThumbListView();
            if (listView != null && listView.getAdapter() != null) {
                listView.setItemChecked(position, true);
                listView.setSelection(position);
            }
            // In mode 3 the sign button keeps its state; in other modes it follows
            // isESignSupported.
            if (AnnotationColors.getInstance().getMode() != 3) {
                actionPanel.setSignEnabled(isESignSupported());
            }
        }

        if (actionPanel != null) {
            // Outside signing, the indicator is computed here from the page's file. While signing,
            // updatePageIndicator derives it from the pager instead.
            if (!actionPanel.isSigning()) {
                int number = 1;
                int total = 1;
                // Example: for a page of a 5-page file whose getPageNumber gives 3, number becomes
                // 3 and total 5, and the indicator is formatted from those two values. A page
                // without a file, or of page type 1, keeps 1 of 1.
                if (page instanceof Page) {
                    // Page type 1 never shows a page indicator. isPaginationEnabled applies the same
                    // test.
                    if (((Page) page).getPageType() == 1) {
                        actionPanel.setPageIndicatorEnabled(false);
                    } else {
                        BinderFile file = ((Page) page).getFile();
                        if (file != null) {
                            total = file.getPageCount();
                            number = pageAdapter.getPageNumber(page);
                        }
                        actionPanel.setPageIndicatorEnabled(true);
                    }
                    // While the presenter holds a signature file, that file is reloaded instead of
                    // showing this page's comment count.
                    if (presenter != null && presenter.getSignatureFile() != null) {
                        if (presenter != null) {
                            presenter.loadEntity(presenter.getSignatureFile());
                        }
                    } else {
                        setCommentsCount(((Page) page).getCommentsCount());
                    }
                } else {
                    // Entries that are not pages, such as binder files, get no page indicator and
                    // are loaded through the presenter.
                    actionPanel.setPageIndicatorEnabled(false);
                    if (presenter != null) {
                        presenter.loadEntity(page);
                    }
                }
                actionPanel.setPageIndicator(getString(R.string.page_index_of_page_number, number, total), total != 1);
            } else {
                updatePageIndicator();
            }
        }

        // Deferred with handler.post; the activity may be gone by then, which the runnable checks.
        // Tips and position comment wiring apply only to image page containers. openRequestedFlow
        // runs after every selection but opens a flow at most once, because it removes its
        // argument.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w("PageView", "onPageSelected: activity destroyed!");
                } else {
                    PageFragment pageFragment = getCurrentFragment();
                    if (pageFragment == null) {
                        Log.w("PageView", "onPageSelected: cannot get primary fragment!");
                    } else if (pageFragment.getPageContainer() instanceof ImagePageContainer) {
                        // The tip is skipped while a new position comment is pending on the panel.
                        if (!actionPanel.hasNewPositionComment()) {
                            showPositionTips();
                        }
                        refreshPositionCommentState();
                    }
                    // the flow may be requested when landing on the view
                    openRequestedFlow();
                }
            }
        });
    }

    /**
     * Starts from the presenter's answer for the current entity and, when a chat config exists,
     * also requires its e-sign flag.
     */
    private boolean isESignSupported() {
        boolean eSignSupported = presenter.isESignAvailable(getCurrentEntity());
        if (chatConfig != null) {
            if (eSignSupported && chatConfig.isESignEnabled()) {
                eSignSupported = true;
            } else {
                eSignSupported = false;
            }
        }
        return eSignSupported;
    }

    private boolean isCommentEnabled() {
        return presenter != null ? presenter.isCommentEnabled() : false;
    }

    /**
     * Position comments need comments enabled by the presenter, the enable_position_comment
     * feature flag and, when a chat config exists, its position comment flag.
     */
    private boolean canPositionComment() {
        return isCommentEnabled() && FeatureFlags.getInstance().isEnabled(R.bool.enable_position_comment)
                && (chatConfig == null || chatConfig.isPositionCommentEnabled());
    }

    /**
     * Pushes the current position comment permission to the primary page fragment and registers
     * this fragment as drag listener on image containers. When comments are disabled, any open
     * position comment input is closed.
     */
    private void refreshPositionCommentState() {
        if (pageAdapter != null && pageAdapter.getPrimaryFragment() != null) {
            ((PageFragment) pageAdapter.getPrimaryFragment()).setPositionCommentEnabled(canPositionComment());
            if (getCurrentFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getCurrentFragment().getPageContainer()).setPositionCommentDragListener(this);
            }
        }
        if (!isCommentEnabled()) {
            hidePositionComments();
        }
    }

    /**
     * Opens the comment flow requested through the "autoEnableComment" argument. The key is
     * removed before anything else, so later page selections do not reopen the flow. The flow
     * opens on the entity the viewer was opened with only while that entity is current; with no
     * opened entity it opens on the presenter's signature file.
     */
    private void openRequestedFlow() {
        Bundle args = getArguments();
        if (args != null && args.containsKey("autoEnableComment")) {
            boolean autoOpen = args.getBoolean("autoEnableComment", false);
            args.remove("autoEnableComment");
            EntityBase openedPage = getOpenedEntity();
            EntityBase currentPage = getCurrentEntity();
            Log.i("PageView", "openFlow: openedPage={}", openedPage);
            if (autoOpen) {
                if (openedPage != null && openedPage.equals(currentPage)) {
                    presenter.openFlow(openedPage, args, true);
                } else if (openedPage == null) {
                    presenter.openFlow(presenter.getSignatureFile(), args, true);
                } else {
                    Log.e("PageView", "openFlow: the opened page is not current page!");
                }
            }
        }
    }

    public void onSignPanelShown(boolean bShown) {}

    @Override
    public void onToolbarsVisibilityChanged(boolean isShow) {}

    /**
     * Comments open as a half-screen flow on getCurrentPage, so in mode 3 they target the
     * signature file.
     */
    @Override
    public void openComments(View button) {
        EntityBase current = getCurrentPage();
        if (presenter != null && current != null) {
            presenter.openFlow(current, null, true);
        }
    }

    /**
     * In mode 3 returns the presenter's signature file. Otherwise it returns the current entity,
     * or the currentEntity field when there is none. A BinderFile whose original resource has type
     * 20 and which has no first page gives null instead.
     */
    private EntityBase getCurrentPage() {
        EntityBase current = null;
        if (AnnotationColors.getInstance().getMode() == 3) {
            if (presenter != null) {
                current = presenter.getSignatureFile();
            }
        } else {
            current = getCurrentEntity();
            if (current == null) {
                current = currentEntity;
            }
            if (current instanceof BinderFile) {
                Resource resource = ((BinderFile) current).getOriginalResource();
                if (resource != null && resource.getType() == 20 && ((BinderFile) current).getFirstPage() == null) {
                    current = null;
                }
            }
        }
        return current;
    }

    /**
     * A null bundle is replaced with an empty one, so the navigator always receives arguments.
     * isShowAsDialog selects the half-screen navigation.
     */
    @Override
    public void openFlow(Flow flow, Bundle bundle, boolean isShowAsDialog) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (isShowAsDialog) {
            ActivityNavigator.navigateToHalfFlow(getActivity(), flow, bundle);
        } else {
            ActivityNavigator.navigateToFlowWithArgs(getActivity(), flow, bundle);
        }
    }

    /**
     * Shared sign state is cleared before finishing, so the next viewer in this process starts in
     * mode 0.
     */
    @Override
    public void closeViewer(View view) {
        clearSignState();
        getActivity().finish();
    }

    @Override
    public void onSnapButtonClicked(View view) {}

    /**
     * During a meeting with connected audio, an alert is shown instead. Otherwise only
     * RECORD_AUDIO is checked; when it is missing, the request goes out with code 10104 and the
     * clip panel opens from onRequestPermissionsResult.
     */
    @Override
    public void onClipClicked() {
        if (MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioConnected()) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Concurrent_Audio_Device), null);
        } else {
            List<String> permissions = new ArrayList<>();
            if (KeyboardUtils.needsPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissions.isEmpty()) {
                Log.d("PageView", "onClipClick, all permissions already granted, prepare clip...");
                actionPanel.prepareClip(false);
            } else {
                requestPermissions(permissions.toArray(new String[0]), 10104);
            }
        }
    }

    /**
     * Discards unsaved changes through the presenter.
     */
    @Override
    public void reset() {
        presenter.discardChanges();
    }

    /**
     * Refuses without write access or while meeting audio is connected. Otherwise it keeps the
     * screen on, binds RecordService on API 21 and later, and starts the clip at once. The binding
     * completes asynchronously and fills recordService later.
     */
    @Override
    public void onStartClipClicked(View view) {
        if (!canWriteBinder()) {
            ActivityUtils.showToast(getActivity(),
                    BinderAppDelegate.getFormattedString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                            new Object[]{getBinderTitle()}));
        } else if (MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioConnected()) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Concurrent_Audio_Device), null);
        } else {
            KeyboardUtils.setKeepScreenOn(true, getActivity());
            if (clipSupported) {
                Intent intent = new Intent(getContext(), RecordService.class);
                getContext().bindService(intent, recordServiceConnection, Context.BIND_AUTO_CREATE);
            }
            startClip();
        }
    }

    public String getBinderTitle() {
        return BinderUtils.getBinderTitle(binder);
    }

    @Override
    public void onTodoClicked(View view) {}

    /**
     * The tool is looked up in the panel's annotationToolMap by the id of the control that started
     * annotating. With no primary fragment, only a warning is logged.
     */
    @Override
    public void onAnnotationStarted(int id) {
        PageFragment primaryFragment = getCurrentFragment();
        if (primaryFragment == null) {
            Log.w("PageView", "onAnnotationStarted: cannot get primary fragment!");
        } else {
            primaryFragment.prepareAnnotation();
            primaryFragment.setAnnotationTool(actionPanel.annotationToolMap.get(id));
        }
    }

    @Override
    public void onAnnotationToolSelected(int id) {
        if (getCurrentFragment() != null) {
            getCurrentFragment().setAnnotationTool(actionPanel.annotationToolMap.get(id));
        }
    }

    /**
     * Stops annotating on the current page, passing true to stopAnnotation; showSignature passes
     * false.
     */
    @Override
    public void onPageUnloaded() {
        if (getCurrentFragment() != null) {
            getCurrentFragment().stopAnnotation(true);
        }
    }

    @Override
    public void onStrokeSizeChanged(int selectedToolResId, int newStrokeSize) {
        if (getCurrentFragment() != null) {
            getCurrentFragment().setStrokeWidth(newStrokeSize);
        }
    }

    @Override
    public void onColorSelectClicked(View view) {}

    @Override
    public void onDoneClicked(View view) {}

    @Override
    public void onColorPicked(int selectedColor) {
        getCurrentFragment().setColor(selectedColor);
    }

    @Override
    public void onFileInfoClicked(View view) {
        openFileInfo();
    }

    /**
     * Builds the menu for the presenter's signature file, used in mode 3, from its status2. Every
     * menu has File Info. Statuses 0 and 40 add Sign Activities, and status 20 adds it only when
     * someone else is the current signee; in both groups only the creator with write access gets
     * Rename and, under the delete rules, Delete. Status 30 adds Sign Activities and, with
     * comments enabled outside a private version and an original resource present, Share and
     * Download. Other statuses offer File Info alone.
     */
    private void showFileMenu(View view) {
        SignatureFile signatureFile = presenter.getSignatureFile();
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(-10, R.string.File_Info));
        boolean canWrite = canWriteBinder();
        boolean hasShare;
        if (presenter != null && presenter.canShare()) {
            hasShare = true;
        } else {
            hasShare = false;
        }
        // The chat config can only take share away; it cannot grant it.
        if (chatConfig != null) {
            if (hasShare && chatConfig.isShareFileEnabled()) {
                hasShare = true;
            } else {
                hasShare = false;
            }
        }
        // Download is allowed unless a chat config turns it off.
        boolean hasDownload = true;
        if (chatConfig != null) {
            hasDownload = chatConfig.isDownloadEnabled();
        }
        // Age check against the chat config's limit; see canDelete.
        boolean canDelete = canDelete(signatureFile);
        switch (signatureFile.getStatus2()) {
            case 0:
            case 40:
                items.add(new ActionItem(12, R.string.Sign_Activities));
                if (canWrite && signatureFile.getCreator2().isMyself()) {
                    items.add(new ActionItem(5, R.string.Rename_File));
                    if (canDelete) {
                        // When deletion is restricted, the delete entry also needs
                        // presenter.canDeleteFile.
                        if (presenter != null && presenter.isDeleteRestricted()) {
                            if (presenter != null && presenter.canDeleteFile()) {
                                items.add(new ActionItem(4, R.string.Delete_File));
                            }
                        } else {
                            items.add(new ActionItem(4, R.string.Delete_File));
                        }
                    }
                }
                break;
            case 20:
                if (signatureFile.getCurrentSignee() != null && !signatureFile.getCurrentSignee().getActor().isMyself()) {
                    items.add(new ActionItem(12, R.string.Sign_Activities));
                }
                if (canWrite && signatureFile.getCreator2().isMyself()) {
                    items.add(new ActionItem(5, R.string.Rename_File));
                    if (canDelete) {
                        if (presenter != null && presenter.isDeleteRestricted()) {
                            if (presenter != null && presenter.canDeleteFile()) {
                                items.add(new ActionItem(4, R.string.Delete_File));
                            }
                        } else {
                            items.add(new ActionItem(4, R.string.Delete_File));
                        }
                    }
                }
                break;
            case 30:
                items.add(new ActionItem(12, R.string.Sign_Activities));
                if (isCommentEnabled() && !binder.isPrivateVersion()) {
                    if (hasShare && signatureFile != null && signatureFile.getOriginalResource() != null) {
                        items.add(new ActionItem(0, R.string.Share));
                    }
                    if (hasDownload && signatureFile != null && signatureFile.getOriginalResource() != null) {
                        items.add(new ActionItem(11, R.string.Download));
                    }
                }
                break;
            default:
                break;
        }

        // The menu item ids are the ActionItem ids that handleFileMenuItem switches on, and items
        // appear in the order they were added.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        for (int i = 0; i < items.size(); i++) {
            ActionItem item = items.get(i);
            popup.getMenu().add(Menu.NONE, item.getActionId(), Menu.NONE, item.getTitle());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleFileMenuItem(item.getItemId());
                return false;
            }
        });
        popup.show();
    }

    /**
     * Allows deletion unless the chat config sets a limit of 0 or more and the object is older
     * than that limit. The age is System.currentTimeMillis minus the object's created time.
     * Example with a limit of 60000: an age of 90000 exceeds it, so deletion is refused, while an
     * age of 30000 passes. With no config the limit stays -1 and the check is skipped.
     */
    private boolean canDelete(Object object) {
        boolean canDelete = true;
        int fileDeleteExpireTime = -1;
        if (chatConfig != null) {
            fileDeleteExpireTime = chatConfig.getFileDeleteExpireTime();
        }
        if (fileDeleteExpireTime > -1) {
            if (object instanceof FileItem) {
                if (System.currentTimeMillis() - ((FileItem) object).getCreatedTime() > fileDeleteExpireTime) {
                    canDelete = false;
                }
            } else if (object instanceof BinderFile) {
                if (System.currentTimeMillis() - ((BinderFile) object).getCreatedTime() > fileDeleteExpireTime) {
                    canDelete = false;
                }
            } else if (object instanceof Page) {
                if (System.currentTimeMillis() - ((Page) object).getCreatedTime() > fileDeleteExpireTime) {
                    canDelete = false;
                }
            } else {
                // With a limit set, any type other than FileItem, BinderFile or Page is
                // never deletable.
                canDelete = false;
            }
        }
        return canDelete;
    }

    /**
     * In mode 3 shows the signature file menu. Otherwise it builds the action list for the current
     * entity and shows it as an action sheet on phones when the action sheet flag is on, or as a
     * popup menu anchored to the view. Navigation is disabled while the list is up, and each
     * dismiss listener re-enables it.
     */
    @Override
    public void onMoreClicked(View view) {
        if (AnnotationColors.getInstance().getMode() == 3) {
            showFileMenu(view);
        } else {
            setActionsEnabled(false);
            EntityBase page = getCurrentEntity();
            if (page != null) {
                ArrayList<ActionItem> items = new ArrayList<>();
                items.add(new ActionItem(-10, R.string.File_Info));
                boolean canWrite = canWriteBinder();
                boolean hasShare;
                if (presenter != null && presenter.canShare()) {
                    hasShare = true;
                } else {
                    hasShare = false;
                }
                if (chatConfig != null) {
                    if (hasShare && chatConfig.isShareFileEnabled()) {
                        hasShare = true;
                    } else {
                        hasShare = false;
                    }
                }
                boolean hasDownload = true;
                if (chatConfig != null) {
                    hasDownload = chatConfig.isDownloadEnabled();
                }
                boolean hasTodo = true;
                if (chatConfig != null) {
                    hasTodo = chatConfig.isTodoEnabled();
                }
                boolean canDelete = canDelete(page);

                // Share appears here for pages; for files it is added after Download below.
                if (canWrite && hasShare && page instanceof Page) {
                    items.add(new ActionItem(0, R.string.Share));
                }
                // Copy address appears only when PageUtils finds a location address for the page.
                if (page instanceof Page && hasPageAddress((Page) page)) {
                    items.add(new ActionItem(10, R.string.copy_address));
                }
                // Copy is listed for every entity; onMenuItemSelected decides between a page copy
                // and a whole-file copy.
                items.add(new ActionItem(1, R.string.Copy_to));
                boolean isFile = page instanceof BinderFile;
                // Pages get Download only when bitmap-backed and downloads are allowed, and Rotate
                // only with write access. Files get Download and, with write access and share
                // allowed, Share, both only when downloads are allowed.
                if (!isFile) {
                    if (page instanceof Page && PageUtils.isBitmapBacked((Page) page) && hasDownload) {
                        items.add(new ActionItem(11, R.string.Download));
                    }
                    if (canWrite && page instanceof Page && PageUtils.canRotate((Page) page)) {
                        items.add(new ActionItem(2, R.string.Rotate_Page));
                    }
                } else if (hasDownload) {
                    items.add(new ActionItem(11, R.string.Download));
                    if (canWrite && hasShare) {
                        items.add(new ActionItem(0, R.string.Share));
                    }
                }

                // Writers also get View Original Image, Add a To Do, Rename and the delete entry
                // under the same rules as the file menu. Readers get only View Original Image,
                // when the page has an original and the feature flag allows it.
                if (canWrite) {
                    if (page instanceof Page && ((Page) page).hasOriginalImage()
                            && FeatureFlags.getInstance().isEnabled(R.bool.enable_annotation_when_view_original)) {
                        items.add(new ActionItem(8, R.string.View_Original_Image));
                    }
                    if (presenter != null && presenter.canAddTodo() && hasTodo) {
                        items.add(new ActionItem(9, R.string.Add_a_To_Do));
                    }
                    items.add(new ActionItem(5, R.string.Rename_File));
                    if (canDelete) {
                        if (presenter != null && presenter.isDeleteRestricted()) {
                            // only some members are allowed to delete
                            if (presenter.canDeleteFile()) {
                                items.add(new ActionItem(4, R.string.Delete_File));
                            }
                        } else {
                            items.add(new ActionItem(4, R.string.Delete_File));
                        }
                    }
                } else if (page instanceof Page && ((Page) page).hasOriginalImage()
                        && FeatureFlags.getInstance().isEnabled(R.bool.enable_annotation_when_view_original)) {
                    items.add(new ActionItem(8, R.string.View_Original_Image));
                }

                if (!KeyboardUtils.isTablet(BinderAppDelegate.getContext())
                        && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                    com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getActivity(), getFragmentManager());
                    builder.setCancelButtonTitle(BinderAppDelegate.getBrandedString(R.string.Cancel));
                    builder.setCancelableOnTouchOutside(true);
                    builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                            setActionsEnabled(true);
                        }

                        @Override
                        public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int itemId) {
                            onMenuItemSelected(itemId);
                        }
                    });
                    builder.setOtherButtonTitles(items);
                    builder.setTag("action_sheet");
                    builder.show();
                } else {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    for (int i = 0; i < items.size(); i++) {
                        ActionItem item = items.get(i);
                        popup.getMenu().add(Menu.NONE, item.getActionId(), Menu.NONE, item.getTitle());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            onMenuItemSelected(item.getItemId());
                            return false;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            setActionsEnabled(true);
                        }
                    });
                    popup.show();
                }
            }
        }
    }

    @Override
    public boolean isAudioAvailable() {
        boolean available;
        // Any active meeting blocks audio here, not only a connected audio session as in
        // onClipClicked.
        if (MeetManager.isMeetInProgress()) {
            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getBrandedString(R.string.Concurrent_Audio_Device), null);
            available = false;
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Bookmarks follow getCurrentPage, so in mode 3 the signature file is bookmarked.
     */
    @Override
    public void setBookmarked(boolean activated) {
        if (presenter != null) {
            presenter.setBookmark(getCurrentPage(), activated);
        }
    }

    /**
     * The clip is resumed and paused together with the fragment. actionPanel exists here because
     * onViewCreated runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("PageView", "onResume...");
        actionPanel.resumeClip();
    }

    @Override
    public void onPause() {
        super.onPause();
        actionPanel.pauseClip();
    }

    /**
     * A stop by the user clears the size-limit flag, so onClipSaved adds no limit message;
     * recording then stops through doRecord(false).
     */
    @Override
    public void onClipDoneClicked(View view) {
        sizeLimitReached = 0;
        updateActionButtons(getCurrentEntity());
        doRecord(false);
    }

    /**
     * Needs the recorder created by doRecord(true); the action buttons are refreshed first.
     */
    @Override
    public void resumeRecording() {
        updateActionButtons(getCurrentEntity());
        recorder.resumeRecording();
    }

    @Override
    public void pauseRecording() {
        recorder.pauseRecording();
    }

    @Override
    public void onUndoClicked(View view) {
        PageAnnotationManager.getInstance().undo();
    }

    @Override
    public void onRedoClicked(View view) {
        PageAnnotationManager.getInstance().redo();
    }

    @Override
    public void onDeleteClicked(View view) {}

    @Override
    public void onStrokeSizeSelectClicked(View view) {}

    @Override
    public void onStrokeSizeWindowClosed() {}

    @Override
    public void onAnnotationClicked() {}

    /**
     * Unchecking ends annotation only when the laser pointer is the current tool, so turning it
     * off does not end another tool's annotation.
     */
    @Override
    public void onLaserPointerClicked(View button, boolean checked) {
        if (checked) {
            onAnnotationStarted(button.getId());
        } else {
            PageFragment primaryFragment = getCurrentFragment();
            if (primaryFragment != null && primaryFragment.getAnnotationTool() == AnnotationInfo.LaserPointer) {
                onPageUnloaded();
            }
        }
    }

    /**
     * Stores the facing id and sets fullscreenCamera to false, so startCameraWithPermission opens
     * the floating camera.
     */
    @Override
    public void openFullscreenCamera(CameraConfig.CameraFacing facing) {
        Log.i("PageView", "onStartCamera: cameraId={}", facing);
        cameraId = facing.getId();
        fullscreenCamera = false;
        startCameraWithPermission();
    }

    /**
     * Stores the facing id and sets fullscreenCamera to true, so startCameraWithPermission opens
     * the panel's full screen camera.
     */
    @Override
    public void openInlineCamera(CameraConfig.CameraFacing facing) {
        Log.i("PageView", "onStartFullScreenCamera: cameraId={}", facing);
        cameraId = facing.getId();
        fullscreenCamera = true;
        startCameraWithPermission();
    }

    /**
     * Opens the camera selected by fullscreenCamera once CAMERA is granted. Otherwise it requests
     * CAMERA with code 110, and a grant calls this method again.
     */
    private void startCameraWithPermission() {
        if (!KeyboardUtils.needsPermission(getContext(), Manifest.permission.CAMERA)) {
            Log.i("PageView", "startFullscreenCamera: CAMERA permission is granted.");
            if (fullscreenCamera) {
                startFullScreenCamera(cameraId);
            } else {
                startFloatingCamera(cameraId);
            }
        } else {
            Log.i("PageView", "startFullscreenCamera: request CAMERA permission.");
            super.requestPermissions(new String[]{Manifest.permission.CAMERA}, 110);
        }
    }

    /**
     * Only the floating camera service can switch cameras; the full screen camera does not react
     * here.
     */
    @Override
    public void switchCamera(CameraConfig.CameraFacing facing) {
        Log.i("PageView", "onSwitchCamera: cameraId={}", facing);
        if (floatingWindowService != null) {
            floatingWindowService.switchCamera(facing.getId());
        }
    }

    /**
     * Stops both kinds of camera; stopFullScreenCamera(false) passes false to the panel's
     * setClipMinimized.
     */
    @Override
    public void onStopCamera() {
        Log.i("PageView", "onStopCamera");
        stopFloatingCamera();
        stopFullScreenCamera(false);
    }

    /**
     * Opening for edit applies to pages; for files nothing happens.
     */
    @Override
    public void onEditClicked() {
        if (presenter != null) {
            EntityBase entity = getCurrentEntity();
            if (entity instanceof Page) {
                presenter.openPage((Page) entity);
            }
        }
    }

    public void openBinderPage(Page binderPage) {
        if (presenter != null && binderPage != null) {
            presenter.openPage(binderPage);
        }
    }

    /**
     * Opens the web note page in the editor.
     */
    public void startWebDocEdit(Page page) {
        openBinderPage(page);
    }

    /**
     * Turns annotating on or off, as the annotation button does.
     */
    public void setAnnotationEnabled(boolean enabled) {
        // Toggles only when the requested state differs, so repeated calls with the same value
        // change nothing.
        if (actionPanel != null && enabled != actionPanel.isAnnotating()) {
            actionPanel.toggleAnnotation();
        }
    }

    @Override
    public void finishView() {
        closeViewer(null);
    }

    /**
     * Keeps the screen on, switches the panel to clip mode and remembers the current entity for
     * onClipSaved.
     */
    @Override
    public void onRecordingStarted() {
        KeyboardUtils.setKeepScreenOn(true, getActivity());
        if (actionPanel != null) {
            actionPanel.enterClipMode();
        }
        lastEntity = getCurrentEntity();
    }

    /**
     * Reads the duration and video size of the saved clip and opens ClipPreviewFragment with them.
     * The preview also receives the start time, a generated name, the path, the entity current at
     * the start, the folder argument and whether sharing is allowed. A file that cannot be read
     * shows a failure toast and returns early; metadata that cannot be parsed leaves 0 in each
     * value. In clip mode the host activity finishes afterwards.
     */
    @Override
    public void onClipSaved(String path, long startTime) {
        // The screen was kept on from onStartClipClicked and onRecordingStarted. It is released whether
        // or not a path came back.
        KeyboardUtils.setKeepScreenOn(false, getActivity());
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            FileInputStream is = null;
            long duration = 0L;
            int width = 0;
            int height = 0;
            try {
                is = new FileInputStream(path);
                // The retriever reads through the stream's file descriptor. The finally block
                // closes the stream and releases the retriever on every path, including the early
                // return.
                retriever.setDataSource(is.getFD());
                String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String sWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String sHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // extractMetadata returns null for a missing key, and parsing null throws
                // NumberFormatException, so missing metadata also lands in this catch with the
                // remaining values left at 0.
                try {
                    duration = Long.parseLong(sDuration);
                    width = Integer.parseInt(sWidth);
                    height = Integer.parseInt(sHeight);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                // Any other failure, such as a path that cannot be opened, ends here without
                // opening the preview.
                Log.e("PageView", "onRecordStopped() - ", e);
                ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Recording_Belrazo_Clip_failed);
                hideProgress();
                if (isClipMode()) {
                    getActivity().finish();
                }
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Bundle data = new Bundle();
            data.putLong("startTime", startTime);
            data.putLong("duration", duration);
            // The name is the formatted Clip string around the current UTC date in MM-dd-yyyy
            // form, followed by ".mp4".
            String fileName = BinderAppDelegate.getFormattedString(R.string.Clip,
                    new Object[]{org.apache.commons.lang3.time.DateFormatUtils.formatUTC(System.currentTimeMillis(), "MM-dd-yyyy")}) + ".mp4";
            data.putString("recordName", fileName);
            data.putString("path", path);
            data.putInt("video_width", width);
            data.putInt("video_height", height);
            ObjectItemVO entity = new ObjectItemVO();
            entity.setObjectId(binder.getObjectId());
            data.putParcelable("entity", Parcels.wrap(entity));
            // The preview still opens, from the application context, when the activity is already
            // gone.
            Context context = getActivity();
            if (context == null) {
                context = BinderAppDelegate.getContext();
                Log.d("PageView", "onRecordStopped activity is destroyed!");
            }
            // The entity captured in onRecordingStarted is passed as a page or a file value object
            // under separate keys; other types add nothing.
            if (lastEntity != null) {
                if (lastEntity instanceof Page) {
                    BinderPageVO vo = new BinderPageVO();
                    vo.fromEntity((Page) lastEntity);
                    data.putParcelable("BinderPageVO", Parcels.wrap(vo));
                } else if (lastEntity instanceof BinderFile) {
                    BinderFileVO vo = new BinderFileVO();
                    vo.fromEntity((BinderFile) lastEntity);
                    data.putParcelable("BinderFileVO", Parcels.wrap(vo));
                }
            }
            // Set when onRecordTick stopped the recording at its size cap.
            if (sizeLimitReached == 1) {
                data.putString("message", BinderAppDelegate.getFormattedString(R.string.Clip_file_size_limit,
                        new Object[]{String.format("%dMB", 500L)}));
            }
            if (getFolderParcel() != null) {
                data.putParcelable("folder", getFolderParcel());
            }
            // Show_Share is false once the presenter is gone.
            data.putBoolean("Show_Share", presenter != null && presenter.canShare());
            ActivityUtils.startStackActivity(context, ActivityNavigator.getActivityClass(8), ClipPreviewFragment.class, data);
        }
        // Runs also when no path came back, so the progress shown by doRecord(false) is hidden in
        // both cases.
        hideProgress();
        if (isClipMode()) {
            getActivity().finish();
        }
    }

    @Override
    public void onRecordingPaused() {
        actionPanel.onPanelPaused();
    }

    @Override
    public void onRecordingResumed() {
        actionPanel.onPanelResumed();
    }

    /**
     * Clears the presenter's recording flag and the keep-screen-on set at the start, then reports
     * the failure.
     */
    @Override
    public void onRecordingFailed() {
        if (presenter != null) {
            presenter.setRecording(false);
        }
        KeyboardUtils.setKeepScreenOn(false, getActivity());
        Toast.makeText(getContext(), R.string.Recording_Belrazo_Clip_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Invoked before the frame is encoded to put the watermark on it.
     *
     * @param lastFrame the captured frame
     * @return the frame with watermark, or null
     */
    @Override
    public Bitmap processFrame(Bitmap lastFrame) {
        // Returns null when the disable_watermark_branding flag is on or the watermark manager is
        // off. Otherwise, for each frame, it decodes either the default logo resource or the
        // custom logo file (with the bounds 320 and 520), hands it to ImageUtils.addWatermark and
        // recycles it afterwards. An OutOfMemoryError in either step is logged and leaves that
        // value null.
        Bitmap bitmap = null;
        if (!FeatureFlags.getInstance().isEnabled(R.bool.disable_watermark_branding)) {
            Bitmap watermark = null;
            try {
                if (!WatermarkManager.getInstance().isWatermarkEnabled()) {
                    return bitmap;
                }
                if (!WatermarkManager.getInstance().hasCustomLogo()) {
                    watermark = BitmapFactory.decodeResource(BinderAppDelegate.getContext().getResources(),
                            R.drawable.recording_videobackground_logo);
                } else {
                    String watermarkPath = WatermarkManager.getInstance().getCustomLogoPath();
                    if (!TextUtils.isEmpty(watermarkPath)) {
                        watermark = BitmapDecodeUtils.decodeFile(watermarkPath, 320, 520, false);
                    }
                }
            } catch (OutOfMemoryError e) {
                Log.e("PageView", "onCreateVideoWatermark()", e);
            }
            bitmap = null;
            try {
                bitmap = ImageUtils.addWatermark(lastFrame, watermark);
            } catch (OutOfMemoryError e) {
                Log.e("PageView", "onCreateVideoWatermark()", e);
            }
            BitmapRecycler.recycle(watermark);
        }
        return bitmap;
    }

    /**
     * True only for a Page whose page type is 20.
     */
    @Override
    public boolean isWebNotePage() {
        EntityBase page = getCurrentEntity();
        return page instanceof Page && ((Page) page).getPageType() == 20;
    }

    /**
     * The tools screen receives the chat config's annotation tools value when a config exists.
     */
    @Override
    public void onMoreToolsClicked(View anchor) {
        Bundle args = new Bundle();
        if (chatConfig != null) {
            args.putInt("extra_annotation_config", chatConfig.getAnnotationToolsConfig());
        }
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                ToolsFragment.class.getName(), args);
    }

    /**
     * Outside modes 1 and 4, a tap closes position comments and the comments panel, which would
     * otherwise keep a stale position, and toggles the toolbars. In modes 1 and 4 it opens the
     * field chooser, but only when the page has no uncommitted changes and the chooser is not
     * already showing.
     */
    @Override
    public void detectGeneralGesture(MotionEvent event) {
        super.detectGeneralGesture(event);
        if (AnnotationColors.getInstance().getMode() != 1 && AnnotationColors.getInstance().getMode() != 4) {
            // hide comments, otherwise the position will be wrong
            hidePositionComments();
            if (commentsLayout.getVisibility() == View.VISIBLE) {
                hideComments();
            }
            if (actionPanel != null) {
                actionPanel.toggleToolbars();
            }
        } else if (!getCurrentFragment().hasUncommittedChanges()) {
            // The child fragment manager ties the chooser to this fragment.
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fieldChooserDialog == null) {
                fieldChooserDialog = new ChooseFieldDialog();
                fieldChooserDialog.setOnFieldChosenListener(this);
            }
            if (fieldChooserDialog == null || fieldChooserDialog.getDialog() == null || !fieldChooserDialog.getDialog().isShowing()) {
                fieldChooserDialog.show(fragmentManager, "choose_field_dialog");
            }
        }
    }

    @Override
    public void onLongPressed(MotionEvent event) {
        super.onLongPressed(event);
        if (AnnotationColors.getInstance().getMode() != 0) {}
    }

    /**
     * Restores the bottom bar, then hides the comment layout and the keyboard.
     */
    public void hideComments() {
        actionPanel.setBottomBarVisible(true);
        if (commentsLayout != null) {
            commentsLayout.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboard(getActivity(), commentsLayout);
        }
    }

    public boolean isCommentsVisible() {
        return commentsLayout != null && commentsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Empty urls are ignored, and playback goes through ActivityUtils with the application
     * context.
     */
    public void onPlayVideo(String url, String fileName) {
        Log.i("PageView", "onPlayVideo(), url={}, fileName={}", url, fileName);
        if (!TextUtils.isEmpty(url)) {
            ActivityUtils.playVideo(BinderAppDelegate.getContext(), Uri.parse(url));
        }
    }

    public void onPlayAudio(String url) {
        Log.i("PageView", "onPlayAudio(), url={}", url);
        if (!TextUtils.isEmpty(url)) {
            ActivityUtils.playAudio(BinderAppDelegate.getContext(), Uri.parse(url));
        }
    }

    @Override
    protected void onSignStateReset() {}

    @Override
    public void onSignClicked() {
        // The second startSignWithAnnotation argument is true only when the entity has unsaved changes.
        if (!presenter.isModified(getCurrentEntity())) {
            presenter.startSignWithAnnotation(getCurrentEntity(), false);
        } else {
            presenter.startSignWithAnnotation(getCurrentEntity(), true);
        }
    }

    /**
     * Once the user confirms leaving, the sign setup is discarded, the viewer closes and signing
     * state is turned off. Cancel does nothing.
     */
    @Override
    public void onCancelSignSetup() {
        MXAlertDialog.showConfirmWithNegative(BinderAppDelegate.getContext(), null,
                getString(R.string.Do_you_want_to_leave) + " "
                        + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                R.string.Leave, R.string.Cancel, new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        presenter.discardSignSetup();
                        closeViewer(null);
                        setSigningState(false);
                    }

                    @Override
                    public void onCancel() {}
                });
    }

    /**
     * With one signee or none there is nothing to reorder, so the finish confirmation follows
     * directly; otherwise the reorder dialog hands the new order to the presenter. A null list
     * does nothing.
     */
    private void showSigneeReorder() {
        List<SignRequest> signees = presenter.getSignees();
        if (signees != null) {
            if (signees.size() <= 1) {
                confirmFinish();
            } else {
                FragmentManager fragmentManager = getChildFragmentManager();
                ReorderSigneeDialog fragment = new ReorderSigneeDialog();
                fragment.setSignees(signees);
                fragment.setReorderListener(new ReorderSigneeDialog.ReorderListener() {
                    @Override
                    public void onReorder(List<SignRequest> signees) {
                        if (presenter != null) {
                            presenter.reorderSignees(signees);
                        }
                    }
                });
                fragment.show(fragmentManager, "signee_reorder_dialog");
            }
        }
    }

    /**
     * Needs a connection. Uncommitted field changes on the current page are committed first while
     * progress shows, and a commit error reports failure without opening the reorder dialog.
     */
    @Override
    public void onReorderSignees() {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            // commit the pending changes before reordering the signees
            if (getCurrentFragment().hasUncommittedChanges()) {
                showProgress();
                getCurrentFragment().commitChanges(new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        hideProgress();
                        showSigneeReorder();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideProgress();
                        showError();
                    }
                });
            } else {
                showSigneeReorder();
            }
        }
    }

    /**
     * In a private version, when it is this user's turn, the popup offers to sign later or decline
     * instead of closing. Otherwise the viewer closes and the page fragment leaves signing.
     */
    @Override
    public void onCloseSigning() {
        if (binder.isPrivateVersion() && isMyTurnToSign()) {
            popupWindow = KeyboardUtils.createSignPopup(getActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation((View) rootView.findViewById(R.id.fl_page_background),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            closeViewer(null);
            PageFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.closeSigning();
            }
            setSigningState(false);
        }
    }

    /**
     * Starts signing the presenter's signature file. On success, and only if the activity is still
     * present, the sign UI is shown and the current signee's actor becomes the current signer in
     * AnnotationColors. Errors are only logged.
     */
    @Override
    public void onStartSign() {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            presenter.startSign(presenter.getSignatureFile(), new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i("PageView", "onBeforeSignConfirm: success");
                    if (getActivity() != null) {
                        showSign(presenter.getSignatureFile());
                        AnnotationColors.getInstance().setCurrentSigner(presenter.getSignatureFile().getCurrentSignee().getActor());
                        setSigningState(true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "onBeforeSignConfirm: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Private versions show the sign popup; others ask for confirmation before leaving the sign
     * file and closing.
     */
    @Override
    public void onLeaveSign() {
        if (binder.isPrivateVersion()) {
            popupWindow = KeyboardUtils.createSignPopup(getActivity(), this);
            if (popupWindow != null) {
                popupWindow.showAtLocation((View) rootView.findViewById(R.id.fl_page_background),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } else {
            MXAlertDialog.showConfirmWithNegative(BinderAppDelegate.getContext(), null,
                    getString(R.string.Do_you_want_to_leave) + " "
                            + getString(R.string.You_will_lose_all_the_changes_made_to_this_document),
                    R.string.Leave, R.string.Cancel, new MXAlertDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            presenter.leaveSignFile();
                            closeViewer(null);
                            setSigningState(false);
                        }

                        @Override
                        public void onCancel() {}
                    });
        }
    }

    /**
     * Asks for confirmation, then submits the file behind the current page fragment. If the
     * connection dropped in between, the check runs once more on the next message and nothing is
     * submitted.
     */
    private void confirmSubmit() {
        MXAlertDialog.showConfirmWithNegative(BinderAppDelegate.getContext(), null, getString(R.string.Do_you_want_to_save_and_submit),
                R.string.Submit, R.string.Cancel, new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (!KeyboardUtils.checkNetworkConnection(BinderAppDelegate.getContext())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    KeyboardUtils.checkNetworkConnection(BinderAppDelegate.getContext());
                                }
                            });
                        } else if (presenter != null) {
                            EntityBase page = getCurrentFragment().getEntity();
                            if (page instanceof Page) {
                                presenter.submitSignFile(((Page) page).getFile());
                            } else if (page instanceof BinderFile) {
                                presenter.submitSignFile((BinderFile) page);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {}
                });
    }

    /**
     * Commits uncommitted changes first so the submitted file includes them. A failed commit shows
     * an error and skips the confirmation.
     */
    @Override
    public void onSubmitSign() {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            if (getCurrentFragment().hasUncommittedChanges()) {
                showProgress();
                getCurrentFragment().commitChanges(new Callbacks.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        hideProgress();
                        confirmSubmit();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e("PageView", "doneSelectedElement - onError() called with: errorCode = {}, message = {}",
                                errorCode, message);
                        hideProgress();
                        showError();
                    }
                });
            } else {
                confirmSubmit();
            }
        }
    }

    /**
     * Cancels signing on the page fragment and turns signing state off.
     */
    @Override
    public void onCancelEdit() {
        getCurrentFragment().cancelSigning();
        setSigningState(false);
    }

    /**
     * Clears the field selection before leaving the page. On the first page only a warning is
     * logged.
     */
    @Override
    public void onPrevPage() {
        if (viewPager.getCurrentItem() > 0) {
            getCurrentFragment().clearSelection();
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            Log.w("PageView", "onPrevPage: No prev page available");
        }
    }

    /**
     * Same as onPrevPage in the other direction, bounded by the adapter count.
     */
    @Override
    public void onNextPage() {
        if (viewPager.getCurrentItem() < pageAdapter.getCount() - 1) {
            getCurrentFragment().clearSelection();
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            Log.e("PageView", "onNextPage: No next page available");
        }
    }

    /**
     * Moves to the page that holds the element. For another page the pager jumps there, and the
     * refresh and scroll are posted so they act on that page's fragment. On the same page the
     * selection is cleared and the view scrolls at once.
     */
    private void navigateToElement(final SignatureElement element) {
        Page page = presenter.getPageOfElement(element);
        if (!page.equals(getCurrentEntity())) {
            // change current page, then scroll to the field
            getCurrentFragment().clearSelection();
            viewPager.jumpTo(page);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getCurrentFragment().refreshElements();
                    getCurrentFragment().scrollToElement(element.getItemId());
                }
            });
        } else {
            getCurrentFragment().clearSelection();
            getCurrentFragment().scrollToElement(element.getItemId());
        }
    }

    /**
     * Finds the element before the current one through the presenter; when there is none, nothing
     * moves.
     */
    @Override
    public void onPrevSign() {
        PageFragment pageFragment = getCurrentFragment();
        if (pageFragment != null) {
            String id = pageFragment.getCurrentElementId();
            SignatureElement element = presenter.getPrevElement(id);
            if (element != null) {
                navigateToElement(element);
            }
        }
    }

    /**
     * When updateUIForSign has set the button text to Finish, the press submits instead. The
     * comparison uses the localized string.
     */
    @Override
    public void onNextSign() {
        if (getString(R.string.Finish).equals(actionPanel.getNextSignButtonText())) {
            onSubmitSign();
        } else {
            PageFragment pageFragment = getCurrentFragment();
            if (pageFragment != null) {
                String id = pageFragment.getCurrentElementId();
                SignatureElement element = presenter.getNextElement(id);
                if (element != null) {
                    navigateToElement(element);
                }
            }
        }
    }

    /**
     * Opens the page group view for the current file only when pagination is enabled and the file
     * has more than one page. In mode 0 a page's own file is used; in other modes its signature
     * file, marked as a sign file in the value object.
     */
    @Override
    public void openPageGroup() {
        if (!isPaginationEnabled()) {
            Log.w("PageView", "onPageGroupOpen: pagination disabled");
        } else {
            EntityBase currentItem = getCurrentEntity();
            Bundle args = null;
            BinderFileVO vo = new BinderFileVO();
            BinderFile file = null;
            if (currentItem instanceof Page) {
                args = new Bundle();
                if (AnnotationColors.getInstance().getMode() == 0) {
                    file = ((Page) currentItem).getFile();
                    vo.setSignFile(false);
                } else {
                    file = ((Page) currentItem).getSignatureFile();
                    vo.setSignFile(true);
                }
                vo.setItemId(file.getItemId());
                vo.setObjectId(file.getObjectId());
                args.putParcelable("vo", Parcels.wrap(vo));
            } else if (currentItem instanceof BinderFile) {
                file = (BinderFile) currentItem;
                args = new Bundle();
                vo.setItemId(currentItem.getItemId());
                vo.setObjectId(currentItem.getObjectId());
                args.putParcelable("vo", Parcels.wrap(vo));
            }
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.fromEntity(binder);
            args.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            if (args != null && file != null && file.getPageCount() > 1) {
                ActivityUtils.startStackActivity(getContext(), MXStackActivity.class, PageGroupFragment.class, args);
            }
        }
    }

    /**
     * True for pages whose page type is not 1; binder files have no pagination.
     */
    @Override
    public boolean isPaginationEnabled() {
        EntityBase currentItem = getCurrentEntity();
        return currentItem instanceof Page && ((Page) currentItem).getPageType() != 1;
    }

    /**
     * Checks the connection before asking, and confirmSignFinish checks it again after the user
     * confirms.
     */
    public void confirmFinish() {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            MXAlertDialog.showConfirmWithNegative(BinderAppDelegate.getContext(), getString(R.string.Do_you_want_to_confirm),
                    getString(R.string.You_will_not_be_able_to_make_changes_later), R.string.Confirm, R.string.Cancel,
                    new MXAlertDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            confirmSignFinish();
                        }

                        @Override
                        public void onCancel() {}
                    });
        }
    }

    /**
     * The page fragment finishes signing before the presenter finishes the setup; signing state is
     * turned off last.
     */
    @Override
    public void confirmSignFinish() {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            getCurrentFragment().finishSigning();
            presenter.finishSignSetup();
            setSigningState(false);
        }
    }

    /**
     * Deferred. The title shows the current signer's display name, or the stored signer name when
     * that is empty.
     */
    @Override
    public void updateSigner() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    Log.w("PageView", "updateSigner: activity destoryed!");
                } else {
                    String signeeName = NameUtils.getDisplayName(AnnotationColors.getInstance().getCurrentSigner());
                    if (TextUtils.isEmpty(signeeName)) {
                        signeeName = AnnotationColors.getInstance().getCurrentSignerName();
                    }
                    Log.i("PageView", "signeeName==" + signeeName);
                    actionPanel.setSignTitle(signeeName);
                    updatePageIndicator();
                    getCurrentFragment().refreshSigner();
                }
            }
        });
    }

    /**
     * In mode 2 the done state also switches the next button between Next and Finish.
     */
    @Override
    public void onSignShownChanged(boolean show) {
        actionPanel.setSignDoneVisible(show);
        if (AnnotationColors.getInstance().getMode() == 2) {
            updateUIForSign(show);
        }
    }

    /**
     * A private version first navigates to the signature file list with "key_sign_or_decline" set
     * to true. The viewer closes in both cases.
     */
    @Override
    public void hideSignPanel() {
        if (binder.isPrivateVersion()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_sign_or_decline", true);
            ActivityNavigator.navigateToPrimaryFragment(getActivity(), SignatureFilesFragment.class, bundle);
        }
        closeViewer(null);
    }

    /**
     * The Finish text set here makes onNextSign submit instead of moving to the next field.
     */
    @Override
    public void updateUIForSign(boolean isMySignDone) {
        Log.i("PageView", "updateUIForSign() called with: isMySignDone = {}", isMySignDone);
        actionPanel.setSignDoneVisible(isMySignDone);
        actionPanel.setNextSignButtonText(isMySignDone ? R.string.Finish : R.string.Next);
    }

    /**
     * Stops annotation on the current page, then shows the signed file. Private versions go to the
     * signature file list and close. Others navigate to the sign view of the file and set the
     * pager's adapter again on the next message so its pages are populated anew.
     */
    @Override
    public void showSignature(SignatureFile signatureFile) {
        resetEditors();
        PageFragment primaryFragment = getCurrentFragment();
        if (primaryFragment == null) {
            Log.w("PageView", "navigateToViewSignFileAfterAssignField: cannot get primary fragment!");
        } else {
            primaryFragment.stopAnnotation(false);
        }
        if (binder.isPrivateVersion()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_sign_or_decline", false);
            ActivityNavigator.navigateToPrimaryFragment(getActivity(), SignatureFilesFragment.class, bundle);
            closeViewer(null);
        } else {
            ActivityNavigator.navigateToSignAtFileWithoutComment(getContext(), binder, signatureFile, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setAdapter(pageAdapter);
                }
            });
        }
    }

    /**
     * With a known owner name, the alert names that person and closing it leaves through
     * hideSignPanel. Without one, the path goes through onCurrentPageDeleted, which stays silent
     * for a delete this fragment started.
     */
    @Override
    public void onSignFileDeleted(SignatureFile file) {
        if (!TextUtils.isEmpty(signFileOwnerName)) {
            MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, signFileOwnerName), R.string.OK,
                    new MXAlertDialog.AlertListener() {
                        @Override
                        public void onCancel() {
                            hideSignPanel();
                        }
                    });
        } else {
            onCurrentPageDeleted();
        }
    }

    /**
     * A page not found in the adapter (position -1) leaves the pager where it is.
     */
    @Override
    public void scrollToPage(Page page) {
        if (pageAdapter != null) {
            int position = pageAdapter.getPagePosition(page);
            if (position != -1 && viewPager != null) {
                viewPager.setCurrentItem(position);
            }
        }
    }

    /**
     * Pages take their file's name and files their own name. Anything else, or an empty name,
     * clears the title.
     */
    private void updateTitle(EntityBase page) {
        String title = null;
        if (page instanceof Page) {
            BinderFile file = ((Page) page).getFile();
            if (file != null) {
                title = file.getFileName();
            }
        } else if (page instanceof BinderFile) {
            title = ((BinderFile) page).getFileName();
        }
        if (actionPanel != null) {
            if (!TextUtils.isEmpty(title)) {
                actionPanel.setTitle(title);
            } else {
                actionPanel.setTitle("");
            }
        }
    }

    /**
     * Enables or disables the panel's navigation controls; the menus disable them while they are
     * open.
     */
    private void setActionsEnabled(boolean enabled) {
        if (actionPanel != null) {
            actionPanel.setNavigationEnabled(enabled);
        }
    }

    private boolean hasPageAddress(Page page) {
        String address = PageUtils.getLocationAddress(page);
        return !TextUtils.isEmpty(address);
    }

    /**
     * Handles ids from showFileMenu. Share, delete, rename and the activities screen act on the
     * presenter's signature file; File Info and Download pick it too, because that menu is shown
     * only in mode 3.
     */
    private void handleFileMenuItem(int itemId) {
        switch (itemId) {
            case -10:
                openFileInfo();
                break;
            case 0:
                shareEntity(presenter.getSignatureFile());
                break;
            case 4:
                showDeleteDialog(presenter.getSignatureFile());
                break;
            case 5:
                showRenameDialog(presenter.getSignatureFile());
                break;
            case 11:
                exportFile();
                break;
            case 12: {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.fromEntity(presenter.getSignatureFile());
                binderFileVO.setSignFile(true);
                // Copies this fragment's arguments, so adding the value objects leaves the
                // originals unchanged.
                Bundle bundle = new Bundle(getArguments());
                bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                UserBinderVO vo = new UserBinderVO();
                vo.fromEntity(binder.getUserBoard());
                bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
                ActivityUtils.startStackActivity(getContext(), ActivityNavigator.getActivityClass(8), FileDetailsFragment.class, bundle);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles ids from the more menu built in onMoreClicked; each branch reads the current entity
     * at the moment of the choice.
     */
    private void onMenuItemSelected(int itemId) {
        switch (itemId) {
            case -10:
                openFileInfo();
                break;
            case 0: {
                EntityBase current = getCurrentEntity();
                shareEntity(current);
                break;
            }
            // Asks between current page and whole file only for a page whose file has more than
            // one page. Binder files and single pages go straight to copyPage.
            case 1: {
                EntityBase current = getCurrentEntity();
                boolean hasPreview = true;
                if (current instanceof BinderFile) {
                    hasPreview = false;
                }
                if (hasPreview) {
                    BinderFile file = super.getFileForEntity(current);
                    if (file != null && file.getPageCount() > 1) {
                        showCopyDialog(current);
                        break;
                    }
                }
                copyPage(current);
                break;
            }
            case 2: {
                EntityBase current = getCurrentEntity();
                if (current instanceof Page) {
                    rotatePage((Page) current);
                }
                break;
            }
            case 3: {
                EntityBase current = getCurrentEntity();
                showFileViewer(current);
                break;
            }
            case 4: {
                EntityBase current = getCurrentEntity();
                showDeleteDialog(current);
                break;
            }
            case 5: {
                EntityBase current = getCurrentEntity();
                showRenameDialog(current);
                break;
            }
            case 8:
                viewOriginalImage();
                break;
            case 9: {
                EntityBase current = getCurrentEntity();
                showAddToDoDialog(current);
                break;
            }
            case 10: {
                EntityBase current = getCurrentEntity();
                // Id 10 is only offered for Page entries, in onMoreClick.
                PageUtils.copyLocationAddress((Page) current);
                break;
            }
            case 11:
                exportFile();
                break;
            default:
                break;
        }
    }

    /**
     * Shows file info for the presenter's signature file in mode 3, or for the current entity
     * otherwise, using a page's file for a page. Nothing opens when no file is found.
     */
    private void openFileInfo() {
        EntityBase entity;
        if (AnnotationColors.getInstance().getMode() == 3) {
            entity = presenter.getSignatureFile();
        } else {
            entity = getCurrentEntity();
        }
        if (entity != null) {
            Bundle args = new Bundle();
            BinderFile file = null;
            if (entity instanceof BinderFile) {
                file = (BinderFile) entity;
            } else if (entity instanceof Page) {
                file = ((Page) entity).getFile();
            }
            if (file != null) {
                BinderFileVO vo = new BinderFileVO();
                // The signature-file mark is set before fromEntity.
                vo.setSignFile(entity instanceof SignatureFile);
                vo.fromEntity(file);
                args.putParcelable("vo", Parcels.wrap(vo));
                ActivityUtils.startStackActivity(getContext(), MXStackActivity.class, FileInfoFragment.class, args);
            }
        } else {
            Log.w("PageView", "openCurrentFileInfo: invalid file!");
        }
    }

    /**
     * A page that belongs to a file shares the whole file; a page without one is shared on its
     * own.
     */
    private void shareEntity(EntityBase entity) {
        if (presenter != null) {
            if (entity instanceof Page) {
                Page page = (Page) entity;
                if (page.getFile() != null) {
                    presenter.shareFile(page.getFile());
                } else {
                    presenter.sharePage(page);
                }
            } else if (entity instanceof BinderFile) {
                presenter.shareFile((BinderFile) entity);
            }
        }
    }

    /**
     * Offers copying the current page (id 6) or the whole file (id 7) through copyByAction.
     * Navigation stays disabled until the sheet or dialog is dismissed.
     */
    private void showCopyDialog(final EntityBase entity) {
        setActionsEnabled(false);
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(6, R.string.Current_Page));
        items.add(new ActionItem(7, R.string.Whole_File));
        if (!KeyboardUtils.isTablet(BinderAppDelegate.getContext())
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getActivity(), getFragmentManager());
            builder.setCancelButtonTitle(BinderAppDelegate.getBrandedString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                    setActionsEnabled(true);
                }

                @Override
                public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int itemId) {
                    copyByAction(itemId, entity);
                }
            });
            builder.setOtherButtonTitles(items);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            // Tablets, and phones without the action sheet flag, get an alert dialog list built
            // from the same two ids.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            builder.setTitle(R.string.Copy_to);
            // maps the action ids to their titles, so the chosen action can be found by id
            SparseIntArray ids = new SparseIntArray();
            ids.put(6, R.string.Current_Page);
            ids.put(7, R.string.Whole_File);
            final ArrayAdapter<String> arrayAdapter = KeyboardUtils.createAdapter(getActivity(), ids);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    int id = (int) arrayAdapter.getItemId(which);
                    copyByAction(id, entity);
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            // The dismiss listener is set after show, on the dialog instance that show returned.
            android.support.v7.app.AlertDialog dlg = builder.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setActionsEnabled(true);
                }
            });
        }
    }

    /**
     * A binder file is copied whole. A page opens a destination picker carrying the page ids,
     * action id 118 and "action_copy_pages". Simple copy picks a binder through
     * SelectBinderFragment; otherwise FolderPickerFragment starts with this user's binder and
     * jumps to folder selection.
     */
    private void copyPage(EntityBase page) {
        if (page != null) {
            if (page instanceof BinderFile) {
                copyFileToBinder((BinderFile) page);
            } else if (page instanceof Page) {
                Bundle args = new Bundle();
                args.putString("sourceBoardId", binder.getObjectId());
                args.putBoolean("only_show_folders", true);
                args.putString("action_type", "action_copy_pages");
                args.putInt("action_id", 118);
                args.putInt("action_module", 0);
                BinderPageVO value = new BinderPageVO();
                value.setItemId(page.getItemId());
                value.setObjectId(page.getObjectId());
                args.putParcelable("entity", Parcels.wrap(value));
                if (presenter != null && presenter.isSimpleCopy()) {
                    ActivityUtils.startStackActivityWithTag(getActivity(), ActivityNavigator.getActivityClass(8),
                            SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                } else {
                    UserBinderVO vo = new UserBinderVO();
                    vo.fromEntity(binder.getUserBoard());
                    args.putParcelable("UserBinderVO", Parcels.wrap(vo));
                    args.putBoolean("arg_jump_to_select_folder_fragment", true);
                    ActivityUtils.startStackActivityWithTag(getActivity(), ActivityNavigator.getActivityClass(8),
                            FolderPickerFragment.class.getName(), args, FolderPickerFragment.FRAGMENT_TAG);
                }
            }
        }
    }

    private void rotatePage(Page page) {
        if (presenter != null) {
            presenter.requestRotatePage(page);
        }
    }

    private void showFileViewer(EntityBase entity) {
        FileViewerManager.getInstance().reset();
        FileViewerManager.getInstance().setListProvider((ItemListProvider) presenter);
        FileViewerManager.getInstance().setActivity(getActivity());
        FileViewerManager.getInstance().setEntity(entity);
        FileViewerManager.getInstance().show();
    }

    /**
     * Without storage permission, requests it with code 119 and exports again once it is granted.
     * Otherwise it downloads the current entity, or the signature file in mode 3, as a page or as
     * a whole file. DownloadUtils reports the url back and the presenter performs the download,
     * which is skipped if the presenter is gone by then.
     */
    private void exportFile() {
        if (KeyboardUtils.needsPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i("PageView", "Request <WRITE_EXTERNAL_STORAGE> permission");
            // the export is retried when the permission is granted
            super.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
        } else {
            EntityBase entity = getCurrentEntity();
            if (AnnotationColors.getInstance().getMode() == 3) {
                entity = presenter.getSignatureFile();
            }
            if (entity != null && entity instanceof Page) {
                DownloadUtils.downloadPage(getActivity(), (ItemListProvider) presenter, (Page) entity,
                        new DownloadUtils.DownloadCallback() {
                            @Override
                            public void onResourceUrl(String url, Resource resource) {
                                if (presenter != null) {
                                    presenter.downloadResource(url, resource);
                                }
                            }

                            @Override
                            public void onPagesUrl(String url, List<Page> pages, boolean isOriginal) {
                                if (presenter != null) {
                                    presenter.downloadPages(url, pages, isOriginal);
                                }
                            }
                        });
            }
            if (entity != null && entity instanceof BinderFile) {
                DownloadUtils.downloadFileEntity(getActivity(), (ItemListProvider) presenter, (BinderFile) entity,
                        new DownloadUtils.DownloadCallback() {
                            @Override
                            public void onResourceUrl(String url, Resource resource) {
                                if (presenter != null) {
                                    presenter.downloadResource(url, resource);
                                }
                            }

                            @Override
                            public void onPagesUrl(String url, List<Page> pages, boolean isOriginal) {
                                if (presenter != null) {
                                    presenter.downloadPages(url, pages, isOriginal);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Renames the file when the entity has one, so renaming a page of a file renames the file; a
     * page without a file is renamed on its own. The prefilled text is the display name without
     * its extension, for example "Report.pdf" becomes "Report". Without a name it is the Page
     * string formatted with the position plus one, so position 0 gives 1.
     */
    private void showRenameDialog(EntityBase entity) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel);
        BinderFile file = null;
        Bundle args = new Bundle();
        if (entity instanceof Page) {
            file = ((Page) entity).getFile();
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
        }
        if (file != null) {
            BinderFileVO value = new BinderFileVO();
            value.setItemId(file.getItemId());
            value.setObjectId(file.getObjectId());
            value.setSignFile(file instanceof SignatureFile);
            args.putParcelable("entity", Parcels.wrap(value));
        } else {
            BinderPageVO value = new BinderPageVO();
            value.setItemId(entity.getItemId());
            value.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        }

        String fileName = PageUtils.getEntityDisplayName(entity);
        if (!TextUtils.isEmpty(fileName)) {
            args.putString("defaultText", FilenameUtils.removeExtension(fileName));
        } else {
            // no file name, use the page number instead
            int pos = super.getEntityPosition(entity);
            if (pos != -1) {
                args.putString("defaultText", BinderAppDelegate.getFormattedString(R.string.Page, new Object[]{pos + 1}));
            }
        }
        builder.setExtras(args);
        builder.setViewCallback(this);
        builder.setTitle(R.string.Rename_File);
        super.showDialog(builder.create(), "rename_dlg");
    }

    /**
     * Sign files get their own warning text. A page without a file carries no "entity" extra, so
     * confirming deletes nothing.
     */
    private void showDeleteDialog(EntityBase entity) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(R.string.Dlg_title_delete_file);
        if (entity instanceof SignatureFile) {
            builder.setMessage(R.string.Msg_delete_sign_file);
        } else {
            builder.setMessage(R.string.Msg_delete_file);
        }
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        BinderFile file = null;
        if (entity instanceof Page) {
            file = ((Page) entity).getFile();
        } else if (entity instanceof BinderFile) {
            file = (BinderFile) entity;
        }
        if (file != null) {
            Bundle args = new Bundle();
            BinderFileVO value = new BinderFileVO();
            value.setItemId(file.getItemId());
            value.setObjectId(file.getObjectId());
            value.setSignFile(file instanceof SignatureFile);
            args.putParcelable("entity", Parcels.wrap(value));
            builder.setExtras(args);
        }
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    private void viewOriginalImage() {
        PageFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.showOriginalImage();
        }
    }

    /**
     * Only pages and binder files get an entity extra, and both buttons report to this fragment.
     */
    private void showAddToDoDialog(EntityBase entity) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(R.string.Add_a_To_Do_item);
        builder.setViewCallback(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        Bundle args = new Bundle();
        if (entity instanceof Page) {
            BinderPageVO value = new BinderPageVO();
            value.setItemId(entity.getItemId());
            value.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        } else if (entity instanceof BinderFile) {
            BinderFileVO value = new BinderFileVO();
            value.setItemId(entity.getItemId());
            value.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        }
        builder.setExtras(args);
        super.showDialog(builder.create(), "add_to_do_dlg");
    }

    /**
     * Starts the destination picker for a whole-file copy with action id 124 and "action_copy";
     * the simple-copy and folder-picker paths are the same as in copyPage.
     */
    private void copyFileToBinder(BinderFile file) {
        if (file != null) {
            Bundle args = new Bundle();
            args.putString("sourceBoardId", binder.getObjectId());
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_copy");
            args.putInt("action_id", 124);
            args.putInt("action_module", 0);
            BinderFileVO value = new BinderFileVO();
            value.setItemId(file.getItemId());
            value.setObjectId(file.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
            if (presenter != null && presenter.isSimpleCopy()) {
                ActivityUtils.startStackActivityWithTag(getActivity(), ActivityNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), args, "select_binder_fragment");
            } else {
                UserBinderVO vo = new UserBinderVO();
                vo.fromEntity(binder.getUserBoard());
                args.putParcelable("UserBinderVO", Parcels.wrap(vo));
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                ActivityUtils.startStackActivityWithTag(getActivity(), ActivityNavigator.getActivityClass(8),
                        FolderPickerFragment.class.getName(), args, FolderPickerFragment.FRAGMENT_TAG);
            }
        }
    }

    /**
     * Id 6 copies the entity as it is: a page alone, a binder file whole. Id 7 copies the whole
     * file, using the page's file when given a page, and does nothing for a page without a file.
     */
    private void copyByAction(int itemId, EntityBase entity) {
        switch (itemId) {
            case 6:
                copyPage(entity);
                break;
            case 7:
                if (entity instanceof BinderFile) {
                    copyFileToBinder((BinderFile) entity);
                    break;
                }
                if (entity instanceof Page) {
                    BinderFile file = ((Page) entity).getFile();
                    if (file != null) {
                        copyFileToBinder(file);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setCommentsCount(int count) {
        if (actionPanel != null) {
            actionPanel.setCommentsCount(count);
        }
    }

    /**
     * Opens the PDF viewer full screen in a new stack activity with the path, the password and,
     * when known, the file name. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that
     * may not be an activity.
     */
    @Override
    public void showPdf(BinderFile file, String path, String password) {
        Bundle args = new Bundle();
        args.putString("PDFPath", path);
        args.putString("PDFPwd", password);
        if (file != null) {
            args.putString("PDFName", file.getFileName());
        }
        Intent i = new Intent(getContext(), MXStackActivity.class);
        i.putExtra("force_fullscreen", true);
        i.putExtra("primary_fragment_clazz", PdfViewerFragment.class.getName());
        i.putExtra("primary_fragment_args", args);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    /**
     * With the fullscreen clip flag on API 21 and later, asks for screen capture first and
     * continues in onActivityResult with 129. Otherwise recording starts directly, and below API
     * 21 doRecord only logs.
     */
    @TargetApi(21)
    private void startClip() {
        if (clipSupported) {
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                MediaProjectionManager mpm = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                Intent captureIntent = mpm.createScreenCaptureIntent();
                startActivityForResult(captureIntent, 129);
            } else {
                doRecord(true);
            }
        } else {
            doRecord(true);
        }
    }

    /**
     * Starting checks RECORD_AUDIO (retried through code 104), creates the recorder chosen by the
     * clip flag, registers this fragment for frames, marks the presenter as recording and starts
     * writing to a new file. Stopping leaves clip mode, shows progress that onClipSaved hides,
     * closes both cameras and stops the recorder.
     */
    @TargetApi(21)
    private void doRecord(boolean bStart) {
        if (!clipSupported) {
            Log.w("PageView", "doRecord: clip disabled for 4.x!");
        } else if (bStart) {
            if (KeyboardUtils.needsPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                Log.i("PageView", "Request <RECORD_AUDIO> permission");
                // the recording is retried when the permission is granted
                super.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 104);
            } else {
                if (clipSupported) {
                    // WatermarkScreenRecorder needs the display density and the bound
                    // RecordService. CameraVideoRecorder records the view given to setOverlayView.
                    if (FeatureFlags.getInstance().isEnabled(R.bool.enable_fullscreen_clip)) {
                        // The screen recorder takes the display density from the activity's
                        // default display.
                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        recorder = new WatermarkScreenRecorder(getContext(), metrics.densityDpi);
                        ((WatermarkScreenRecorder) recorder).setRecordService(recordService);
                    } else {
                        recorder = new CameraVideoRecorder(getContext());
                    }
                }
                recorder.setFrameListener(this);
                if (presenter != null) {
                    presenter.setRecording(true);
                }
                recorder.setOverlayView(viewPager);
                String videoPath = createVideoFilePath();
                recorder.startRecording(videoPath);
                // The camera view is passed after recording starts; setCameraView keeps it current
                // if the camera changes later.
                recorder.setCameraView(cameraView);
            }
        } else {
            if (actionPanel != null) {
                actionPanel.exitClipMode();
            }
            showProgress();
            if (presenter != null) {
                presenter.setRecording(false);
            }
            if (clipSupported) {
                stopFloatingCamera();
                stopFullScreenCamera(false);
            }
            recorder.stopRecording();
        }
    }

    /**
     * Re-applies the action buttons, the position comment state and the sign actions, passing
     * isCommentEnabled as the second argument of showSignActions.
     */
    @Override
    public void refresh() {
        updateActionButtons(getCurrentEntity());
        refreshPositionCommentState();
        if (actionPanel != null) {
            actionPanel.showSignActions(true, isCommentEnabled());
        }
    }

    /**
     * Sets the panel's buttons for the entity. A null entity disables annotation, comments, edit
     * and bookmarks. In mode 3 with a sign file, annotation, edit and sign are off, comments
     * follow the enable_comment_on_sign_file flag and the canComment privilege, and the method
     * returns early. Otherwise local files lose comments and bookmarks. Annotation needs an
     * annotatable page and the privilege, and the laser needs a renderable source. Edit needs
     * write access, no clip panel, no restriction and presenter.canAnnotate. Files also lose
     * comments when enable_comment_on_non_preview_file is off.
     */
    protected void updateActionButtons(EntityBase page) {
        if (actionPanel != null) {
            MemberPrivileges binderMemberPrivileges = null;
            if (presenter != null) {
                binderMemberPrivileges = presenter.getMemberPrivileges();
            }
            if (page == null) {
                actionPanel.setAnnotationAvailable(false, false);
                actionPanel.setCommentEnabled(false);
                actionPanel.setEditEnabled(false);
                actionPanel.setBookmarkVisible(false);
            } else {
                if (presenter != null) {
                    presenter.updateBookmarkState(getCurrentPage());
                }
                // The sign branch is taken for a SignatureFile entity or whenever the presenter
                // holds a signature file.
                if (!(page instanceof SignatureFile) && presenter.getSignatureFile() == null) {
                    actionPanel.setBookmarkVisible(FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark));
                    if (AnnotationColors.getInstance().getMode() != 3) {
                        actionPanel.setSignEnabled(isESignSupported());
                    }
                } else {
                    actionPanel.setBookmarkVisible(FeatureFlags.getInstance().isEnabled(R.bool.enable_bookmark));
                    if (AnnotationColors.getInstance().getMode() == 3) {
                        actionPanel.setAnnotationAvailable(false, false);
                        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_sign_file)) {
                            actionPanel.setCommentEnabled(binderMemberPrivileges != null && binderMemberPrivileges.canComment());
                        } else {
                            actionPanel.setCommentEnabled(false);
                        }
                        actionPanel.setEditEnabled(false);
                        actionPanel.setSignEnabled(false);
                        return;
                    }
                }
                if (page instanceof BinderFile && ((BinderFile) page).isLocal()) {
                    // local file, no comment
                    actionPanel.setCommentEnabled(false);
                    actionPanel.setBookmarkVisible(false);
                } else {
                    actionPanel.setCommentEnabled(true);
                }
                boolean bAnnotationAvailable = false;
                boolean bLaserAvailable = false;
                if (page instanceof Page) {
                    if (binderMemberPrivileges != null) {
                        if (PageUtils.isAnnotatable((Page) page) && binderMemberPrivileges.canAnnotate()) {
                            bAnnotationAvailable = true;
                        } else {
                            bAnnotationAvailable = false;
                        }
                    }
                    bLaserAvailable = PageUtils.hasRenderableSource((Page) page);
                }
                actionPanel.setAnnotationAvailable(bAnnotationAvailable, bLaserAvailable);
                if (!actionPanel.isClipPanelShown() && !AppSession.isRestricted()) {
                    actionPanel.setEditEnabled(canWriteBinder());
                }
                // While signing, moving to a page that cannot be annotated leaves annotation mode.
                if (page instanceof Page && !PageUtils.isAnnotatable((Page) page) && isInSigningState()) {
                    actionPanel.exitAnnotation();
                }
                if (page instanceof Page) {
                    if (!presenter.canAnnotate((Page) page)) {
                        actionPanel.setEditEnabled(false);
                    }
                } else if (page instanceof BinderFile) {
                    if (!presenter.canAnnotate(((BinderFile) page).getFirstPage())) {
                        actionPanel.setEditEnabled(false);
                    }
                    if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file)) {
                        actionPanel.setCommentEnabled(false);
                        Log.w("PageView", "checkButtons: <enable_comment_on_non_preview_file> flag is disabled!");
                    }
                }
            }
        }
    }

    /**
     * Refreshes the annotation tools and toolbar when forced or when the panel reports that it
     * needs it. Without a primary fragment yet, the refresh is retried on the next message after
     * preparing annotation on the primary fragment. Returns true whenever a refresh was due, even
     * when it was deferred.
     */
    public boolean refreshActionPanel(boolean force) {
        boolean refreshed = false;
        if (actionPanel != null && (force || actionPanel.needsRefresh())) {
            if (getCurrentFragment() != null) {
                actionPanel.refreshAnnotationTools();
                actionPanel.refreshToolbar();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pageAdapter != null && pageAdapter.getPrimaryFragment() != null) {
                            ((PageFragment) pageAdapter.getPrimaryFragment()).prepareAnnotation();
                            refreshActionPanel(true);
                        }
                    }
                });
            }
            refreshed = true;
        }
        return refreshed;
    }

    @Override
    public void setUndoEnabled(boolean enabled) {
        actionPanel.setUndoEnabled(enabled);
    }

    @Override
    public void setRedoEnabled(boolean enabled) {
        actionPanel.setRedoEnabled(enabled);
    }

    @Override
    public void setShapeDrawTool(AnnotationInfo shapeDrawStyle) {
        actionPanel.setShapeDrawTool(shapeDrawStyle);
    }

    @Override
    public void hideSignButtons() {
        actionPanel.hideSignButtons();
    }

    @Override
    public void resetSignActions() {
        actionPanel.resetSignButtons();
    }

    @Override
    public void onFieldSelected(int fieldType) {
        getCurrentFragment().setFieldType(fieldType);
    }

    /**
     * Clears the field selection and opens the signer picker for this binder, with the signature
     * file ids when one is set.
     */
    private void openSignerSelect() {
        getCurrentFragment().clearSelection();
        Bundle args = new Bundle();
        args.putString("binder_id", binder.getObjectId());
        if (presenter != null && presenter.getSignatureFile() != null) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setObjectId(presenter.getSignatureFile().getObjectId());
            fileVO.setItemId(presenter.getSignatureFile().getItemId());
            args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        }
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                SignerSelectFragment.class.getName(), args);
    }

    /**
     * With the enable_ignore_https_in_download flag, the presenter downloads into the public
     * Downloads folder behind a progress dialog that can cancel it. Otherwise DownloadUtils
     * handles the url.
     */
    @Override
    public void downloadFile(String downloadUrl, String subPath) {
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download)) {
            if (presenter != null) {
                DownloadDialog mxDownloadDialog = new DownloadDialog(getActivity(), new DownloadDialog.DownloadDialogListener() {
                    @Override
                    public void onCancel() {
                        if (presenter != null) {
                            presenter.cancelDownload();
                        }
                    }
                });
                presenter.download(downloadUrl,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                        subPath, mxDownloadDialog);
                mxDownloadDialog.showDialog(false);
            }
        } else {
            DownloadUtils.downloadFile(getActivity(), Uri.parse(downloadUrl.toString()), subPath);
        }
    }

    @Override
    public void showProgress(int errorCode, String message) {}

    @Override
    public void showSignItemDetail(EntityBase entity) {
        shareEntity(entity);
    }

    /**
     * Id 112 opens the signer picker and id 113 creates a sign file from the current entity with
     * the current user. Both need a connection.
     */
    private void handleSignMenuItem(int itemId) {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            if (itemId == 112) {
                openSignerSelect();
            } else if (itemId == 113) {
                presenter.createSignFile(getCurrentEntity(), true, MyProfileInteractorImpl.getInstance().getCurrentUser());
            }
        }
    }

    /**
     * Offers the two sign choices as an action sheet on phones with the flag, or as a popup
     * anchored on the sign button, which hides the sign buttons while it shows.
     */
    @Override
    public void showSignMenu() {
        actionPanel.resetSignButtons();
        if (!KeyboardUtils.isTablet(BinderAppDelegate.getContext())
                && FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getContext(), getFragmentManager());
            builder.setCancelButtonTitle(BinderAppDelegate.getBrandedString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {}

                @Override
                public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int itemId) {
                    handleSignMenuItem(itemId);
                }
            });
            ArrayList<ActionItem> items = new ArrayList<>();
            items.add(new ActionItem(112, R.string.Select_Signer));
            items.add(new ActionItem(113, R.string.Sign_Now));
            builder.setOtherButtonTitles(items);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), actionPanel.getSignButton());
            popup.getMenu().add(Menu.NONE, 112, Menu.NONE, R.string.Select_Signer);
            popup.getMenu().add(Menu.NONE, 113, Menu.NONE, R.string.Sign_Now);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleSignMenuItem(item.getItemId());
                    return false;
                }
            });
            actionPanel.hideSignButtons();
            popup.show();
        }
    }

    /**
     * Sets signing state and the signature resources before the server call. On success it stores
     * the file and, on the next message, starts signing on the page with true and resets the sign
     * buttons. Errors are only logged.
     */
    @Override
    public void startSignNow(final SignatureFile doc) {
        Log.i("PageView", "startSignNow() called with: doc = {}", doc);
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            adjustTopMargin();
            setSigningState(true);
            initSignatureResources();
            presenter.startSign(doc, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i("PageView", "startSignNow: success");
                    if (getActivity() != null) {
                        setSignFile(doc);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    Toast.makeText(getContext(), R.string.Tap_to_start_signing_process, Toast.LENGTH_LONG).show();
                                    getCurrentFragment().startSigning(true);
                                    actionPanel.setSignMode(true);
                                    updatePageIndicator();
                                    actionPanel.resetSignButtons();
                                    actionPanel.setSignDoneVisible(false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "startSignNow: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Local signing makes no server call: the file is stored at once and the page switches on the
     * next message. Tapping the signer title opens the signer picker.
     */
    @Override
    public void startLocalSigning(SignatureFile doc) {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            adjustTopMargin();
            setSigningState(true);
            initSignatureResources();
            setSignFile(doc);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.Tap_to_start_signing_process, Toast.LENGTH_LONG).show();
                    getCurrentFragment().startLocalSigning();
                    actionPanel.setSignMode(true);
                    updatePageIndicator();
                    String signeeName = NameUtils.getDisplayName(AnnotationColors.getInstance().getCurrentSigner());
                    if (TextUtils.isEmpty(signeeName)) {
                        signeeName = AnnotationColors.getInstance().getCurrentSignerName();
                    }
                    actionPanel.setSignTitle(signeeName);
                    actionPanel.setSignTitleClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSignerSelect();
                        }
                    });
                    actionPanel.resetSignButtons();
                    actionPanel.setSignDoneVisible(false);
                }
            });
        }
    }

    @Override
    public void showError() {
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isBeingEdited(String idInEdit) {
        return presenter.isInEdit(idInEdit);
    }

    /**
     * Position comments open as a full flow rather than a half-screen one.
     */
    @Override
    public void onPositionCommentClicked(PositionComment positionComment) {
        if (presenter != null) {
            presenter.openFlow(positionComment, null, false);
        }
    }

    @Override
    public void onPointSelected(float x, float y) {
        // a long press while a new position comment is pending cancels it
        if (actionPanel != null && actionPanel.hasNewPositionComment()) {
            if (getCurrentFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getCurrentFragment().getPageContainer()).cancelNewPositionComment();
            }
        } else {
            // The Bundle set as the input's tag carries the binder id, the page id and the point.
            // onNewPositionCommentMoved updates the point, and the send action reads it.
            Bundle args = new Bundle();
            if (binder != null) {
                args.putString("binderId", binder.getObjectId());
                args.putString("pageId", getCurrentEntity().getItemId());
                args.putFloat("x", x);
                args.putFloat("y", y);
            }
            // The bottom bar is hidden while the input is up; hidePositionComments restores it.
            if (positionCommentInput != null && positionCommentsLayout != null) {
                actionPanel.setBottomBarVisible(false);
                positionCommentsLayout.setVisibility(View.VISIBLE);
                positionCommentInput.requestFocus();
                positionCommentInput.setTag(args);
                ActivityUtils.showKeyboard(getActivity(), positionCommentInput);
            }
        }
    }

    /**
     * A null file is only logged. Any other file gets the password prompt, whose answer comes back
     * under the tag enter_password_dlg.
     */
    @Override
    public void enterPassword(BinderFile file) {
        if (file == null) {
            Log.w("PageView", "onEnterPassword: no file object!");
        } else {
            Log.i("PageView", "onEnterPassword: file={}", file);
            showPasswordDialog(file, BinderAppDelegate.getBrandedString(R.string.Password),
                    BinderAppDelegate.getBrandedString(R.string.Msg_Enter_Password_to_View));
        }
    }

    @Override
    public int getBrandingColor() {
        return BrandingManager.getInstance().getBrandingColor();
    }

    /**
     * Queues the download with DownloadUtils; the result is only logged.
     */
    @Override
    public void onDownloadStart(String url, String suggestedFilename, String mimeType, long contentLength,
            String contentDisposition, String userAgent) {
        boolean ret = DownloadUtils.enqueueDownload(getContext(), url, suggestedFilename);
        Log.i("PageView", "onDownloadRequested: ret={}", ret);
    }

    /**
     * Shown at most once, as recorded in the ever_show_position_tips preference, and only in mode
     * 0 with position comments allowed.
     */
    public void showPositionTips() {
        if (!PrefUtils.getBoolean("ever_show_position_tips", false)
                && AnnotationColors.getInstance().getMode() == 0 && canPositionComment()) {
            Toast toast = Toast.makeText(getContext(), R.string.tap_to_add_position_comment, Toast.LENGTH_LONG);
            // Text toasts have no view from API 30 on; their text stays as the system lays it out.
            if (toast.getView() != null) {
                ((TextView) toast.getView().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
            toast.show();
            PrefUtils.putBoolean("ever_show_position_tips", true);
        }
    }

    /**
     * Replaces the pager content and jumps to the first entry.
     */
    @Override
    public void showPages(List<EntityBase> pages) {
        viewPager.refreshPages();
        pageAdapter.reload(pages);
        selectPosition(0);
        showPageAt(0);
    }

    /**
     * The editor's result comes back with request code 102 and is handled in onActivityResult.
     */
    @Override
    public void openWebEditor(Page page, String content) {
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.setItemId(page.getItemId());
        pageVO.setObjectId(page.getObjectId());
        WEditorFragment.startEditor(getActivity(), this, 102, PageUtils.getEntityDisplayName(getCurrentEntity()), content, pageVO);
    }

    /**
     * The arguments are not used; the message is fixed.
     */
    @Override
    public void showEditorLocked(int errorCode, String message) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        int positiveBtnResId = R.string.Yes;
        String showMessage = getResources().getString(R.string.Another_user_is_editing_this_note);
        builder.setMessage(showMessage);
        builder.setPositiveButton(positiveBtnResId, this);
        builder.show(getFragmentManager(), "open_webeditor_confirm");
    }

    /**
     * Keeps the creator's name for deletion alerts and hands the file to the presenter.
     */
    private void setSignFile(SignatureFile doc) {
        signFileOwnerName = NameUtils.getFullName(doc.getCreator2());
        if (presenter != null) {
            presenter.setSignFile(doc);
        }
    }

    /**
     * Builds "record/note" plus the current milliseconds plus ".mp4" under the app folder,
     * creating the folders and an empty file. A failed creation is only printed, and the path is
     * returned anyway.
     */
    private String createVideoFilePath() {
        String fileName = "record/note" + System.currentTimeMillis() + ".mp4";
        File videoFile = new File(BinderAppDelegate.getInstance().getAppFolder(), fileName);
        if (!videoFile.exists()) {
            videoFile.getParentFile().mkdirs();
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return videoFile.getAbsolutePath();
    }

    /**
     * True only while a recorder exists and reports that it is recording.
     */
    protected boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Prepares the sign UI state, then starts signing the file. On success, with the activity
     * present, it stores the file and shows its sign view.
     */
    public void startMySign(final SignatureFile binderFile) {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            adjustTopMargin();
            setSigningState(true);
            initSignatureResources();
            presenter.startSign(binderFile, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i("PageView", "startMySign: success");
                    if (getActivity() != null) {
                        setSignFile(binderFile);
                        showSign(binderFile);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Like startMySign for a page's signature file, but it also jumps the pager to that page
     * before showing the sign view.
     */
    public void startMySignPage(final Page binderPage) {
        if (KeyboardUtils.checkNetworkConnection(getContext())) {
            adjustTopMargin();
            setSigningState(true);
            initSignatureResources();
            presenter.startSign(binderPage.getSignatureFile(), new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i("PageView", "startMySign: success");
                    if (getActivity() != null) {
                        setSignFile(binderPage.getSignatureFile());
                        viewPager.jumpTo(binderPage);
                        showSign(binderPage.getSignatureFile());
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("PageView", "startMySign: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Loads labels, font size and density into AnnotationColors. It writes the two checkbox images
     * into the app folder from drawables when they are missing and stores their paths before
     * applyResources; later calls reuse the images already on disk.
     */
    private void initSignatureResources() {
        AnnotationColors.getInstance().setSignatureLabel(getContext().getString(R.string.Signature));
        AnnotationColors.getInstance().setInitialsLabel(getContext().getString(R.string.Initials));
        AnnotationColors.getInstance().setDateLabel(getContext().getString(R.string.Date));
        AnnotationColors.getInstance().setTextLabel(getContext().getString(R.string.Text));
        AnnotationColors.getInstance().setFontSize(12.0F);
        AnnotationColors.getInstance().setDensity(getContext().getResources().getDisplayMetrics().density);
        String checkboxEmptyPath = BinderAppDelegate.getInstance().getAppFolder() + "/signature_checkbox_empty.png";
        String checkboxCheckedPath = BinderAppDelegate.getInstance().getAppFolder() + "/signature_checkbox_checked.png";
        File emptyFile = new File(checkboxEmptyPath);
        File checkedFile = new File(checkboxCheckedPath);
        if (!emptyFile.isFile() || !emptyFile.exists()) {
            Bitmap emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_checkbox_empty);
            KeyboardUtils.saveBitmap(emptyBitmap, emptyFile);
        }
        if (!checkedFile.isFile() || !checkedFile.exists()) {
            Bitmap checkedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.signature_checkbox_checked);
            KeyboardUtils.saveBitmap(checkedBitmap, checkedFile);
        }
        AnnotationColors.getInstance().setEmptyCheckboxPath(checkboxEmptyPath);
        AnnotationColors.getInstance().setCheckedCheckboxPath(checkboxCheckedPath);
        AnnotationColors.getInstance().applyResources();
    }

    /**
     * Needs a current signee, who becomes the current signer. After the posted UI switch, a
     * further 50 ms delay calls onNextSign, so the view moves to the next field. Without a signee
     * only an error is logged.
     */
    private void showSign(final SignatureFile doc) {
        signFileOwnerName = NameUtils.getFullName(doc.getCreator2());
        SignRequest signee = doc.getCurrentSignee();
        if (signee != null) {
            AnnotationColors.getInstance().setCurrentSigner(doc.getCurrentSignee().getActor());
            // wait until the pages are rendered
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.w("PageView", "showSign: activity destroyed!");
                    } else {
                        PageFragment primaryFragment = getCurrentFragment();
                        if (primaryFragment == null) {
                            Log.i("PageView", "showSign: cannot get primary fragment!");
                        } else {
                            primaryFragment.startSigning(false);
                        }
                        actionPanel.setSignMode(true);
                        actionPanel.setSignDoneVisible(false);
                        updatePageIndicator();
                        actionPanel.setTitle(doc.getFileName());
                        actionPanel.resetSignButtons();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onNextSign();
                            }
                        }, 50L);
                    }
                }
            });
        } else {
            Log.e("PageView", "showSign: no signee!");
        }
    }

    /**
     * Stores the file, then starts local signing, which stores it a second time.
     */
    public void signFile(SignatureFile binderFile) {
        setSignFile(binderFile);
        startLocalSigning(binderFile);
    }

    /**
     * Sets mode 3 and, in a private version, private sign mode, then prepares the signature
     * resources and the sign header. Private versions only reset the sign buttons; others
     * re-enable navigation and re-apply the action buttons for the file. updateSignButtons then
     * chooses between sign actions and sign info.
     */
    public void openSignFile(SignatureFile binderFile) {
        AnnotationColors.getInstance().setMode(3);
        adjustTopMargin();
        if (binder != null && binder.isPrivateVersion()) {
            AnnotationColors.getInstance().setPrivateSignMode(true);
        }
        initSignatureResources();
        setSignFile(binderFile);
        actionPanel.setSignMode(true);
        actionPanel.setSignDoneVisible(false);
        updatePageIndicator();
        actionPanel.setTitle(binderFile.getFileName());
        if (binder != null && binder.isPrivateVersion()) {
            actionPanel.resetSignButtons();
        } else {
            setActionsEnabled(true);
            updateActionButtons(binderFile);
        }
        updateSignButtons(binderFile);
    }

    /**
     * For a private version, the working folder is set, sign actions appear on this user's turn,
     * and sign info shows for status2 30, 40, 0 or 20. Otherwise, this user as current signee with
     * status 20 gets sign actions, enabled by the canSign privilege. Status 20 with another signee
     * shows info, statuses 30, 40 and 0 show info, and any other status hides it.
     */
    private void updateSignButtons(SignatureFile binderFile) {
        if (binder.isPrivateVersion()) {
            AnnotationColors.getInstance().setWorkingFolder(BinderAppDelegate.getInstance().getAppFolder());
            if (isMyTurnToSign()) {
                actionPanel.showSignActions(true, true);
            } else if (binderFile.getStatus2() == 30 || binderFile.getStatus2() == 40
                    || binderFile.getStatus2() == 0 || binderFile.getStatus2() == 20) {
                actionPanel.showSignInfo(true);
            }
        } else if (binderFile.getCurrentSignee() != null && binderFile.getCurrentSignee().getActor().isMyself()
                && binderFile.getStatus2() == 20) {
            MemberPrivileges memberPrivileges = presenter.getMemberPrivileges();
            actionPanel.showSignActions(true, memberPrivileges != null && memberPrivileges.canSign());
        } else if (binderFile.getStatus2() != 30 && binderFile.getStatus2() != 40 && binderFile.getStatus2() != 0) {
            if (binderFile.getStatus2() == 20) {
                if (binderFile.getCurrentSignee() != null && !binderFile.getCurrentSignee().getActor().isMyself()) {
                    actionPanel.showSignInfo(true);
                } else {
                    actionPanel.showSignInfo(false);
                }
            } else {
                actionPanel.showSignInfo(false);
            }
        } else {
            actionPanel.showSignInfo(true);
        }
    }

    /**
     * AnnotationColors is a process-wide singleton. The mode, signer, folders and signature paths
     * must be reset here, or the next page viewer would start in this one's sign state. Called
     * from closeViewer and onDestroy.
     */
    private void clearSignState() {
        if (AnnotationColors.getInstance().getMode() != 0) {
            AnnotationColors.getInstance().setMode(0);
        }
        // The signer, working folder and signature and initials paths are cleared even when the
        // mode was already 0.
        AnnotationColors.getInstance().setCurrentSigner(null);
        AnnotationColors.getInstance().setWorkingFolder(null);
        AnnotationColors.getInstance().setSignaturePath(null);
        AnnotationColors.getInstance().setInitialsPath(null);
        AnnotationColors.getInstance().setPrivateSignMode(false);
    }

    @Override
    public String getSignaturePath() {
        return presenter.getSignaturePath();
    }

    @Override
    public String getInitialsPath() {
        return presenter.getInitialsPath();
    }

    /**
     * Closes the floating camera and reopens the camera full screen with the same facing.
     */
    @Override
    public void onMaxClick(View view, int facing) {
        stopFloatingCamera();
        startFullScreenCamera(facing);
    }

    /**
     * The reverse of onMaxClick: the full screen camera closes as minimized and the floating one
     * opens.
     */
    @Override
    public void onCameraMinimized(View view, int facing) {
        Log.i("PageView", "onCameraMinimized: facing={}", facing);
        stopFullScreenCamera(true);
        startFloatingCamera(facing);
    }

    /**
     * Posted so it acts on the page fragment that just became primary. Mode 1 starts local
     * signing, mode 2 starts signing with false and mode 4 with true; other modes do nothing.
     */
    private void updateAccordingToSignStatus() {
        Log.i("PageView", "updateAccordingToSignStatus() called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AnnotationColors.getInstance().getMode() == 1) {
                    getCurrentFragment().startLocalSigning();
                } else if (AnnotationColors.getInstance().getMode() == 2) {
                    getCurrentFragment().startSigning(false);
                } else if (AnnotationColors.getInstance().getMode() == 4) {
                    getCurrentFragment().startSigning(true);
                }
            }
        });
    }

    private void updatePageIndicator() {
        // Starts with pager position and adapter count. In mode 0 on a Page, these become
        // the index within the page's own file and that file's page count.
        int current = viewPager.getCurrentItem();
        int total = pageAdapter.getCount();
        // Example: pager position 7 in 12 entries, where that entry is the second page of a 4-page
        // file. Mode 0 turns this into index 1 of 4 and shows 2 and 4; outside mode 0 it shows 8
        // and 12.
        if (AnnotationColors.getInstance().getMode() == 0) {
            EntityBase entityBase = pageAdapter.getPage(current);
            if (entityBase instanceof Page) {
                BinderFile file = ((Page) entityBase).getFile();
                if (file != null && file.getPageCount() > 0) {
                    current = file.getPages().indexOf(entityBase);
                    total = file.getPageCount();
                }
                actionPanel.setPageIndicatorEnabled(true);
            } else {
                actionPanel.setPageIndicatorEnabled(false);
            }
        }
        // The arrows receive the zero-based index and the total.
        actionPanel.setPageIndicator(getString(R.string.page_index_of_page_number, current + 1, total), total != 1);
        actionPanel.updateSignPageArrows(current, total);
    }

    /**
     * Moves the pager down by the action bar height; the sign entry points call this before
     * showing the sign header.
     */
    private void adjustTopMargin() {
        ((FrameLayout.LayoutParams) viewPager.getLayoutParams()).topMargin = (int) getResources()
                .getDimension(R.dimen.action_bar_height);
    }

    /**
     * On API 23 and later without overlay permission, opens the settings page (result 109)
     * instead. Otherwise it binds FloatingWindowService with the camera id and the status bar
     * height. On connect, this fragment becomes the service's listener, the service's camera view
     * feeds the recorder and the panel starts the preview; a disconnect undoes those steps.
     */
    @TargetApi(21)
    private void startFloatingCamera(int cameraId) {
        Log.i("PageView", "startFloatingCamera: cameraId={}", cameraId);
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getActivity())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            super.startActivityForResult(intent, 109);
        } else {
            Context context = getContext();
            if (context != null) {
                Intent intent = new Intent(getContext(), FloatingWindowService.class);
                if (floatingServiceConnection == null) {
                    floatingServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            Log.i("PageView", "onServiceConnected");
                            if (getActivity() == null) {
                                Log.w("PageView", "onServiceConnected: activity is destroyed!");
                            } else {
                                FloatingWindowService.FloatingWindowBinder binder = (FloatingWindowService.FloatingWindowBinder) service;
                                floatingWindowService = binder.getService();
                                floatingWindowService.setListener(PageViewFragment.this);
                                setCameraView(floatingWindowService.getCameraView());
                                actionPanel.startCameraPreview();
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName className) {
                            Log.i("PageView", "onServiceDisconnected");
                            floatingWindowService.setListener(null);
                            floatingWindowService = null;
                            setCameraView(null);
                            actionPanel.stopCameraPreview();
                        }
                    };
                }
                intent.putExtra("cameraId", cameraId);
                intent.putExtra("statusBarHeight", ActivityUtils.getStatusBarHeight(getActivity()));
                context.bindService(intent, floatingServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Closes the window and unbinds only while a connection is held, then stops the service.
     * Clearing the connection makes the next start create a new one.
     */
    private void stopFloatingCamera() {
        if (floatingWindowService == null) {
            Log.w("PageView", "stopFloatingCamera: floating window service is not registered!");
        } else {
            Context context = getContext();
            if (context != null) {
                if (floatingServiceConnection != null) {
                    floatingWindowService.closeWindow();
                    context.unbindService(floatingServiceConnection);
                    floatingServiceConnection = null;
                }
                context.stopService(new Intent(context, FloatingWindowService.class));
            }
        }
    }

    /**
     * Starts the panel's full screen camera, routes its view to the recorder and leaves
     * annotation. Any exception finishes the host activity when in clip mode.
     */
    @TargetApi(21)
    private void startFullScreenCamera(int facing) {
        Log.i("PageView", "startFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.startFullscreenCamera(facing);
                setCameraView(actionPanel.getCameraView());
                if (actionPanel.isAnnotating()) {
                    actionPanel.exitAnnotation();
                }
            } catch (Exception e) {
                if (isClipMode()) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Reports the minimized state to the panel, logging any exception, and detaches the camera
     * view from the recorder.
     */
    private void stopFullScreenCamera(boolean minimized) {
        Log.i("PageView", "stopFullScreenCamera");
        if (actionPanel != null) {
            try {
                actionPanel.setClipMinimized(minimized);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setCameraView(null);
    }

    /**
     * Handles the sign popup buttons. Sign later closes the viewer; decline opens
     * DeclineReasonFragment for result 125 with the signature file and binder; cancel dismisses
     * the popup.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_close_and_sign_later) {
            closeViewer(null);
            setSigningState(false);
        } else if (view.getId() == R.id.btn_close_and_decline_to_sign) {
            SignatureFile signatureFile = presenter.getSignatureFile();
            signFileOwnerName = NameUtils.getFullName(signatureFile.getCreator2());
            // Copies the arguments before adding the sign file and binder value objects.
            Bundle bundle = new Bundle(getArguments());
            bundle.putParcelable("KEY_SIGN_FILE", signatureFile);
            BinderObjectVO binderObjectVO = new BinderObjectVO();
            binderObjectVO.fromEntity(binder);
            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
            ActivityUtils.startStackActivityForResult(getActivity(), this, 125, ActivityNavigator.getActivityClass(8),
                    DeclineReasonFragment.class.getName(), bundle);
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (view.getId() == R.id.btn_cancel && popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * True when the file's current signee equals this user's signee and that request's status is
     * 2.
     */
    private boolean isMyTurnToSign() {
        SignatureFile signatureFile = presenter.getSignatureFile();
        if (signatureFile != null) {
            SignRequest currentSignee = signatureFile.getCurrentSignee();
            SignRequest mySignee = signatureFile.getMySignee();
            if (currentSignee != null && mySignee != null && currentSignee.equals(mySignee)
                    && signatureFile.getCurrentSignee().getStatus() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * From 471859200 bytes (450 MiB), each tick shows a size alert. At 519045120 bytes (495 MiB),
     * recording pauses, sizeLimitReached is set and the clip stops through doRecord(false).
     */
    @Override
    public void onRecordTick(int seconds) {
        if (actionPanel != null && actionPanel.isClipPanelShown()) {
            long size = recorder.getRecordedSize();
            if (size >= 471859200L) {
                // size in MB, rounded up
                int tmp = (int) (size / 524288L);
                // tmp counts 524288-byte halves. Example: 472400000 bytes gives tmp 901, so mb =
                // 450 + 1 = 451; 471859200 bytes gives exactly 900, so mb = 450.
                int mb = tmp / 2 + tmp % 2;
                actionPanel.showClipSizeAlert(BinderAppDelegate.getFormattedString(R.string.Clip_file_size_alert,
                        new Object[]{String.format("%dMB", mb), String.format("%dMB", 500L)}));
                Log.d("PageView", "current size = " + size);
            }
            if (size >= 519045120L) {
                pauseRecording();
                updateActionButtons(getCurrentEntity());
                sizeLimitReached = 1;
                doRecord(false);
            }
        }
    }

    /**
     * Keeps the view for recorders created later and passes it to the current recorder.
     */
    private void setCameraView(CameraView view) {
        cameraView = view;
        if (recorder != null) {
            recorder.setCameraView(cameraView);
        }
    }

    /**
     * Acts only while the input is visible: it clears the text, hides the keyboard, restores the
     * bottom bar and drops a pending new position comment.
     */
    public void hidePositionComments() {
        if (positionCommentsLayout != null && positionCommentsLayout.getVisibility() == View.VISIBLE) {
            actionPanel.setBottomBarVisible(true);
            positionCommentInput.setText("");
            KeyboardUtils.hideKeyboard(getActivity(), positionCommentInput);
            positionCommentsLayout.setVisibility(View.GONE);
            if (getCurrentFragment().getPageContainer() instanceof ImagePageContainer) {
                ((ImagePageContainer) getCurrentFragment().getPageContainer()).cancelNewPositionComment();
            }
        }
    }

    /**
     * Finds the position comment views in rootView and wires their send action, mention filter and
     * a text watcher.
     */
    public void initPositionComments() {
        positionCommentsLayout = rootView.findViewById(R.id.layout_position_comments_layout);
        positionCommentInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.et_input_position);
        positionCommentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sending posts the comment at the point stored in the tag, with coordinates
                // truncated to int (120.7 becomes 120), together with the mentions found in the
                // text. An empty message is not sent. The listener returns false in every case.
                if (actionId == EditorInfo.IME_ACTION_SEND && presenter != null) {
                    Bundle bundle = (Bundle) v.getTag();
                    Page binderPage = new Page();
                    binderPage.setObjectId(binder.getObjectId());
                    binderPage.setItemId(getCurrentEntity().getItemId());
                    String message = ((EditText) v).getText().toString();
                    if (!TextUtils.isEmpty(message)) {
                        presenter.addPositionComment(binderPage, (int) bundle.getFloat("x"), (int) bundle.getFloat("y"),
                                message, null, 0L, BinderMemberUtils.findMentions(message, mentionAdapter.getItems()));
                        hidePositionComments();
                    }
                }
                return false;
            }
        });
        positionCommentInput.setAdapter(mentionAdapter);
        positionCommentInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionFilter(CharSequence text) {
                if (mentionAdapter != null) {
                    mentionAdapter.getFilter().filter(text.toString());
                }
            }
        });
        positionCommentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {}
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Members and bots both go into mentionAdapter for mention suggestions.
     */
    @Override
    public void showMembers(List<Member> members) {
        BinderMemberUtils.setMembers(mentionAdapter, members);
    }

    @Override
    public void showBots(List<Bot> bots) {
        BinderMemberUtils.setBots(mentionAdapter, bots);
    }

    /**
     * Only shows progress.
     */
    @Override
    public void removeDocumentView(BinderFile file) {
        super.showProgress();
    }

    /**
     * Deferred. It refreshes the page fragment with the file, then shows the prompt again under
     * the incorrect-password title.
     */
    @Override
    public void showInvalidPassword(final BinderFile file) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        Log.w("PageView", "showInvalidPassword: activity destroyed!");
                    } else {
                        PageFragment current = getCurrentFragment();
                        if (current != null) {
                            current.updateFile(file);
                        }
                        showPasswordDialog(file, BinderAppDelegate.getBrandedString(R.string.Title_Incorrect_Password),
                                BinderAppDelegate.getBrandedString(R.string.Msg_Try_Again));
                    }
                }
            });
        }
    }

    /**
     * Flattens each file's pages in order, so files of 3 and 2 pages give 5 entries. In clip mode
     * the panel then opens the clip file.
     */
    @Override
    public void showFiles(List<BinderFile> binderFiles) {
        Log.d("PageView", "showFile, count={}", binderFiles.size());
        List<EntityBase> pages = new ArrayList<>();
        for (BinderFile binderFile : binderFiles) {
            pages.addAll(binderFile.getPages());
        }
        viewPager.refreshPages();
        pageAdapter.reload(pages);
        selectPosition(0);
        showPageAt(0);
        if (isClipMode()) {
            actionPanel.openClipFile();
        }
    }

    @Override
    public void chooseTranslation(Bundle args) {
        ActivityUtils.startStackActivityWithTag(getActivity(), ActivityNavigator.getActivityClass(8),
                ChooseTranslationDialogFragment.class.getName(), args, ChooseTranslationDialogFragment.class.getSimpleName());
    }

    /**
     * True when the arguments set "binder-clip".
     */
    private boolean isClipMode() {
        Bundle b = getArguments();
        return b != null && b.getBoolean("binder-clip", false);
    }

    /**
     * Folder argument that onClipSaved passes on to the clip preview.
     */
    private Parcelable getFolderParcel() {
        Bundle b = getArguments();
        return b != null ? b.getParcelable("folder") : null;
    }

    /**
     * Both buttons report to this fragment, and the dialog content comes from onCreateDialogView
     * under the tag enter_password_dlg. The file travels as a value object under "entity".
     */
    private void showPasswordDialog(BinderFile file, String title, String message) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.View, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setViewCallback(this);
        Bundle bundle = new Bundle();
        BinderFileVO vo = new BinderFileVO();
        vo.fromEntity(file);
        bundle.putParcelable("entity", Parcels.wrap(vo));
        builder.setExtras(bundle);
        AlertDialogFragment dlg = builder.create();
        super.showDialog(dlg, "enter_password_dlg");
    }

    /**
     * Re-applies the buttons once privileges are known, and the sign buttons when a signature file
     * is set.
     */
    @Override
    public void onPrivilegesLoaded() {
        updateActionButtons(getCurrentEntity());
        if (presenter != null && presenter.getSignatureFile() != null) {
            updateSignButtons(presenter.getSignatureFile());
        }
    }

    @Override
    public void setBookmarkActivated(boolean activated) {
        if (getActivity() != null && actionPanel != null) {
            actionPanel.setBookmarkActivated(activated);
        }
    }

    @Override
    public void onNewPositionCommentMoved(float x, float y) {
        if (positionCommentInput != null) {
            // The tag Bundle comes from onPointSelected, so this runs only after a long press has
            // opened the input.
            Bundle args = (Bundle) positionCommentInput.getTag();
            args.putFloat("x", x);
            args.putFloat("y", y);
            positionCommentInput.setTag(args);
        }
    }

    /**
     * Reports the new position using a bare page built from the binder id and the current entity's
     * item id.
     */
    @Override
    public void onPositionCommentMoved(PositionComment positionComment, float x, float y) {
        if (presenter != null) {
            Page binderPage = new Page();
            binderPage.setObjectId(binder.getObjectId());
            binderPage.setItemId(getCurrentEntity().getItemId());
            presenter.movePositionComment(binderPage, positionComment, x, y);
        }
    }

    /**
     * The panel gets the back press first; the base class handles it only when the panel does not.
     */
    @Override
    public void onBackPressedInternal() {
        if (!actionPanel.handleBackPressed()) {
            super.onBackPressedInternal();
        }
    }
}
