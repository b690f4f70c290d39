/*
 * The same directory screen, except closeView always closes the host activity, even when nested
 * inside a StackFragment.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.util.ActivityUtils;

public class BusinessDirectoryHostFragment extends BusinessDirectoryFragment {
    private static final String TAG = BusinessDirectoryHostFragment.class.getSimpleName();

    @Override
    public void closeView() {
        ActivityUtils.closeActivity(getActivity());
    }
}
