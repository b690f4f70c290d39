/*
 * Runs the full-screen incoming-ring screen for a meet or call whose UserBinderVO arrives in the
 * launching intent. onCreate rebuilds the meet, lays out either a one-to-one caller view or a meet
 * view, and hands the meet to a MeetRingPresenterImpl, which calls back through MeetRingView to
 * dismiss, close, open the meet or show the waiting room. Ringtone, vibration and keep-screen-on
 * run between onResume and onPause. While the screen is backgrounded and the ring still stands, a
 * notification with id 4112 stands in for it. Accepting first checks microphone and camera
 * permissions and retries through onRequestPermissionsResult once a request is granted.
 */
package com.belrazo.binder.ui.meet.ring;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.parceler.Parcels;

public class MeetRingActivity extends BaseActivity implements View.OnClickListener, MeetRingView {
    private static final String TAG = MeetRingActivity.class.getSimpleName();

    /**
     * Entity rebuilt from the intent's UserBinderVO; it drives the layout branch, permission
     * checks, accept path and which notifications onDestroy cancels.
     */
    private Board meet;
    /**
     * While true, onPause posts the ring notification; the overridden finish clears it so leaving
     * through finish posts none.
     */
    private boolean shouldNotify = true;
    /**
     * Stays null if MediaPlayer.create fails, so every use is null-checked.
     */
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private MeetRingPresenter presenter;

    private RippleBackground rippleBackground;
    private TextView tvCallerName;
    private TextView tvStatus;
    private ImageView ivMeetAvatar;
    private MXAvatarImageView ivAvatar;
    private FancyButton btnAccept;
    private FancyButton btnDecline;
    private TextView tvDecline;

    /**
     * Targets the activity class the navigator maps to 5; NEW_TASK is added only for an
     * Application context, which has no task to start into. No extras are set, so callers must add
     * the "UserBinderVO" extra that onCreate reads.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(5));
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the ring appear over the lock screen and wake the display when a ring arrives on a
        // sleeping device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_ringing);
        // The intent must carry a "UserBinderVO" parcel; the entity built from it is also cached
        // in MeetRingManager and cleared again in onDestroy.
        UserBinderVO meetVo = Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
        meet = meetVo.toEntity();
        MeetRingManager.getInstance().setLastMeet(meet); // cache last meet

        shouldNotify = true;
        // Paired with unregisterReceiver in onDestroy; turning the screen off closes the ring
        // through screenOffReceiver.
        IntentFilter mScreenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, mScreenOffFilter);

        // Looping makes the ringtone play until onPause pauses it or onDestroy releases it.
        ringtonePlayer = MediaPlayer.create(this, R.raw.meetcalling);
        if (ringtonePlayer != null) {
            ringtonePlayer.setLooping(true);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        rippleBackground = (RippleBackground) findViewById(R.id.ripple);
        ivMeetAvatar = (ImageView)findViewById(R.id.iv_meet_avatar);
        tvCallerName = (TextView) findViewById(R.id.tv_caller_name);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        btnDecline = (FancyButton) findViewById(R.id.btn_decline);
        btnDecline.setOnClickListener(this);
        // Both buttons start disabled and only updateButtons enables them, so if meet is null
        // neither branch below runs and they stay disabled.
        btnDecline.setEnabled(false);

        Drawable icon = BinderAppDelegate.getDrawable(R.drawable.tel_calling_dismiss);
        // LightingColorFilter multiplies RGB by black (zero) and adds white, so every pixel of the
        // icon turns white while alpha is kept.
        icon.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
        btnDecline.setIconResource(icon);
        btnAccept = (FancyButton) findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(this);
        btnAccept.setEnabled(false);

        ivAvatar = (MXAvatarImageView) findViewById(R.id.iv_avatar);
        tvDecline = (TextView) findViewById(R.id.tv_decline);
        // loadMeet must come before attachView: loadMeet subscribes to the meet and binder list,
        // and attachView stores this view and starts the 30 second timeout that dismisses the
        // ring.
        presenter = new MeetRingPresenterImpl();
        presenter.loadMeet(meet);
        presenter.attachView(this);
        if (meet != null) {
            // One-to-one call style only for a call-flag meet with at most two members; for
            // example a call-flag meet with three members takes the meet style in the else branch.
            if(meet.hasCallFlag() && meet.getTotalMembers() <= 2) {
                updateButtons(true);
                btnAccept.setBackgroundColor(BinderAppDelegate.getColor(R.color.meet_ring_accept_bg));
                tvStatus.setVisibility(View.GONE);
                ivAvatar.setBorderWidth(2);
                Member member = meet.getOwner();
                if (member == null) {
                    // No caller info: show the default avatar
                    ivAvatar.setAvatarPictureResource(R.drawable.user_default_avatar);
                } else {
                    String url = member.getPicture4x();
                    String initials = NameUtils.getInitials(member.getFirstName(), member.getLastName());
                    ivAvatar.setAvatarFromUrl(url, initials);
                }
                if (member == null || TextUtils.isEmpty(member.getDisplayName())) {
                    tvCallerName.setVisibility(View.GONE);
                } else {
                    tvCallerName.setText(member.getDisplayName());
                    tvCallerName.setVisibility(View.VISIBLE);
                }
            } else {
                // Meet style: the decline button becomes Dismiss, the accept colour follows
                // branding, and the meet avatar and meet name (or Unknown) replace the caller
                // avatar.
                updateButtons(false);
                btnAccept.setBackgroundColor(BrandingManager.getInstance().getMeetColor());
                tvStatus.setVisibility(View.VISIBLE);
                ivAvatar.setVisibility(View.GONE);
                ivMeetAvatar.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(meet.getName())) {
                    tvCallerName.setText(R.string.Unknown);
                } else {
                    tvCallerName.setText(meet.getName());
                }
            }
        }

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void showError(String errorMsg) {
    }

    /**
     * Both dismissRing and closeRing call super.finish, skipping the overridden finish, so its
     * notification cancel and task-root exit are not run here; onDestroy still cancels the
     * notifications.
     */
    @Override
    public void dismissRing() {
        super.finish();
    }

