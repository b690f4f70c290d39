/*
 * Runs the login screen: a ViewPager of story pages with dot indicators and captions above a
 * ViewFlipper that switches between a default panel (child 0), the login panel (1), the signup
 * panel (2) and a further child (3). An SsoLoginPresenter is created in onCreate, attached with
 * this activity as its LoginView, and calls back into showProgress, showError and navigateToMain;
 * onDestroy releases it. Incoming intents are checked twice: checkIntent starts an SSO login from
 * a callback URI, and handleJoinMeetIntent opens the waiting room for a join-meet deep link. The
 * join-meet dialog is tied together by its tag, with this activity as both its button callback and
 * its view callback.
 */
package com.belrazo.binder.ui.newlogin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.login.LoginPresenter;
import com.belrazo.binder.ui.login.LoginView;
import com.belrazo.binder.ui.login.SsoLoginPresenter;
import com.belrazo.binder.ui.login.StoryPagerAdapter;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.util.Log;

public class LoginActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AlertDialogFragment.DialogCallback, LoginView {
    private static final String tag = com.belrazo.binder.ui.login.LoginActivity.class.getSimpleName();
    private ViewPager viewPager;
    private StoryPagerAdapter pagerAdapter;
    private ImageView[] dotIndicators;
    private ViewFlipper viewFlipper;
    private LoginPresenter presenter;
    private TextView titleView;
    private TextView subtitleView;
    private String[] storyTitles;
    private String[] storySubtitles;
    private NewLoginFragment loginFragment;
    private NewSignupFragment signupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (KeyboardUtils.isTablet(this))
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both buttons are optional in the layout, so each is null-checked before a listener is
        // set.
        TextView signinButton = (TextView) super.findViewById(cn.com.betalk.R.id.btn_login);
        if (signinButton != null) {
            signinButton.setOnClickListener(this);
        }
        TextView signupButton = (TextView) super.findViewById(cn.com.betalk.R.id.btn_signup);
        if (signupButton != null) {
            // When sign-up is turned off the button is hidden, but its listener is still set.
            if (!FeatureFlags.getInstance().isEnabled(cn.com.betalk.R.bool.enable_sign_up)) {
                signupButton.setVisibility(View.GONE);
            }
            signupButton.setOnClickListener(this);
        }
        titleView = (TextView) super.findViewById(ch.acra.acra.R.id.title);
        subtitleView = (TextView) super.findViewById(cn.com.betalk.R.id.subtitle);
        // These arrays are indexed by story position, which is the pager item minus one because
        // item 0 is padding.
        storyTitles = getResources().getStringArray(cn.com.betalk.R.array.story_title);
        storySubtitles = getResources().getStringArray(cn.com.betalk.R.array.story_subtitle);
        setupPager();
        viewFlipper = (ViewFlipper) super.findViewById(cn.com.betalk.R.id.flipper);
        loginFragment = (NewLoginFragment) super.findFragmentById(cn.com.betalk.R.id.login_fragment);
        signupFragment = (NewSignupFragment) super.findFragmentById(cn.com.betalk.R.id.signup_fragment);
        presenter = new SsoLoginPresenter();
        presenter.init(null);
        presenter.attachView(this);
        // The sign-up extra is applied first and the log-in extra second, so an intent carrying
        // both ends on the login panel (child 1).
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_sign_up", false)) {
            viewFlipper.setDisplayedChild(2);
        }
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_log_in", false)) {
            viewFlipper.setDisplayedChild(1);
        }
        // The join-meet link is handled only on first creation; after a recreation the saved state
        // is restored instead. Clearing the intent once it is handled keeps it from being handled
        // again later.
        if (savedInstanceState == null) {
            boolean handled = handleJoinMeetIntent(super.getIntent());
            if (handled) {
                super.setIntent(null);
            }
        }

    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // Only the join-meet dialog is acted on; the login-failed dialog also calls back here but
        // its tag does not match, so OK simply dismisses it.
        String tag = dialog.getTag();
        if ("join_meet_dialog".equals(tag)) {
            EditText etUserName = (EditText) dialog.getContentView().findViewById(cn.com.betalk.R.id.editText);
            String userName = etUserName.getText().toString();
            Bundle args = dialog.getArguments();
            if (args != null) {
                Parcelable srcIntent = args.getParcelable("srcIntent");
                if (srcIntent instanceof Intent) {
                    // An empty name reopens the same dialog with the same source intent, so the
                    // user is asked again instead of joining without a name.
                    if (TextUtils.isEmpty(userName)) {
                        showJoinMeetDialog((Intent) srcIntent);
                    } else {
                        ((Intent) srcIntent).putExtra("username", userName);
                        DeepLinkHandler.handleIntent(this, (Intent) srcIntent);
                    }
                }
            }
        }
    }


    @Override
    public View onCreateDialogView(AlertDialogFragment dialog) {
        View view = null;
        String tag = dialog.getTag();
        if ("join_meet_dialog".equals(tag)) {
            // The field inflated here is the one onDialogPositiveClick looks up by the same id to
            // read the name.
            view = super.getLayoutInflater().inflate(cn.com.betalk.R.layout.dialog_with_edit,null);
            EditText etUserName = (EditText) view.findViewById(cn.com.betalk.R.id.editText);
            etUserName.setHint(cn.com.betalk.R.string.user_name);
        }
        return view;
    }

    /**
     * The tag "join_meet_dialog" must match the checks in onDialogPositiveClick and onCreateDialogView.
     * The source intent is passed in the arguments under "srcIntent", where onDialogPositiveClick reads
     * it back.
     */
    private void showJoinMeetDialog(Intent srcIntent) {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(BinderAppDelegate.getBrandedString(cn.com.betalk.R.string.Join_Meet));
        builder.setPositiveButton(cn.com.betalk.R.string.Join, this);
        builder.setNegativeButton(cn.com.betalk.R.string.Cancel, this);
        // Without a source intent no arguments are set, so a later positive click finds no
        // arguments and does nothing.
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
        Log.d(tag, "onResume()");
        super.onResume();
        // Clears the app delegate's record of the top activity each time this screen comes back to
        // the front.
        BinderAppDelegate.setTopActivity(null);
    }

    @Override
    protected void onDestroy() {
        // Nulled after destroy so that checkIntent, which checks for null, never calls into a
        // released presenter.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void showAccountNotVerified() {
    }

    @Override
    public void showProgress() {
        ProgressHud.show(this, this.getString(cn.com.betalk.R.string.Logging_In));
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss();
    }

    @Override
    public void showError(int errorCode) {
        Log.d(tag, "showLoginError(), errorCode={}", errorCode);
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(getResources().getString(cn.com.betalk.R.string.Login_failed));
        // Error code 2010 selects the expired-organization message; every other code shows the
        // incorrect email or password message.
        if (errorCode == 2010) {
            builder.setMessage(getResources().getString(cn.com.betalk.R.string.Msg_org_expired));
        } else {
            builder.setMessage(getResources().getString(cn.com.betalk.R.string.Incorrect_email_or_password_Please_verify_and_try_again));
        }
        builder.setPositiveButton(cn.com.betalk.R.string.OK, this);
        super.showDialogFragment(builder.create(), "login_failed_dialog");
    }

    @Override
    public void navigateToMain() {
        // The current intent is passed on to the timeline; it can be null if handleJoinMeetIntent
        // already cleared it.
        ActivityNavigator.navigateToTimeline(this, getIntent());
        super.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because checkIntent reads the panel extras from getIntent(),
        // not from its argument.
        setIntent(intent);
        checkIntent(intent);
        handleJoinMeetIntent(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == cn.com.betalk.R.id.btn_signup) {
            showSignupPanel();
        } else if (id == cn.com.betalk.R.id.btn_login) {
            showLoginPanel();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (viewPager == null) {
            return;
        }
        // the first and last pages are padding; move back to the nearest story page
        if (position == 0) {
            // Example: with five adapter pages, selecting page 0 moves to 1 (story 0) and
            // selecting page 4 moves to 3 (story 2).
            viewPager.setCurrentItem(position + 1);
        } else if (position == pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(position - 1);
        }

        // Captions and dots use the item after any correction above, so the story index is always
        // the current item minus one.
        titleView.setText(storyTitles[viewPager.getCurrentItem() - 1]);
        subtitleView.setText(storySubtitles[viewPager.getCurrentItem() - 1]);
        updateDots(viewPager.getCurrentItem() - 1);


    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // Panels 1 and 2 go back to the default panel and child 3 goes back to the login panel. On
        // the default panel the whole process is ended rather than only this activity being
        // finished.
        if (viewFlipper.getDisplayedChild() == 1) {
            viewFlipper.setDisplayedChild(0);
        } else if (viewFlipper.getDisplayedChild() == 2) {
            viewFlipper.setDisplayedChild(0);
        } else if (viewFlipper.getDisplayedChild() == 3) {
            viewFlipper.setDisplayedChild(1);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only to the fragment whose panel is showing, so a result that
        // arrives while another panel is showing is not forwarded to either fragment.
        if (viewFlipper.getDisplayedChild() == 1 && loginFragment != null) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (viewFlipper.getDisplayedChild() == 2 && signupFragment != null) {
            signupFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * position is a zero-based story index and must be within the dot array. The chosen dot gets
     * the selected drawable and every other dot gets the plain one.
     */
    private void updateDots(int position) {
        if (dotIndicators == null) {
            return;
        }
        for (int i = 0; i < dotIndicators.length; i++) {
            dotIndicators[position].setImageResource(cn.com.betalk.R.drawable.dot_selected);
            if (position != i) {
                dotIndicators[i].setImageResource(cn.com.betalk.R.drawable.dot);
            }
        }
    }

    /**
     * Handles the SSO callback. Only URIs with the scheme "belrazo-sso-login" and both a non-empty
     * c_user and token start a login. If either is missing, only a log line is written.
     */
    private void checkIntent(Intent intent) {
        if (intent == null) {
            Log.e(tag, "checkIntent(), intent is null");
            return;
        }
        // These checks repeat the onCreate panel selection for intents delivered through
        // onNewIntent.
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_sign_up", false)) {
            viewFlipper.setDisplayedChild(2);
        }
        if (getIntent() != null && getIntent().getBooleanExtra("key_to_log_in", false)) {
            viewFlipper.setDisplayedChild(1);
        }

        Uri uri = intent.getData();
        Log.d(tag, "checkIntent(), uri = " + uri);
        if (uri == null)
            return;
        String scheme = uri.getScheme();
        if (!"belrazo-sso-login".equals(scheme))
            return;

        String c_user = uri.getQueryParameter("c_user");
        String token = uri.getQueryParameter("token");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(c_user)) {
            Log.e(tag, "sso login failed");
        } else {
            Log.d(tag, "start sso login");
            if (presenter != null) {
                presenter.login(c_user, token);
            }
        }
    }

    private void setupPager() {
        LinearLayout viewGroup = (LinearLayout) super.findViewById(cn.com.betalk.R.id.viewGroup);
        if (viewGroup != null) {
            final int viewsCount = viewGroup.getChildCount();
            // One indicator is kept per child of the dot container, in child order, so the dot
            // order must match the story order.
            dotIndicators = new ImageView[viewsCount];
            for (int i = 0; i < viewsCount; i++) {
                dotIndicators[i] = (ImageView) viewGroup.getChildAt(i);
            }
        }

        viewPager = (ViewPager) super.findViewById(cn.com.betalk.R.id.vp_pages);
        if (viewPager != null) {
            viewPager.setOffscreenPageLimit(1);
            int itemPadding = getResources().getDimensionPixelSize(cn.com.betalk.R.dimen.guide_page_margin);
            viewPager.setPageMargin(itemPadding);
            viewPager.setOnPageChangeListener(this);

            pagerAdapter = new StoryPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            // Starts on item 1 because item 0 is a padding page; this makes the first story show
            // at launch.
            viewPager.setCurrentItem(1);
        }
    }

    private void showLoginPanel() {
        viewFlipper.setDisplayedChild(1);
    }

    private void showSignupPanel() {
        viewFlipper.setDisplayedChild(2);
        if (signupFragment != null) {
            // Besides switching panels, the signup fragment is told to begin its signup flow.
            signupFragment.startSignup();
        }
    }

    private boolean handleJoinMeetIntent(Intent intent) {
        boolean handled = false;
        DeepLinkHandler.DeepLinkAction action = DeepLinkHandler.getUriAction(intent);
        // Only JOIN_MEET is handled here, and the result is true only in that case. The session
        // code and topic query parameters are copied into the fragment arguments, and either may
        // be null if it is absent from the URI.
        if (action == DeepLinkHandler.DeepLinkAction.JOIN_MEET) {
            Uri uri = intent.getData();
            String session_key = uri.getQueryParameter("sessioncode");
            String topic = uri.getQueryParameter("topic");
            Bundle bundle = new Bundle();
            bundle.putString("sessioncode", session_key);
            bundle.putString("topic", topic);
            ActivityUtils.startFragmentActivity(this, ActivityNavigator.getActivityClass(8), WaitingRoomFragment.class.getName(), bundle);
            // Clearing the intent here means later calls to getIntent() in this activity return
            // null.
            setIntent(null);
            handled = true;
        }
        return handled;
    }
}
