/*
 * Lists every page of every file in the binder named by "binder_id", one row per page, and returns
 * the tapped page's image. onCreate sets up a FileFolderManager for the binder. onViewCreated
 * subscribes to the folder listing and flattens each delivery into pages, in the same order as the
 * adapter rows. onListItemClick maps the row back to its page, chooses the full image or the
 * thumbnail path, and finishes the activity with it. The back button only pops the fragment.
 */
package com.belrazo.binder.ui.select.content;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a page of another binder ("binder_id"), as a binder cover (SelectBinderFragment with
 * "show_pages"). The page's image comes back as the activity result: its file as the data URI
 * and the page id as "binder_cover_image".
 */
public class BinderPagesFragment extends BaseListFragment implements View.OnClickListener,
        ActionBarListenerProvider {
    private static final String TAG = BinderPagesFragment.class.getSimpleName();

    private SignatureService fileService;
    /**
     * Flattened pages of all files, index-aligned with the adapter rows.
     */
    private final List<Page> pages = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Board2 binderObject = new Board2();
        binderObject.setObjectId(getArguments().getString("binder_id"));
        fileService = new FileFolderManager();
        fileService.init(binderObject, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        fileService.subscribeFolder(null, new Callbacks.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> response) {
                // A delivery after onDestroyView finds the adapter null and is dropped, and a null
                // response leaves the rows as they are.
                if (adapter == null || response == null) {
                    return;
                }
                pages.clear();
                List<String> names = new ArrayList<>();
                for (BinderFile file : response) {
                    List<Page> filePages = file.getPages();
                    // A file with no page list adds no rows, so it cannot be picked.
                    if (filePages == null) {
                        continue;
                    }
                    for (int i = 0; i < filePages.size(); i++) {
                        pages.add(filePages.get(i));
                        // A multi-page file gets numbered rows: a file "Plan" with 3 pages gives
                        // "Plan (1)", "Plan (2)" and "Plan (3)", while a one-page file shows its
                        // bare name.
                        names.add(filePages.size() > 1 ? file.getFileName() + " (" + (i + 1) + ")" : file.getFileName());
                    }
                }
                // Rows are swapped in only after the whole flattening, so names and pages always
                // have the same length.
                adapter.clear();
                adapter.addAll(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "subscribeFolder(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Nulling the adapter makes any later folder callback return early.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        fileService.clear();
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                // There is no right-hand button, so tapping a row is the only way to pick.
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes pages directly, which works because the rows and pages were built in
        // one pass.
        Page page = pages.get(position);
        // the full image when it is on the device, else its thumbnail
        String path = page.getBackgroundPath();
        // An empty background path, or one whose file is absent, falls back to the thumbnail path
        // without checking that file.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = page.getThumbnailPath();
        }
        // With neither path there is nothing to return, so the user sees a toast and the screen
        // stays open.
        if (TextUtils.isEmpty(path)) {
            ActivityUtils.showToast(getActivity(), R.string.Something_went_wrong_Please_try_again);
            return;
        }
        Intent data = new Intent();
        // The result holds a file URI built from the local path, plus the page's item id under
        // "binder_cover_image".
        data.setData(Uri.fromFile(new File(path)));
        data.putExtra("binder_cover_image", page.getItemId());
        ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
    }

    @Override
    public void onClick(View v) {
        // Only back is handled; popping returns to the previous fragment without setting any
        // result.
        if (v.getId() == R.id.btn_left_text) {
            getFragmentManager().popBackStack();
        }
    }
}
