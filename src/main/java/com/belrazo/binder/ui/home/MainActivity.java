/*
 * Runs the signed-in home screen: a ViewPager of tab fragments, switched by vertical tabs on
 * tablets or a bottom bar on phones, with a HomePresenter2 that calls back through the HomeView
 * methods here. Launch intents and new intents end in openBinder or in presenter calls, and this
 * includes the class's own OPEN_BINDER, CREATE_PRIVATE_CHAT, CREATE_BINDER and
 * OPEN_SEARCHED_BINDER actions. Binders open inside the home fragment on tablets and in a separate
 * activity on phones. Dialogs are shown under string tags, and their button clicks are dispatched
 * back by tag. Upgrades take two paths: a forced-upgrade dialog, or an optional APK download gated
 * by a version comparison and storage permission.
 */
package com.belrazo.binder.ui.home;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.HorizontalTabLayout;
import android.support.design.widget.VerticalTabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.feature.BinderRouter;
import com.belrazo.binder.feature.MeetLimitListener;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.app.ForceUpgradingDialog;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.chat.RecordManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.ProgressHudAlt;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.calendar.CalendarMeetListFragment;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.deeplink.LinkRouter;
import com.belrazo.binder.ui.deeplink.ShareLinkLauncher;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.highlights.HighlightsFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.notification.NotificationActions;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.settings.EmailVerificationActivity;
import com.belrazo.binder.ui.settings.ProfileActivity;
import com.belrazo.binder.ui.settings.SettingsFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.BadgeView;
import com.belrazo.binder.ui.widget.DownloadDialog;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import icepick.Icepick;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.ocpsoft.prettytime.PrettyTime;
import org.parceler.Parcels;

