/*
 * Lets the user pick a binder from the select-binder list, with the current binder left out, and
 * hands the choice back to the hosting activity. A tapped binder or one passed to showBinder goes
 * through openBinder, which finishes the activity with RESULT_OK. The result intent carries the
 * fragment's arguments plus a wrapped UserBinderVO under "extra_open_in_binder". A null list item
 * finishes with RESULT_CANCELED instead.
 */
package com.belrazo.binder.ui.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.select.binder.SelectBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;


import org.parceler.Parcels;

public class BinderPickerFragment extends SelectBinderFragment {
    private static final String TAG = BinderPickerFragment.class.getSimpleName();

    @Override
    protected boolean shouldShowCurrentBinder() {
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        KeyboardUtils.hideKeyboard(getActivity(), v);

        Board binder = (Board) getListAdapter().getItem(position);
        // A null item at the tapped position cancels the whole pick rather than opening anything.
        if (binder == null) {
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
        } else {
            openBinder(binder);
        }
    }

    @Override
    public void showBinder(Board binder) {
        Log.v(TAG, "onNewBoardCreated()");
        openBinder(binder);
    }

    @Override
    public void onClick(View view) {
        int resId = view.getId();
        // Only the right text button clears the app delegate's URI list, and every click still
        // reaches the parent's handler afterwards.
        if (resId == R.id.btn_right_text) {
            BinderAppDelegate.getInstance().setUriList(null);
        }
        super.onClick(view);
    }

    private void openBinder(Board binder) {
        // A binder the user cannot write to is only logged, so the picker stays open and no result
        // is set.
        if (!super.isWritable(binder)) {
            Log.w(TAG, "onBinderClick(), you're viewer!");
            return;
        }

        Intent intent = new Intent();
        // The fragment's own argument bundle, when present, gets the VO added to it, so whatever
        // the launcher put in the arguments travels back in the result intent too.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.fromEntity(binder);
        bundle.putParcelable("extra_open_in_binder", Parcels.wrap(binderVO));
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, intent);
    }
}
