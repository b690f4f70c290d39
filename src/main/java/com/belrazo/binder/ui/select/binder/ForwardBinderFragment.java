package com.belrazo.binder.ui.select.binder;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.util.Log;

/**
 * No row shows the accessory, because isSelectable is always false. Tapping a writable binder
 * posts the forward action through the presenter instead of opening a picker, and closes this one.
 */
public class ForwardBinderFragment extends SelectBinderFragment {
    private static final String TAG = "forward_binder_fragment";

    @Override
    protected boolean isSelectable(Board binder) {
        return false;
    }

    @Override
    protected void onBinderSelected(Board binder) {
        // Checks isWritable, since isSelectable here always returns false.
        if (!super.isWritable(binder)) {
            Log.w(TAG, "onBoardSelected(), you're viewer!");
            return;
        }
        ActivityUtils.hideKeyboard(getActivity());

        if (presenter != null) {
            presenter.openBinderAction(binder, getArguments());
        }
        ActivityUtils.finishActivity(getActivity());
    }
}
