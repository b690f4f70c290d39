/*
 * Base activity that keeps fragments as a stack in R.id.layout_stack and routes back presses, the
 * up item and window flags through hooks that subclasses override. onCreate registers the activity
 * as the back stack listener and onDestroy removes it, so every push or pop reaches
 * onBackStackChanged and then onStackResumed, where a subclass can call refreshActionBar to let
 * the new top fragment configure actionBar. addFragment pushes one back stack entry per fragment,
 * and onBackPressed asks the top fragment before popping. The is... and needs... hooks fix which
 * window features and behaviours apply, and all of them except isSystemBarsEnabled start out
 * false.
 */
package com.belrazo.binder.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Base of the app's activities. Fragments are stacked in R.id.layout_stack, one back stack entry
 * each; the top one configures the shared action bar.
 */
public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        AlertDialogFragment.DialogCallback {

    /**
     * Fragment that handles back itself while it sits on top of the stack
     */
    public interface ActionBarListener {
        /**
         * @return true when the press was consumed
         */
        boolean onBackPressed();
    }

    /**
     * Fragment that is asked first when back is pressed
     */
    public interface OnBackPressedListener {
        /**
         * @return true when the press was consumed
         */
        boolean onBackPressed();
    }

    /**
     * Fragment whose member list is reloaded when it comes back to the top of the stack
     */
    public interface MemberListener {
        void refreshMembers();

        /**
         * The add-member action of the screen
         */
        default void onAddClicked() {
        }
    }

    /**
     * Root view of the stack layout, set by subclasses that inflate one
     */
    protected View stackLayout;
    protected ActionBarView actionBar;
    protected ViewStub viewStub;
    /**
     * True between onPause and onResume
     */
    protected boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so the listener is registered exactly once for
        // each activity instance.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (isEditorActivity()) {
            // An editor keeps its caret above the soft keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Windows styled as dialogs leave the system bars to the activity below.
        if (isSystemBarsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Makes this window paint the status and navigation bar backgrounds itself, which the
            // theme's bar colours need; the flag exists only from API 21, hence the version check.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (isMeetActivity()) {
            // The screen stays on only while the activity is resumed; onPause clears the same
            // flag, so both calls must stay tied to the same isMeetActivity answer.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (isMeetActivity()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, mirroring the registration in onCreate, so no back stack
        // change reaches this activity while it is torn down.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackStackChanged() {
        // Every push and pop, including the pop that onBackPressed triggers, ends here;
        // onStackResumed does nothing unless a subclass overrides it.
        onStackResumed();
    }

    /**
     * Called when a fragment is pushed to or popped from the stack
     */
    protected void onStackResumed() {
    }

    @Override
    public void onBackPressed() {
        // f is null when the stack is empty; both instanceof checks are then false and the press
        // goes straight to super.
        Fragment f = findFragmentById(R.id.layout_stack);
        // The top fragment may consume back; otherwise the stack pops or the activity finishes.
        if (f instanceof OnBackPressedListener && ((OnBackPressedListener) f).onBackPressed()) {
            return;
        }
        // OnBackPressedListener is asked first; a fragment implementing both interfaces gets a
        // second onBackPressed call only when the first returned false.
        if (f instanceof ActionBarListener && ((ActionBarListener) f).onBackPressed()) {
            return;
        }
        // The default handling pops one back stack entry if there is one, and otherwise finishes
        // the activity.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back only when a subclass enables it; otherwise the item falls
        // through to the default menu handling.
        if (isHomeEnabled() && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Android 8.0 throws when a translucent activity fixes its orientation.
        if (needsApi26Workaround()) {
            // The requested orientation is dropped entirely, so a subclass answering true keeps
            // whatever orientation the window already has.
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Whether the system bar backgrounds are drawn by this window
     */
    protected boolean isSystemBarsEnabled() {
        return true;
    }

    /**
     * Translucent activities answer true on Android 8.0, where they may not fix the orientation
     */
    protected boolean needsApi26Workaround() {
        return false;
    }

    /**
     * Whether the window resizes for the soft keyboard
     */
    protected boolean isEditorActivity() {
        return false;
    }

    /**
     * Whether the screen stays on while the activity is in front
     */
    protected boolean isMeetActivity() {
        return false;
    }

    /**
     * Whether the home (up) item goes back
     */
    protected boolean isHomeEnabled() {
        return false;
    }

    /**
     * Configures the action bar from the fragment on top of the stack.
     */
    protected void refreshActionBar() {
        Fragment f = findFragmentById(R.id.layout_stack);
        // Nothing happens before a subclass sets actionBar or while the stack holds no fragment.
        if (actionBar == null || f == null) {
            return;
        }
        if (f instanceof View.OnClickListener) {
            // The top fragment replaces any earlier click listener on the bar; a fragment that is
            // not a click listener leaves the previous one in place.
            actionBar.setOnClickListener((View.OnClickListener) f);
        }
        if (f instanceof ActionBarListenerProvider) {
            // isRoot is true for a count of 0 or 1, e.g. right after the first addFragment, so the
            // provider can configure the first screen differently from the ones stacked on it.
            boolean isRoot = getSupportFragmentManager().getBackStackEntryCount() <= 1;
            actionBar.setActionBarConfiguration(
                    ((ActionBarListenerProvider) f).getActionBarListener(isRoot));
        }
    }

    /**
     * Pushes the fragment on the stack under the tag.
     */
    protected void addFragment(Fragment f, String tag) {
        if (f != null) {
            // The tag names both the fragment and its back stack entry, so findFragmentByTag finds
            // it and popBackStack removes it again. commitAllowingStateLoss lets a push happen
            // even after onSaveInstanceState, at the cost of that push being lost if the activity
            // is then recreated.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.layout_stack, f, tag);
            ft.addToBackStack(tag);
            ft.commitAllowingStateLoss();
        }
    }

    protected Fragment findFragmentById(int id) {
        return FragmentUtils.findFragmentById(getSupportFragmentManager(), id);
    }

    protected Fragment findFragmentByTag(String tag) {
        return FragmentUtils.findFragmentByTag(getSupportFragmentManager(), tag);
    }

    protected void popBackStack() {
        // The pop is asynchronous: it runs with the fragment manager's next pending execution, and
        // onBackStackChanged follows it.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Shows the dialog unless the activity is already going away; it reports back here when this
     * activity is its callback.
     */
    protected void showDialogFragment(AlertDialogFragment dialog, String tag) {
        // isFinishing keeps dialogs off an activity that is closing; the dialog is added without a
        // container because a DialogFragment shows its own window.
        if (dialog != null && !isFinishing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        }
    }
}
