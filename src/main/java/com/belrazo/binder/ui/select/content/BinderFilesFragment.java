/*
 * Shows the files of the binder named by "binder_id" as a multiple-choice list and, on Import,
 * posts the checked ones before closing the activity. onCreate builds a FileFolderManager for that
 * binder. onViewCreated creates the adapter and subscribes to the folder listing, and each
 * delivery replaces both files and the adapter rows in the same order, so row i always maps to
 * files.get(i). onDestroyView nulls the adapter so late deliveries are dropped, and onDestroy
 * clears the service. onClick turns the list's checked positions back into files.
 */
package com.belrazo.binder.ui.select.content;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks files of another binder ("binder_id") to bring into this one (SelectBinderFragment with
 * "show_files"). The checked files go out as bus event "action_id" with the list of FileItems as
 * data and the arguments, with "binder_id", as extra.
 */
public class BinderFilesFragment extends BaseListFragment implements View.OnClickListener,
        ActionBarListenerProvider {
    private static final String TAG = BinderFilesFragment.class.getSimpleName();

    private SignatureService fileService;
    /**
     * Runs parallel to the adapter rows: entry i is the file shown at row i, which is how onClick
     * turns checked positions into files.
     */
    private final List<BinderFile> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Board2 binderObject = new Board2();
        // The bare Board2 carries only the id from the arguments, and the service gets null for
        // its other two inputs.
        binderObject.setObjectId(getArguments().getString("binder_id"));
        fileService = new FileFolderManager();
        fileService.init(binderObject, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        fileService.subscribeFolder(null, new Callbacks.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> response) {
                // adapter is null after onDestroyView, so a result arriving then is ignored
                // instead of filling a dead list. A null response keeps the rows already shown.
                if (adapter == null || response == null) {
                    return;
                }
                // files and the rows are replaced together so positions keep matching; for
                // example, a response of three files gives rows 0 to 2 for files 0 to 2.
                files.clear();
                files.addAll(response);
                List<String> names = new ArrayList<>();
                for (BinderFile file : response) {
                    names.add(file.getFileName());
                }
                adapter.clear();
                adapter.addAll(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                // On error the list keeps whatever it showed before, which may be nothing.
                Log.w(TAG, "subscribeFolder(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The callback's guard checks this null; the subscription itself stays open until
        // onDestroy clears the service.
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
                // onClick handles the left and right text buttons, popping the stack for Back and
                // importing for the right-hand text.
                actionbar.setTitle(R.string.Files);
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Import);
                actionbar.showRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.btn_right_text) {
            List<FileItem> picked = new ArrayList<>();
            // The loop walks files rather than the adapter and reads each position's checked state
            // from the ListView, so only rows backed by a file can be picked.
            for (int i = 0; i < files.size(); i++) {
                if (getListView().isItemChecked(i)) {
                    picked.add(FileItem.createFileItem(files.get(i)));
                }
            }
            // With nothing checked no event is posted, but the activity still closes below, so the
            // tap acts as a cancel.
            if (!picked.isEmpty()) {
                BusEvent event = new BusEvent(picked, getArguments().getInt("action_id"));
                // The whole arguments bundle travels as extra, so listeners see "binder_id" and
                // any other key the starter supplied.
                event.setExtra(getArguments());
                EventBus.getInstance().post(event);
            }
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