/**
 * <p>
 * This is main activity
 * </p>
 *
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, TabHost.OnTabChangeListener, BinderRouter,
        ForceUpgradingDialog.ForceUpgradeListener, HomeView {

    /**
     * Log tag passed to every Log call in this class.
     */
    private static String TAG = MainActivity.class.getSimpleName();
    private ViewPager viewPager;
    /**
     * Supplies the tab fragments. getFragmentClass maps a page position to a fragment class and
     * getFragmentByClass maps a class to the live fragment; tab handling and binder opening both
     * rely on these.
     */
    private HomePagerAdapter pagerAdapter;
    /**
     * Stays null when no user was logged in at creation, which is why almost every caller tests it
     * first.
     */
    private HomePresenter presenter;
    private MXAvatarImageView avatarView;
    /**
     * Found inside the custom views of the first two tabs during setupTabs and null until then, so
     * updateBadgeCount and showHighlightsBadge check them before use.
     */
    private BadgeView chatBadge;
    private BadgeView highlightsBadge;
    private boolean resumeHandled = false;
    private Handler handler = new Handler();
    /**
     * APK name remembered by onNewVersionAvailable or onUpgradeRequested. downloadApk reads it
     * again after the upgrade dialog's positive click or after storage permission is granted.
     */
    private String pendingApkName;
    /**
     * Package-private so the Icepick helper in this package can read and write it across
     * recreation. It records that the forced-upgrade dialog has already been shown, so
     * checkForceUpgrade does not show it a second time.
     */
    boolean mIsForceUpgrading;
    /**
     * Local receiver for the check-update action. It is created and registered in onCreate only
     * for a logged-in user and unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate() begin");
        super.onCreate(savedInstanceState);
        super.getWindow().setFormat(PixelFormat.RGBA_8888);
        super.setContentView(R.layout.activity_belrazo_main);
        // Registers this activity as the session router before the login check. openSearchedBinder
        // and onActivityResult reach onBinderOpenRequest through AppSession, and onDestroy clears
        // the registration.
        AppSession.setRouter(this);

        // When no user is logged in, checkUserLoggedIn has already started the login screen and
        // finished this activity, so none of the views, the presenter or the receiver below are
        // set up.
        if (checkUserLoggedIn()) {
            // State is restored first, so mIsForceUpgrading holds its saved value by the time
            // checkForceUpgrade runs in onResume or from the receiver.
            Icepick.restoreInstanceState(this, savedInstanceState);
            viewPager = (ViewPager) super.findViewById(R.id.tabContent);
            // Keeps up to six pages on each side of the visible one alive instead of destroying
            // them when the user moves away.
            viewPager.setOffscreenPageLimit(6);
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // Must run after the adapter is set, because the tab layouts build their tabs from the
            // pager's pages.
            setupTabs();

            // If an account upgrade is already running at launch, the blocking progress overlay
            // appears at once; hideUpgradeView later dismisses it.
            if (BinderService.UpgradeStatus.UPGRADING == MyProfileInteractorImpl.getInstance().getUpgradeStatus()) {
                showUpgradeView();
            }

            // The presenter is created, initialised with no arguments and attached here, and it is
            // detached and released in onDestroy.
            presenter = new HomePresenter2();
            presenter.initialize(null);
            presenter.attachView(this);
            // Only a fresh launch handles the starting intent, so recreation such as rotation does
            // not route the same intent again. Each handler receives the same intent, and 9 is the
            // request code that onActivityResult also checks.
            if (savedInstanceState == null) {
                NotificationActions.handleIntent(this, getIntent());
                ShareLinkLauncher.launchShareTarget(this, 9, getIntent());
                LinkRouter.route(this, 9, getIntent());
                // When the deep link handler reports that it consumed the intent, the activity's
                // intent is cleared so later getIntent calls no longer carry the link.
                if (DeepLinkHandler.handleIntent(this, super.getIntent())) {
                    super.setIntent(null);
                }
            }

            // The session reports plan limits through this listener. Each callback formats the
            // limit into a message; every case except the meet participant limit goes through
            // showUpgradePlanDialog, and the cleared callbacks do nothing.
            AppSession.setMeetLimitListener(new MeetLimitListener() {
                @Override
                public void onMeetParticipantLimit(final String meetId, final long maxNumber) {
                    // Fetches the meet's binder first and shows the participant-limit alert only
                    // when that fetch completes. A fetch error shows nothing.
                    MeetManager.getInstance().retrieveMeetBinder(meetId, false, new Callbacks.Callback() {
                        @Override
                        public void onCompleted(Object response) {
                            Board binder = (Board) response;
                            MXAlertDialog.showAlertWithTitle(getApplicationContext(), null, BinderAppDelegate.getFormattedString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo, maxNumber), R.string.OK, new MXAlertDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }

                @Override
                public void onParticipantLimitReached(long maxNumber) {
                    showUpgradePlanDialog(BinderAppDelegate.getFormattedString(R.string.to_invite_more_than_x_participants_upgrade_your_plan, maxNumber));
                }

                @Override
                public void onLimitCleared() {
                }

                @Override
                public void onMeetRemainingTime(String meetId, long remainTime, long maxDuration) {
                    // With the epoch as PrettyTime's reference, formatting new Date(remainTime)
                    // turns the remaining milliseconds into a relative-time phrase. For example,
                    // 600000 becomes a phrase for ten minutes.
                    PrettyTime prettyTime = new PrettyTime(new Date(0));
                    String durationText = prettyTime.format(new Date(remainTime));
                    showUpgradePlanDialog(BinderAppDelegate.getFormattedString(R.string.your_will_end_in_to_continue_your_upgrade_your_plan,durationText));
                }

                @Override
                public void onMeetDurationEnded(String meetId, long maxDuration) {
                    showUpgradePlanDialog(BinderAppDelegate.getBrandedString(R.string.your_has_ended_to_remove_limitations_upgrade_your_plan));
                }

                @Override
                public void onLimitWarningCleared() {

                }

                @Override
                public void onFileSizeExceeded(String fileName, long maxSize) {
                    // Converts bytes to whole megabytes with integer division, which drops the
                    // remainder: 104857600 gives 100 and 1572864 gives 1.
                    int maxInMB = (int) (maxSize / (1024 * 1024));
                    showUpgradePlanDialog(BinderAppDelegate.getFormattedString(R.string.to_upload_a_file_larger_than_upgrade_your_plan, "" + maxInMB));
                }

                @Override
                public void onHistoryLimit(long historyDuration) {
                    // Converts milliseconds to whole days, truncated: 2592000000 divided by
                    // 86400000 gives 30.
                    int maxDays = (int) (historyDuration / (24 * 60 * 60 * 1000));
                    showUpgradePlanDialog(BinderAppDelegate.getFormattedString(R.string.to_view_history_older_than_x_days_upgrade_your_plan, maxDays));
                }

                @Override
                public void onScheduleDurationExceeded(long sessionDuration) {
                    // Uses the same epoch reference as onMeetRemainingTime to turn the session
                    // length in milliseconds into a readable duration.
                    PrettyTime prettyTime = new PrettyTime(new Date(0));
                    String formattedDuration = prettyTime.format(new Date(sessionDuration));
                    showUpgradePlanDialog(BinderAppDelegate.getFormattedString(R.string.to_schedule_longer_than_upgrade_your_plan, formattedDuration));
                }

            });

            // Any local broadcast of the check-update action runs checkForceUpgrade again, so a
            // forced upgrade flagged while this screen is open still shows its dialog.
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    checkForceUpgrade();
                }
            };
            if (presenter != null) {
                // Asks the presenter to check the app version against the server URL, passing the
                // same feature flag that downloadApk uses to choose the in-app downloader.
                presenter.checkVersion(BinderAppDelegate.getInstance().getServerUrl(), FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download));
            }
            android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                    new IntentFilter("com.belrazo.action.ACTION_CHECK_UPDATE"));

            if(FeatureFlags.getInstance().isEnabled(R.bool.enable_all_permissions)) {
                // Asks for every permission up front only when this feature flag is on.
                KeyboardUtils.requestAllPermissions(this);
            }
            // Points RecordManager at the current user's temporary folder.
            RecordManager.getInstance().setRootPath(BinderAppDelegate.getUserTmpFolder());

            // consumePrivacyPolicyTips clears its flag as it reads it, so this dialog appears once
            // each time the flag is set again; onLoggedOut is what sets it again.
            if (consumePrivacyPolicyTips()) {
                MXAlertDialog.showConfirmWithNegative(getApplicationContext(),
                    BinderAppDelegate.getBrandedString(R.string.Alert_Privacy_Policy_Update),
                    BinderAppDelegate.getBrandedString(R.string.Msg_Alert_Privacy_Policy_Update),
                    R.string.View_Policy, R.string.Dismiss,
                    new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The URL may be null; View Policy then just closes the dialog.
                        URL privacyUrl = BinderAppDelegate.getInstance().getPrivacyPolicyUrl();
                        if (privacyUrl != null) {
                            ActivityUtils.openUrl(MainActivity.this, privacyUrl);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }

            Log.i(TAG, "onCreate() end");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Icepick writes its fields before the base class saves, so mIsForceUpgrading ends up in
        // the Bundle the framework keeps.
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 131 is the request code downloadApk uses for storage permission. Only a grant
            // retries the download with the remembered APK name; a denial leaves the name pending.
            case 131: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadApk(pendingApkName);
                }
            }
            break;
            // Results for code 4096 are only logged, one line per permission, with no further
            // action.
            case 4096: {
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "onRequestPermissionsResult: {} granted!", permissions[index]);
                    } else {
                        Log.i(TAG, "onRequestPermissionsResult: {} denied!", permissions[index]);
                    }
                }
            }
            break;
            // Any code not handled here goes to the base activity.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeHandled = false;

        //Check email verification
        if (BinderAppDelegate.isFromSignUp()) {
            // After sign-up the verification screen opens once, and clearing the sign-up flag
            // keeps later resumes from opening it again.
            openEmailVerification();
            BinderAppDelegate.setFromSignUp(false);
        } else if (BinderAppDelegate.isInForeground()) {
            // Join business org
            String organizationId = BinderAppDelegate.getOrgId();
            String organizationName = BinderAppDelegate.getOrgName();
            // If either organisation value is empty the method returns here. checkForceUpgrade is
            // then skipped on this resume and the foreground flag stays set.
            if (TextUtils.isEmpty(organizationId) || TextUtils.isEmpty(organizationName)) {
                return;
            }

            // After the join, the foreground flag and the stored organisation id and name are
            // cleared, so the join runs only once.
            BinderUtils.joinBusinessOrg(this, BinderAppDelegate.getInstance().getOrgId(), BinderAppDelegate.getInstance().getOrgName());
            BinderAppDelegate.setInForeground(false);
            BinderAppDelegate.setOrgId(null);
            BinderAppDelegate.setOrgName(null);
        }

        // Every resume checks the forced-upgrade flag again, because checkForceUpgrade does
        // nothing while the activity is paused.
        checkForceUpgrade();
    }

    @Override
    protected void onDestroy() {
        // Undoes the AppSession registration made in onCreate, and clears the exit listener as
        // well.
        AppSession.setRouter(null);
        AppSession.setExitListener(null);
        if (presenter != null) {
            presenter.detachView();
            presenter.release();
        }
        // Unregisters the receiver that onCreate registered for the check-update action.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment fragment) {
        // Dispatches on the tag each show method passed to showDialogFragment. A tag with no
        // branch here does nothing.
        String tag = fragment.getTag();
        // The logout confirmation logs out with no intent, while the access_account_error branch
        // below passes this activity's intent.
        if ("logout_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                presenter.logout(null);
            }
        } else if ("add_file_confirm_fragment".equals(tag)) {
            // The add-file, start-conversation, accept and accept-open branches read the binder
            // id, view token, file sequence and client id from the dialog's arguments. Missing
            // arguments, or a missing UserBinderVO, skip the presenter call.
            if (presenter != null) {
                String clientUuid = null;
                Bundle bundle = fragment.getArguments();
                if (bundle != null) {
                    UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    String accessBinderId = bundle.getString("key_binder_id");
                    String viewToken = bundle.getString("key_view_token");
                    String fileSequence = bundle.getString("key_file_sequence");
                    clientUuid = bundle.getString("key_client_id");
                    if (binderVO != null) {
                        Board binder = binderVO.toEntity();
                        //Add file to current binder
                        presenter.importPages(accessBinderId, binder, viewToken, fileSequence, clientUuid);
                    }
                }
            }
        } else if ("create_binder_confirm_fragment".equals(tag)) {
            Bundle bundle = fragment.getArguments();
            if (bundle != null) {
                String inviterEmail = bundle.getString("key_inviter_email");
                // A conversation can start only from the inviter's email, and an empty email does
                // nothing. That email becomes the single invitee, and the presenter creates the
                // chat from a CREATE_PRIVATE_CHAT intent and then imports the file.
                if (!TextUtils.isEmpty(inviterEmail)) {
                    InviteesVO invitees = new InviteesVO();
                    List<String> users = new ArrayList<>();
                    users.add(inviterEmail);
                    invitees.setUserIds(users);
                    String accessBinderId = bundle.getString("key_binder_id");
                    String viewToken = bundle.getString("key_view_token");
                    String fileSequence = bundle.getString("key_file_sequence");
                    String clientUuid = bundle.getString("key_client_id");
                    // A category sequence of 0 makes createPrivateChatIntent leave out the
                    // category extra, and false marks the conversation as not started directly.
                    presenter.createChatAndImport(createPrivateChatIntent(MainActivity.this, invitees, 0L, false), accessBinderId, viewToken, fileSequence, clientUuid);
                }

            }
        } else if ("accept_binder_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                String clientUuid = null;
                Bundle bundle = fragment.getArguments();
                if (bundle != null) {
                    UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    String accessBinderId = bundle.getString("key_binder_id");
                    String viewToken = bundle.getString("key_view_token");
                    String fileSequence = bundle.getString("key_file_sequence");
                    clientUuid = bundle.getString("key_client_id");
                    if (binderVO != null) {
                        Board binder = binderVO.toEntity();
                        //Accept binder and then import file to binder
                        presenter.acceptAndImport(accessBinderId, binder, viewToken, fileSequence, clientUuid);
                    }
                }

            }
        } else if ("accept_binder_open_confirm_fragment".equals(tag)) {
            if (presenter != null) {
                String clientUuid = null;
                Bundle bundle = fragment.getArguments();
                if (bundle != null) {
                    UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    String viewToken = bundle.getString("key_view_token");
                    String fileSequence = bundle.getString("key_file_sequence");
                    clientUuid = bundle.getString("key_client_id");
                    if (binderVO != null) {
                        Board binder = binderVO.toEntity();
                        //Accept binder and then open binder
                        presenter.acceptAndOpen(binder, viewToken, fileSequence, clientUuid);
                    }
                }
            }
        } else if ("access_account_error".equals(tag)) {
            if (presenter != null) {
                // Logs out with the current intent, which onLoggedOut passes on to the login
                // screen.
                presenter.logout(getIntent());
            }
        } else if ("access_join_binder".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = fragment.getArguments();
                if (bundle != null) {
                    UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    if (binderVO != null) {
                        Board binder = binderVO.toEntity();
                        // This is the Accept button of the invitation built in onBinderJoined,
                        // whose extras carry the UserBinderVO.
                        presenter.acceptBinder(binder);
                    }
                }
            }
        } else if("normal_upgrading_dlg".equals(tag)) {
            // Confirms the optional upgrade offered by showUpgradeDialog and downloads the APK
            // name stored by onNewVersionAvailable.
            downloadApk(pendingApkName);
        }
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment fragment) {
        // The base class handles the click first; then only the join invitation's Decline has its
        // own action, declining that binder.
        super.onDialogNegativeClick(fragment);
        String tag = fragment.getTag();
        if ("access_join_binder".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = fragment.getArguments();
                if (bundle != null) {
                    UserBinderVO binderVO = Parcels.unwrap(bundle.getParcelable("UserBinderVO"));
                    if (binderVO != null) {
                        Board binder = binderVO.toEntity();
                        presenter.declineBinder(binder);
                    }
                }
            }
        }
    }

    private boolean checkUserLoggedIn() {
        // Model readiness counts as being logged in. When it is not ready, the login screen opens
        // with the current intent and this activity finishes, and the false result makes callers
        // skip their work.
        final boolean logged = BinderAppDelegate.isBinderModelReady();
        Log.d(TAG, "checkUserState(), logged in: " + logged);
        if (!logged) {
            ActivityNavigator.navigateToLoginAfterSignedOut(MainActivity.this, super.getIntent());
            super.finish();
            return false;
        }
        return true;
    }

    @Override
    public void onLoggedOut(Intent intent) {
        // Sets the privacy-policy flag again so that consumePrivacyPolicyTips shows the notice in
        // the next session's onCreate.
        SharedPrefsUtils.put(BinderAppDelegate.getContext(),
            "privacy_policy_update_tips", true);
        // Before navigating to login, hides the progress of the push factory's search tab view
        // when the factory and the view both exist.
        AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
        if (null != factory) {
            SearchTabView loginService = factory.getSearchTabView();
            if (null != loginService) {
                loginService.hideProgress();
            }
        }
        ActivityNavigator.navigateToLoginAfterSignedOut(this, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.checkUserLoggedIn()) {
            // OPEN_BINDER opens the binder and then falls through to the generic handlers below.
            // The other three actions of this class return right away.
            String action = intent.getAction();
            if ("com.belrazo.action.OPEN_BINDER".equals(action)) {
                Parcelable parcelable = intent.getParcelableExtra("UserBinderVO");
                UserBinderVO binderVO = Parcels.unwrap(parcelable);
                if (binderVO != null) {
                    // The intent's extras become the openBinder bundle. They carry no target-view
                    // key, so getInt gives 0 and the home-tab path is taken.
                    openBinder(binderVO.toEntity(), intent.getExtras());
                }
            } else if ("com.belrazo.action.CREATE_PRIVATE_CHAT".equals(action)) {
                createPrivateChat(intent);
                return;
            } else if ("com.belrazo.action.CREATE_BINDER".equals(action)) {
                if (presenter != null) {
                    presenter.createBinder(intent.getExtras());
                }
                return;
            } else if ("com.belrazo.action.OPEN_SEARCHED_BINDER".equals(action)) {
                openSearchedBinder(intent);
                return;
            }

            // Unlike onCreate, the new intent becomes the activity's intent before the deep link
            // handler runs, and it is not cleared afterwards.
            NotificationActions.handleIntent(this, intent);
            ShareLinkLauncher.launchShareTarget(this, 9, intent);
            LinkRouter.route(this, 9, intent);

            super.setIntent(intent);
            DeepLinkHandler.handleIntent(this, intent);
        }
    }

    @Override
    public void onBinderInvite(Board userBinder) {
        // Both invite and join open the binder through a UserBinderVO conversion and
        // ActivityNavigator, bypassing openBinder's tablet routing.
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.fromEntity(userBinder);
        ActivityNavigator.navigateToUserBinder(this, userBinderVO.toEntity());

    }

    @Override
    public void onBinderJoin(Board userBinder) {
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.fromEntity(userBinder);
        ActivityNavigator.navigateToUserBinder(this, userBinderVO.toEntity());
    }

    @Override
    public void onBinderFileOpen(Board2 binderObject, BinderFile binderFile) {
        Bundle bundle = new Bundle();
        // Target view 0 selects the home-tab path: on tablets the binder shows in the home
        // fragment and on phones in its own activity. The page view then opens on top of it.
        bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        openBinderInHomeTab(binderObject.getUserBoard(), bundle);
        ActivityNavigator.navigateToPageView(this, binderObject, binderFile);
    }

    @Override
    public void onUserContactSelected(Contact userObject) {
        // Joins the contact's group organisation only when the delegate's foreground flag is not
        // set.
        if (!BinderAppDelegate.isInForeground()) {
            BinderUtils.joinBusinessOrg(this, userObject.getGroupId(), userObject.getGroupName());
        }
    }

    @Override
    public void openBinder(Board binderObject, Bundle bundle) {
        // A missing bundle means target view 0. Otherwise getInt returns 0 for a missing key, so 1
        // opens as from search, 2 opens in the selected tab, and 0 or any other value opens in the
        // home tab.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            openBinderInHomeTab(binderObject, bundle);
        } else {
            int openTargetView = bundle.getInt("@BELRAZO_BINDER_TARGET_VIEW@");
            switch (openTargetView) {
                case 1:
                    openBinderFromSearch(binderObject, bundle);
                    break;
                case 2:
                    openBinderInSelectedTab(binderObject, bundle);
                    break;
                default:
                    openBinderInHomeTab(binderObject, bundle);
            }
        }
    }

    private void resetToHomeTab() {
        if (viewPager != null) {
            // Jumps to page 0 without animation unless the current page already belongs to
            // HomeFragment.
            int tab = viewPager.getCurrentItem();
            if (pagerAdapter.getFragmentClass(tab) != HomeFragment.class) {
                viewPager.setCurrentItem(0, false);
            }
        }
    }

    private Fragment getHomeFragment() {
        // Null when the adapter was never created because no user was logged in; every caller
        // checks for that.
        return pagerAdapter != null ? pagerAdapter.getFragmentByClass(HomeFragment.class) : null;
    }

    private void openBinderInHomeTab(Board binderObject, Bundle extras) {
        // Tablets move to the home tab and show the binder inside the home fragment; phones start
        // a separate binder activity.
        if (KeyboardUtils.isTablet(this)) {
            resetToHomeTab();
            Fragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                ((HomeFragment) homeFragment).switchToBinder(binderObject, extras);
            }
        } else {
            openBinderInActivity(binderObject, extras);
        }
    }

    private void openBinderInActivity(Board binderObject, Bundle extras) {
        // Converts the entity to a UserBinderVO, because the navigator opens binders from the VO
        // and the caller's extras.
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.fromEntity(binderObject);
        ActivityNavigator.navigateToBinderWithVO(this, binderVO, extras);
    }

    private void openBinderInSelectedTab(Board binderObject, Bundle extras) {
        // On tablets with another page visible, the home fragment takes the binder without
        // switching tabs. On phones, or with page 0 current, the binder opens as its own activity.
        if (KeyboardUtils.isTablet(this) && viewPager.getCurrentItem() != 0) {
            Fragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                ((HomeFragment) homeFragment).switchToBinder(binderObject, extras);
            }
        } else { // < compatible for mobile and small screen Devices
            openBinderInActivity(binderObject, extras);
        }
    }

    private void openBinderFromSearch(Board binderObject, Bundle extras) {
        // Follows the same steps as openBinderInHomeTab: reset to the home tab on tablets,
        // otherwise open a separate activity.
        if (KeyboardUtils.isTablet(this)) {
            resetToHomeTab();
            Fragment homeFragment = getHomeFragment();
            if (homeFragment != null) {
                ((HomeFragment) homeFragment).switchToBinder(binderObject, extras);
            }
        } else { // < compatible for mobile and small screen Devices
            openBinderInActivity(binderObject, extras);
        }
    }


    @Override
    public void onBackPressed() {
        // On tablets with page 0 showing, the home fragment gets the back press first, and the
        // activity handles it only when the fragment returns false.
        if (KeyboardUtils.isTablet(this)) {
            if (viewPager.getCurrentItem() == 0) {
                boolean handled = false;
                Fragment homeFragment = getHomeFragment();
                if (homeFragment != null) {
                    handled = ((HomeFragment) homeFragment).onBackPressed();
                }
                if (handled) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    private void createPrivateChat(Intent intent) {
        // Does nothing for a null intent or when no presenter exists; otherwise the presenter
        // starts the chat from the intent's extras.
        if (intent != null && presenter != null) {
            presenter.startPrivateChat(intent);
        }
    }

    private void setupTabs() {

        // Relies on the layout holding home_tabs on tablets or bottom_bar on phones, and on the
        // first two tabs having custom views that contain tv_badge, because the casts and lookups
        // here are unchecked.
        if (KeyboardUtils.isTablet(this)) {
            final VerticalTabLayout tabLayout = (VerticalTabLayout) super.findViewById(R.id.home_tabs);
            tabLayout.setupWithViewPager(viewPager);

            int count = tabLayout.getTabCount();
            for (int i = 0; i < count; i++) {
                // Titles and icons come from the app controller by position, so its order has to
                // match the adapter's pages.
                tabLayout.getTabAt(i).setText(BinderAppDelegate.getInstance().getHomeProvider().getAppController().getPageTitle(i));
                tabLayout.getTabAt(i).setIcon(BinderAppDelegate.getInstance().getHomeProvider().getAppController().getIconRes(i));
            }
            // Tab 0 holds the chat badge and tab 1 holds the highlights badge.
            chatBadge = (BadgeView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_badge);
            highlightsBadge = (BadgeView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_badge);
            tabLayout.addOnTabSelectedListener(new VerticalTabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(VerticalTabLayout.Tab tab) {
                    // Maps the tab position to its fragment class and then to the live fragment,
                    // so the calendar and highlights tabs can reset or refresh on selection.
                    Class<? extends Fragment> clazz = pagerAdapter.getFragmentClass(tab.getPosition());
                    Fragment fragment = pagerAdapter.getFragmentByClass(clazz);
                    onTabFragmentSelected(fragment);
                    // On tablets, selecting any tab other than the first also posts a BusEvent
                    // with code 187; the phone listener below does not post it.
                    if (tab.getPosition() != 0) {
                        BusEvent updatePagerEvent = new BusEvent(187);
                        EventBus.getInstance().post(updatePagerEvent);
                    }
                }

                @Override
                public void onTabUnselected(VerticalTabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(VerticalTabLayout.Tab tab) {
                    Class<? extends Fragment> clazz = pagerAdapter.getFragmentClass(tab.getPosition());
                    // Reselecting a tab resolves its fragment by class, and only the calendar tab
                    // reacts.
                    onTabFragmentReselected(clazz);
                }
            });
        } else {
            final HorizontalTabLayout tabLayout = (HorizontalTabLayout) super.findViewById(R.id.bottom_bar);
            tabLayout.setupWithViewPager(viewPager);

            int count = tabLayout.getTabCount();
            for (int i = 0; i < count; i++) {
                tabLayout.getTabAt(i).setText(BinderAppDelegate.getInstance().getHomeProvider().getAppController().getPageTitle(i));
                tabLayout.getTabAt(i).setIcon(BinderAppDelegate.getInstance().getHomeProvider().getAppController().getIconRes(i));
            }
            chatBadge = (BadgeView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_badge);
            highlightsBadge = (BadgeView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_badge);
            tabLayout.addOnTabSelectedListener(new HorizontalTabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(HorizontalTabLayout.Tab tab) {
                    Class<? extends Fragment> clazz = pagerAdapter.getFragmentClass(tab.getPosition());
                    Fragment fragment = pagerAdapter.getFragmentByClass(clazz);
                    onTabFragmentSelected(fragment);
                }

                @Override
                public void onTabUnselected(HorizontalTabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(HorizontalTabLayout.Tab tab) {
                    Class<? extends Fragment> clazz = pagerAdapter.getFragmentClass(tab.getPosition());
                    onTabFragmentReselected(clazz);
                }
            });
        }
        // The search button and the avatar can be missing from a layout, so each is null-checked
        // before this activity becomes its click listener.
        Button btnSearch = (Button) super.findViewById(R.id.global_search_button);
        if(btnSearch != null) {
            btnSearch.setOnClickListener(this);
        }
        avatarView = (MXAvatarImageView) super.findViewById(R.id.avatar);
        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }
    }

    public static Intent createPrivateChatIntent(Context context, InviteesVO invitees, Long categorySequence, boolean isStartConversationDirectly) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.belrazo.action.CREATE_PRIVATE_CHAT");
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, so the
        // CREATE_PRIVATE_CHAT action is handled by that instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putParcelable(InviteesVO.KEY, invitees);
        bundle.putBoolean("key_start_conversation_directly", isStartConversationDirectly);

        intent.putExtras(bundle);
        // An activity started from an Application context needs FLAG_ACTIVITY_NEW_TASK because
        // there is no calling task to join.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The category extra is added only for positive values, so 0 leaves it out.
        if (categorySequence > 0) {
            intent.putExtra("category_sequence", categorySequence);
        }
        return intent;
    }

    public static android.support.v7.app.AlertDialog createInviteConfirmDialog(final Context context, String message, final InviteesVO invitees) {
        // An empty message returns null and shows no dialog. Otherwise the dialog is shown at once
        // and returned: Yes opens a new private chat with the invitees and No only closes it.
        return (TextUtils.isEmpty(message)) ? null : new android.support.v7.app.AlertDialog.Builder(context, R.style.MXAlertDialog)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityNavigator.navigateToNewPrivateChat(context, invitees);
                    }
                })
                .setNegativeButton(context.getString(R.string.NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public static Intent createMainIntent(Context context, Intent intent) {

        Intent mainIntent = null;
        // Without a source intent a plain MainActivity intent is built. Otherwise the copy keeps
        // the source's action, data and extras and is redirected to MainActivity.
        if (intent == null) {
            mainIntent = new Intent(context, MainActivity.class);
        } else {
            mainIntent = new Intent(intent);
            mainIntent.setClass(context, MainActivity.class);
        }
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return mainIntent;
    }

    public static Intent createSearchedBinderIntent(Context context, Board binder, String binderId, int tab, Feed feed, TodoItem2 todo) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.belrazo.action.OPEN_SEARCHED_BINDER");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("searched_binder_id", binderId);
        intent.putExtra("searched_binder_tab", tab);
        Bundle bundle = new Bundle();
        if (binder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.fromEntity(binder);
            Parcelable parcelable = Parcels.wrap(userBinderVO);
            bundle.putParcelable("searched_binder_vo", parcelable);
        }

        if (feed != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.fromEntity(feed);
            Parcelable parcelable = Parcels.wrap(feedVO);
            bundle.putParcelable("searched_feed_vo", parcelable);

        }
        if (todo != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.fromEntity(todo);
            Parcelable parcelable  = Parcels.wrap(todoVO);
            bundle.putParcelable("searched_todo_vo", parcelable);
        }

        intent.putExtras(bundle);
        return intent;
    }

    private void openSearchedBinder(Intent intent) {
        // Runs only while a router is registered. onCreate registers this activity, so the request
        // normally ends in onBinderOpenRequest.
        if (AppSession.getRouter() != null) {
            String id = intent.getStringExtra("searched_binder_id");
            int openBinderTab = intent.getIntExtra("searched_binder_tab", 0);
            Bundle bundle = new Bundle();
            // The searched tab becomes the target view that openBinder switches on: 1 opens as
            // from search, 2 in the selected tab, and 0 in the home tab.
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", openBinderTab);
            Bundle extras = intent.getExtras();
            // Moves the VOs from the searched_ keys to BinderFeedVO, BinderTodoVO and
            // UserBinderVO. Having UserBinderVO lets onBinderOpenRequest open the binder without a
            // lookup.
            if (extras.containsKey("searched_feed_vo")) {
                bundle.putParcelable("BinderFeedVO", extras.getParcelable("searched_feed_vo"));
            }
            if (extras.containsKey("searched_todo_vo")) {
                bundle.putParcelable("BinderTodoVO", extras.getParcelable("searched_todo_vo"));
            }
            if (extras.containsKey("searched_binder_vo")) {
                bundle.putParcelable("UserBinderVO",extras.getParcelable("searched_binder_vo"));
            }
            AppSession.getRouter().onBinderOpenRequest(id, bundle);
        }
    }

    @Override
    public void onBinderOpenRequest(String binderId, Bundle bundle) {

        // With a wrapped UserBinderVO the binder opens directly, after the VO is removed from the
        // bundle so only the other extras are passed on. Without one, or when the conversion
        // yields null, the presenter looks the binder up by id.
        if (bundle.containsKey("UserBinderVO")) {
            Parcelable parcelable = bundle.getParcelable("UserBinderVO");
            UserBinderVO binderVO = Parcels.unwrap(parcelable);
            bundle.remove("UserBinderVO");
            if (binderVO != null) {
                Board binderObject = binderVO.toEntity();
                if (binderObject != null) {
                    openBinder(binderObject, bundle);
                    return;
                }
            }
        }
        if (presenter != null) {
            presenter.showBinderWithArgs(binderId, bundle);
        }
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    public void onHideChanged(boolean hide) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The search button opens global search and the avatar opens the profile screen; other
        // views are ignored.
        if (id == R.id.global_search_button) {
            ActivityNavigator.navigateToGlobalSearch(this);
        } else if (id == R.id.avatar) {
            openProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9 is the request code passed to ShareLinkLauncher and LinkRouter. On RESULT_OK the
        // returned VO is wrapped again under UserBinderVO with target view 0, so
        // onBinderOpenRequest opens it in the home tab without a lookup.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                if (AppSession.getRouter() != null) {
                    UserBinderVO binderVO = Parcels.unwrap(data.getExtras().getParcelable("extra_open_in_binder"));
                    if (binderVO != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }

                        bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                        bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));

                        AppSession.getRouter().onBinderOpenRequest(binderVO.toEntity().getBoardId(), bundle);
                    }
                }
            }
        } else if (requestCode == 133) {
            // Results for code 133 are forwarded to the home fragment, and the base class receives
            // every result after this branch.
            Fragment fragment = getHomeFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openProfile() {
        ActivityUtils.startActivity(this, ProfileActivity.class);
    }

    private void openEmailVerification() {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_email_verify_from", 102);
        EmailVerificationActivity.start(this, bundle);
    }

    public static Intent createOpenBinderIntent(Context context, Board binderObject) {
        Intent intent = new Intent(context, MainActivity.class);
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.fromEntity(binderObject);
        // Builds the intent that onNewIntent's OPEN_BINDER branch unwraps. Its extras hold only
        // the VO, so openBinder falls back to target view 0 and the home-tab path.
        intent.setAction("com.belrazo.action.OPEN_BINDER");
        intent.putExtra("UserBinderVO", Parcels.wrap(binderVO));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void showCall(Call call) {
        // A null call opens the live meet screen with no bundle instead of a specific call.
        if (call != null) {
            ActivityNavigator.navigateToLiveCall(this, call, null);
        } else {
            ActivityNavigator.navigateToLiveMeetWithBundle(this, null);
        }

    }

    @Override
    public void showIncomingCall(Call call) {
        Log.i(TAG, "onIncomingCall: received a call");
        ActivityNavigator.navigateToIncomingCall(this, call, null);
    }

    @Override
    public void onInvitationInvalid(Bundle args) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        // The title names the current user. Log Out fires the access_account_error branch, which
        // logs out with this activity's intent, and Cancel only closes the dialog.
        String title = String.format(getResources().getString(R.string.Unable_to_access_using_account),MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
        builder.setTitle(title);
        builder.setMessage(R.string.Would_you_like_to_log_out_and_try_another_account);
        builder.setPositiveButton(R.string.Log_Out, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialogFragment(builder.create(), "access_account_error");
    }

    @Override
    public void showErrorMessage(String message) {
        MXAlertDialog.showMessageAlert(this, getResources().getString(R.string.Sorry_this_document_is_not_available_anymore), null);
    }

    @Override
    public void showAddFileConfirm(Bundle args) {
        // The args must hold key_inviter_name for the message. They are attached as extras so the
        // Yes branch for add_file_confirm_fragment can read the binder and file keys.
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(R.string.Add_File);
        String message = String.format(getResources()
                        .getString(R.string.Do_you_want_to_add_the_file_to_you_existing_conversation_with_x),
                args.get("key_inviter_name"));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "add_file_confirm_fragment");
    }


    @Override
    public void showStartConversationConfirm( Bundle args) {
        // The args need key_inviter_name for the message and key_inviter_email for the Yes branch,
        // which creates the chat and imports the file.
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(R.string.Start_a_conversation);
        String message = String.format(getResources()
                        .getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x),
                args.get("key_inviter_name"));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "create_binder_confirm_fragment");
    }

    @Override
    public void updateBadgeCount(int count) {
        // The chat tab badge changes only once it exists, but the launcher badge always changes: a
        // count of 0 removes it and any other count is applied.
        if (chatBadge != null) {
            chatBadge.setBadgeCount(count);
        }

        if (count == 0) {
            ShortcutBadger.removeCount(this);
        } else {
            ShortcutBadger.applyCount(this, count);
        }
    }

    @Override
    public void showHighlightsBadge(boolean show) {
        Log.i(TAG, "showHighlightsBadge: show = {}", show);
        // Both branches only toggle the badge's visibility, and nothing happens before setupTabs
        // has found it.
        if (show) {
            if (highlightsBadge != null) {
                highlightsBadge.setBadgeVisible(true);
            }
        } else {
            if (highlightsBadge != null) {
                highlightsBadge.setBadgeVisible(false);
            }
        }
    }

    @Override
    public void showAcceptBinderConfirm(Bundle args) {
        // Uses the same title and message as showStartConversationConfirm but a different tag, so
        // Yes accepts the binder and imports into it instead of creating a chat.
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(R.string.Start_a_conversation);
        String message = String.format(getResources()
                        .getString(R.string.Do_you_want_to_start_a_direct_conversation_with_x),
                args.get("key_inviter_name"));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "accept_binder_confirm_fragment");

    }

    @Override
    public void showAcceptBinderOpenConfirm(Bundle args) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        // The args must carry a UserBinderVO. The inviter name falls back to the current user's
        // name when key_inviter_name is absent.
        UserBinderVO binderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
        Board binderObject = binderVO.toEntity();
        String message = String.format(getResources()
                        .getString(R.string.x_invited_you_to_join_x), args.getString("key_inviter_name", MyProfileInteractorImpl.getInstance().getCurrentUser().getName()),
                binderObject.getName());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.YES, this);
        builder.setNegativeButton(R.string.No_Thanks);
        builder.setExtras(args);
        super.showDialogFragment(builder.create(), "accept_binder_open_confirm_fragment");
    }

    private void checkForceUpgrade() {
        // paused comes from the base activity.
        Log.i(TAG, "checkUpdate: activity paused={}", paused);
        boolean forceUpgrading = BinderAppDelegate.getInstance().isForceUpgrading();
        Log.i(TAG, "checkUpdate: force upgrading, new={}, old={}", forceUpgrading, this.mIsForceUpgrading);
        // Shows the dialog only when the activity is not paused, the delegate reports a forced
        // upgrade, and none is recorded yet. For example, a saved false with the delegate
        // reporting true on resume sets the flag and shows the dialog, and a later broadcast that
        // still reports true does nothing. This method never sets the flag back to false.
        if (!paused && forceUpgrading && forceUpgrading != this.mIsForceUpgrading) {
            this.mIsForceUpgrading = forceUpgrading;
            showForceUpgradeDialog(1, "");
        }
    }


    private void showForceUpgradeDialog(int dialogType, String apkName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes any earlier dialog with this tag in the same transaction, so at most one
        // forced-upgrade dialog exists. The transaction goes on the back stack and is committed by
        // show.
        Fragment prev = fm.findFragmentByTag("force_upgrading_dlg");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ForceUpgradingDialog newFragment = ForceUpgradingDialog.newInstance(dialogType, apkName);
        newFragment.show(ft, "force_upgrading_dlg");
    }

    @Override
    public void onUpdateClicked() {
        // The Update button goes through SettingsFragment.reviewOnMarket, and Later does nothing.
        SettingsFragment.reviewOnMarket(this);
    }

    @Override
    public void onLaterClicked() {

    }

    @Override
    public void onBinderJoined(Board userBinder) {
        // There are three outcomes: null reports a generic error, status 0 says the invitation was
        // already accepted, and any other status asks the user to accept or decline.
        if (userBinder == null) {
            MXAlertDialog.showAlert(this, getResources().getString(R.string.Something_went_wrong_Please_try_again), R.string.OK, null);
        } else if (userBinder.getStatus() == 0) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
            String message = String.format(getResources().getString(R.string.already_accepted_invitation));
            builder.setMessage(message);
            // This notice reuses the access_join_binder tag but has only a neutral button and no
            // extras.
            builder.setNeutralButton(R.string.OK);
            super.showDialogFragment(builder.create(), "access_join_binder");
        } else {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.fromEntity(userBinder);
            String message;
            // Conversations are named by their chat display title and other binders by their name,
            // each in quotes.
            if (userBinder.isConversation()) {
                message = String.format(getResources().getString(R.string.Your_are_invited_to_x),
                        "\"" + BinderUtils.getChatDisplayTitle(userBinder) + "\"");
            } else {
                message = String.format(getResources().getString(R.string.Your_are_invited_to_x),
                        "\"" + userBinder.getName() + "\"");
            }
            builder.setMessage(message);
            builder.setPositiveButton(R.string.Accept, this);
            builder.setNegativeButton(R.string.Decline, this);
            Bundle bundle = new Bundle();
            // The VO travels in the dialog extras so the Accept and Decline handlers can rebuild
            // the binder.
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            builder.setExtras(bundle);
            super.showDialogFragment(builder.create(), "access_join_binder");
        }
    }

    @Override
    public void hideUpgradeView() {
        ProgressHudAlt.dismiss();
    }

    @Override
    public void onInvitationExpired() {
        MXAlertDialog.showAlert(this, getResources().getString(R.string.Invalid_or_expired_token), R.string.OK, null);
    }

    @Override
    public void showProgress() {
        ProgressHud.show(this);
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss();
    }

    @Override
    public void showUpgradeView() {
        ProgressHudAlt.show(this, getString(R.string.updating_x), getString(R.string.This_may_take_a_while_Please_dont_quit_the_app));
    }

    @Override
    public void onNewVersionAvailable(String versionName, final String apkName) {
        Log.d(TAG, "versionName= " + versionName + " ,apkName=" + apkName);

        String localVersion = KeyboardUtils.getAppVersion(this);
        // Offers the upgrade only when compareVersions finds the server version strictly newer
        // than the installed one. The APK name is stored for the dialog's Update button.
        if (compareVersions(versionName, localVersion) > 0) {
            pendingApkName = apkName;
            showUpgradeDialog(versionName);
        }

    }

    @Override
    public void onUpgradeRequested(String apkName) {
        // Skips the confirmation dialog and downloads right away, still through the permission
        // check in downloadApk.
        pendingApkName = apkName;
        downloadApk(pendingApkName);
    }

    /**
     * Compares dot-separated versions part by part and pads the shorter one with 0, returning the
     * first non-zero result. Numeric parts compare as numbers: 1.10 against 1.9 is positive
     * because 10 > 9, and 2.0 against 2 gives 0. If either part is not a number, both compare as
     * strings, so 1.2b against 1.2a is positive.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].trim() : "0";
            String sb = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private void downloadApk(String apkName) {
        // Without storage permission it asks using request code 131 and stops here;
        // onRequestPermissionsResult retries with pendingApkName once the permission is granted.
        if (KeyboardUtils.needsPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 131);
        } else {
            // The download URL is the server URL, then /client/android/, then the APK name.
            String dstUrl = BinderAppDelegate.getInstance().getServerUrl() + "/client/android/" + apkName;
            // With the flag on, the presenter downloads into the public Downloads folder behind a
            // dialog whose cancel stops the download. With the flag on and no presenter nothing
            // happens, and with the flag off DownloadUtils downloads the URI.
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_ignore_https_in_download)) {
                if (presenter != null) {
                    final DownloadDialog mxDownloadDialog = new DownloadDialog(MainActivity.this, new DownloadDialog.DownloadDialogListener() {
                        @Override
                        public void onCancel() {
                            if (presenter != null) {
                                presenter.cancelDownload();
                            }
                        }
                    });
                    presenter.downloadFile(dstUrl, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), apkName, mxDownloadDialog);
                    mxDownloadDialog.showDialog(true);
                }
            } else {
                DownloadUtils.downloadFile(this, Uri.parse(dstUrl), apkName);
            }
        }
    }


    private void showUpgradeDialog(String apkVersion) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        // Update triggers the normal_upgrading_dlg branch, which downloads pendingApkName; Cancel
        // leaves the name stored.
        builder.setMessage(String.format(getResources().getString(R.string.new_version_is_now_available), apkVersion));
        builder.setPositiveButton(R.string.update, this);
        builder.setNegativeButton(R.string.Cancel);
        super.showDialogFragment(builder.create(), "normal_upgrading_dlg");
    }

    @Override
    public void updateWaitingUsers(final List<SessionRoster> sessionRosters) {
        // An empty list closes the top activity when it is an MXAlertDialog and shows nothing new.
        if (sessionRosters.size() == 0) {
            if (BinderAppDelegate.getTopActivity() != null && BinderAppDelegate.getTopActivity() instanceof MXAlertDialog) {
                BinderAppDelegate.getTopActivity().finish();
            }
            return;
        }

        String contentMessage;
        // The wording depends on the count: one name, two names, or the first name plus a count of
        // the rest. For example, four waiting users give the first name and 3.
        if (sessionRosters.size() == 1) {
            contentMessage =
                    String.format(BinderAppDelegate.getBrandedString(R.string.x_is_waiting_for_you_in_your_Meet_Room),
                            sessionRosters.get(0).getDisplayName());
        } else if (sessionRosters.size() == 2) {
            contentMessage = String.format(BinderAppDelegate.getBrandedString(R.string.x_and_x_are_waiting_for_you_in_your_Meet_Room),
                    sessionRosters.get(0).getDisplayName(), sessionRosters.get(1).getDisplayName());
        } else {
            contentMessage =
                    String.format(BinderAppDelegate.getBrandedString(R.string.x_and_x_others_are_waiting_for_you_in_your_Meet_Room),
                            sessionRosters.get(0).getDisplayName(), sessionRosters.size() - 1);
        }
        MXAlertDialog.showConfirmWithNegative(getApplicationContext(), BinderAppDelegate.getBrandedString(R.string.knock),
                contentMessage, R.string.Enter_Meet_Room, R.string.Decline,
                new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (presenter != null) {
                            // Enter joins or starts the user's personal meet room, titled with
                            // their name, while Decline denies every user in this list.
                            String subject = BinderAppDelegate.getFormattedString(R.string.x_personal_meet_room, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
                            presenter.joinOrStartMeet(subject);
                        }

                    }

                    @Override
                    public void onCancel() {
                        if (presenter != null) {
                            presenter.denyWaitingUsers(sessionRosters);
                        }
                    }
                });
    }

    // The privacy policy notice is shown only once; the flag is cleared as soon as it is read.
    private boolean consumePrivacyPolicyTips() {
        // With the feature off it returns false and leaves the stored flag untouched. A preference
        // that was never stored counts as true, so the first launch shows the notice.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_belrazo_privacy_policy_update)) {
            boolean isNeedUpdatePrivacyPolicy = (boolean) SharedPrefsUtils.get(BinderAppDelegate.getContext(), "privacy_policy_update_tips", true);
            if (isNeedUpdatePrivacyPolicy) {
                SharedPrefsUtils.put(BinderAppDelegate.getContext(), "privacy_policy_update_tips", false);
            }

            return isNeedUpdatePrivacyPolicy;
        }
        return false;
    }

    @Override
    public void updateMyProfile(final Contact current) {
        if (current != null && avatarView != null) {
            // The avatar is filled in asynchronously from the 2x picture; when the download fails,
            // only the initials are shown.
            current.loadPicture2x(new EntityBase.ChangeListener() {
                @Override
                public void onDownloadCompleted(String requestId, String result) {
                    avatarView.setAvatarFromUrl(result, NameUtils.getInitials(current));
                }

                @Override
                public void onDownloadFailed(String requestId, int errorCode, String errorMessage) {
                    avatarView.setAvatarFromUrl(null, NameUtils.getInitials(current));
                }

                @Override
                public void onDownloadProgress(String requestId, long bytes, long totalBytes) {

                }
            });
        }
    }

    private void onTabFragmentReselected(Class<? extends Fragment> clazz) {
        // Reselecting the calendar tab clears its scroll flags, and other tabs ignore reselection.
        Fragment fragment = pagerAdapter.getFragmentByClass(clazz);
        if (fragment instanceof CalendarMeetListFragment) {
            ((CalendarMeetListFragment) fragment).clearScrollFlags();
        }
    }

    private void onTabFragmentSelected(Fragment fragment) {
        // Selecting the calendar tab clears its scroll flags and selecting highlights refreshes
        // its current fragment; other fragments are left alone.
        if (fragment instanceof CalendarMeetListFragment) {
            ((CalendarMeetListFragment) fragment).clearScrollFlags();
        } else if(fragment instanceof HighlightsFragment) {
            ((HighlightsFragment) fragment).refreshCurrentFragment();
        }
    }

    private void showUpgradePlanDialog(String message) {
        // With plan information enabled, the message offers Upgrade, which opens billing;
        // otherwise it is a plain alert with OK.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_plan_information)) {
            MXAlertDialog.showConfirm(getApplicationContext(),
                    null, message,
                    R.string.UPGRADE, new MXAlertDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    ActivityNavigator.navigateToBilling(getApplicationContext());
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            MXAlertDialog.showAlert(this, message, R.string.OK, null);
        }
    }
}
