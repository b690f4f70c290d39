/*
 * Runs the live meeting screen. It builds the header and footer toolbars and hosts child fragments
 * for sharing, the screen-share pause view, video and live chat inside a view flipper. User
 * actions go to the MeetController presenter and to the embedding app's listeners on the session
 * controller. The presenter and meet callbacks send state back through the MeetView methods. Panel
 * choice starts in initPanel and in onSessionStateChanged, and both go through switchPanel, which
 * picks the flipper child and refreshes the video button. Permission requests and activity results
 * come back by request code and are also passed to the MeetFilePicker helper created in onCreate.
 * The lifecycle order matters: onViewCreated builds views and child fragments before
 * onActivityCreated auto-starts sharing and audio, and onDestroy releases the presenter and the
 * helper.
 */
package com.belrazo.binder.ui.meet.common;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belrazo.audio2.AudioRouter;
import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.files.NameFormatter;
import com.belrazo.binder.ui.annotation.model.AnnotationInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.call.KeypadView;
import com.belrazo.binder.ui.call.MeetBgCallButton;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.call.uc.CallManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.PrefUtils;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.deeplink.FileViewerManager;
import com.belrazo.binder.ui.files.ItemListProvider;
import com.belrazo.binder.ui.image.ImageSizeUtils;
import com.belrazo.binder.ui.meet.DefaultMeetView;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetFragmentContainer;
import com.belrazo.binder.ui.meet.LiveSharingFragment;
import com.belrazo.binder.ui.meet.MeetController;
import com.belrazo.binder.ui.meet.MeetFilePicker;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.MeetView;
import com.belrazo.binder.ui.meet.ScreenSharePauseFragment;
import com.belrazo.binder.ui.meet.VideoFragment;
import com.belrazo.binder.ui.meet.chat.LiveChatFragment;
import com.belrazo.binder.ui.meet.dialin.DialInFragment;
import com.belrazo.binder.ui.meet.floating.MeetFloatingManager;
import com.belrazo.binder.ui.meet.participant.MeetControlFragment;
import com.belrazo.binder.ui.meet.participant.meetingroom.ParticipantListFragment;
import com.belrazo.binder.ui.meet.recording.MeetRecordingFragment;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.binder.ui.page.location.AbsLocationPageContainer;
import com.belrazo.binder.ui.page.web.WebPage;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubbleEditFragment;
import com.belrazo.binder.ui.pageview.annotation.bubble.TextBubbleFragment;
import com.belrazo.binder.ui.pageview.annotation.signature.SignatureFragment;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.GalleryIntents;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ShareTextUtils;
import com.belrazo.binder.ui.util.ViewAnimator;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MXRippleView;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.CameraConfig;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetRoster;
import com.belrazo.meetsdk.MeetErrorSource;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.meetsdk.share.FileShareFragment;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

/**
 * Abstract base for the live meet screen. This class never assigns meetPresenter, so every
 * presenter call is guarded and does nothing until a subclass sets it. Subclasses also supply
 * finishMeet.
 */
