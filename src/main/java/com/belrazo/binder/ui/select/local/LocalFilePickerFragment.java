/*
 * Browses the device's external storage from its root one directory at a time, folders first, and
 * on Import posts the checked files on the event bus. showDir is the only place that changes
 * currentDir, and it refills entries and the adapter together so row i is always entries.get(i).
 * Tapping a folder descends into it. Back climbs to the parent until the root is reached and then
 * closes the activity. The action bar is kept once configured so showDir can retitle it.
 */
package com.belrazo.binder.ui.select.local;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

/**
 * Picks files from the device's storage to upload (the local storage action of a conversation,
 * a flow or a meet). Folders open on a tap, files are checked. Import posts bus event 123 with the
 * destination folder ("BinderFolderVO", for Files uploads), the checked paths as extra and the
 * arguments as bundle, whose "REQUEST_FROM" tells the listeners whose pick it is.
 */
public class LocalFilePickerFragment extends BaseListFragment implements View.OnClickListener,
        ActionBarListenerProvider {

    private ActionBarView actionBar;
    /**
     * The storage root, where browsing starts and where Back stops climbing.
     */
    private File root;
    private File currentDir;
    /**
     * Index-aligned with the adapter rows of the directory on screen.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = Environment.getExternalStorageDirectory();
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        showDir(root);
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionBar = actionbar;
                actionbar.setBackButton(R.string.Back);
                actionbar.setRightText(R.string.Import);
                actionbar.showRightFlipper();
                if (currentDir != null) {
                    actionbar.setTitle(currentDir.getName());
                }
            }
        };
    }

    private void showDir(File dir) {
        currentDir = dir;
        entries.clear();
        // listFiles returns null for an unreadable directory, which then shows as an empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            entries.addAll(Arrays.asList(files));
        }
        // folders first, then by name
        java.util.Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Folders always sort before files, then names compare ignoring case; for example
                // [b.txt, Docs, a.pdf] becomes [Docs, a.pdf, b.txt].
                if (lhs.isDirectory() != rhs.isDirectory()) {
                    return lhs.isDirectory() ? -1 : 1;
                }
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        List<String> names = new ArrayList<>();
        for (File f : entries) {
            // A trailing slash marks folders in the list.
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        // Checks are stored by position, so they are cleared before new rows arrive; otherwise a
        // check from the old directory would land on whatever now sits at that row. As a result,
        // one Import never spans directories.
        getListView().clearChoices();
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
        if (actionBar != null) {
            actionBar.setTitle(dir.getName());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File entry = entries.get(position);
        if (entry.isDirectory()) {
            // In multiple-choice mode a tap also checks the row, so a folder is unchecked before
            // opening it; a tapped file simply stays checked.
            l.setItemChecked(position, false);
            showDir(entry);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Back climbs only while below the root and while a parent exists; otherwise it leaves
            // the screen.
            if (currentDir != null && !currentDir.equals(root) && currentDir.getParentFile() != null) {
                showDir(currentDir.getParentFile());
            } else {
                ActivityUtils.finishActivity(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                // The isFile test leaves out folders even if one is still checked.
                if (getListView().isItemChecked(i) && entries.get(i).isFile()) {
                    paths.add(entries.get(i).getAbsolutePath());
                }
            }
            if (!paths.isEmpty()) {
                // Missing arguments become an empty bundle, so the event always carries one.
                Bundle args = getArguments() != null ? getArguments() : new Bundle();
                Folder2 folder = null;
                if (args.containsKey("BinderFolderVO")) {
                    BinderFolderVO folderVO = Parcels.unwrap(args.getParcelable("BinderFolderVO"));
                    // folder stays null unless a "BinderFolderVO" was given and unwrapped to
                    // something.
                    folder = folderVO != null ? folderVO.toEntity() : null;
                }
                BusEvent event = new BusEvent(folder, 123);
                event.setExtra(paths);
                event.setBundle(args);
                EventBus.getInstance().post(event);
            }
            // The activity closes whether or not anything was checked.
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
