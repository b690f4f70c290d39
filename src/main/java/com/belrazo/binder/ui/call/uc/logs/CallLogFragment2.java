/*
 * Hosts a CallLogFragment in a child container under the tag "call_logs" and passes its own
 * visibility hint down to it. On tablets the fragment listens for profile requests and opens a
 * SimpleProfileFragment in the right pane. It then drives the right action bar from whichever
 * fragment fills that pane. On phones the right pane is emptied instead. The child is created only
 * once: after recreation, the copy restored by the child fragment manager is reused.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.profile.SimpleProfileFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class CallLogFragment2 extends StackFragment implements CallLogFragment.CallLogListener {
    private ActionBarView rightActionBar;
    private CallLogFragment callLogFragment;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // stackView is inherited from StackFragment; the same inflated layout is stored there and
        // returned.
        stackView = inflater.inflate(R.layout.fragment_tab_contacts, container, false);
        return stackView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads whatever currently occupies right_layout each time the fragment resumes, so the
        // right action bar matches it again after returning. An empty pane resets the bar.
        Fragment rightFragment = FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.right_layout);
        configureActionBar(rightFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
        // Only the right action bar is ever configured here; the left one stays hidden.
        this.actionBar.setVisibility(View.GONE);
        this.rightActionBar = (ActionBarView) view.findViewById(R.id.right_action_bar);
        // Looking up by tag first keeps a restored child from being added a second time.
        this.callLogFragment = (CallLogFragment) FragmentUtils.findFragmentByTag(getChildFragmentManager(), "call_logs");
        if (callLogFragment == null) {
            Bundle args = new Bundle();
            // Lazy load plus this container's visibility hint keep the list from loading until
            // this container becomes visible.
            args.putBoolean("intent_boolean_lazyLoad", true);
            callLogFragment = new CallLogFragment();
            callLogFragment.setArguments(args);
            // Copies the current hint at creation, because earlier setUserVisibleHint calls could
            // not be forwarded while callLogFragment was still null.
            callLogFragment.setUserVisibleHint(getUserVisibleHint());
            super.showFragment(callLogFragment, "call_logs");
        }
        // On a phone the listener is not set, so this fragment never receives onProfileRequested
        // and right_layout is cleared.
        if (KeyboardUtils.isTablet(getContext())) {
            callLogFragment.setCallLogListener(this);
        } else {
            FragmentUtils.removeFragmentById(getChildFragmentManager(), R.id.right_layout);
        }
    }

    /**
     * With no fragment, the right bar gets an empty title and both controls hidden. Otherwise bar
     * clicks go to the fragment if it is a click listener, and an ActionBarListenerProvider
     * supplies the configuration. A null configuration leaves the bar unchanged. Every branch
     * tolerates a missing right_action_bar.
     */
    private void configureActionBar(Fragment f) {
        if (null == f) {
            if (rightActionBar != null) {
                rightActionBar.setTitle("");
                rightActionBar.hideLeftSwitcher();
                rightActionBar.hideRightFlipper();
            }
        } else {
            if (rightActionBar != null && f instanceof View.OnClickListener) {
                rightActionBar.setOnClickListener((View.OnClickListener) f);
            }
            if (f instanceof ActionBarListenerProvider) {
                ActionBarListener configuration = ((ActionBarListenerProvider) f).getActionBarListener(true);
                if (null != configuration && rightActionBar != null) {
                    rightActionBar.setActionBarConfiguration(configuration);
                }
            }
        }
    }

    @Override
    public void onProfileRequested(Bundle args) {
        // Fragment.instantiate creates the profile with args as its arguments. The bar is
        // configured before replaceFragment swaps it into right_layout.
        SimpleProfileFragment fragment = (SimpleProfileFragment) Fragment.instantiate(getContext(), SimpleProfileFragment.class.getName(), args);
        configureActionBar(fragment);
        super.replaceFragment(fragment, "profile", R.id.right_layout);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (callLogFragment != null) {
            callLogFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
