/*
 * Browses the folders of the binder passed as a parcelled "UserBinderVO", one level at a time, and
 * posts the chosen folder on the event bus. The stack path holds the folders opened so far: its
 * top is the folder being listed, and an empty stack means the binder's top level. loadFolders
 * asks the service for the sub-folders of that top, and showFolders refills folders and the
 * adapter together. A row tap pushes and reloads, Back pops and reloads, and Select sends the top
 * of path. The action bar is kept once configured so the title can follow the path.
 */
package com.belrazo.binder.ui.select.folder;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FileFolderManager;
import com.belrazo.binder.model.api.SignatureService;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.parceler.Parcels;

/**
 * Picks the destination folder in a binder ("UserBinderVO") for a copy or move: the files, pages,
 * feed resources or flows of the screen that started it. Folders open on a tap; Select takes the
 * folder on screen (the binder's top level when none is open). The choice goes out as bus event
 * "action_id" with the binder as data and the arguments, plus "BinderFolderVO", as bundle; the
 * starter's presenter does the copy or move.
 */
public class FolderPickerFragment extends BaseListFragment implements View.OnClickListener,
        ActionBarListenerProvider {
    private static final String TAG = FolderPickerFragment.class.getSimpleName();

    public static final String FRAGMENT_TAG = "folder_picker_fragment";

    private Board binder;
    private SignatureService folderService;
    /**
     * Holds the opened folders with the first opened at the bottom; after tapping A and then B it
     * holds [A, B], and B is both listed and used as the title.
     */
    private final Stack<Folder2> path = new Stack<>();
    /**
     * Holds the shown folders without sign folders, index-aligned with the rows.
     */
    private final List<Folder2> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Set only when the action bar is configured, so updateTitle does nothing until then.
     */
    private ActionBarView actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        // The entity supplies both the name shown at top level and the id the service is set up
        // with.
        binder = binderVO.toEntity();
        Board2 binderObject = new Board2();
        binderObject.setObjectId(binder.getBoardId());
        folderService = new FileFolderManager();
        folderService.init(binderObject, null, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        loadFolders();
    }

    @Override
    public void onDestroy() {
        folderService.clear();
        super.onDestroy();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Select);
                actionbar.showRightFlipper();
                // Configuration may come after loadFolders has already run, so the title is set
                // here as well.
                updateTitle();
            }
        };
    }

    private void updateTitle() {
        if (actionBar != null) {
            actionBar.setTitle(path.isEmpty() ? binder.getName() : path.peek().getName());
        }
    }

    private void loadFolders() {
        // An empty path passes null as the parent. Each call subscribes anew, and the title
        // changes at once instead of waiting for results.
        folderService.subscribeSubFolders(path.isEmpty() ? null : path.peek(), new Callbacks.Callback<List<Folder2>>() {
            @Override
            public void onCompleted(List<Folder2> response) {
                showFolders(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "loadFolders(), errorCode={}, message={}", errorCode, message);
                // An error empties the list, so an old level is never left under the new title.
                showFolders(null);
            }
        });
        updateTitle();
    }

    private void showFolders(List<Folder2> list) {
        // adapter is null only before onViewCreated, so results arriving then are dropped.
        if (adapter == null) {
            return;
        }
        folders.clear();
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (Folder2 folder : list) {
                // files waiting for signatures are not a destination
                if (!folder.isSignFolder()) {
                    folders.add(folder);
                    names.add(folder.getName());
                }
            }
        }
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Descends into the tapped folder; position indexes folders, which skips sign folders
        // exactly as the rows do.
        path.push(folders.get(position));
        loadFolders();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Back first climbs out of an open folder. At top level it pops this fragment if the
            // back stack holds more than one entry, and otherwise closes the activity.
            if (!path.isEmpty()) {
                path.pop();
                loadFolders();
            } else if (getFragmentManager().getBackStackEntryCount() > 1) {
                getFragmentManager().popBackStack();
            } else {
                ActivityUtils.finishActivity(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            // Works on a copy so the extra key does not change the fragment's own arguments.
            Bundle args = new Bundle(getArguments());
            // At top level no "BinderFolderVO" key is added.
            if (!path.isEmpty()) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.fromEntity(path.peek());
                args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
            }
            // The event id is the "action_id" argument, which is 0 if the starter left it out.
            BusEvent event = new BusEvent(binder, args.getInt("action_id"));
            event.setBundle(args);
            EventBus.getInstance().post(event);
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
