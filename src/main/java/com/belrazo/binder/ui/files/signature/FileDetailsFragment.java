/*
 * Lists the signees of one signature file, one text row each: the display name, plus the formatted
 * update time once that signee has completed. The file comes from the "BinderFileVO" argument and
 * its signee list is kept by reference. Rows are built once, after a delay posted on the list view
 * that is cancelled when the view is destroyed.
 */
package com.belrazo.binder.ui.files.signature;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * The sign activities of a signature file ("BinderFileVO"): who is asked to sign and whether and
 * when each one signed.
 */
public class FileDetailsFragment extends BaseListFragment implements View.OnClickListener, ActionBarListenerProvider {

    /**
     * Milliseconds the single draw waits, giving the signee list time to be filled.
     */
    private static final long REFRESH_DELAY = 300;

    /**
     * Holds the very list getSignees returned, so entries added to it later are included when
     * refresh runs.
     */
    private List<SignRequest> signees = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showSignees();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        BinderFileVO fileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        SignatureFile file = fileVO.toSignatureFile();
        // The signees arrive after getSignees returns, into the list it returned.
        signees = file.getSignees();
        // The rows are built once, REFRESH_DELAY milliseconds after the view is created.
        getListView().postDelayed(refresh, REFRESH_DELAY);
    }

    @Override
    public void onDestroyView() {
        // Removes the pending draw so showSignees never runs against a destroyed view and its
        // adapter.
        getListView().removeCallbacks(refresh);
        super.onDestroyView();
    }

    private void showSignees() {
        List<String> rows = new ArrayList<>();
        for (SignRequest signee : signees) {
            // A signee without an actor gets an empty name, so its row is blank or starts directly
            // with the signed text.
            String name = signee.getActor() != null ? signee.getActor().getDisplayName() : "";
            if (signee.isCompleted()) {
                // A completed signee shows as the name, two spaces, then the Signed_ string filled
                // with the date and time of getUpdatedTime.
                rows.add(name + "  " + getString(R.string.Signed_, DateUtils.formatDateTime(getActivity(),
                        signee.getUpdatedTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
            } else {
                rows.add(name);
            }
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Sign_Activities);
                actionbar.setBackButton(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
