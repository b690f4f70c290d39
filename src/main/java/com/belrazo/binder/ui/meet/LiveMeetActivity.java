/*
 * Hosts the meet or call screen and builds the intents that open it, each carrying a call_type
 * extra. onCreate may start the meet service and routes the volume keys to the voice-call stream
 * until onDestroy. It then adds one of three fragments to MX_RootView based on call_type, but only
 * when none is already there. When the activity was opened from the meet service's notification
 * and is finishing, onPause rebuilds the navigation up to the parent activity.
 */
package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.webkit.WebView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.util.FragmentUtils;

/**
 * The Activity to host Live Meet
 */
public class LiveMeetActivity extends BaseActivity {
    private static final String TAG = LiveMeetActivity.class.getSimpleName();

    /**
     * Copies args into the extras first and adds call_type after, so it replaces any call_type
     * already in args.
     */
    public static Intent createIntent(Context ctx, Bundle args, int callType) {
        Intent intent = new Intent(ctx, ActivityNavigator.getActivityClass(4));
        if (ctx instanceof Application) {
            // Since we are calling the Activity from outside of an Activity context,
            // force the new activity into a new Activity stack
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (args != null)
            intent.putExtras(args);
        intent.putExtra("call_type",callType);
        return intent;
    }

    /**
     * Carries the panel id and floating style in place of a caller Bundle; the new-task flag is
     * added for an Application context for the same reason as in createIntent.
     */
    public static Intent createFloatingIntent(Context ctx, int panelId, int floatingStyle, int callType) {
        Intent intent = new Intent(ctx, ActivityNavigator.getActivityClass(4));
        if (ctx instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("panel_id", panelId);
        intent.putExtra("floating_orientation", floatingStyle);

        intent.putExtra("call_type",callType);
        return intent;
    }

    /**
     * Read from the meet_foreground_notification extra, which the intent in MeetService's
     * notification sets to true; onPause checks it.
     */
    private boolean foregroundNotification = false;

    @Override
    protected boolean isMeetActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle me) {
        super.onCreate(me);

        // Runs only on a fresh start (no saved state), so recreation after a configuration change
        // does not start the service again; it is also gated by a feature flag.
        if (me == null && FeatureFlags.getInstance().isEnabled(R.bool.enable_meet_service))
            MeetManager.getInstance().startMeetService(this);

        // Placed before setContentView so it runs before the layout creates any WebView; the call
        // exists only on Lollipop (API 21) and newer.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            WebView.enableSlowWholeDocumentDraw();

        super.setContentView(R.layout.activity_live_meet);
        Intent intent = getIntent();
        Bundle args = null;
        if (intent != null) {
            this.foregroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            args = intent.getExtras();
        }

        // After recreation the fragment manager has already restored the fragment, so this lookup
        // finds it and prevents a second one from being added.
        AbsMeetFragment meetFrg = (AbsMeetFragment) FragmentUtils.findFragmentById(super.getSupportFragmentManager(), R.id.MX_RootView);
        if (meetFrg == null) {
            final int callType = getCallType(intent);
                // For example, call_type 0 adds the flow CallFragment and 1 adds the uc
                // CallFragment. Any other value, including the default 2 used when the extra is
                // missing, adds LiveMeetContentFragment. All intent extras become the fragment's
                // arguments.
                switch (callType) {
                    case 0:
                        final com.belrazo.binder.ui.call.flow.CallFragment callFrg=new com.belrazo.binder.ui.call.flow.CallFragment();
                        FragmentUtils.addFragmentNoTag(super.getSupportFragmentManager(),callFrg, args, R.id.MX_RootView);
                        break;
                    case 1:
                        final com.belrazo.binder.ui.call.uc.CallFragment ucCallFrg=new com.belrazo.binder.ui.call.uc.CallFragment();
                        FragmentUtils.addFragmentNoTag(super.getSupportFragmentManager(),ucCallFrg, args, R.id.MX_RootView);
                        break;
                    default:
                        final LiveMeetContentFragment fragment = new LiveMeetContentFragment();
                        FragmentUtils.addFragmentNoTag(super.getSupportFragmentManager(), fragment, args, R.id.MX_RootView);
                        break;
            }
        }
        // While the activity is alive, the volume keys adjust the voice-call stream; onDestroy
        // restores the default.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is really finishing and was opened from the notification, so
        // the user lands in the parent screen. getParentActivityIntent returns null if no parent
        // is declared, and then nothing happens.
        if (super.isFinishing() && foregroundNotification) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                // If the parent is not in this task, or this activity is the task's only root, a
                // new back stack with the parent chain is started; otherwise navigateUpTo returns
                // to the existing parent.
                if (NavUtils.shouldUpRecreateTask(this, upIntent) || super.isTaskRoot()) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private int getCallType(final Intent intent){
        // A null intent or a missing extra gives 2, which selects the default meet branch in
        // onCreate.
        return intent != null ? intent.getIntExtra("call_type",2): 2;
    }
}
