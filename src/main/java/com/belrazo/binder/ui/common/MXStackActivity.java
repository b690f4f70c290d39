/*
 * Hosts a stack of fragments in the layout_stack container under an optional action bar. On
 * creation it inflates activity_stack and builds the primary fragment from a class name and an
 * args bundle in the intent, or finds it again by tag after recreation. Back presses first let the
 * current fragment consume them, then pop the back stack while more than one entry remains, and
 * finish otherwise. Touch dispatch can release focus from a TouchFocusView when a press lands
 * outside it. That behaviour is switched on by a flag inside the same args bundle. A tablet layout
 * changes the theme, system bars and finish transition.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.TouchFocusView;

public class MXStackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the content view is set, so the theme applies to
        // the inflated views; only a fullscreen request on a tablet layout switches to MXTheme.
        if (isForceFullscreen() && KeyboardUtils.isTabletLayout(this)) {
            super.setTheme(R.style.MXTheme);
        }

        super.onCreate(savedInstanceState);

        super.setFinishOnTouchOutside(false);

        stackLayout = super.getLayoutInflater().inflate(R.layout.activity_stack, null);
        super.setContentView(stackLayout);

        // These views come from activity_stack, so they exist only after setContentView;
        // initPrimaryFragment below relies on actionBar.
        actionBar = (ActionBarView) super.findViewById(R.id.action_bar);
        viewStub = (ViewStub) super.findViewById(R.id.view_stub);

        // initialize the first fragment of the stack
        initPrimaryFragment(savedInstanceState);
    }

    protected Fragment getPrimaryFragment() {
        return findFragmentById(R.id.layout_stack);
    }

    public void popAllFragments() {
        FragmentManager fragManager = getSupportFragmentManager();
        // Pops count minus one times so the first entry stays: with 3 entries it pops twice,
        // leaving one.
        int count = fragManager.getBackStackEntryCount();
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                popBackStack();
            }
        }
    }

    protected boolean isForceFullscreen() {
        Intent intent = super.getIntent();
        // False when there is no intent or the force_fullscreen extra is absent.
        return intent != null && intent.getBooleanExtra("force_fullscreen", false);
    }

    @Override
    protected boolean isSystemBarsEnabled() {
        if (KeyboardUtils.isTabletLayout(this)) {
            return false;
        } else {
            return super.isSystemBarsEnabled();
        }
    }

    protected void initPrimaryFragment(Bundle savedInstanceState) {
        Fragment fragment = null;
        final String fragTag = "fragment_tag_primary";
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag; adding it again would create a second copy.
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String clazz = intent.getStringExtra("primary_fragment_clazz");
                Bundle args = intent.getBundleExtra("primary_fragment_args");
                // A missing or empty class name adds nothing, leaving fragment null, so the action
                // bar is hidden below.
                if (!TextUtils.isEmpty(clazz)) {
                    fragment = Fragment.instantiate(this, clazz, args);
                    super.addFragment(fragment, fragTag);
                }
            }
        } else {
            fragment = FragmentUtils.findFragmentByTag(getSupportFragmentManager(), fragTag);
        }

        // The action bar stays visible only for a primary fragment implementing
        // ActionBarListenerProvider.
        if (!(fragment instanceof ActionBarListenerProvider)) {
            actionBar.setVisibility(View.GONE);
        }
    }

    public ActionBarView getActionBarView() {
        return actionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.refreshActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (stackLayout != null) {
            KeyboardUtils.hideKeyboard(this, stackLayout);
        }
    }

    @Override
    protected void onStackResumed() {
        super.refreshActionBar();
        // Asks the fragment now in layout_stack to refresh members if it implements
        // MemberListener.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        if (f instanceof MemberListener) {
            ((MemberListener) f).refreshMembers();
        }
    }

    @Override
    public void onBackPressed() {
        boolean isPrevented = false;
        Fragment f = getPrimaryFragment();
        // A fragment implementing ActionBarListener consumes the press by returning true.
        if (f instanceof ActionBarListener) {
            isPrevented = ((ActionBarListener) f).onBackPressed();
        }
        if (!isPrevented) {
            FragmentManager fm = super.getSupportFragmentManager();
            if (fm != null) {
                // The last entry is never popped here; the activity finishes instead, with no exit
                // animation on tablets.
                if (fm.getBackStackEntryCount() > 1) {
                    fm.popBackStackImmediate();
                } else {
                    super.finish();
                    if (KeyboardUtils.isTabletLayout(this)) {
                        super.overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }

    private boolean shouldClearEditTextFocus() {
        boolean result = false;
        Intent intent = super.getIntent();
        if (intent != null) {
            // The flag sits inside the primary fragment args bundle, not as a top-level extra, and
            // is read again on every touch event.
            Bundle bundle = intent.getBundleExtra("primary_fragment_args");
            if (bundle != null) {
                result = bundle.getBoolean("extra_need_clear_focus_for_edittext", false);
            }
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;

        if (shouldClearEditTextFocus()) {
            // Only ACTION_DOWN tests whether the focused view lost the touch; other actions go to
            // the window first and fall back to onTouchEvent.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                boolean ret = clearFocusIfTouchedOutside(v, ev);
                if (ret) {
                    KeyboardUtils.hideKeyboard(this, v);
                }
                handled = super.dispatchTouchEvent(ev);
            } else {
                handled = getWindow().superDispatchTouchEvent(ev) || this.onTouchEvent(ev);
            }
        } else {
            handled = super.dispatchTouchEvent(ev);
        }

        return handled;
    }

    public boolean clearFocusIfTouchedOutside(View v, MotionEvent event) {
        boolean result = false;
        // Null or non-TouchFocusView views return false and are left alone.
        if (v != null && v instanceof TouchFocusView) {
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            int left = l[0], top = l[1];
            int bottom = top + v.getHeight(), right = left + v.getWidth();
            // Bounds are exclusive: for a view at left 10 with width 100, right is 110, so x 110
            // counts as outside, the focusable flags are reset and true is returned.
            if (event.getX() > left && event.getX() < right && event.getY() > top
                    && event.getY() < bottom) {
                result = false;
            } else {
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                result = true;
            }
        }

        return result;
    }

}
