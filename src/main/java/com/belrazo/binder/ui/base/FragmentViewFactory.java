package com.belrazo.binder.ui.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Help interface to pass the fragment onCreateView() and onDestroyView()to other modules
 */
public interface FragmentViewFactory<T extends BasePresenter, V extends Fragment> {

    /**
     * Handle the fragment onCreateView
     *
     * @param fragment the current fragment
     * @param inflater to inflate view
     * @return the view for this fragment
     */
    View createView(V fragment, LayoutInflater inflater);

    /**
     * Release when the fragment onDestroyView
     */
    void release();
}
