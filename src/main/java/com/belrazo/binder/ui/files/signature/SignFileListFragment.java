/*
 * Lists the signature files of one binder by file name and opens the tapped one for signing.
 * onCreate builds a Board2 with the binder id from the "UserBinderVO" argument and starts a
 * FileFolderManager on it. onViewCreated subscribes for the files, and each answer refills both
 * the file list and the adapter rows from the same response in the same order, so a row position
 * indexes the file list. The service is cleared in onDestroy.
 */
package com.belrazo.binder.ui.files.signature;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * The files waiting for signatures in a conversation ("UserBinderVO", ChatFragment's files page).
 * A tap opens the file for signing.
 */
public class SignFileListFragment extends BaseListFragment implements View.OnClickListener, ActionBarListenerProvider {
    private static final String TAG = SignFileListFragment.class.getSimpleName();

    /**
     * Only its object id is set, and it is passed along when a file is opened.
     */
    private Board2 binderObject;
    private SignatureService fileService;
    /**
     * Parallel to the adapter rows: entry i is the file shown in row i.
     */
    private final List<SignatureFile> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        binderObject = new Board2();
        binderObject.setObjectId(binderVO.toEntity().getBoardId());
        fileService = new FileFolderManager();
        fileService.init(binderObject, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        fileService.subscribeSignatureFiles(new Callbacks.Callback<List<SignatureFile>>() {
            @Override
            public void onCompleted(List<SignatureFile> response) {
                // The adapter is nulled in onDestroyView, so answers arriving between view
                // destruction and onDestroy are dropped. A null response leaves the current rows
                // unchanged.
                if (adapter == null || response == null) {
                    return;
                }
                files.clear();
                files.addAll(response);
                List<String> names = new ArrayList<>();
                for (SignatureFile file : response) {
                    names.add(file.getFileName());
                }
                adapter.clear();
                adapter.addAll(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged, and the list keeps whatever it showed before.
                Log.w(TAG, "subscribeSignatureFiles2(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Ends the subscription for the fragment's whole lifetime, after the view and adapter are
        // already gone.
        fileService.clear();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes files directly, which holds because rows and files are filled from the
        // same response.
        ActivityNavigator.navigateToSignAtFileWithoutComment(getActivity(), binderObject, files.get(position), false);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Files);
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
