/*
 * Base for search result list fragments. It inflates a list layout, exposes its loading progress
 * bar to subclasses, and offers a case-insensitive substring test for filtering results.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseListFragment;

public abstract class BaseSearchResultFragment extends BaseListFragment {

    private static final String TAG = BaseSearchResultFragment.class.getSimpleName();
    protected ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_searchresult_list, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
    }

    /**
     * True when keyword occurs anywhere in srcString, ignoring case. For example, "Project Plan"
     * with "plan" is true. A null or empty value on either side gives false.
     */
    protected boolean containsKeyword(String srcString, String keyword) {
        boolean match = false;
        if (!TextUtils.isEmpty(srcString) && !TextUtils.isEmpty(keyword)) {
            String lowerCaseSrcString = srcString.toLowerCase();
            if (lowerCaseSrcString.indexOf(keyword.toLowerCase()) != -1) {
                match = true;
            }
        }
        return match;
    }
}
