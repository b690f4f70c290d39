/*
 * Signed-out screen in which a ViewFlipper switches between a landing page with a swipeable story
 * pager (child 0), the login form (child 1) and the sign-up form (child 2). The activity builds an
 * SSO presenter and acts as its LoginView, and it starts a login when a new intent carries the SSO
 * scheme with a user and a token. Join-meet deep links skip login and open the waiting room
 * directly, and a name prompt dialog re-dispatches such a link with the entered user name.
 * Activity results go to whichever form fragment is showing.
 */
package com.belrazo.binder.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.util.Log;

/**
 * The login activity
 */
public class LoginActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener,
        AlertDialogFragment.DialogCallback,
        LoginView {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Created in onCreate and released in onDestroy; checkIntent logs in through it only while it
     * is non-null.
     */
    private LoginPresenter presenter;

    private ViewPager pager;
    private ImageView[] indicators;
    private TextView titleView;
    private TextView subtitleView;
    private StoryPagerAdapter pagerAdapter;
    /**
     * Text for the real story pages: index i belongs to pager position i + 1, because position 0
     * is a blank edge page.
     */
    private String[] titles;
    private String[] subtitles;
    private ViewFlipper flipper;
    /**
     * Held as Fragment so onActivityResult can forward results to it; it is cast back to
     * SignUpFragment when a sign-up is requested.
     */
    private Fragment loginFragment;
    private Fragment signupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signed_out);

        // Phones are locked to portrait, and other devices keep the default orientation.
        if (KeyboardUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        TextView button = (TextView) super.findViewById(R.id.btn_login);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (TextView) super.findViewById(R.id.btn_signup);
        if (button != null) {
            // The button still gets a click listener when hidden, but a GONE view cannot be
            // tapped.
            if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_sign_up)) {
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(this);
        }

        titleView = (TextView) super.findViewById(R.id.title);
        subtitleView = (TextView) super.findViewById(R.id.subtitle);
        titles = getResources().getStringArray(R.array.story_title);
        subtitles = getResources().getStringArray(R.array.story_subtitle);

        setupPager();

        flipper = (ViewFlipper) super.findViewById(R.id.flipper);

        loginFragment = (LoginFragment) super.findFragmentById(R.id.login_fragment);
        signupFragment = (SignUpFragment) super.findFragmentById(R.id.signup_fragment);


        // The presenter is initialized with no argument and bound to this activity as its view
        // before any intent extras are read.
        presenter = new SsoLoginPresenter();
        presenter.initialize(null);
        presenter.attachView(this);

        // Both extras may be set; the log-in check runs second, so key_to_log_in wins and child 1
        // is shown.
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_sign_up", false))
            flipper.setDisplayedChild(2);

        if (getIntent() != null && getIntent().getBooleanExtra("key_to_log_in", false))
            flipper.setDisplayedChild(1);

        // Runs only on a fresh start, not after a state restore. A join-meet link launches the
        // waiting room and the intent is cleared so it is not handled again. The SSO URI check
        // runs only from onNewIntent, not here.
        if (savedInstanceState == null && handleJoinMeetIntent(super.getIntent())) {
            super.setIntent(null);
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // The tag given in showJoinMeetDialog identifies the name prompt; other dialogs, such as
        // login_failed_dialog, fall through with nothing done.
        String tag = dialog.getTag();
        if ("join_meet_dialog".equals(tag)) {
            EditText etUserName = (EditText) dialog.getContentView().findViewById(R.id.editText);
            String userName = etUserName.getText().toString();
            Bundle args = dialog.getArguments();
            if (args != null) {
                Parcelable srcIntent = args.getParcelable("srcIntent");
                if (srcIntent instanceof Intent) {
                    // An empty name reopens the prompt with the same source intent, so the user is
                    // asked again until a name is entered or the dialog is cancelled.
                    if(TextUtils.isEmpty(userName)){
                        // no user name, show dialog.
                        showJoinMeetDialog((Intent) srcIntent);
                    }else {
                        // here we set user_name again if we have.
                        ((Intent) srcIntent).putExtra("username",userName);
                        // The deep link is re-dispatched on the original intent object, which now
                        // carries the username extra.
                        DeepLinkHandler.handleIntent(this, (Intent) srcIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onDialogCancel(AlertDialogFragment dialog) {

    }

    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        // Returns null for any tag other than the join-meet prompt, which leaves those dialogs
        // without a custom view.
        View v = null;
        String tag = dialog.getTag();
        if ("join_meet_dialog".equals(tag)) {
            LayoutInflater inflater = super.getLayoutInflater();
            v = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText etFolderName = (EditText) v.findViewById(R.id.editText);
            etFolderName.setHint(R.string.user_name);
        }

        return v;
    }

    /**
     * The original intent travels in the dialog arguments under srcIntent so the positive-click
     * handler can recover it; with a null intent no arguments are set and a positive click does
     * nothing.
     */
    private void showJoinMeetDialog(Intent srcIntent) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(BinderAppDelegate.getBrandedString(R.string.Join_Meet));
        builder.setPositiveButton(R.string.Join, this);
        builder.setNegativeButton(R.string.Cancel, this);

        if (srcIntent != null) {
            Bundle args = new Bundle();
            args.putParcelable("srcIntent", srcIntent);
            builder.setExtras(args);
        }

        builder.setViewCallback(this);
        builder.show(getSupportFragmentManager(), "join_meet_dialog");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Sets the delegate's top activity to null while this screen is resumed.
        BinderAppDelegate.setTopActivity(null);
    }

    @Override
    protected void onDestroy() {
        // presenter is nulled after cleanup so that a later checkIntent skips the login call.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void showLoading() {
        ProgressHud.show(this, getString(R.string.Logging_In));
    }

    @Override
    public void hideLoading() {
        ProgressHud.dismiss();
    }

    @Override
    public void showError(int errorCode) {
        Log.d(TAG, "showLoginError(), errorCode={}", errorCode);
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(getResources().getString(R.string.Login_failed));
        // Code 2010 shows the Msg_org_expired text, and every other code falls back to the
        // incorrect email or password message.
        if (errorCode == 2010) {
            builder.setMessage(getResources().getString(R.string.Msg_org_expired));
        } else {
            builder.setMessage(getResources().getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again));
        }
        builder.setPositiveButton(R.string.OK, this);
        super.showDialogFragment(builder.create(), "login_failed_dialog");
    }

    @Override
    public void showAccountNotVerified() {

    }

    @Override
    public void navigateToMain() {
        // Passes this activity's current intent on to the timeline and finishes, so Back does not
        // return to the signed-out screen.
        ActivityNavigator.navigateToTimeline(this, getIntent());
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must replace the stored one first, because checkIntent reads the sign-up
        // and log-in extras from getIntent() rather than from its argument.
        setIntent(intent);
        checkIntent(intent);
        handleJoinMeetIntent(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_signup) {
            showSignupPage();
        } else if (id == R.id.btn_login) {
            showLoginPage();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int i) {
        if (pager != null) {
            if (i == 0) {
                pager.setCurrentItem(i + 1);
            } else if (i == pagerAdapter.getCount() - 1) {
                pager.setCurrentItem(i - 1);
            }
            titleView.setText(titles[pager.getCurrentItem() - 1]);
            subtitleView.setText(subtitles[pager.getCurrentItem() - 1]);
            // The pager position is used directly as the indicator index, so positions 1..4 need
            // the viewGroup to hold at least five children.
            updateIndicators(pager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onBackPressed() {
        // Back moves from the login form (1) or the sign-up form (2) to the landing page, and from
        // child 3 to the login form. On the landing page it ends the whole process instead of
        // finishing only this activity.
        if (flipper.getDisplayedChild() == 1) {
            flipper.setDisplayedChild(0);
        } else if (flipper.getDisplayedChild() == 2) {
            flipper.setDisplayedChild(0);
        } else if (flipper.getDisplayedChild() == 3) {
            flipper.setDisplayedChild(1);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment on the child being shown receives the result; with the flipper on any
        // other child the result goes no further than this activity.
        if (flipper.getDisplayedChild() == 1 && loginFragment != null) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (flipper.getDisplayedChild() == 2 && signupFragment != null) {
            signupFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * When srcIntent is given, the copy keeps its action, data and extras and is retargeted at the
     * class ActivityNavigator returns for 20. CLEAR_TOP closes any activities above an existing
     * instance of that class in the task.
     */
    public static Intent newIntent(Context context, Intent srcIntent) {
        Intent intent;
        if (srcIntent == null) {
            intent = new Intent(context, ActivityNavigator.getActivityClass(20));
        }else {
            intent = new Intent(srcIntent);
            intent.setClass(context, ActivityNavigator.getActivityClass(20));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Builds an intent with no extras for the same class and sets both CLEAR_TOP and CLEAR_TASK.
     */
    public static Intent newClearTaskIntent(Context context) {
        Intent intent = new Intent(context, ActivityNavigator.getActivityClass(20));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Works like newIntent but also adds CLEAR_TASK; with a null srcIntent the result carries no
     * extras.
     */
    public static Intent newIntentWithExtras(Context context, Intent srcIntent) {
        Intent intent;
        if (srcIntent == null) {
            intent = new Intent(context, ActivityNavigator.getActivityClass(20));
        }else {
            intent = new Intent(srcIntent);
            intent.setClass(context, ActivityNavigator.getActivityClass(20));
            intent.putExtras(srcIntent);
        }
        intent.setClass(context, ActivityNavigator.getActivityClass(20));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Marks indicators[position] as selected and every other indicator as the plain dot; it does
     * nothing when the layout had no indicator group.
     */
    private void updateIndicators(int position) {
        if (indicators != null) {
            for (int i = 0; i < indicators.length; i++) {
                indicators[position].setImageResource(R.drawable.dot_selected);
                if (position != i) {
                    indicators[i].setImageResource(R.drawable.dot);
                }
            }
        }
    }

    private void checkIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "checkIntent(), intent is null");
            return;
        }

        // These extras come from getIntent(), which onNewIntent has already set to the same
        // intent.
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_sign_up", false))
            flipper.setDisplayedChild(2);

        if (getIntent() != null && getIntent().getBooleanExtra("key_to_log_in", false))
            flipper.setDisplayedChild(1);

        Uri uri = intent.getData();
        Log.d(TAG, "checkIntent(), uri = " + uri);
        if (uri != null) {
            String scheme = uri.getScheme();
            // Only the belrazo-sso-login scheme starts a login, and only when both the c_user and
            // token query parameters are non-empty; any other URI is ignored.
            if ("belrazo-sso-login".equals(scheme)) {
                String cUser = uri.getQueryParameter("c_user");
                String token = uri.getQueryParameter("token");
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(cUser)) {
                    Log.e(TAG, "sso login failed");
                } else {
                    Log.d(TAG, "start sso login");
                    if (presenter != null) {
                        presenter.login(cUser, token);
                    }
                }
            }
        }
    }

    private void setupPager() {
        // Every child of viewGroup is taken as an ImageView indicator, in layout order.
        LinearLayout indexView = (LinearLayout) super.findViewById(R.id.viewGroup);
        if (indexView != null) {
            int count = indexView.getChildCount();
            indicators = new ImageView[count];
            for (int i = 0; i < count; i++) {
                indicators[i] = (ImageView) indexView.getChildAt(i);
            }
        }

        pager = (ViewPager) super.findViewById(R.id.vp_pages);
        if (pager != null) {
            // Keeps one page on each side of the current one.
            pager.setOffscreenPageLimit(1);
            int margin = getResources().getDimensionPixelSize(R.dimen.guide_page_margin);
            pager.setPageMargin(margin);
            pager.setOnPageChangeListener(this);
            pagerAdapter = new StoryPagerAdapter(this);
            pager.setAdapter(pagerAdapter);
            // Starts on position 1, the first real story page, because 0 is a blank edge page.
            pager.setCurrentItem(1);
        }
    }

    private void showLoginPage() {
        flipper.setDisplayedChild(1);
    }

    private void showSignupPage() {
        flipper.setDisplayedChild(2);

        // Shows the sign-up form and at once asks the fragment to start a sign-up.
        if (signupFragment != null) {
            ((SignUpFragment) signupFragment).requestSignUp();
        }
    }

    private boolean handleJoinMeetIntent(Intent intent) {
        // Returns true only for a JOIN_MEET action. In that case the sessioncode and topic query
        // parameters are passed to WaitingRoomFragment, which starts in the class
        // ActivityNavigator returns for 8; a parameter that is absent is passed as null. The
        // intent's data must be non-null for this action.
        DeepLinkHandler.DeepLinkAction deepLinkAction = DeepLinkHandler.getUriAction(intent);
        boolean ret = false;
        if (deepLinkAction == DeepLinkHandler.DeepLinkAction.JOIN_MEET) {
            Uri uri = intent.getData();
            String sessionCode = uri.getQueryParameter("sessioncode");
            String topic = uri.getQueryParameter("topic");
            Bundle args = new Bundle();
            args.putString("sessioncode", sessionCode);
            args.putString("topic", topic);
            ActivityUtils.startFragment(this, ActivityNavigator.getActivityClass(8),
                    WaitingRoomFragment.class.getName(), args);

            // Clearing the stored intent stops a later read of getIntent() from handling the same
            // link again.
            setIntent(null);

            ret = true;
        }

        return ret;
    }
}