public abstract class AbsMeetFragment extends BaseFragment2 implements View.OnClickListener,
        KeypadView.KeypadListener, LiveMeetFragmentContainer.MotionEventListener, LiveChatFragment.LiveChatListener, MeetView,
        MeetFilePicker.MeetFilePickerCallback, VideoFragment.VideoListener, MeetControlFragment.FlingCallback {

    /**
     * Log tag used by every log call in this class, taken from the simple class name so subclasses
     * still log under this name.
     */
    private static final String TAG = AbsMeetFragment.class.getSimpleName();
    /**
     * Messages reach this handler on the main thread, so call-state and timer updates from any
     * thread are applied to views safely. Message 1002 carries a CallState, 1004 refreshes the
     * timer, and 2 is the delayed exit queued by finish2(). Every message is dropped once the
     * fragment is detached, so a late message cannot touch a dead activity.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }

            switch (msg.what) {

                case 1002:
                    onConnectionStateChanged((CallState) msg.obj);
                    break;
                case 1004:
                    updateTimer();
                    break;
                case 2:
                    closeMeetScreen();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    /**
     * Index of the flipper child on screen when state was last saved. onSaveInstanceState sets it
     * just before Icepick writes the bundle, so it always holds that most recent value.
     */
    int savedPanel;
    //for image picker dialog
    protected MeetFilePicker meetHelper;
    protected User currentUser;
    //--------for toolbar
    protected ImageButton videoButton;
    protected ImageButton sharingButton;
    protected ImageButton voiceButton;
    protected ImageButton speakerButton;
    protected ViewGroup controlContainer;
    protected MeetBgCallButton keypadButton;
    protected TextView statusView;
    protected TextView durationView;
    protected TextView meetTimeView;
    protected boolean meetActive;
    /**
     * Wall-clock milliseconds when the call first reached CONNECTED. Zero means not yet connected,
     * which is how onConnectionStateChanged knows to stamp the start time only once.
     */
    protected long connectedTime;
    /**
     * The presenter is released and set to null in onDestroy. From then on the guarded calls in
     * this class do nothing.
     */
    protected MeetController meetPresenter;
    /**
     * Looked up in onCreate from ActionListenerManager by the current session key and may be null.
     * When present, its listeners take over the exit, add-file, invite and floating-view actions
     * in place of the built-in behaviour.
     */
    protected MeetSessionControllerImpl sessionController;
    private View headerBar;
    private View footerBar;
    private ViewFlipper panelFlipper;
    private DefaultMeetView sharingFragment;
    private ScreenSharePauseFragment sharingPauseFragment;
    private VideoFragment videoFragment;
    private ImageButton moreButton;
    private View liveChatHolder;
    private LiveChatFragment liveChatFragment;
    private View recIndicator;
    private View lockIndicator;
    private Button bringToFrontButton;
    private Button editButton;
    private View bringToFrontSplit;
    private View editSplit;
    /**
     * The toolbar state last requested through showToolbar. Single taps and onToggleToolbar flip
     * this flag, while flings read the header's actual visibility instead.
     */
    private boolean toolbarVisible;
    private AlertDialog moreDialog;
    private AlertDialog audioOptionDialog;
    private View meetTitleView;
    /**
     * Whether the chat overlay is open. toggleLiveChat flips it, closeLiveChat clears it, and
     * setUnreadChatCount throws if a positive count arrives while it is true.
     */
    private boolean chatShown;
    private com.coderhour.tooltip.Tooltip selectContextTip;
    /**
     * Set by pickSignature when no saved signature path exists yet. The handler for result 202
     * then reads the newly stored path and loads it, and clears the flag only once a path is
     * found.
     */
    private boolean signaturePending;
    /**
     * True while the annotation listener reports drawing or a tool choice. Single taps on the
     * sharing panel are ignored meanwhile, so the toolbars do not toggle in the middle of an
     * annotation.
     */
    private boolean annotationInProgress;
    /**
     * Inflated once on the first showSelectContextMenu and reused, together with the button fields
     * below it, by every later call.
     */
    private View selectContextView;
    private PopupWindow audioIndicatorPopup;
    private ImageView audioIndicatorView;
    /**
     * Short meet URL stored by setMeetLink. The copy and SMS actions do nothing while it is null
     * or empty.
     */
    String meetLink;
    private View titleLayout;
    private View chatButtonContainer;
    /**
     * Stops a second image picker from opening. It is set just before request 201 is launched and
     * cleared when that result returns, whatever the result code.
     */
    private boolean pickingImage;
    /**
     * Call layout inflated by showCallView and added to controlContainer. showMeetControlPanel
     * removes it again when it still has a parent.
     */
    private ViewGroup callContainer;
    private ViewFlipper callFlipper;
    private TextView callIdView;
    private KeypadView keypadView;
    private ProgressBar voiceProgress;
    /**
     * Set by finish2 once leaving has begun.
     */
    private boolean finishing;
    /**
     * Looping ringback player, created lazily by startRingback. stopRingback releases it rather
     * than pausing it, so the next start builds a fresh player.
     */
    private MediaPlayer ringbackPlayer;
    private MXAvatarImageView avatarView;
    private TextView calleeNameView;
    private MXRippleView rippleView;
    private ImageButton endMeetButton;
    private ImageButton liveChatButton;
    private RelativeLayout speakerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything here is skipped when the app delegate is not initialized. meetHelper and
        // sessionController then stay null, and the null-guarded paths later on skip their work.
        if (BinderAppDelegate.isInitialized()) {
            // Icepick restores its fields first, before the helper and controller are built from
            // the current session.
            icepick.Icepick.restoreInstanceState(this, savedInstanceState);
            meetHelper = new MeetFilePicker(this, this);
            sessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is a field of the base class. onViewCreated looks up every toolbar, flipper and
        // container view from this layout.
        rootView = inflater.inflate(R.layout.fragment_live_meet, container, false);
        return rootView;
    }

    @Override
    public void hideLoading() {
        // Uses the same ProgressHud.showCancelable call as showLoadingIndicator, with false here
        // where that method passes true.
        ProgressHud.showCancelable(getActivity(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flipper is read before Icepick saves, so the bundle carries the panel on screen.
        // panelFlipper is assigned in onViewCreated, so this expects the view to have been
        // created.
        savedPanel = panelFlipper.getDisplayedChild();

        icepick.Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onWhiteboardPicked() {
        if (meetPresenter == null) {
            return;
        }

        // The whiteboard name is the localized Whiteboard label, an underscore, then the current
        // date-time formatted for this activity.
        String whiteBoardFileName = BinderAppDelegate.getString(R.string.Whiteboard)
                + "_" + DateTimeUtils
                .formatCurrentDateTime(getActivity());
        meetPresenter.createWhiteboard(whiteBoardFileName);
    }

    @Override
    public void onFilePicked(String filePath) {
        // These picker callbacks from MeetFilePicker all hand their result straight to the
        // presenter. Nothing is shared while no presenter is set.
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.shareFile(filePath);
    }

    @Override
    public void onVideoPicked(ImageSizeUtils.ProcessDataInfo processDataInfo) {
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.shareVideo(processDataInfo);
    }

    @Override
    public void onLocationPicked(ImageSizeUtils.PhotoInfo photoInfo, String captureUri) {
        // A picked location arrives as photo info plus a capture URI, and is shared through the
        // presenter's photo path.
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.sharePhoto(photoInfo, captureUri);
    }

    @Override
    public void onWebPagePicked(String url, String fileName) {
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.shareWebPage(url, fileName);
    }

    @Override
    public void onWebNotePicked(String url, String fileName) {
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.shareWebNote(url, fileName);
    }

    @Override
    public void onPagesImported(String binderId, List<BinderFile> binderFileList) {
        // Imported binder files keep their binder id so the presenter can share them from that
        // binder.
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.shareBinderFiles(binderId, binderFileList);
    }

    @Override
    public void onAgentEntrySelected(Device agent, FileEntry entry) {
        // A file chosen from an agent device is shared together with the device it came from.
        if (meetPresenter == null) {
            return;
        }
        meetPresenter.shareAgentFile(agent, entry);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The header and footer are wired first, so updateIndicators can touch their buttons. At
        // this point the presenter may still be unset, and the indicators simply keep their
        // starting state.
        super.onViewCreated(view, savedInstanceState);
        initHeaderBar(view);
        initFooterBar(view);
        updateIndicators();
        // The toolbars start shown, matching the layout, and this keeps showToolbar's flag in step
        // with what is on screen.
        toolbarVisible = true;

        panelFlipper = (ViewFlipper) view.findViewById(R.id.flipper);
        // control
        final FragmentManager childFragmentManager = super.getChildManager();
        controlContainer = (ViewGroup) view.findViewById(R.id.meet_control_container);
        // screen sharing
        sharingFragment = (DefaultMeetView) FragmentUtils.findFragmentById(childFragmentManager, R.id.sharing_container);
        if (sharingFragment == null) {
            sharingFragment = new DefaultMeetView();
            FragmentUtils.addFragmentNoTag(childFragmentManager, sharingFragment, null, R.id.sharing_container);
        }
        //set the liveshare motion event listener
        sharingFragment.setMotionEventListener(this);

        //set the annotation listener
        sharingFragment.setAnnotationListener(new LiveSharingFragment.AnnotationListener() {
            // Starting an annotation or choosing a tool hides the toolbars and blocks tap
            // toggling. Stopping restores both, so the drawing surface is not covered while in
            // use.
            @Override
            public void onAnnotationStarted() {
                showToolbar(false);
                annotationInProgress = true;
            }

            @Override
            public void onAnnotationToolSelected() {
                showToolbar(false);
                annotationInProgress = true;
            }

            @Override
            public void onAnnotationStopped() {
                showToolbar(true);
                annotationInProgress = false;
            }

            @Override
            public void onSnapButtonClicked() {
                Log.d(TAG, "onSnapClick");
                saveSnapshot();
            }

            @Override
            public Page getCurrentPage() {
                // The current page comes from whatever FileShareFragment is in the pager holder,
                // and is null when nothing is shared there.
                FileShareFragment fileShareFragment = (FileShareFragment) FragmentUtils.findFragmentById(childFragmentManager, R.id.fl_pager_holder);
                return fileShareFragment != null ? fileShareFragment.getCurrentPage() : null;
            }
        });

        // pause screen sharing
        sharingPauseFragment = (ScreenSharePauseFragment) FragmentUtils.findFragmentById(childFragmentManager, R.id.meet_sharing_pause);
        if (sharingPauseFragment == null) {
            sharingPauseFragment = new ScreenSharePauseFragment();
            FragmentUtils.addFragmentNoTag(childFragmentManager, sharingPauseFragment, null, R.id.meet_sharing_pause);
        }
        // video
        videoFragment = (VideoFragment) FragmentUtils.findFragmentById(childFragmentManager, R.id.video_container);
        if (videoFragment == null) {
            videoFragment = new VideoFragment();
            FragmentUtils.addFragmentNoTag(childFragmentManager, videoFragment, null, R.id.video_container);
        }

        // live chat
        liveChatFragment = (LiveChatFragment) FragmentUtils.findFragmentById(childFragmentManager, R.id.livechat_container);
        if (liveChatFragment == null) {
            liveChatFragment = new LiveChatFragment();
            FragmentUtils.addFragmentNoTag(childFragmentManager, liveChatFragment, null, R.id.livechat_container);
        }
        // Chat events come back through this fragment's LiveChatListener methods.
        liveChatFragment.setListener(this);

        liveChatHolder = view.findViewById(R.id.livechat_holder);
        // A tap on the holder area around the chat closes the overlay and hides the keyboard
        // through closeLiveChat.
        liveChatHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLiveChat(v);
            }
        });
        // The panel is chosen only after the video and sharing fragments exist, because initPanel
        // may set attach flags on them.
        initPanel(savedInstanceState);

        // dismiss action sheet if any
        Fragment actionSheetFragment = getFragmentManager().findFragmentByTag("action_sheet");
        // Every action sheet this class shows uses the action_sheet tag. Any such sheet still
        // present when the view is rebuilt is dismissed here.
        if (actionSheetFragment instanceof com.baoyz.actionsheet.ActionSheet) {
            ((com.baoyz.actionsheet.ActionSheet) actionSheetFragment).dismiss();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The wake lock and keyboard registration run on every activity creation, including after
        // a recreate.
        MeetManager.getInstance().initWakeLock();
        KeyboardUtils.registerFragment(this);

        // Request code 116 has no case in onRequestPermissionsResult here. Its result is still
        // passed on to meetHelper there.
        if (KeyboardUtils.shouldRequestPermission(BinderAppDelegate.getContext(), Manifest.permission.READ_PHONE_STATE)) {
            Log.i(TAG, "Request PHONE_STATE permission.");
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 116);
        }

        // start the meet session
        if (savedInstanceState == null && meetPresenter != null) {
            // The auto actions run only on a fresh start with a presenter already set, never after
            // a recreate. A host with no sharing started and no pages shares its location when the
            // session config asks for it. Otherwise each flag may, on its own, start screen
            // sharing, open page sharing (action 3) or create a whiteboard.
            if (MeetManager.getInstance().isHost() && !MeetManager.getInstance().isSharingStarted() && (MeetManager.getInstance().getAllPages() == null || MeetManager.getInstance().getAllPages().isEmpty()) && sessionController != null && sessionController.getMeetSessionConfig().isAutoShareHostLocation()) {
                meetHelper.shareLocation();
            } else {
                if (MeetManager.getInstance().isAutoStartScreenShare()) {
                    Log.i(TAG, "auto start screen sharing.");
                    startScreenShare();
                }

                if (FeatureFlags.isAutoShareFile()) {
                    onShareOptionItemClick(3);
                }

                if (FeatureFlags.isAutoStartWhiteboard()) {
                    onWhiteboardPicked();
                }
            }

            // The provider name picks between two audio start paths. For this provider the voice
            // dialog opens only when audio is not auto-joined, audio is not connected, and neither
            // call manager holds a call session.
            if ("Belrazo Android".equals(BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName())) {
                CallSession cs = CallSessionManager.getInstance().getCallSession();
                if (cs == null) {
                    cs = CallManager.getInstance().getCallSession();
                }

                Log.i(TAG, "onActivityCreated: callsession={}", cs);
                if (!MeetManager.getInstance().shouldAutoJoinAudio() && !meetPresenter.isAudioConnected() && cs == null) {
                    showVoiceOptionDialog(true);
                }
            } else {
                // With any other provider, VoIP joins at once or the voice dialog opens when there
                // is no audio and no call session. Video may start on the front camera by flag,
                // and a host asks for the current lock state.
                CallSession cs = CallSessionManager.getInstance().getCallSession();
                if (!meetPresenter.isAudioConnected() && cs == null) {
                    if (FeatureFlags.isAutoJoinVoip()) {
                        startVoIP();
                    } else {
                        showVoiceOptionDialog(true);
                    }
                }

                if (!MeetManager.getInstance().isVideoJoined() && FeatureFlags.isAutoStartVideo()) {
                    startVideoWithPermission(MXCamerasUtil.getFrontCameraId());
                }

                if (MeetManager.getInstance().isHost()) {
                    MeetManager.getInstance().queryLockStatus();
                }
            }
        }
    }

    private void saveSnapshot() {
        // Without write permission, request 134 is sent and the grant calls saveSnapshot again.
        // Read permission is asked for in the same request.
        if (KeyboardUtils.shouldRequestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(perms, 134);
        } else {
            // Try to save the current screen as image.
            FileShareFragment fileShareFragment = (FileShareFragment) FragmentUtils.findFragmentById(getChildManager(), R.id.fl_pager_holder);
            // The entity shown in the pager holder decides the path. With no pager fragment it
            // stays null and ends in openFileViewer.
            EntityBase entity = null;
            if (fileShareFragment != null) {
                entity = fileShareFragment.getCurrentEntity();
            }
            // Only a Page whose type is 80 takes the monitor-bitmap path. A non-Page entity or any
            // other type goes to the branch below.
            boolean isScreenShare = false;
            if (entity instanceof Page) {
                if (((Page) entity).getPageType() == 80) {
                    isScreenShare = true;
                } else {
                    isScreenShare = false;
                }
            }

            // The monitor bitmap from MeetManager is saved as IMG_ plus the page name and its
            // sequence number, then a success toast is shown.
            if (isScreenShare) {
                GalleryIntents.saveImageToGallery(getActivity(), MeetManager.getInstance().getMonitorBitmap(),
                        String.format("IMG_%s_%s", getPageName((Page) entity), ((Page) entity).getSequence()));
                ActivityUtils.showShortToast(getActivity(), R.string.Saved_successfully);
            } else {
                if (entity instanceof Page) {
                    Page page = (Page) entity;
                    // Pages of type 20 or 90 are captured from the live page container, but only
                    // when a file presenting provider exists. A WebPage container is captured
                    // directly; any other container is cast to the location container and captured
                    // from there.
                    if ((page.getPageType() == 20 || page.getPageType() == 90) && MeetManager.getInstance().getFilePresentingProvider() != null) {
                        Fragment fragment = FragmentUtils.findFragmentById(getChildManager(), R.id.fl_pager_holder);
                        if (fragment != null && fragment instanceof FileShareFragment) {
                            if (((FileShareFragment) fragment).getPageFragment().pageContainer instanceof WebPage) {
                                WebPage webPage = (WebPage) ((FileShareFragment) fragment).getPageFragment().pageContainer;
                                Bitmap bitmap = webPage.captureBitmap();
                                GalleryIntents.saveImageToGallery(getActivity(), bitmap,
                                        String.format("IMG_%s_%s", getPageName(page), page.getSequence()));
                            } else {
                                AbsLocationPageContainer locationPage = (AbsLocationPageContainer) ((FileShareFragment) fragment).getPageFragment().pageContainer;
                                Bitmap bitmap = locationPage.captureBitmap();
                                GalleryIntents.saveImageToGallery(getActivity(), bitmap,
                                        String.format("IMG_%s_%s", getPageName(page), page.getSequence()));
                            }
                            ActivityUtils.showShortToast(getActivity(), R.string.Saved_successfully);
                            // Returning here means a capture saved above does not also open the
                            // file viewer.
                            return;
                        }
                    }
                }
                // Every other case, including a null entity or a capture that could not run, opens
                // the entity in the file viewer instead of saving it.
                openFileViewer(entity);
            }

        }
    }

    private String getPageName(Page page) {
        return page == null ? "" : String.format("%s_%s", page.getItemId(), "FIXME");
    }

    private void openFileViewer(EntityBase entity) {
        // The shared viewer is reset before it is configured, so no list provider or entity from
        // an earlier use remains. The presenter is cast to ItemListProvider for this, so whatever
        // presenter a subclass sets must also implement that interface.
        FileViewerManager.getInstance().reset();
        FileViewerManager.getInstance().setListProvider((ItemListProvider) meetPresenter);
        FileViewerManager.getInstance().setActivity(getActivity());
        FileViewerManager.getInstance().setEntity(entity);
        FileViewerManager.getInstance().show();
    }

    private void initHeaderBar(View view) {
        headerBar = view.findViewById(R.id.action_bar_header);
        // The header background follows the branding colour rather than the layout's colour.
        headerBar.setBackgroundColor(BrandingManager.getInstance().getBrandingColor());

        moreButton = (ImageButton) view.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The More dialog is rebuilt on every tap, so its items reflect the current host,
                // audio, lock and recording state.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);

                final ArrayAdapter<String> adapter = createMoreOptions(v, builder);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adapter item ids are the ACTION_ constants put in by createMoreOptions.
                        // The tapped position is mapped back to that id before dispatch, so the
                        // order of the items does not matter.
                        int actionId = (int) adapter.getItemId(which);
                        onMoreOptionItemClick(actionId);
                    }

                });
                moreDialog = builder.create();
                moreDialog.show();
            }
        });

        ImageButton btnSwitchToFloating = (ImageButton) view.findViewById(R.id.btn_switch_to_floating);
        btnSwitchToFloating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the embedding app supplies a floating-view listener, it is told first and
                // then the floating view is shown for the current panel. Otherwise the activity
                // just finishes.
                if (sessionController != null && sessionController.getSwitchToFloatingViewActionListener() != null) {
                    sessionController.getSwitchToFloatingViewActionListener().onAction(view, null);
                    MeetFloatingManager.getInstance().showFloatingView(panelFlipper.getDisplayedChild(), getActivity());
                } else {
                    getActivity().finish();
                }
            }
        });

        // The floating button is hidden only when a controller exists and its config disables
        // minimizing. With no controller it stays visible.
        if (sessionController != null && !sessionController.getMeetSessionConfig().isMinimizeViewEnabled()) {
            btnSwitchToFloating.setVisibility(View.INVISIBLE);
        }

        titleLayout = view.findViewById(R.id.title_layout);
        ViewStub vsTitle = (ViewStub) view.findViewById(R.id.vsTitle);
        // The title stub is optional. If inflating it throws, meetTitleView stays null and every
        // later title visibility change skips it.
        if (vsTitle != null) {
            vsTitle.setLayoutResource(R.layout.layout_meet_title);
            try {
                meetTitleView = vsTitle.inflate();
            } catch (RuntimeException e) {
                Log.w(TAG, "onHeaderBarCreated: <layout_meet_title> not found!");
            }
        }
        if (meetTitleView != null) {
            meetTitleView.setVisibility(View.GONE);
        }

        // The call id, record and lock views may be missing from the layout, hence the null
        // checks. The indicators start invisible until updateIndicators or the presenter's
        // callbacks show them.
        callIdView = (TextView) view.findViewById(R.id.tv_call_id);
        if (callIdView != null) {
            callIdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCallIdClicked(view);
                }
            });
        }
        recIndicator = view.findViewById(R.id.iv_rec_indication);

        if (recIndicator != null) {
            recIndicator.setVisibility(View.INVISIBLE);
        }

        lockIndicator = view.findViewById(R.id.iv_lock_indication);
        if (lockIndicator != null) {
            lockIndicator.setVisibility(View.INVISIBLE);
        }

        meetTimeView = (TextView) view.findViewById(R.id.meet_info_time);

        liveChatButton = (ImageButton) view.findViewById(R.id.btn_livechat);
        liveChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLiveChat();
            }
        });
        // The chat button container is shown only when isChatEnabled allows chat, and is otherwise
        // removed from layout.
        chatButtonContainer = view.findViewById(R.id.chat_btn_container);
        if (chatButtonContainer != null) {
            chatButtonContainer.setVisibility(isChatEnabled() ? View.VISIBLE : View.GONE);
        }

        // Badge for unread chat messages, updated by setUnreadChatCount.
        badgeView = (TextView) view.findViewById(R.id.tv_badge);
    }

    private boolean isChatEnabled() {
        // Chat is on by default. It is off only when a controller with a config turns it off. For
        // example, a null controller gives true.
        return sessionController != null && sessionController.getMeetSessionConfig() != null ? sessionController.getMeetSessionConfig().isChatEnabled() : true;
    }

    private void initFooterBar(View view) {
        footerBar = view.findViewById(R.id.action_bar_footer);

        voiceButton = (ImageButton) view.findViewById(R.id.btn_voice);
        voiceProgress = (ProgressBar) view.findViewById(R.id.progress_voice);
        voiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                onVoiceButtonClicked(button);
            }
        });

        speakerLayout = (RelativeLayout) view.findViewById(R.id.layout_speaker);
        speakerButton = (ImageButton) view.findViewById(R.id.btn_speaker);
        // The speaker icon is seeded from the current audio route before the button is wired, so
        // the first draw matches the real route.
        if (MeetManager.getInstance().getAudioRouter() != null) {
            onSpeakerChanged(MeetManager.getInstance().getAudioRouter().isSpeakerOn());
        }

        // The speaker button is enabled only while this user's roster entry is in a VoIP session.
        updateSpeakerButton();
        speakerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MeetManager.logToSession("[UserAction]mSpeakerToggleBtn clicked");
                AudioRouter audioRouter = MeetManager.getInstance().getAudioRouter();
                if (audioRouter != null) {
                    // The click flips the forced speaker route. This handler never changes the
                    // icon; onSpeakerChanged does that.
                    boolean oldState = audioRouter.isSpeakerOn();
                    boolean newState = !oldState ? true : false;
                    Log.i(TAG, "onClick: changed to {}", newState);
                    audioRouter.forceSpeakerOn(newState);
                }
            }
        });

        endMeetButton = (ImageButton) view.findViewById(R.id.btn_end_meet);
        endMeetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExitButtonClicked(view);
            }
        });

        videoButton = (ImageButton) view.findViewById(R.id.btn_video);
        // Video starts with the muted icon until updateVideoButton sees this user's video running.
        videoButton.setImageResource(R.drawable.meet_video_muted);
        videoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showVideoOptions(videoButton);
            }
        });

        sharingButton = (ImageButton) view.findViewById(R.id.btn_sharing);
        sharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeetManager.logToSession("[UserAction]onClickSharing");
                // While a file or screen is being shared, the button opens the sharing menu (stop,
                // add file, or a force-stop or warning for non-presenters). Otherwise it offers to
                // start sharing.
                if (isPageSharing() || isScreenSharing()) {
                    showSharingMenu(v);
                } else {
                    showShareOptions(sharingButton);
                }
            }
        });
    }

    private void onExitButtonClicked(View v) {
        MeetManager.logToSession("[UserAction] Exit button is clicked");

        // Order of precedence: first the embedding app's end-or-leave listener. Then, in call
        // mode, the meet ends at once with ringback stopped, unless end-and-save is available,
        // which shows the dialog. Otherwise the confirmation dialog is shown.
        if (sessionController != null && sessionController.getEndOrLeaveMeetActionListener() != null) {
            sessionController.getEndOrLeaveMeetActionListener().onAction(v, null);
        } else if (MeetManager.getInstance().isCallMode()) {
            if (canSaveMeet() && FeatureFlags.isEndAndSaveEnabled()) {
                showEndMeetDialog(v);
            } else {
                stopRingback();
                endMeet();
            }
        } else {
            showEndMeetDialog(v);
        }
    }

    private boolean isPageSharing() {
        return meetPresenter != null && meetPresenter.isFileSharing();
    }

    private boolean isScreenSharing() {
        return meetPresenter != null && meetPresenter.isScreenSharing();
    }

    private void updateIndicators() {
        // Call id visibility follows the feature flag alone.
        if (callIdView != null) {
            if (!FeatureFlags.isCallIdVisible()) {
                callIdView.setVisibility(View.INVISIBLE);
            } else {
                callIdView.setVisibility(View.VISIBLE);
            }
        }

        if (recIndicator != null) {
            // Non-hosts never see the record dot. For a host, a started or resumed recording shows
            // it and fetches the view URL; other states leave the dot as it is.
            if (!isHost()) {
                recIndicator.setVisibility(View.INVISIBLE);
            } else {
                SessionCore.RecordState recStatus = getRecordingStatus();
                if (recStatus == SessionCore.RecordState.RESUMED || recStatus == SessionCore.RecordState.STARTED) {
                    recIndicator.setVisibility(View.VISIBLE);
                    fetchMeetViewUrl();
                }
            }
        }

        if (lockIndicator != null) {
            lockIndicator.setVisibility(!isMeetLocked() ? View.INVISIBLE : View.VISIBLE);
        }

        // Only the muted icons are set here. The active icons come from setAudioButtonStatus and
        // updateVideoButton.
        if (meetPresenter != null && !meetPresenter.isAudioEnabled()) {
            voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
        }

        if (meetPresenter != null && !meetPresenter.isVideoEnabled()) {
            videoButton.setImageResource(R.drawable.meet_video_muted);
        }
    }

    protected SessionCore.RecordState getRecordingStatus() {
        return meetPresenter != null ? meetPresenter.getRecordingStatus() : null;
    }

    @Override
    public void showMeetControlPanel() {
        if (getActivity() != null) {
            // The call view is taken out of the control container before the control fragment is
            // added to that same container.
            if (controlContainer != null && isCallViewAttached()) {
                controlContainer.removeView(callContainer);
            }

            setLiveChatEnabled(true);

            // An existing control fragment is reused. The fling callback is set either way, so a
            // restored fragment also reports to this instance.
            FragmentManager fm = getChildManager();
            MeetControlFragment fragment = (MeetControlFragment) FragmentUtils.findFragmentById(fm, R.id.meet_control_container);
            if (fragment == null) {
                fragment = new MeetControlFragment();
                FragmentUtils.addFragmentNoTag(fm, fragment, null, R.id.meet_control_container);
            }
            fragment.setFlingCallback(this);
            if (meetTitleView != null) {
                meetTitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSingleTap() {
        if (panelFlipper != null) {
            // Taps toggle the toolbars only on the sharing panel, flipper child 2. Other panels
            // ignore them.
            if (panelFlipper.getDisplayedChild() == 2) {
                onSharingUISingleTapped();
            }
        }
    }

    private void onSharingUISingleTapped() {
        if (annotationInProgress) {
            Log.d(TAG, "onSharingUISingleTapped, annotaion is in progress!");
            return;
        }
        // The toolbars flip from the stored flag, e.g. shown becomes hidden. showToolbar then
        // updates the flag.
        showToolbar(toolbarVisible ? false : true);
    }

    private void showToolbar(boolean show) {
        // The flag is stored before any view work, so a toggle during the animation flips from the
        // requested state.
        toolbarVisible = show;
        if (meetTitleView != null) {
            // The meet title is shown only with the toolbars and never in call mode.
            meetTitleView.setVisibility(show && !MeetManager.getInstance().isCallMode() ? View.VISIBLE : View.GONE);
        }
        if (show) {
            // Translating to 0 brings the bars back. Hiding moves each bar by its own height off
            // its edge, the header upward and the footer downward. The pointer offset follows the
            // footer, so the pointer icon stays centred above it.
            ViewAnimator.translate(headerBar, 0, 0);
            ViewAnimator.translate(footerBar, 0, 0);
            //to center align the pointer icon view
            updatePointerOffset(footerBar.getHeight());
            updateSpeakerButton();
        } else {
            int headerTranslate = headerBar.getHeight();
            int footerTranslate = footerBar.getHeight();

            ViewAnimator.translate(headerBar, -headerTranslate, View.GONE);
            ViewAnimator.translate(footerBar, footerTranslate, View.GONE);

            //to center align the pointer icon view
            updatePointerOffset(0);
        }
    }

    private void updatePointerOffset(int toolbarHeight) {
        // The video view's layout mode and the sharing view's video bottom margin both get the
        // toolbar height plus 10. For example, a 120-pixel footer gives 130, and hidden toolbars
        // give 10.
        if (MeetManager.getInstance().getVideoView() != null) {
            MeetManager.getInstance().getVideoView().setLayoutMode(toolbarHeight + 10);
            if (sharingFragment != null) {
                sharingFragment.setVideoBottomMargin(toolbarHeight + 10);
            }
        }
    }

    protected void updateSpeakerButton() {
        // The roster is read from MeetManager directly, not from the presenter, so this works
        // before a subclass sets the presenter.
        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
        if (myRoster != null && myRoster.isInVoipSession()) {
            speakerButton.setEnabled(true);
        } else {
            speakerButton.setEnabled(false);
        }
    }

    protected SessionRoster getMyRoster() {
        return meetPresenter != null ? meetPresenter.getMyRoster() : null;
    }

    protected boolean isMeetLocked() {
        return meetPresenter != null && meetPresenter.isMeetLocked();
    }

    private void onMoreOptionItemClick(int action) {
        switch (action) {
            case ACTION_SHOW_PARTICIPANTLIST:
                showParticipants();
                break;
            case ACTION_MUTE_ALL:
                muteAll();
                break;
            case ACTION_LOCK_MEET:
                lockMeet();
                break;
            case ACTION_UNLOCK_MEET:
                unlockMeet();
                break;
            case ACTION_START_REC:
                clickOnStartRec();
                break;
            case ACTION_STOP_REC:
                clickOnStopRec();
                break;
            case ACTION_RESUME_REC:
                clickOnResumeRec();
                break;
            case ACTION_COPY_MEET_LINK:
                copyMeetLink();
                break;
            case ACTION_SMS_MEET_LINK:
                smsMeetLink();
                break;
            case ACTION_INVITE:
                // Invite first tries the embedding app's invite listener, looked up fresh by the
                // current session key. Without one it opens the invite screen with invite_type 5.
                String meetId = MeetManager.getInstance().getSessionKey();
                MeetSessionControllerImpl meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(meetId, "MeetSessionController");
                if (meetSessionController != null && meetSessionController.getInviteMemberActionListener() != null) {
                    meetSessionController.getInviteMemberActionListener().onAction(null, null);
                } else {
                    Bundle args = new Bundle();
                    args.putInt("invite_type", 5);
                    ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), args);
                }
                break;
            case ACTION_LEAVE_AUDIO:
                // Leave Audio reuses the audio option handler with id 110.
                onAudioOptionItemClick(110);
                break;
            default:
                break;
        }
    }

    private void lockMeet() {
        if (meetPresenter != null) {
            meetPresenter.lockMeet();
        }
    }

    private void unlockMeet() {
        if (meetPresenter != null) {
            meetPresenter.unlockMeet();
        }
    }

    private void doMuteAll() {
        if (meetPresenter != null) {
            meetPresenter.muteAll();
        }
    }

    protected void muteAll() {
        MeetManager.logToSession("[UserAction]clickOnMuteAll");
        doMuteAll();
    }

    private void copyMeetLink() {
        MeetManager.logToSession("[UserAction]clickOnCopyLink");
        // The copied link confirms with a toast, and nothing happens when no link has arrived yet.
        if (!TextUtils.isEmpty(meetLink)) {
            ClipboardHelper.copyToClipboard(BinderAppDelegate.getContext(), meetLink);
            ActivityUtils.showShortToast(BinderAppDelegate.getContext(), R.string.Copied_Successfully);
        }
    }

    private void smsMeetLink() {
        // The link is handed to the share-text helper, which lets the user pick an SMS or other
        // app.
        if (!TextUtils.isEmpty(meetLink)) {
            ShareTextUtils.shareText(this.getContext(), meetLink);
        }
    }

    public void showParticipants() {
        MeetManager.logToSession("[UserAction]clickOnParticipants");
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ParticipantListFragment.class.getName(), null);
    }

    private void onCallIdClicked(View v) {

    }

    private void clickOnStartRec() {
        MeetManager.logToSession("[UserAction]clickOnStartRec");
        startRecording();
    }

    private void clickOnResumeRec() {
        MeetManager.logToSession("[UserAction]clickOnResumeRec");
        // Resuming uses the same presenter call as starting; only the logged action differs.
        startRecording();
    }

    private void clickOnStopRec() {
        MeetManager.logToSession("[UserAction]clickOnStopRec");
        stopRecording();
    }

    private void startRecording() {
        if (meetPresenter != null) {
            meetPresenter.startRecording();
        }
    }

    private void stopRecording() {
        if (meetPresenter != null) {
            meetPresenter.stopRecording();
        }
    }

    public void closeLiveChat(View v) {
        // closeLiveChat is also the holder's click handler, so a tap outside the chat ends here
        // with the keyboard hidden.
        chatShown = false;
        if (liveChatHolder != null) {
            liveChatHolder.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboard(getContext(), liveChatHolder);
        }
    }

    private void initPanel(Bundle saveInstanceState) {
        int panelID;

        // File presenting always wins with panel 2. For a screen share, viewers get 2, and the
        // presenter gets video (3) when joined or control (1) otherwise. Without sharing, joined
        // video gives 3, else 1. For example, a presenter sharing the screen without video lands
        // on 1.
        if (MeetManager.getInstance().isFilePresenting()) {
            panelID = 2;
        } else {
            if (MeetManager.getInstance().isScreenSharing()) {
                if (!MeetManager.getInstance().isPresenter()) {
                    panelID = 2;
                } else {
                    if (MeetManager.getInstance().isVideoJoined()) {
                        panelID = 3;
                    } else {
                        panelID = 1;
                    }
                }
            } else if (MeetManager.getInstance().isVideoJoined()) {
                panelID = 3;
            } else {
                panelID = 1;
            }
        }

        // switchPanel may fall back from 2 to control when sharing has not started. So the checks
        // below read the child actually displayed, not panelID.
        switchPanel(panelID);

        // The attach flags tell the video or sharing fragment to attach the video view once shown.
        // The sharing fragment needs it only when the user is also in video.
        if (panelFlipper.getDisplayedChild() == 3) {
            videoFragment.setNeedAttach(true);
        }

        if (panelFlipper.getDisplayedChild() == 2
                && MeetManager.getInstance().isVideoJoined()) {
            sharingFragment.setNeedAttach(true);
        }
    }

    @Override
    public void switchPanel(int panelID) {
        // 1: meet status, 2: live sharing, 3: video
        switch (panelID) {
            case 1:
                switchToMeetControl();
                break;
            case 3:
                switchToVideoPanel();
                break;
            case 2:
                // Panel 2 is used only once sharing has started. Before that, a request for it
                // shows meet control instead.
                if (MeetManager.getInstance().isSharingStarted()) {
                    switchToSharingPanel();
                } else {
                    switchToMeetControl();
                }
                break;
            default:
                break;
        }

        // Every switch ends with a video button refresh, since panel changes often follow video
        // joins and leaves.
        updateVideoButton();
    }

    private void updateVideoButton() {
        // The enabled state is changed only in the muted branch. While video runs, the button
        // keeps whatever enabled state it had.
        if (MeetManager.getInstance().isVideoJoined() && MeetManager.getInstance().isMyVideoStarted()) {
            videoButton.setImageResource(R.drawable.meet_video_enabled);
        } else {
            videoButton.setImageResource(R.drawable.meet_video_muted);
            videoButton.setEnabled(meetPresenter != null && meetPresenter.isVideoEnabled());
        }
    }

    protected boolean isHost() {
        return meetPresenter != null && meetPresenter.isHost();
    }

    protected void switchToMeetControl() {
        Log.d(TAG, "switchToMeetControl()");

        // The presenter of a screen share sees child 0 while on control; everyone else sees child
        // 1. Both paths show the toolbars.
        boolean showScreenShare = MeetManager.getInstance().isScreenSharing() && MeetManager.getInstance().isPresenter();
        if (showScreenShare) {
            if (panelFlipper != null && panelFlipper.getDisplayedChild() != 0) {
                panelFlipper.setDisplayedChild(0);
            }
        } else {
            if (panelFlipper != null && panelFlipper.getDisplayedChild() != 1) {
                panelFlipper.setDisplayedChild(1);
            }
        }
        showToolbar(true);
    }

    private void switchToVideoPanel() {
        Log.d(TAG, "switchToVideoPanel()");

        // With video turned off by flag nothing changes, so the current panel stays on screen.
        if (FeatureFlags.isVideoEnabled()) {
            if (panelFlipper != null && panelFlipper.getDisplayedChild() != 3) {
                panelFlipper.setDisplayedChild(3);
            }
            // The video panel hides the toolbars, resets the video fragment's layout and puts the
            // video window back into normal mode.
            showToolbar(false);

            //reset layout
            if (videoFragment != null) {
                videoFragment.resetLayout();
            }

            //reset video window mode to normal
            if (MeetManager.getInstance().getVideoView() != null) {
                MeetManager.getInstance().getVideoView().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
            }
        }
    }

    private void switchToSharingPanel() {
        // Only the presenter gets the sharing button marked on. The panel switches and sharing
        // resumes for everyone.
        if (MeetManager.getInstance().isPresenter()) {
            setSharingSelected(true);
        }

        if (panelFlipper != null) {
            int displayedChild = panelFlipper.getDisplayedChild();
            if (displayedChild != 2) {
                panelFlipper.setDisplayedChild(2);
            }
        }
        sharingFragment.resumeSharing();
        sharingFragment.refreshPresentingView();

    }

    @Override
    public void onHostChanged(boolean host) {
    }

    @Override
    public void onMeetLeft() {
        //onLeaveRoom for both success and failure
        quitMeet();
    }

    protected void quitMeet() {
        // meetEnded makes the quit run once, whether it comes from onMeetLeft or onMeetEnded.
        if (meetEnded) {
            Log.w(TAG, "quitMeet: already ended!");
            return;
        }

        if (!meetEnded) {
            if (AppSession.getMeetListener() != null) {
                // The host app's meet listener hears of the end only when a view URL was fetched
                // while recording.
                if (meetViewUrl != null) {
                    AppSession.getMeetListener().onMeetEnded(meetViewUrl);
                }
            }
        }

        meetEnded = true;

        // The start timestamp is cleared and any open More or audio dialog is dismissed before
        // leaving, so no dialog outlives the meet.
        MeetManager.getInstance().setMeetStartedTimestamp(0);
        if (moreDialog != null && moreDialog.isShowing()) {
            moreDialog.dismiss();
        }
        if (audioOptionDialog != null && audioOptionDialog.isShowing()) {
            audioOptionDialog.dismiss();
        }
        // Only inside LiveMeetActivity is the meet state reset and the subclass's finishMeet
        // called. Outside SDK mode the recording screen then opens, told whether recording had
        // started.
        if (getActivity() instanceof LiveMeetActivity) {
            Log.i(TAG, "quitMeet(), finishing...");
            MeetManager.getInstance().resetMeetState();
            finishMeet();
            if (!BinderAppDelegate.isSdkMode()) {
                Bundle args = new Bundle();
                args.putBoolean("key_is_recording", recordingStarted);
                ActivityNavigator.navigateToPrimaryFragment(getActivity(), MeetRecordingFragment.class, args);
            }
        }
        // The recording flag is reset after use, so the next meet starts from false.
        recordingStarted = false;
    }

    public void showVoiceOptionDialog(boolean auto) {
        Log.i(TAG, "showVoiceOptionDialog begin");
        if (getActivity() == null) {
            Log.w(TAG, "showVoiceOptionDialog: activity destroyed!");
            return;
        }

        // There is nothing to offer when both telephony and VoIP are off, so no dialog is built.
        if (!FeatureFlags.isTelephonyEnabled() && !FeatureFlags.isVoipEnabled()) {
            return;
        }

        // An automatic prompt is suppressed when the fragment was opened with a panel_id argument.
        // A manual tap passes false and still shows it.
        if (auto && hasPanelId()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        final ArrayAdapter<String> adapter = createVoiceOptions(voiceButton, builder);
        // The dialog is shown only when at least one option passed the flags. An empty adapter
        // shows nothing.
        if (adapter.getCount() > 0) {
            builder.setTitle(R.string.Title_Select_Audio_Option);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item ids are ACTION_USE_VOIP or ACTION_USE_DIALIN, mapped back from the
                    // tapped position.
                    int actionId = (int) adapter.getItemId(which);
                    onVoiceOptionItemClick(actionId);
                }

            });

            audioOptionDialog = builder.create();
            audioOptionDialog.show();
        }
        Log.i(TAG, "showVoiceOptionDialog end");
    }


    private static final int ACTION_USE_VOIP = 101;
    private static final int ACTION_USE_DIALIN = 102;


    private void onVoiceOptionItemClick(int action) {
        switch (action) {
            case ACTION_USE_VOIP:
                startVoIP();
                break;
            case ACTION_USE_DIALIN:
                showDialInDialog();
                break;
            default:
                break;
        }
    }

    private ArrayAdapter<String> createVoiceOptions(View moreBtn, AlertDialog.Builder builder) {
        SparseIntArray items = new SparseIntArray();

        // Keys are action ids and values are string resources. VoIP needs its flag; dial-in needs
        // the telephony flag and telephony in this meet.
        if (FeatureFlags.isVoipEnabled()) {
            items.put(ACTION_USE_VOIP, R.string.Call_using_Internet_Audio);
        }

        boolean enabledTelephony = FeatureFlags.isTelephonyEnabled() && MeetManager.getInstance().hasTelephony();
        if (enabledTelephony) {
            items.put(ACTION_USE_DIALIN, R.string.Dial_in);
        }

        return KeyboardUtils.createItemAdapter(getActivity(), items, 0);
    }

    protected void closeMeetScreen() {
        // Inside LiveMeetActivity the live-meet task is brought forward first. Then a task-root
        // activity exits through the navigator, and any other activity just finishes.
        if (getActivity() instanceof LiveMeetActivity) {
            ActivityNavigator.navigateToLiveMeetTask();
        }

        if (getActivity().isTaskRoot()) {
            ActivityNavigator.navigateToExit(getActivity());
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onLeaveMeetFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void onMeetEnded() {
        quitMeet();
    }

    @Override
    public void onPresenterChanged(SessionRoster newPresenter) {
        if (sharingButton != null) {
            // The button is enabled when a sharing feature is on and either everyone may share or
            // this user is the new presenter. For example, everyone-can-share off and another user
            // presenting gives disabled.
            boolean hasFeature = FeatureFlags.isFileShareEnabled() || FeatureFlags.isScreenShareEnabled();
            boolean assignedToMe = newPresenter != null && newPresenter.isMyself();
            boolean needEnabled = hasFeature && ((!MeetManager.getInstance().isEveryoneCanShare() && assignedToMe) || MeetManager.getInstance().isEveryoneCanShare());
            sharingButton.setEnabled(needEnabled);
            // Losing the presenter role clears the selected icon. Gaining it marks the icon only
            // if sharing is already running.
            if (!assignedToMe) {
                setSharingSelected(false);
            } else if (isPageSharing() || isScreenSharing()) {
                setSharingSelected(true);
            }
        }

        // Sharing resumes on any presenter change, so the view follows the new presenter's
        // content.
        if (sharingFragment != null) {
            sharingFragment.resumeSharing();
        }

        showPresenterChangedToast(newPresenter);
    }

    private void showPresenterChangedToast(SessionRoster newPresenter) {
        if (newPresenter != null) {
            // The display name is built from first and last name, email and phone, and shown in an
            // info toast.
            String fullName = NameFormatter.buildDisplayName(newPresenter.getFirstName(), newPresenter.getLastName(), newPresenter.getEmail(), newPresenter.getPhoneNumber());
            ActivityUtils.showInfoToast(BinderAppDelegate.getContext(), BinderAppDelegate.getFormattedString(R.string.is_presenter_now, new Object[]{fullName}));
        }
    }

    @Override
    public void onPresenterAssigned(boolean assignedToMe) {
        // onHostChanged is empty here, so this mostly refreshes the record, lock and mute
        // indicators.
        onHostChanged(isHost());
        updateIndicators();
    }

    @Override
    public void onVideoFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void onHostAssigned() {
        onHostChanged(true);
        updateIndicators();
    }

    @Override
    public void onVideoJoined() {
        // Both video callbacks go through the session-state switch first and then refresh the
        // video button.
        onSessionStateChanged(SessionStateChange.kSessionStateChangeVideoJoined);
        updateVideoButton();
    }

    @Override
    public void onVideoLeft() {
        onSessionStateChanged(SessionStateChange.kSessionStateChangeVideoLeft);
        updateVideoButton();
    }

    protected void onSessionStateChanged(SessionStateChange newStateChange) {
        if (newStateChange != null) {
            // A video join refreshes the presenting view on the sharing panel, and otherwise
            // switches to video. A video leave returns to control only from the video panel. A
            // sharing end goes to video when joined, else to control. For example, leaving video
            // while on control changes nothing.
            switch (newStateChange) {
                case kSessionStateChangeVideoJoined:
                    if (panelFlipper.getDisplayedChild() == 2) {
                        sharingFragment.refreshPresentingView();
                    } else {
                        switchPanel(3);
                    }
                    break;

                case kSessionStateChangeVideoLeft:
                    if (panelFlipper.getDisplayedChild() == 2) {
                        sharingFragment.refreshPresentingView();
                    } else {
                        if (panelFlipper.getDisplayedChild() == 3) {
                            switchPanel(1);
                        }
                    }
                    break;

                case KSessionStateChangeSharingJoined:
                    switchPanel(2);
                    break;

                case KSessionStateChangeSharingLeft:
                    if (MeetManager.getInstance().isVideoJoined()) {
                        switchPanel(3);
                    } else {
                        switchPanel(1);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onSpeakerChanged(boolean newState) {
        if (speakerButton != null) {
            // The icon shows the route that was reported. It is not read back from the button.
            speakerButton.setImageResource(newState ? R.drawable.speak_on : R.drawable.speak_off);
        }
    }

    @Override
    public void onToggleToolbar() {
        showToolbar(!toolbarVisible);
    }

    private void toggleToolbarByVisibility() {
        // This reads the header's real visibility rather than toolbarVisible, so a fling flips
        // what is actually on screen.
        boolean barShown = isToolbarShown();
        showToolbar(!barShown);
    }

    private boolean isToolbarShown() {
        return headerBar != null && headerBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showSelectContextMenu(RectF frame, AnnotationInfo style, boolean isMultipleSelect) {
        // The popup view and its four buttons are built once. Later calls only change which
        // buttons show and then display the tooltip.
        if (selectContextView == null) {
            selectContextView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_annotation_select_context_control, null);

            selectContextView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharingFragment != null) {
                        sharingFragment.deleteSelectedShapes();
                    }
                }
            });

            selectContextView.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharingFragment != null) {
                        sharingFragment.finishSelection();
                    }
                }
            });

            // Each divider is hidden together with its button, so no stray divider remains.
            bringToFrontSplit = selectContextView.findViewById(R.id.btnBringToFrontSplit);
            editSplit = selectContextView.findViewById(R.id.btnEditSplit);
            bringToFrontButton = (Button) selectContextView.findViewById(R.id.btnBringToFront);
            editButton = (Button) selectContextView.findViewById(R.id.btnEdit);

            bringToFrontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharingFragment != null) {
                        sharingFragment.bringSelectedToFront();
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharingFragment != null) {
                        sharingFragment.editSelectedShape();
                    }
                }
            });
        }

        // Nothing happens while the tip is already showing, so repeated selection events do not
        // stack popups.
        if (selectContextTip == null || !selectContextTip.isShowing()) {
            Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", frame, style, isMultipleSelect);
            // Signature, text and audio bubble shapes offer both edit and bring-to-front. Other
            // shapes hide edit, and offer bring-to-front only for a single selection.
            if (style == AnnotationInfo.Signature
                    || style == AnnotationInfo.Text
                    || style == AnnotationInfo.AudioBubble) {
                bringToFrontButton.setVisibility(View.VISIBLE);
                bringToFrontSplit.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editSplit.setVisibility(View.VISIBLE);
            } else {
                bringToFrontButton.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
                bringToFrontSplit.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
                editButton.setVisibility(View.GONE);
                editSplit.setVisibility(View.GONE);
            }

            // The tooltip is anchored to the frame given when it is created. hideSelectContextMenu
            // clears it, so the next show builds a new one at the new frame.
            if (selectContextTip == null) {
                selectContextTip = new com.coderhour.tooltip.Tooltip(this.selectContextView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setPosition(4)
                        .setAnchor(toScreenRect(frame))
                        .setBackgroundColor(Color.BLACK);
            }
            selectContextTip.show(getActivity().getWindow().getDecorView());
        }
    }

    protected RectF toScreenRect(RectF frame) {
        // The frame is copied, and only its top and bottom are shifted by the y that the sharing
        // fragment writes into loc; x stays as given. With no sharing fragment the offset stays 0.
        // For example, a top of 50 with y 200 becomes 250.
        RectF newFrame = new RectF(frame);
        // convert to screen coordinate
        int loc[] = new int[2];
        if (sharingFragment != null) {
            sharingFragment.addPointerLocation(loc);
        }
        newFrame.top += loc[1];
        newFrame.bottom += loc[1];
        return newFrame;
    }

    @Override
    public void hideSelectContextMenu() {
        // Dismissing also drops the tooltip, so the next show re-anchors it.
        if (selectContextTip != null && selectContextTip.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            selectContextTip.dismiss();
            selectContextTip = null;
        }
    }

    @Override
    public void onAddBubbleTag(Object tag) {
        // The tag must be a BubbleTagData, or the cast throws. The editor runs for request 203,
        // and its result is added to the sharing view in onActivityResult.
        Bundle bundle = new Bundle();
        bundle.putParcelable("BubbleTagData", (BubbleTagData) tag);

        ActivityUtils.launchFragmentForResultWithTag(getActivity(), AbsMeetFragment.this, 203, ActivityNavigator.getActivityClass(8),
                BubbleEditFragment.class.getName(), bundle, BubbleEditFragment.class.getName());
    }

    @Override
    public void onEditBubbleTag(Object tag) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("BubbleTagData", (BubbleTagData) tag);

        Class bubbleClass;
        // Voice bubbles open the bubble editor and text bubbles the text editor. Both return
        // through request 203, with the class name as the fragment tag.
        if (((BubbleTagData) tag).isVoice) {
            bubbleClass = BubbleEditFragment.class;
        } else {
            bubbleClass = TextBubbleFragment.class;
        }

        ActivityUtils.launchFragmentForResultWithTag(getActivity(), AbsMeetFragment.this, 203, ActivityNavigator.getActivityClass(8),
                bubbleClass.getName(), bundle, bubbleClass.getName());
    }

    @Override
    public void showBubblePlayIndicator(boolean show, RectF frame) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + show + "], rectF = [" + frame + "]");
        // The indicator is a square of the dimension size. The popup and its image are built once
        // and reused for every show and hide.
        int size = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);
        if (audioIndicatorPopup == null) {
            audioIndicatorView = new ImageView(getContext());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            audioIndicatorView.setLayoutParams(layoutParams);
            audioIndicatorView.getLayoutParams().height = size;
            audioIndicatorView.getLayoutParams().width = size;

            audioIndicatorView.setImageResource(R.drawable.audio_play_indicator);
            audioIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            audioIndicatorPopup = new PopupWindow(audioIndicatorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The indicator drawable must be an AnimationDrawable for this cast. Hiding stops the
        // animation before the popup is dismissed.
        AnimationDrawable animationDrawable = (AnimationDrawable) audioIndicatorView.getDrawable();
        if (show) {
            // The popup is centred on the frame's screen centre. For size 40 and a centre at (300,
            // 500), its top-left lands at (280, 480).
            int offset = size / 2;
            RectF newFrame = toScreenRect(frame);
            audioIndicatorPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, (int) newFrame.centerX() - offset, (int) newFrame.centerY() - offset);
            animationDrawable.start();
        } else {
            animationDrawable.stop();
            audioIndicatorPopup.dismiss();
        }
    }

    @Override
    public void onSharingResumed() {
        if (sharingFragment != null) {
            sharingFragment.resumeSharing();
        }
    }

    @Override
    public void onPause() {
        // This runs only when the activity is truly finishing. Proximity is turned off, and while
        // the meet is still running, the floating view takes over on the current panel.
        if (getActivity().isFinishing()) {
            MeetManager.getInstance().setProximityEnabled(false);

            if (!meetEnded) {
                MeetFloatingManager.getInstance().showFloatingView(panelFlipper.getDisplayedChild(), getActivity());
            }
        }
        super.onPause();
        // Paired with onResume, which sets the keep-screen-on flag again.
        getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        // The presenter hears of the resume before the superclass runs. Proximity comes back on
        // and the floating view is hidden, since the full screen is visible again.
        if (meetPresenter != null) {
            meetPresenter.onViewResumed();
        }

        MeetManager.getInstance().setProximityEnabled(true);
        MeetFloatingManager.getInstance().hide();

        // no screen off
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The speaker icon is synced to the real route, since it may have changed while paused.
        AudioRouter audioRouter = MeetManager.getInstance().getAudioRouter();
        if (audioRouter != null) {
            onSpeakerChanged(audioRouter.isSpeakerOn());
        }

        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request 109 only logs whether overlay permission is now granted; no action follows.
            case 109:
                if (KeyboardUtils.isOverlayPermissionRequired()) {
                    if (Settings.canDrawOverlays(getContext())) {
                        Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                    } else {
                        Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                    }
                }
                break;

            case 201:
                // pickingImage is cleared whatever the result, so a cancelled pick does not block
                // the next one.
                pickingImage = false;
                if (resultCode == Activity.RESULT_OK && sharingFragment != null) {
                    // The picked image is loaded into the sharing view as an annotation; a null
                    // path only logs.
                    final String selectedFilePath = KeyboardUtils.getPathFromIntent(getContext(), data);
                    if (selectedFilePath != null) {
                        sharingFragment.loadFile(selectedFilePath);
                    } else {
                        Log.e(TAG, "The image path is null when add image annotation.");
                    }
                }
                break;

            case 202:
                if (resultCode == Activity.RESULT_OK && sharingFragment != null) {
                    // A first-time signature is read from preferences and loaded, and the pending
                    // flag stays set if no path was stored. onSignatureReady runs on every OK
                    // result for 202.
                    if (signaturePending) {
                        final String path = PrefUtils.getString("KEY_SIGNATURE_PATH", null);
                        if (path != null) {
                            sharingFragment.loadFile(path);
                            signaturePending = false;
                        }
                    }

                    sharingFragment.onSignatureReady();
                }
                break;

            case 203:
                if (resultCode == Activity.RESULT_OK && sharingFragment != null) {
                    // The edited bubble comes back as a BubbleTagData extra and is added to the
                    // sharing view.
                    sharingFragment.addBubbleTag((BubbleTagData) data.getParcelableExtra("BubbleTagData"));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

        // Every result, whether handled above or passed to the superclass, is also given to
        // meetHelper, which handles its own request codes.
        if (meetHelper != null) {
            meetHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter detaches from the view, and the sharing fragment drops both listeners,
        // before the superclass tears the views down.
        if (meetPresenter != null) {
            meetPresenter.detachView();
        }

        if (sharingFragment != null) {
            sharingFragment.setAnnotationListener(null);
            sharingFragment.setMotionEventListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // If the activity is finishing while this user presents a screen share,
        // setLocalVideo(true) is called before the presenter is released.
        if (getActivity().isFinishing() && meetPresenter != null && meetPresenter.isSharingPresenter() && meetPresenter.isScreenSharing()) {
            meetPresenter.setLocalVideo(true);
        }

        // Ringback is stopped, then the presenter and helper are released and cleared. Later
        // guarded calls become no-ops.
        stopRingback();
        if (meetPresenter != null) {
            meetPresenter.release();
            meetPresenter = null;
        }

        if (meetHelper != null) {
            meetHelper.release();
            meetHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void updateCallId(String callId) {
        if (callIdView != null) {
            // The call id is shown in phone-number format.
            callIdView.setText(BinderUtils.formatPhoneNumber(callId));
        }
    }

    @Override
    public void setAudioButtonStatus(SessionRoster roster) {
        Log.d(TAG, "setAudioButtonStatus roster=" + roster);
        // The speaker button is refreshed first, because a change in audio state can enable or
        // disable speaker toggling.
        if (voiceButton != null && roster != null) {
            updateSpeakerButton();

            // In VoIP the icon shows muted or unmuted. Any other VoIP status leaves the icon
            // unchanged.
            if (roster.isInVoipSession()) {
                MeetRoster.VoipStatus voipStatus = roster.getAudioStatus();
                if (voipStatus == MeetRoster.VoipStatus.Mute) {
                    voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                    voiceButton.setContentDescription("muted");
                } else if (voipStatus == MeetRoster.VoipStatus.Unmute) {
                    voiceButton.setImageResource(R.drawable.liveshare_audio_on);
                    voiceButton.setContentDescription("unmuted");
                }
            } else if (roster.isInTelephonySession()) {
                // In telephony the icon shows muted or the phone-on state, with a matching content
                // description.
                if (roster.isTelephoneMuted()) {
                    voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                    voiceButton.setContentDescription("muted");
                } else {
                    voiceButton.setImageResource(R.drawable.liveshare_phone_on);
                    voiceButton.setContentDescription("unmuted");
                }
            } else {
                // With no audio session, disabled audio greys out the button. Otherwise it shows
                // the no-audio icon.
                if (meetPresenter != null && !meetPresenter.isAudioEnabled()) {
                    voiceButton.setImageResource(R.drawable.liveshare_audio_muted);
                    voiceButton.setEnabled(false);
                } else {
                    voiceButton.setImageResource(R.drawable.audio_state_none);
                    voiceButton.setContentDescription("audio_off");
                }
            }
        }
    }

    @Override
    public void onMyVideoStarted() {
        updateVideoButton();
    }

    @Override
    public void onMyVideoStopped() {
        updateVideoButton();
    }

    @Override
    public void onScreenShareStarted() {
        handleScreenShareStarted();
    }

    @Override
    public void onScreenShareEnded() {
        handleSharingEnded();
    }

    private void handleSharingEnded() {
        // The state switch runs first, then the pager fragment is removed and the sharing icon
        // cleared. onFileShareEnded reaches this same path.
        onSessionStateChanged(SessionStateChange.KSessionStateChangeSharingLeft);
        Fragment pageFragment = FragmentUtils.findFragmentById(getChildManager(), R.id.fl_pager_holder);
        if (pageFragment != null) {
            FragmentUtils.removeFragmentById(getChildManager(), R.id.fl_pager_holder);
        }
        setSharingSelected(false);
    }

    private void handleScreenShareStarted() {
        onSessionStateChanged(SessionStateChange.KSessionStateChangeSharingJoined);
        // Any page fragment in the holder is replaced by the provider's screen-share fragment.
        // Without a provider only the panel changes.
        if (MeetManager.getInstance().getScreenShareProvider() != null) {
            Fragment pageFragment = FragmentUtils.findFragmentById(getChildManager(), R.id.fl_pager_holder);
            if (pageFragment != null) {
                FragmentUtils.removeFragmentById(getChildManager(), R.id.fl_pager_holder);
            }
            // Sharing resumes after the new fragment is added, so it starts showing the shared
            // screen.
            FragmentUtils
                    .addFragmentNoArgs(getChildManager(), MeetManager.getInstance().getScreenShareProvider().createScreenShareFragment(), R.id.fl_pager_holder);
            onSharingResumed();
        }
    }

    @Override
    public void onFileShareStarted() {
        onSessionStateChanged(SessionStateChange.KSessionStateChangeSharingJoined);
        // This follows the screen-share path, but the fragment comes from the file presenting
        // provider.
        if (MeetManager.getInstance().getFilePresentingProvider() != null) {
            Fragment pageFragment = FragmentUtils.findFragmentById(getChildManager(), R.id.fl_pager_holder);
            if (pageFragment != null) {
                FragmentUtils.removeFragmentById(getChildManager(), R.id.fl_pager_holder);
            }
            FragmentUtils.addFragmentNoArgs(getChildManager(), MeetManager.getInstance().getFilePresentingProvider().createFragment(), R.id.fl_pager_holder);
            onSharingResumed();
        }
    }

    @Override
    public void onFileShareEnded() {
        Log.d(TAG, "onFileShareEnded");
        // A file share ends through the same path as a screen share: back to video or control, the
        // pager emptied and the icon cleared.
        onScreenShareEnded();
    }

    @Override
    public void pickImage() {
        // Nothing happens while the annotation view is in edit mode or a pick is already open.
        // Missing read permission sends request 2, and its grant calls pickImage again.
        if ((sharingFragment == null || !sharingFragment.getAnnotationView().isInEditMode()) && !pickingImage) {
            if (KeyboardUtils
                    .shouldRequestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.i(TAG, "Request <READ_EXTERNAL_STORAGE> permission");
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            } else {

                // The flag is set before the picker starts, so double taps cannot open two
                // pickers.
                pickingImage = true;
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 201);

            }
        }
    }

    @Override
    public void pickSignature() {
        // The signature screen opens either way; the pending flag only marks that no signature was
        // stored yet.
        final String path = PrefUtils.getString("KEY_SIGNATURE_PATH", null);
        if (path == null) {
            signaturePending = true;
        }

        ActivityUtils.launchFragmentForResult(getActivity(), AbsMeetFragment.this, 202, ActivityNavigator.getActivityClass(8),
                SignatureFragment.class.getName(), null);
    }

    @Override
    public void setUndoRedoEnabled(boolean isUndoEnabled, boolean isRedoEnabled) {
        if (sharingFragment != null) {
            // Undo and redo state is passed to the sharing fragment's controls.
            sharingFragment.setUndoEnabled(isUndoEnabled);
            sharingFragment.setRedoEnabled(isRedoEnabled);
        }
    }

    private void showSharingMenu(View v) {
        // The presenter gets stop options. A host may force-stop another user's sharing; other
        // users only get a warning.
        if (MeetManager.getInstance().isPresenter()) {
            showStopSharingOptions();
        } else {
            if (MeetManager.getInstance().isHost()) {
                showForceStopSharingDialog();
            } else {
                showOthersSharingWarning();
            }
        }
    }

    private void showOthersSharingWarning() {
        AlertDialogFragment alertDialogFragment = null;
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());

        // The OK button goes to this fragment's dialog listener, whose tag check ignores this
        // dialog.
        builder.setMessage(R.string.Warning_Failed_Since_Others_Is_Sharing);
        builder.setPositiveButton(R.string.OK, this);

        alertDialogFragment = builder.create();

        showDialog(alertDialogFragment, "start_sharing_warning_dlg");
    }

    private void showStopSharingOptions() {
        // File sharing is checked first, so when both flags are true the file options win.
        if (isPageSharing()) {
            showFileSharingOptions();
        } else if (isScreenSharing()) {
            showScreenSharingOptions();
        }
    }

    private void showFileSharingOptions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();

        // Both items need the file-share flag, so the list is either empty or holds Add File (105)
        // and Stop Sharing (104).
        if (FeatureFlags.isFileShareEnabled()) {
            actions.add(new ActionItem(105, R.string.Add_File));
        }

        if (FeatureFlags.isFileShareEnabled()) {
            actions.add(new ActionItem(104, R.string.Stop_Sharing));
        }

        if (actions.size() > 0) {

            // Phones with the action sheet flag get an action sheet, and tablets or phones without
            // the flag get a popup menu anchored to the sharing button.
            if (!KeyboardUtils.isTablet(BinderAppDelegate.getContext()) &&
                    com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                final com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getContext(), getFragmentManager());
                builder.setCancelButtonTitle(BinderAppDelegate.getString(R.string.Cancel));
                builder.setCancelableOnTouchOutside(true);
                builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
                        onFileSharingOptionClick(sharingButton, index);
                    }
                });

                builder.setOtherButtonTitles(actions);
                builder.setTag("action_sheet");
                builder.show();
            } else {
                // Menu item ids are the ActionItem ids, so onFileSharingOptionClick receives 104
                // or 105.
                PopupMenu popup = new PopupMenu(getContext(), sharingButton);
                for (int i = 0; i < actions.size(); i++) {
                    ActionItem item = actions.get(i);
                    popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onFileSharingOptionClick(sharingButton, item.getItemId());
                        return false;
                    }
                });

                popup.show();
            }
        }
    }

    private void showScreenSharingOptions() {
        final ArrayList<ActionItem> actions = new ArrayList<>();

        // The screen-share menu always has the single Stop Sharing item, 106.
        actions.add(new ActionItem(106, R.string.Stop_Sharing));

        if (!KeyboardUtils.isTablet(BinderAppDelegate.getContext()) &&
                com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            final com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getContext(), getFragmentManager());
            builder.setCancelButtonTitle(BinderAppDelegate.getString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
                    onScreenSharingOptionClick(sharingButton, index);
                }
            });

            builder.setOtherButtonTitles(actions);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), sharingButton);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item = actions.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onScreenSharingOptionClick(sharingButton, item.getItemId());
                    return false;
                }
            });

            popup.show();
        }

    }

    /**
     * Continue leads to onDialogPositiveClick with the force_stop_sharing_dlg tag; Cancel does
     * nothing further.
     */
    private void showForceStopSharingDialog() {
        AlertDialogFragment alertDialogFragment = null;
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());

        builder.setMessage(R.string.Warning_Stop_Others_Sharing);
        builder.setPositiveButton(R.string.Continue, this);
        builder.setNegativeButton(R.string.Cancel, this);

        alertDialogFragment = builder.create();

        showDialog(alertDialogFragment, "force_stop_sharing_dlg");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialogFragment) {
        final String tag = dialogFragment.getTag();

        // The force-stop dialog stops a screen share first, then any file share in its callback,
        // and opens the share options only after each stop succeeds. Failures end the chain
        // silently.
        if ("force_stop_sharing_dlg".equals(tag)) {
            if (isScreenSharing()) {
                stopOthersScreenShare(new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (isPageSharing()) {
                            // Force stop others file sharing
                            stopOthersFileShare(new ActionCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {
                                    showShareOptions(sharingButton);
                                }

                                @Override
                                public void onFailed(MeetError meetError) { }
                            });
                        } else {
                            showShareOptions(sharingButton);
                        }
                    }

                    @Override
                    public void onFailed(MeetError meetError) { }
                });
            } else if (isPageSharing()) {
                // Force stop others file sharing
                stopOthersFileShare(new ActionCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        showShareOptions(sharingButton);
                    }

                    @Override
                    public void onFailed(MeetError meetError) { }
                });
            } else {
                showShareOptions(sharingButton);
            }
        } else if ("start_sharing_confirm_dlg".equals(tag)) {
            // The start_sharing_confirm_dlg tag starts a screen share.
            startScreenShare();
        }
    }

    private void stopOthersScreenShare(ActionCallback<Void> callback) {
        if (meetPresenter != null) {
            meetPresenter.stopOthersScreenShare(callback);
        }
    }

    private void stopOthersFileShare(ActionCallback<Void> callback) {
        if (meetPresenter != null) {
            meetPresenter.stopOthersFileShare(callback);
        }
    }

    protected void startScreenShare() {
        if (meetPresenter != null) {
            meetPresenter.startScreenShare();
        }
    }

    private void onScreenSharingOptionClick(View v, int actionUid) {
        switch (actionUid) {
            // Action 106 stops a screen share; the flag passed to the presenter is true.
            case 106:
                stopSharing(true);
                break;

            default:
                break;
        }
    }

    private void onFileSharingOptionClick(View v, int actionUid) {
        switch (actionUid) {
            case 104:
                stopSharing(false);
                break;

            case 105:
                // Add File first uses the embedding app's add-files listener. Next, a 2FA listener
                // must complete before the selector opens, and errors only log. Otherwise the
                // selector opens at once.
                if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {
                    sessionController.getAddSharingFilesActionListener().onAction(sharingButton, null);
                } else if (sessionController != null && sessionController.get2FAActionListener() != null) {
                    sessionController.get2FAActionListener().onAction(sharingButton, new ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean aBoolean) {
                            Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", aBoolean);
                            showFileSelector();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG, "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                        }
                    });
                } else {
                    // No listener is set, so the file selector opens directly.
                    Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                    showFileSelector();
                }
                break;

            default:
                break;
        }
    }

    private void stopSharing(boolean screenShare) {
        Log.d(TAG, "stopSharing()");
        if (meetPresenter != null) {
            meetPresenter.stopSharing(screenShare);
        }
    }

    protected void showFileSelector() {
        if (meetHelper != null) {
            meetHelper.showFileSelector(getChildManager());
        }
    }

    private void toggleLiveChat() {
        MeetManager.logToSession("[UserAction]clickOnChat");
        // The flag flips first. Opening tells the presenter the chat was shown; closing hides the
        // keyboard.
        chatShown = !chatShown;
        if (chatShown) {
            onLiveChatShown();
            liveChatHolder.setVisibility(View.VISIBLE);
        } else {
            liveChatHolder.setVisibility(View.GONE);
            KeyboardUtils.hideKeyboard(getContext(), liveChatHolder);
        }
    }

    private void onLiveChatShown() {
        if (meetPresenter != null) {
            meetPresenter.onChatShown();
        }
    }

    @Override
    public void setUnreadChatCount(int count) throws MeetView.MeetException {
        // A positive count while the chat is open is rejected with MeetException. Zero is accepted
        // and hides the badge.
        if (chatShown && count > 0) {
            throw new MeetView.MeetException("The chat window is already shown!");
        }

        if (badgeView != null) {
            badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            // Counts above 99 show an ellipsis, e.g. 150 shows "..." and 7 shows "7". The text is
            // set even when the badge is hidden.
            if (count > 99) {
                badgeView.setText("...");
            } else {
                badgeView.setText(String.valueOf(count));
            }
        }
    }

    @Override
    public void setMeetLink(String shortMeetUrl) {
        // Stored for the copy and SMS actions.
        this.meetLink = shortMeetUrl;
    }

    @Override
    public void setRecordingStatus(MeetErrorSource.RecordingStatus status) {
        Log.d(TAG, "setRecordingStatus(), status={}", status);
        if (recIndicator != null) {
            // Started shows the dot, remembers recording for the post-meet screen, and fetches the
            // view URL. Paused and None hide the dot, and other statuses change nothing. Without
            // the indicator view nothing is recorded.
            if (status == MeetErrorSource.RecordingStatus.Started) {
                recIndicator.setVisibility(View.VISIBLE);
                recordingStarted = true;
                fetchMeetViewUrl();
            } else if (status == MeetErrorSource.RecordingStatus.Paused || status == MeetErrorSource.RecordingStatus.None) {
                recIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setSharingEnabled(boolean enabled) {
        // The presenter enables or disables sharing directly.
        if (sharingButton != null) {
            sharingButton.setEnabled(enabled);
        }
    }

    @Override
    public void setSharingSelected(boolean localOn) {
        boolean oldLocalOn = sharingButton.isSelected();
        if (sharingButton != null) {
            sharingButton.setImageResource(localOn ? R.drawable.liveshare_screenshare_on : R.drawable.liveshare_screenshare);
        }

        // A toast is shown when the button was selected, is being cleared, and this user is not
        // the presenter.
        if (oldLocalOn && !localOn && !MeetManager.getInstance().isPresenter()) {
            ActivityUtils.showShortToast(BinderAppDelegate.getContext(), BinderAppDelegate.getString(R.string.Msg_host_stop_your_sharing));
        }
    }

    @Override
    public void onChatUpdated() {
    }

    @Override
    public void onAddFile(int optionId, View view, Bundle args) {
        if (meetHelper != null) {
            // Add-file requests from the sharing view go to the picker helper's file listener.
            meetHelper.getFileListener().onAddFile(optionId, view, args);
        }
    }

    @Override
    public void onSharingFailed(int errorCode, String errorMsg) {
    }

    @Override
    public void switchToFloatingView() {
        // Same as the header's floating button, but the listener receives no view.
        if (sessionController != null && sessionController.getSwitchToFloatingViewActionListener() != null) {
            sessionController.getSwitchToFloatingViewActionListener().onAction(null, null);
            MeetFloatingManager.getInstance().showFloatingView(panelFlipper.getDisplayedChild(), getActivity());
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Each granted code retries its action: 2 picks an image, 104 joins VoIP, 110 starts video
        // with the remembered camera, and 134 saves the snapshot. Denials are ignored. Every code
        // is also passed to meetHelper.
        switch (requestCode) {

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
                break;

            case 104:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVoIP();
                }
                break;

            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startVideoWithPermission(pendingCameraId);
                }
                break;

            case 134:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveSnapshot();
                }
                break;

            default:
                break;
        }

        if (meetHelper != null) {
            meetHelper.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    private void startVideoWithPermission(int cameraID) {
        if (KeyboardUtils
                .shouldRequestPermission(getActivity(), Manifest.permission.CAMERA)) {
            // The camera id is kept so the grant for request 110 restarts video on the same
            // camera.
            pendingCameraId = cameraID;
            Log.i(TAG, "Request CAMERA permission.");
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 110);

        } else {
            startVideo(cameraID);
        }
    }

    /**
     * Camera id waiting on request 110; it stays 0 until a camera request is made.
     */
    private int pendingCameraId = 0;

    private void startVideo(int cameraID) {
        if (meetPresenter != null) {
            meetPresenter.startVideo(cameraID);
        }
    }

    protected void startVoIP() {
        // This returns when detached, because permission requests and the join need the activity.
        if (getActivity() == null) {
            Log.w(TAG, "startVoIP(), the current fragment is detached!");
            return;
        }
        // Check permission
        if (KeyboardUtils.shouldRequestPermission(BinderAppDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            // Request 104's grant calls startVoIP again, which then joins.
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 104);
        } else {
            // The join is muted or not according to the join-muted flag.
            boolean isMuted = FeatureFlags.isJoinAudioMuted();
            joinVoip(isMuted);
        }
    }

    private void joinVoip(boolean isMuted) {
        if (meetPresenter != null) {
            meetPresenter.joinVoip(isMuted);
        }
    }

    @Override
    public void onUseVoipClicked() {
        startVoIP();
    }

    @Override
    public void onDialInClicked() {
        showDialInDialog();
    }

    @Override
    public void onFlinged() {
        toggleToolbarByVisibility();
    }

    protected boolean hasPanelId() {
        // True only when arguments exist and contain panel_id; the value itself is not read.
        Bundle args = getArguments();
        return args != null ? args.containsKey("panel_id") : false;
    }

    private void showEndMeetDialog(View v) {
        // End-and-save needs both the presenter's save permission and the flag.
        boolean hasEndSave = canSaveMeet() && FeatureFlags.isEndAndSaveEnabled();
        // Tablets use MXAlertDialog: a plain confirm when there is one choice, or a choice list
        // when a host can also save. Non-hosts see leave wording with a Leave button.
        if (KeyboardUtils.isTablet(BinderAppDelegate.getContext())) {
            int firstBtn = R.string.End;
            int secondBtn = -1;
            int msgID = R.string.Do_you_want_to_end_your_Meet;
            getString(R.string.Do_you_want_to_end_your_Meet);

            if (!isHost()) {
                firstBtn = R.string.Leave;
                msgID = R.string.Do_you_want_to_leave_meet_room;
                getString(R.string.Do_you_want_to_leave_meet_room);
            } else if (hasEndSave) {
                secondBtn = R.string.End_and_Save;
            }

            if (secondBtn == -1) {
                MXAlertDialog.showConfirm(BinderAppDelegate.getContext(), null, getString(msgID), firstBtn, new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        endMeet();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                final ArrayList<Integer> msgList = new ArrayList<Integer>();
                msgList.add(firstBtn);
                msgList.add(secondBtn);

                MXAlertDialog.showChoiceList(BinderAppDelegate.getContext(), getString(R.string.Ending_Meet), msgList, new MXAlertDialog.ChoiceListener() {
                    @Override
                    public void onItemSelected(int msgResId) {
                        // Choices are compared by string id: the first ends the meet and the
                        // second opens the save picker.
                        if (msgResId == msgList.get(0)) {
                            endMeet();
                        } else if (msgResId == msgList.get(1)) {
                            showSaveToBinder();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        } else {
            if (getActivity() == null) {
                return;
            }
            // Phones use an AlertDialog. Positive saves only when a host can save with the flag
            // on, otherwise it ends. Neutral, shown as End next to End and Save, ends. Negative
            // just dismisses.
            DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (canSaveMeet() && isHost() && FeatureFlags.isEndAndSaveEnabled()) {
                            showSaveToBinder();
                        } else {
                            endMeet();
                        }
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        endMeet();
                    }
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
            // Hosts get end wording, with End and Save as the positive button when saving is
            // possible. Other users get leave wording.
            if (isHost()) {
                builder.setMessage(R.string.Do_you_want_to_end_your_Meet);

                if (hasEndSave) {
                    builder.setPositiveButton(R.string.End_and_Save, dlgListener);
                    builder.setNeutralButton(R.string.End, dlgListener);
                } else {
                    builder.setPositiveButton(R.string.End, dlgListener);
                }
            } else {
                builder.setMessage(R.string.Do_you_want_to_leave_meet_room);
                builder.setPositiveButton(R.string.Leave, dlgListener);
            }

            builder.setNegativeButton(R.string.Cancel, dlgListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });

            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    private boolean canSaveMeet() {
        // No presenter means no saving, so every end dialog falls back to plain End or Leave.
        return meetPresenter != null && meetPresenter.canSaveMeet();
    }

    private void showSaveToBinder() {
        // The picker opens only while the activity is not finishing.
        if (!getActivity().isFinishing()) {

            Bundle args = new Bundle();
            // Action 139 with action_save opens the binder picker for saving, listing folders only
            // and hiding the current binder. The create-binder option follows its config flag.
            args.putInt("action_id", 139);
            args.putString("action_type", "action_save");
            args.putBoolean("only_show_folders", true);
            args.putBoolean("show_current_binder", false);
            args.putBoolean("show_create_binder", com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));

            ActivityUtils.launchFragmentWithTag(getActivity(),
                    ActivityNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        }
    }

    @Override
    public void onSaveSucceeded() {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Saved_successfully);
    }

    @Override
    public void onSaveFailed(int errorCode, String errorMsg) {
        ActivityUtils.showToast(BinderAppDelegate.getContext(), R.string.Failed);
    }

    @Override
    public void onConferenceEnabled(boolean enabled) {
        // The conference-enabled state is passed on to MeetManager's legacy flag.
        MeetManager.getInstance().setLegacyEnabled(enabled);
    }

    @Override
    public void onTelephonyEnabled(boolean confEnabled) {
        if (confEnabled && !FeatureFlags.isVoipEnabled() && FeatureFlags.isTelephonyEnabled()) {
        }
    }

    @Override
    public void onPreviewNotAvailable() {
        // A toast tells the user that no preview is available.
        ActivityUtils.showToast(getContext(), R.string.Preview_not_available);
    }

    @Override
    public void onShareFileFailed(int errorCode, String errorMsg) {
        // Only error 2050 shows the unsupported-file alert; other codes are silent.
        if (errorCode == 2050) {
            MXAlertDialog.showMessageAlert(getContext(), getString(R.string.file_not_support), null);
        }
    }

    @Override
    public void onMeetError(MeetError error) {
        // Null errors are ignored. Others go through showMeetError.
        if (error != null) {
            showMeetError(error);
        }
    }

    @Override
    public void showVoiceProgress() {
        // Voice progress sits over the voice button while audio is joining.
        if (voiceProgress != null) {
            voiceProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideVoiceProgress() {
        if (voiceProgress != null) {
            voiceProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMeetError(MeetError error) {
        // Codes 3, 1030, 1033 and 1034 show a message alert. 1031 offers Retry, which joins VoIP
        // unmuted. Unknown codes are silent.
        switch (error.getErrorCode()) {
            case 3:
                MXAlertDialog
                        .showMessageAlert(getActivity(), getString(R.string.Proxy_Error_Please_contact_your_admin), null);
                break;
            case 1030:
                MXAlertDialog.showMessageAlert(getActivity(), getString(R.string.Action_failed_as_another_operation_is_in_progress), null);
                break;
            case 1031:
                MXAlertDialog.showConfirm(getActivity(), "",
                        getString(R.string.Unlabel_to_join_the_audio_Please_check_your_network), R.string.Retry,
                        new MXAlertDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                joinVoip(false);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                break;
            case 1033:
            case 1034:
                MXAlertDialog
                        .showMessageAlert(getActivity(), getString(R.string.Unlabel_to_join_the_audio_Please_rejoin_the_audio), null);
                break;

            default:
                break;
        }
    }

    @Override
    public void showMessage(int resId) {
        // Short toast for any resource message the presenter sends.
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setLockIndicatorVisible(boolean show) {
        // Invisible rather than gone, so the header layout keeps its space.
        if (show) {
            if (lockIndicator != null) {
                lockIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if (lockIndicator != null) {
                lockIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set when a recording starts, passed to the recording screen in quitMeet, then reset there.
     */
    private boolean recordingStarted = false;
    /**
     * Once true, quitMeet returns early and onPause no longer shows the floating view.
     */
    private boolean meetEnded = false;

    private void fetchMeetViewUrl() {
        // A fetch starts only while no URL is stored, and the success callback stores it, so later
        // calls skip. Errors are ignored, so a later call tries again.
        if (meetViewUrl == null) {
            MeetManager.getInstance().fetchRecordingUrl(new ErrorReporter() {

                @Override
                public void reportDetail(String meetViewUrl, String userPic, String logFile) {
                    // This assigns the field, not the callback parameter of the same name.
                    AbsMeetFragment.this.meetViewUrl = meetViewUrl;
                }

                @Override
                public void report(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * Recording view URL, set by fetchMeetViewUrl. quitMeet passes it to the host app's listener.
     */
    private String meetViewUrl = null;

    private void showVideoOptions(View v) {
        final ArrayList<ActionItem> actions = new ArrayList<>();
        // With this user's video running, the menu offers switching to the other camera when more
        // than one exists, plus stop. Otherwise it offers front, plus back when more than one
        // camera exists. For example, one camera with video on gives only Stop.
        if (MeetManager.getInstance().isVideoJoined()) {
            if (MeetManager.getInstance().isMyVideoStarted()) {
                if (MXCamerasUtil.getCameraCount() > 1) {
                    if (MeetManager.getInstance().getCaptureSource() == CameraConfig.CameraFacing.Front) {
                        actions.add(new ActionItem(102, R.string.Back_Camera));
                    } else {
                        actions.add(new ActionItem(101, R.string.Front_Camera));
                    }
                }
                actions.add(new ActionItem(103, R.string.stop_my_video));
            } else {
                actions.add(new ActionItem(101, R.string.Front_Camera));
                if (MXCamerasUtil.getCameraCount() > 1) {
                    actions.add(new ActionItem(102, R.string.Back_Camera));
                }
            }
        } else {
            actions.add(new ActionItem(101, R.string.Front_Camera));
            if (MXCamerasUtil.getCameraCount() > 1) {
                actions.add(new ActionItem(102, R.string.Back_Camera));
            }
        }
        // Phones with the action sheet flag get an action sheet, and other cases get a popup
        // anchored to the video button.
        if (!KeyboardUtils.isTablet(getContext()) &&
                com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
            final com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getContext(), getFragmentManager());
            builder.setCancelButtonTitle(BinderAppDelegate.getString(R.string.Cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                @Override
                public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                }

                @Override
                public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
                    onVideoOptionItemClick(index);
                }
            });

            builder.setOtherButtonTitles(actions);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            // Popup items carry the action ids 101 to 103, which onVideoOptionItemClick switches
            // on.
            PopupMenu popup = new PopupMenu(getContext(), v);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item = actions.get(i);
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onVideoOptionItemClick(item.getItemId());
                    return false;
                }
            });

            popup.show();
        }
    }

    private void onVideoOptionItemClick(int actionUid) {
        // Nothing happens until the video fragment exists. The front option falls back to the back
        // camera when the front id is -1.
        if (videoFragment != null) {
            switch (actionUid) {
                case 101:
                    int facing = MXCamerasUtil.getFrontCameraId();
                    if (facing == -1) {
                        facing = MXCamerasUtil.getBackCameraId();
                    }
                    startVideoWithPermission(facing);
                    break;
                case 102:
                    startVideoWithPermission(MXCamerasUtil.getBackCameraId());
                    break;
                case 103:
                    stopMyVideo();
                    break;
                default:
                    break;
            }
        }
    }

    private void stopMyVideo() {
        if (meetPresenter != null) {
            meetPresenter.stopVideo();
        }
    }

    private void onVoiceButtonClicked(View v) {
        // Nothing happens in a telephony session. In VoIP, a muted user unmutes only as host or
        // with self-unmute allowed, and an unmuted user mutes. With no audio, VoIP starts when it
        // is the only option; otherwise the voice dialog opens, with auto false so panel_id does
        // not suppress it.
        SessionRoster me = getMyRoster();
        if (me != null) {
            final ArrayList<ActionItem> actions = new ArrayList<>();
            if (!me.isInTelephonySession()) {
                if (me.isInVoipSession()) {
                    if (me.isVoipMuted()) {
                        if (me.isHost() || (FeatureFlags.isAttendeeSelfUnmuteEnabled() && !me.isHost())) {
                            onAudioOptionItemClick(107);
                        }
                    } else {
                        onAudioOptionItemClick(108);
                    }
                } else {
                    boolean hasVoip = FeatureFlags.isVoipEnabled();
                    boolean needShowTelephony = FeatureFlags.isTelephonyEnabled() && MeetManager.getInstance().hasTelephony();

                    if (hasVoip && !needShowTelephony) {
                        startVoIP();
                    } else {
                        showVoiceOptionDialog(false);
                    }
                }
            }

            if (actions.size() > 0) {

                if (!KeyboardUtils.isTablet(getContext()) &&
                        com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                    final com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getContext(), getFragmentManager());
                    builder.setCancelButtonTitle(BinderAppDelegate.getString(R.string.Cancel));
                    builder.setCancelableOnTouchOutside(true);
                    builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
                            onAudioOptionItemClick(index);
                        }
                    });

                    builder.setOtherButtonTitles(actions);
                    builder.setTag("action_sheet");
                    builder.show();
                } else {
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    for (int i = 0; i < actions.size(); i++) {
                        ActionItem item = actions.get(i);
                        popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            onAudioOptionItemClick(item.getItemId());
                            return false;
                        }
                    });

                    popup.show();
                }
            }
        }
    }

    private void onAudioOptionItemClick(int actionId) {
        Log.d(TAG, "onAudioOptionItemClick(), actionId={}", actionId);
        // 107 unmutes, 108 mutes, 109 mutes everyone and 110 leaves audio. These come from the
        // voice button and the More menu.
        switch (actionId) {
            case 107:
                MeetManager.logToSession("[UserAction]onAudioOptionItemClick unmuteSelf");
                unmuteSelf();
                break;
            case 108:
                MeetManager.logToSession("[UserAction]onAudioOptionItemClick muteSelf");
                muteSelf();
                break;
            case 109:
                muteAll();
                break;
            case 110:
                MeetManager.logToSession("[UserAction]onAudioOptionItemClick leaveAudio");
                leaveAudio();
                break;
            default:
                break;
        }
    }

    private void leaveAudio() {
        if (meetPresenter != null) {
            meetPresenter.leaveAudio();
        }
    }

    private void unmuteSelf() {
        if (meetPresenter != null) {
            meetPresenter.unmuteSelf();
        }
    }

    private void muteSelf() {
        if (meetPresenter != null) {
            meetPresenter.muteSelf();
        }
    }

    private void endMeet() {
        if (meetPresenter != null) {
            // The end or leave goes to the presenter; its result comes back through onMeetEnded or
            // onMeetLeft.
            meetPresenter.endMeet();
        }
    }

    private void showShareOptions(View v) {
        // Nothing opens when both sharing features are off. Option 3 shares pages and option 4
        // shares the screen.
        if (FeatureFlags.isScreenShareEnabled() || FeatureFlags.isFileShareEnabled()) {
            if (!KeyboardUtils.isTablet(BinderAppDelegate.getContext()) &&
                    com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_action_sheet)) {
                final ArrayList<ActionItem> actions = new ArrayList<>();
                if (FeatureFlags.isFileShareEnabled()) {
                    actions.add(new ActionItem(3, R.string.Share_Pages));
                }
                if (FeatureFlags.isScreenShareEnabled()) {
                    actions.add(new ActionItem(4, R.string.Share_Screen));
                }

                final com.baoyz.actionsheet.ActionSheet.Builder builder = com.baoyz.actionsheet.ActionSheet.createBuilder(getContext(), getFragmentManager());
                builder.setCancelButtonTitle(BinderAppDelegate.getString(R.string.Cancel));
                builder.setCancelableOnTouchOutside(true);
                builder.setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
                        onShareOptionItemClick(index);
                    }
                });

                builder.setOtherButtonTitles(actions);
                builder.setTag("action_sheet");
                builder.show();
            } else {
                // The popup adds ids 3 and 4 directly, matching onShareOptionItemClick.
                PopupMenu popup = new PopupMenu(getContext(), v);
                if (FeatureFlags.isFileShareEnabled()) {
                    popup.getMenu().add(0, 3, 0, R.string.Share_Pages);
                }
                if (FeatureFlags.isScreenShareEnabled()) {
                    popup.getMenu().add(0, 4, 0, R.string.Share_Screen);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        onShareOptionItemClick(item.getItemId());
                        return false;
                    }
                });

                popup.show();
            }
        }
    }

    protected void onShareOptionItemClick(int actionUid) {
        Log.d(TAG, "onShareOptionItemClick(), actionId = {}", actionUid);
        switch (actionUid) {
            case 3:
                // For pages, the embedding app's add-files listener comes first. Next, a 2FA
                // listener must complete before the selector opens, and errors only log. Otherwise
                // the selector opens at once.
                if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {
                    sessionController.getAddSharingFilesActionListener().onAction(sharingButton, null);
                } else if (sessionController != null && sessionController.get2FAActionListener() != null) {
                    sessionController.get2FAActionListener().onAction(sharingButton, new ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean aBoolean) {
                            Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", aBoolean);
                            showFileSelector();
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG, "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", i, s);
                        }
                    });
                } else {
                    Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                    showFileSelector();
                }
                // When the meet can be saved, the presenter is told a file add has started,
                // whichever path ran above.
                if (canSaveMeet()) {
                    onFileShareSelected();
                }
                break;

            case 4:
                // Option 4 starts a screen share through the presenter.
                startScreenShare();
                break;

            default:
                break;
        }
    }

    private void onFileShareSelected() {
        if (meetPresenter != null) {
            // Tells the presenter a file add began, so it can track files added for saving.
            meetPresenter.onAddFileStarted();
        }
    }

    private TextView badgeView;

    @Override
    public void onTick(long hours, long minutes, long seconds) {

    }

    @Override
    public void onCallStateChanged(CallState newState) {
        // The state is posted through uiHandler instead of being applied here, so onConnectionStateChanged
        // always runs on the main thread whatever thread reports the change. Message.obtain takes
        // a pooled message rather than allocating a new one.
        Message msg = Message.obtain(uiHandler, 1002);
        msg.obj = newState;
        msg.sendToTarget();
    }

    @Override
    public void setCalleeName(String name) {
        if (calleeNameView != null) {
            // An empty or null name shows the Unknown string.
            if (!TextUtils.isEmpty(name)) {
                calleeNameView.setText(name);
            } else {
                calleeNameView.setText(R.string.Unknown);
            }
        }
    }

    @Override
    public void setCalleeAvatar(String path, String name) {
        if (avatarView != null) {
            // The avatar loads from the URL, with the name passed along.
            avatarView.setAvatarFromUrl(path, name);
        }
    }

    /**
     * Ids for the More menu. createMoreOptions puts them as item keys, and onMoreOptionItemClick
     * switches on them.
     */
    private static final int ACTION_SHOW_PARTICIPANTLIST = 1;
    private static final int ACTION_INVITE = 0;
    private static final int ACTION_MUTE_ALL = 2;
    private static final int ACTION_LOCK_MEET = 3;
    private static final int ACTION_UNLOCK_MEET = 4;
    private static final int ACTION_START_REC = 5;
    private static final int ACTION_STOP_REC = 6;
    private static final int ACTION_RESUME_REC = 7;
    private static final int ACTION_COPY_MEET_LINK = 8;
    private static final int ACTION_SMS_MEET_LINK = 9;
    private static final int ACTION_LEAVE_AUDIO = 10;

    protected ArrayAdapter<String> createMoreOptions(View moreBtn, AlertDialog.Builder builder) {
        SparseIntArray items = new SparseIntArray();
        // The host check here comes from MeetManager, while the lock and recording section below
        // calls isHost(), which asks the presenter.
        boolean isHost = MeetManager.getInstance().isHost();

        boolean inviteEnabled_host = FeatureFlags.isHostInviteEnabled() && isHost;
        boolean inviteEnabled_attendee = FeatureFlags.isAttendeeInviteEnabled() && !isHost;

        if ("citi".equals("universal")) {
            if (inviteEnabled_host || inviteEnabled_attendee) {
                items.put(ACTION_INVITE, R.string.Invite);
            }
        } else {
            // Invite appears only in call mode, and only when the invite flag for this user's role
            // is on.
            if (MeetManager.getInstance().isCallMode() && (inviteEnabled_host || inviteEnabled_attendee)) {
                items.put(ACTION_INVITE, R.string.Invite);
            }


            // The participants list follows its own flag.
            if (FeatureFlags.isParticipantListEnabled()) {
                items.put(ACTION_SHOW_PARTICIPANTLIST, R.string.Participants);
            }

            // Mute All needs meet owner or host in telephony or VoIP. Leave Audio is added for
            // anyone in VoIP; a null roster only logs.
            SessionRoster me = getMyRoster();
            if (me != null) {
                if (me.isInTelephonySession()) {
                    if (me.isMeetOwner() || me.isHost()) {
                        items.put(ACTION_MUTE_ALL, R.string.Mute_All);
                    }
                } else if (me.isInVoipSession()) {
                    if (me.isMeetOwner() || me.isHost()) {
                        items.put(ACTION_MUTE_ALL, R.string.Mute_All);
                    }
                    items.put(ACTION_LEAVE_AUDIO, R.string.Leave_Audio);
                }
            } else {
                Log.i(TAG, "createMoreOptions(), <SessionRoster> me cannot be null!!");
            }

            // Host only: lock or unlock when the binder allows locking, shown according to the
            // current lock state.
            if (isHost()) {
                Board2 binderObject = MeetManager.getInstance().getMeetBinder();
                if (binderObject != null) {
                    if (binderObject.isMeetLockAllowed()) {
                        if (isMeetLocked()) {
                            items.put(ACTION_UNLOCK_MEET, R.string.UnLock_meet_access);
                        } else {
                            items.put(ACTION_LOCK_MEET, R.string.Lock_meet_access);
                        }
                    }
                }

                // Recording controls need both config flags and the recording flag, and either the
                // matching provider name or unrestricted recording.
                if (com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_recording) && FeatureFlags.isRecordingEnabled()
                        && com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_recording_control)
                        && ("Belrazo Android".equals(BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName()) || !FeatureFlags.isRecordingRestricted())) {
                    SessionCore.RecordState recStatus = getRecordingStatus();
                    // Paused offers Resume, started or resumed offers Stop, and any other state,
                    // including null, offers Start.
                    if (recStatus == SessionCore.RecordState.PAUSED || recStatus == SessionCore.RecordState.RESUMED || recStatus == SessionCore.RecordState.STARTED) {
                        if (recStatus == SessionCore.RecordState.PAUSED) {
                            items.put(ACTION_RESUME_REC, R.string.Resume_Record);
                        } else {
                            items.put(ACTION_STOP_REC, R.string.stop_record);
                        }
                    } else {
                        items.put(ACTION_START_REC, R.string.Start_Record);
                    }
                }
            }

            // The copy and SMS link items each follow their own flag.
            if (FeatureFlags.isCopyMeetLinkEnabled()) {
                items.put(ACTION_COPY_MEET_LINK, R.string.Copy_Meet_Link);
            }
            if (FeatureFlags.isSmsMeetLinkEnabled()) {
                items.put(ACTION_SMS_MEET_LINK, R.string.SMS_Meet_Link);
            }
        }
        return KeyboardUtils.createItemAdapter(getActivity(), items, 10);
    }

    protected void setLiveChatEnabled(boolean enable) {
        // Called with true when the control panel shows; the button keeps its state while it is
        // not found.
        if (liveChatButton != null) {
            liveChatButton.setEnabled(enable);
        }
    }

    protected boolean isCallViewAttached() {
        // Attached means inflated and still inside a parent view.
        return callContainer != null && callContainer.getParent() != null;
    }

    protected boolean isCallMode() {
        // Reads MeetManager's call mode so subclasses need not reach the singleton.
        return MeetManager.getInstance().isCallMode();
    }

    /**
     * Shown by the call screens while the session is not a one-to-one call; the user can dismiss
     * it.
     */
    protected void showLoadingIndicator() {
        ProgressHud.showCancelable(getActivity(), true);
    }

    private void showDialInDialog() {
        if (getActivity() == null) {
            Log.w(TAG, "showDialInDialog(), the current fragment is detached!");
            return;
        }

        // The dial-in screen opens with empty arguments, launched from the application context.
        Bundle args = new Bundle();
        ActivityUtils.startFragment(BinderAppDelegate.getContext(),
                ActivityNavigator.getActivityClass(8), DialInFragment.class.getName(), args);
    }

    protected void finish2(final int resultCode, final long delay) {
        Log.i(TAG, "finish2(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        if (getActivity() == null) {
            Log.w(TAG, "finish: activity finished");
            return;
        }

        Log.i(TAG, "finish");
        // The result code is set before either the delayed or the immediate close.
        finishing = true;
        getActivity().setResult(resultCode);
        // A positive delay sends message 2 so closeMeetScreen runs later. The result code is set before
        // either path.
        if (delay > 0) {
            uiHandler.sendEmptyMessageDelayed(2, delay);
        } else {
            closeMeetScreen();
        }
    }

    //<-----------------------------------------------for UC---------------------------------------------->
    @Override
    public void onDtmf(String dtmfString) {
        // This screen rejects DTMF input by throwing UnsupportedOperationException.
        throw new UnsupportedOperationException("DTMF only support PBX");
    }

    protected void startRingback() {
        // Start ringback tone
        if (ringbackPlayer == null) {
            // The player is created once, loops, and runs alongside the ripple animation until
            // stopRingback.
            ringbackPlayer = MediaPlayer.create(getContext(), R.raw.ringback_tone);
            ringbackPlayer.setLooping(true);
        }
        ringbackPlayer.start();
        if (rippleView != null) {
            rippleView.start();
        }
    }

    protected void stopRingback() {
        // Stop the ring back tone
        if (ringbackPlayer != null) {
            // Releasing frees the player, and clearing the field makes startRingback build a new
            // one.
            ringbackPlayer.release();
            ringbackPlayer = null;
        }

        if (rippleView != null) {
            rippleView.stop();
        }
    }

    @Override
    public void onPlayTone(int tone, int durationMs) {

    }

    @Override
    public void onKeypadClosed() {
    }

    /**
     * Empty here. Handler message 1004 and the CONNECTED state call it, so subclasses override it
     * to refresh the duration.
     */
    protected void updateTimer() {
    }

    @Override
    public void onClick(View v) {
        // One click handler serves the keypad button, the hide-keypad button and the keypad's end
        // button. The end button behaves like the exit button.
        int id = v.getId();
        if (id == R.id.btn_keypad) {
            // Show the dialpad
            showKeypad();
        } else if (id == R.id.hideKeypadButton) {
            hideKeypad();
        } else if (id == R.id.dialpad_floating_action_button) {
            onExitButtonClicked(v);
        }
    }

    protected void onConnectionStateChanged(CallState newState) {
        // Null states are ignored. CONNECTING shows the joining text, and other states besides
        // CONNECTED change nothing.
        if (newState != null) {
            switch (newState) {
                case CONNECTING:
                    if (statusView != null) {
                        statusView.setText(R.string.Joining);
                    }
                    break;
                case CONNECTED:
                    // connectedTime makes the first CONNECTED stamp the start both here and in
                    // MeetManager; repeats only refresh the timer.
                    if (connectedTime == 0) {
                        long currentTime = System.currentTimeMillis();
                        MeetManager.getInstance().setMeetStartedTimestamp(currentTime);
                        connectedTime = currentTime;
                    }
                    updateTimer();
                    break;
                default:
                    break;
            }
        }
    }

    protected void showCallView() {
        if (meetTitleView != null) {
            meetTitleView.setVisibility(View.GONE);
        }

        // A new call layout is inflated on every call with no parent, so it can be added to
        // controlContainer at the end.
        callContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_uc_call, null);
        callFlipper = (ViewFlipper) callContainer.findViewById(R.id.call_flipper);

        // The keypad is the flipper's second child. Its hide and end buttons route to this
        // fragment's onClick.
        keypadView = (KeypadView) callFlipper.getChildAt(1);
        if (keypadView != null) {
            keypadView.setOnKeypadListener(this);
            Button hideKeypadButton = keypadView.getHideButton();
            hideKeypadButton.setOnClickListener(this);

            keypadView.getEndButton().setOnClickListener(this);
        }

        // The keypad button starts disabled, with its icon, label and text colour set in code.
        keypadButton = (MeetBgCallButton) callContainer.findViewById(R.id.btn_keypad);
        if (keypadButton != null) {
            keypadButton.setEnabled(false);
            keypadButton.setIcon(R.drawable.selector_tel_keypad_line);
            keypadButton.setText(R.string.UC_keypad);
            keypadButton.setTextColor(BinderAppDelegate.getColor(R.color.color_black));
            keypadButton.setOnClickListener(this);
        }

        Log.d(TAG, "onViewCreated====");

        // The ripple animates with the ringback tone, started and stopped by startRingback and
        // stopRingback.
        rippleView = (MXRippleView) callContainer.findViewById(R.id.ripple_view);

        calleeNameView = (TextView) callContainer.findViewById(R.id.tv_callee_name);
        statusView = (TextView) callContainer.findViewById(R.id.tv_status);
        avatarView = (MXAvatarImageView) callContainer.findViewById(R.id.iv_avatar);

        durationView = (TextView) callContainer.findViewById(R.id.tv_duration);

        // The duration starts at the zero elapsed text and stays hidden until a subclass shows it.
        durationView.setText(DateUtils.formatElapsedTime(0));
        durationView.setVisibility(View.GONE);

        // The background colour comes from the session config when one exists.
        if (sessionController != null && sessionController.getMeetSessionConfig() != null) {
            int color = sessionController.getMeetSessionConfig().getMeetBackgroundColor();
            callContainer.setBackgroundColor(color);
        }


        // Added last, after every child view is set up, into the container that
        // showMeetControlPanel later clears.
        controlContainer.addView(callContainer);
    }

    protected void updateCallButtons(boolean enabled) {
        Log.i(TAG, "updateCallButtons: enabled={}", enabled);
        // Sharing and video need both the flag and presenter support. Voice ignores the flag and
        // follows audio support only. More follows the flag alone.
        sharingButton.setEnabled(enabled && meetPresenter != null && meetPresenter.isSharingEnabled());
        videoButton.setEnabled(enabled && meetPresenter != null && meetPresenter.isVideoEnabled());
        voiceButton.setEnabled(meetPresenter != null && meetPresenter.isAudioEnabled());
        moreButton.setEnabled(enabled);
    }

    /**
     * Show the dial pad
     */
    private void showKeypad() {
        // The toolbars hide while the keypad, child 1, is on screen.
        showToolbar(false);
        if (callFlipper != null) {
            callFlipper.setDisplayedChild(1);
        }
    }

    /**
     * hide the dial pad
     */
    private void hideKeypad() {
        showToolbar(true);
        // hideKeypad shows the toolbars again and returns the flipper to child 0 only if it is
        // elsewhere.
        if (callFlipper != null) {
            if (callFlipper.getDisplayedChild() != 0) {
                callFlipper.setDisplayedChild(0);
            }
        }
    }
    //<-----------------------------------------------for UC---------------------------------------------->


    protected abstract void finishMeet();

    /**
     * State changes fed to onSessionStateChanged; the switch there chooses the panel from these
     * constants.
     */
    protected enum SessionStateChange {
        kSessionStateChangeVideoJoined(0), ///< VIDEO joined the current session
        kSessionStateChangeVideoLeft(1), ///< VIDEO left the current session
        KSessionStateChangeSharingJoined(2), ///< share screen joined
        KSessionStateChangeSharingLeft(3); ///< share screen left

        private int value;

        SessionStateChange(int newValue) {
            value = newValue;
        }
    }
}