    @Override
    public void closeRing() {
        super.finish();
    }

    @Override
    public void onMeetEnded() {
        closeRing();
    }

    @Override
    public void openMeet() {
        // Opens the live meet without extras; reached from the presenter once a scheduled meet is
        // joined.
        ActivityNavigator.navigateToLiveMeetWithBundle(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen stays on only while the ring is in front; onPause clears the flag.
        keepScreenOn();
        if (KeyboardUtils.isVibrateEnabled(this)) {
            if (vibrator.hasVibrator()) {
                // Vibrate repeatedly until cancelled.
                long[] pattern = { 0, 1000, 1000 };
                // Pattern 0, 1000, 1000 with repeat index 0 means no delay, one second on, one
                // second off, repeated from the start until cancel in onPause.
                vibrator.vibrate(pattern, 0);
            }
        }
        if (KeyboardUtils.isRingtoneEnabled(this) && ringtonePlayer != null) {
            // onPause only pauses the player, so this resumes the same looping ringtone rather
            // than restarting it.
            if (!ringtonePlayer.isPlaying()) {
                ringtonePlayer.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        allowScreenOff();
        // Leaving without finish, for example to another app, keeps the ring visible as
        // notification 4112 that reopens this screen.
        if (shouldNotify) {
            showNotification();
        }
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.pause();
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // detachView also removes every pending handler callback, including the 30 second timeout.
        if (presenter != null) {
            presenter.detachView();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache set in onCreate so MeetRingManager no longer reports this meet.
        MeetRingManager.getInstance().setLastMeet(null);
        unregisterReceiver(screenOffReceiver);
        // Removes notification 4112 and any notification keyed by the meet's numeric session key.
        cancelNotification();
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        ViewInjector.unbind(ivAvatar);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Both request codes come from checkPermissions and retry accept with a null view; only
        // the first result is checked, and acceptCall re-runs checkPermissions, so a still-missing
        // camera is requested next under 110.
        case 104:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                acceptCall(null);
            }
            break;
        case 110:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                acceptCall(null);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_accept) {
            acceptCall(v);
        } else if (id == R.id.btn_decline && presenter != null) {
            presenter.decline();
        }
    }

    /**
     * Accepts only when checkPermissions reports nothing to request. A registered
     * MeetRingController takes over with its accept listener; without one, call-flag meets join an
     * audio call and other meets go through presenter.checkJoin.
     */
    private void acceptCall(View v) {
        if (meet != null) {
            if (!checkPermissions()) {
                // If a controller is registered but has no accept listener, accepting does nothing
                // and the ring stays.
                MeetRingControllerImpl controller = (MeetRingControllerImpl) ActionListenerManager.getInstance().getObject(null, "MeetRingController");
                if (controller != null) {
                    if (controller.getAcceptActionListener() != null) {
                        controller.getAcceptActionListener().onAction(v, new MeetImpl(meet));
                        // super.finish bypasses the overridden finish, so shouldNotify stays true
                        // here.
                        super.finish();
                    }
                } else {
                    if (meet.hasCallFlag()) {

                        // While a system phone call holds the microphone the join is refused;
                        // cancelling the alert goes through the overridden finish, which also
                        // removes notification 4112.
                        if (KeyboardUtils.isInPhoneCall(this)) {
                            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                            MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
                                BinderAppDelegate.getBrandedString(R.string.Unable_to_access_microphone), new MXAlertDialog.AlertListener() {
                                            @Override
                                            public void onCancel() {
                                                finish();
                                            }
                            });
                        } else {
                            // The activity finishes right after the asynchronous join starts, so
                            // the navigation in joinMeet's callback runs after this screen is
                            // gone.
                            joinMeet();
                            super.finish();
                        }
                    } else {
                        // set current media flag.
                        boolean audioOn = FeatureFlags.isVoipEnabled();
                        boolean videoOn = FeatureFlags.isVideoEnabled();
                        MeetManager.getInstance().setMediaFlags(audioOn, videoOn);
                        // make accept/joining actions
                        if (presenter != null) {
                            // The presenter either joins the scheduled meet or, for a personal
                            // room, checks the waiting room.
                            presenter.checkJoin(meet.getMeetSessionKey());
                        }
                    }
                }

            }
        }

    }

    private void joinMeet() {
        // A null error means the preconditions passed; any error, or a null meet, skips the join
        // with no feedback.
        MeetError error = MeetManager.getInstance()
            .checkMeetPreconditions(null);
        if (error == null && meet != null) {
            final Meet sdkMeet = new MeetImpl(meet);
            MeetManager.getInstance().joinAudioCall(sdkMeet, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession response) {
                    Log.i(TAG, "joinAudioCall: completed");
                    // The session is stored before navigating, and the meet owner is passed as the
                    // call peer under "call_peer_user".
                    CallSessionManager.getInstance().setCallSession(response);
                    Bundle extraBundle = new Bundle();
                    User peer =  new UserImpl(meet.getOwner());
                    extraBundle.putParcelable("call_peer_user", peer);
                    // start normal meet page.
                    ActivityNavigator.navigateToLiveMeet(MeetRingActivity.this, sdkMeet, extraBundle);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);

                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Returning true consumes these keys so they don't close the ring; the user must accept,
        // decline, time out or let the meet events close it.
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_HOME: {
            return true;
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving through this finish stops onPause from posting the ring notification and removes one
     * already posted under 4112.
     */
    @Override
    public void finish() {
        // prevent to show call notification.
        shouldNotify = false;
        // Dismiss notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4112);

        // When the ring is the only activity in its task, the navigator's exit path is used
        // instead of a plain finish.
        if (isTaskRoot()) {
            ActivityNavigator.navigateToExit(this);
        } else {
            super.finish();
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Screen-off closes the ring at once, so a ring does not survive the device being locked.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                closeRing();
            }
        }
    };

    /**
     * Caller text is read from tvCallerName, so it matches whatever onCreate displayed, either the
     * caller's display name or the meet name.
     */
    private void showNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(BrandingManager.getInstance().getBrandingColor())
                .setContentTitle(getString(R.string.mx_notification_title))
                .setContentText(getString(R.string.MIM, tvCallerName.getText().toString()));

        // Auto-cancel removes the notification when tapped; finish and onDestroy cancel it
        // otherwise.
        mBuilder.setAutoCancel(true);
        mBuilder.setTicker(getString(R.string.MIM,tvCallerName.getText().toString()));
        mBuilder.setLights(0xFF00FF00, 1000, 1000);
        // Reopens the same ring activity class the navigator maps to 5.
        Intent resultIntent = new Intent(this, ActivityNavigator.getActivityClass(5));
        // prevent notification to relaunch
        resultIntent.putExtra("auto_launch", false);
        // FLAG_UPDATE_CURRENT with request code 4112 makes a re-posted notification replace the
        // extras of the earlier pending intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 4112, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // The ringtone is set as the notification sound from the raw resource through an
        // android.resource URI.
        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.meetcalling);
        // Issue the notification.
        mNotificationManager.notify(4112, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4112);
        // cancel scheduled meet
        if (meet != null) {
            try {
                // Session keys that are not numeric or exceed int range, for example "3000000000",
                // throw NumberFormatException, which is caught so teardown continues.
                int meetId = Integer.valueOf(meet.getMeetSessionKey()).intValue();
                notificationManager.cancel(meetId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True gives the one-to-one call look (Decline, end-call icon) and false the meet look
     * (Dismiss, white-tinted dismiss icon); both enable the two buttons that onCreate disabled.
     */
    private void updateButtons(boolean uc) {
        if (btnDecline != null) {
            btnDecline.setBackgroundColor(uc ? BinderAppDelegate.getColor(R.color.meet_ring_decline_bg) : BinderAppDelegate.getColor(R.color.mxCommon1_50));
            if (uc) {
                btnDecline.setIconResource(R.drawable.tel_end_call);
            } else {
                Drawable icon = BinderAppDelegate.getDrawable(R.drawable.tel_calling_dismiss);
                icon.setColorFilter(new LightingColorFilter(Color.BLACK, Color.WHITE));
                btnDecline.setIconResource(icon);
            }
            btnDecline.setEnabled(true);
        }
        if (tvDecline != null) {
            tvDecline.setText(uc ? R.string.Decline : R.string.Dismiss);
        }
        if (btnAccept != null) {
            btnAccept.setEnabled(true);
        }

    }

    /**
     * Opens the waiting room with the room binder, session code and the current audio and video
     * feature flags, then finishes through dismissRing.
     */
    @Override
    public void showCall(Board2 data, String meetingKey) {
        Bundle bundle = new Bundle();
        BinderObjectVO objectVO = new BinderObjectVO();
        objectVO.fromEntity(data);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(objectVO));
        bundle.putString("sessioncode", meetingKey);

        bundle.putBoolean("isAudioOn", FeatureFlags.isVoipEnabled());
        bundle.putBoolean("isVideoOn", FeatureFlags.isVideoEnabled());

        // Uses the activity class the navigator maps to 8 to host the waiting room fragment.
        ActivityUtils.startFragmentActivity(this, ActivityNavigator.getActivityClass(8), WaitingRoomFragment.class.getName(), bundle);

        dismissRing();
    }

    /**
     * Returns true when a permission still needs granting, even if the request cannot be made,
     * which leaves accept doing nothing. For example, with VoIP and video on, audio granted and
     * camera missing, it requests [RECORD_AUDIO, CAMERA] under 110.
     */
    private boolean checkPermissions() {
        boolean toRequest = false;
        List<String> permissions = new ArrayList();
        // The whole list is requested together, so one dialog covers both the microphone and the
        // camera.
        if (FeatureFlags.isVoipEnabled() || meet.hasCallFlag()) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (FeatureFlags.isVideoEnabled()) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // Audio is checked first; camera is only checked when audio needs no request.
        if ((FeatureFlags.isVoipEnabled() || meet.hasCallFlag()) && KeyboardUtils.needsPermission(BinderAppDelegate.getContext(), Manifest.permission.RECORD_AUDIO)) {
            toRequest = true;
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            if (KeyboardUtils.canRequestPermissions()) {
                MeetRingActivity.super.requestPermissions(permissions.toArray(new String[0]), 104);
            }
        } else if (FeatureFlags.isVideoEnabled() && KeyboardUtils.needsPermission(BinderAppDelegate.getContext(), Manifest.permission.CAMERA)) {
            toRequest = true;
            Log.i(TAG, "Request RECORD_AUDIO permission.");
            if (KeyboardUtils.canRequestPermissions()) {
                MeetRingActivity.super.requestPermissions(permissions.toArray(new String[0]), 110);
            }
        }
        return toRequest;
    }
}
