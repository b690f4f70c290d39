/*
 * Fragment base that delays building its content until the fragment is visible to the user.
 * onCreateView returns an empty FrameLayout at once, and createViews runs initViews either right
 * then, if the fragment is already visible, or later from setUserVisibleHint(true). resumeViews
 * and onPause keep onResumeView and onPauseView paired and call them only once content exists, and
 * onDestroyView resets the state so a recreated view builds its content again.
 */
package com.belrazo.binder.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;

/**
 * Base of the tab fragments that build their content only once they are first shown. The
 * subclass sets its layout with setContentLayout in initViews and finds its views with findView.
 */
public class BaseFragment extends Fragment implements AlertDialogFragment.DialogCallback {

    private FrameLayout container;
    private View contentView;
    private LayoutInflater inflater;
    private Bundle savedState;
    private boolean viewsCreated;
    private boolean resumed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Kept for initViews, which may run later from setUserVisibleHint.
        this.savedState = savedInstanceState;
        container = new FrameLayout(inflater.getContext());
        // A tab that is not shown yet waits for setUserVisibleHint(true).
        if (getUserVisibleHint()) {
            createViews();
        }
        return container;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // container is null before onCreateView and after onDestroyView, so a hint that arrives
        // then only records visibility and the content is built in the next onCreateView.
        if (isVisibleToUser && container != null && !viewsCreated) {
            createViews();
            // A fragment that is already resumed has passed onResume with no content, so its
            // resume hook is delivered here instead.
            if (isResumed()) {
                resumeViews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeViews();
    }

    @Override
    public void onPause() {
        // onPauseView runs only when onResumeView ran, so a tab paused before it was ever shown
        // gets neither call.
        if (resumed) {
            resumed = false;
            onPauseView();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        container = null;
        contentView = null;
        // resumed needs no reset here, because onPause, which comes before onDestroyView, already
        // cleared it.
        viewsCreated = false;
    }

    private void createViews() {
        viewsCreated = true;
        initViews(savedState);
    }

    private void resumeViews() {
        // Guards against a second onResumeView, e.g. when setUserVisibleHint and onResume both try
        // to resume the same content.
        if (viewsCreated && !resumed) {
            resumed = true;
            onResumeView();
        }
    }

    /**
     * Builds the content, the first time the fragment is shown
     */
    protected void initViews(Bundle savedInstanceState) {
    }

    /**
     * Called on resume once the content exists
     */
    protected void onResumeView() {
    }

    /**
     * Called on pause when onResumeView ran before
     */
    protected void onPauseView() {
    }

    protected void setContentLayout(int layoutId) {
        // Replaces any earlier content; inflater and container are usable only between
        // onCreateView and onDestroyView, so call this from initViews.
        container.removeAllViews();
        contentView = inflater.inflate(layoutId, container, false);
        container.addView(contentView);
    }

    protected View findView(int id) {
        // Returns null before setContentLayout rather than failing.
        return contentView != null ? contentView.findViewById(id) : null;
    }

    public void showProgress() {
        ProgressHud.show(getActivity());
    }

    public void hideProgress() {
        ProgressHud.dismiss();
    }

    /**
     * Shows the dialog as a child of this fragment, so it reports back here. Nothing is shown
     * once the fragment has left its activity.
     */
    protected void showDialog(AlertDialogFragment dialog, String tag) {
        // commitAllowingStateLoss lets the dialog appear even after state is saved, at the risk of
        // it not being restored.
        if (dialog != null && isAdded()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        }
    }
}
