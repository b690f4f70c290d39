/*
 * Hosts a stack of child fragments in the R.id.layout_stack container through the child fragment
 * manager, and keeps one shared action bar set up for whichever child is on top. showFragment adds
 * a child and pushes a back-stack entry, and popFragment pops one. Each back-stack change and each
 * resume re-runs refreshActionBar, which hands the top child the bar's clicks and asks it for a
 * bar configuration. Activity results that reach this fragment are passed on to the top child. The
 * back-stack listener is registered in onCreate and removed in onDestroy, so it covers the
 * fragment's whole life.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class StackFragment extends android.support.v4.app.Fragment implements FragmentManager.OnBackStackChangedListener {
    /**
     * Kept so onDestroyView can hide the keyboard using the view that is being torn down.
     */
    protected View stackView;
    /**
     * Found in onViewCreated and null before then, so configureActionBar checks it before every
     * use.
     */
    protected ActionBarView actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add back stack listener
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stackView = inflater.inflate(R.layout.fragment_stack, container, false);
        return stackView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the default handling, the same result goes to the child at the top of the stack.
        forwardActivityResult(requestCode, resultCode, data);

    }

    /*
     * Forward Activity Result to top sub-fragment
     */
    protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fm = getChildFragmentManager();
        // The container's fragment is treated as the top of the stack; when the stack is empty
        // this is null and nothing is forwarded.
        Fragment topFragment = fm.findFragmentById(R.id.layout_stack);
        if (topFragment != null) {
            topFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back-stack listener only fires on changes, so the bar is also reconfigured here for
        // the child already on top when the fragment resumes.
        refreshActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard so it does not stay open after the stack's view is gone.
        KeyboardUtils.hideKeyboard(stackView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // remove back stack listener
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    public void showFragment(Fragment f, String tag) {
        // Always commits allowing state loss, so a child shown after state was saved does not
        // throw, but that addition may not survive a restore.
        addFragment(f, tag, true);
    }

    private void addFragment(Fragment f, String tag, boolean allowStateLoss) {
        if (f != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // Adding rather than replacing leaves the lower children in the container, and the
            // back entry shares the tag, so one pop removes just this addition.
            ft.add(R.id.layout_stack, f, tag);
            // Transition 0 means the child appears without a transition animation.
            ft.setTransition(0);
            ft.addToBackStack(tag);
            if (allowStateLoss) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        }
    }

    public void popFragment() {
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void onBackStackChanged() {
        refreshActionBar();
    }

    private void configureActionBar(Fragment f) {
        // A detached fragment has no bar to configure, so nothing is set up then.
        if (!super.isDetached()) {
            // Register click listener to action bar to manage event for fragment
            if (actionBar != null && f instanceof View.OnClickListener) {
                actionBar.setOnClickListener((View.OnClickListener) f);
            }
            if (f instanceof ActionBarListenerProvider) {
                ActionBarListenerProvider factory = (ActionBarListenerProvider) f;
                // The child is told whether it is the bottom of the stack, so it can choose, for
                // example, a different left button.
                ActionBarListener configuration = factory.getActionBarListener(isRootStack());
                if (configuration != null && this.actionBar != null) {
                    this.actionBar.setActionBarConfiguration(configuration);
                }
            }
        }
    }

    private boolean isRootStack() {
        FragmentManager fm = getChildFragmentManager();
        int entryCount = fm.getBackStackEntryCount();

        // The first showFragment pushes one entry, so that child counts as root (1 <= 1); a second
        // push gives 2 and it is no longer root. With no entries, as after replaceFragment alone,
        // the count is 0 and also root.
        return entryCount <= 1;
    }

    protected void refreshActionBar() {
        FragmentManager fm = getChildFragmentManager();
        Fragment topFragment = fm.findFragmentById(R.id.layout_stack);
        configureActionBar(topFragment);
    }

    public boolean hasTopFragment(Class<?> clazz) {
        FragmentManager fm = getChildFragmentManager();
        Fragment topFragment = fm.findFragmentById(R.id.layout_stack);
        // False on an empty stack; otherwise true when the top child is the class or a subclass of
        // it.
        return topFragment != null && clazz.isInstance(topFragment);
    }

    /**
     * Unlike showFragment this pushes no back-stack entry, so popFragment cannot undo it and
     * isRootStack counts are unchanged; the caller picks the container id.
     */
    protected void replaceFragment(Fragment f, String tag, int layoutId) {
        if (f != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(layoutId, f, tag);
            ft.setTransition(0);
            ft.commitAllowingStateLoss();
        }
    }
}
