/*
 * Shows a fixed list of add-file options when a view attaches and writes their on/off state to the
 * private "apps" preferences. saveEntries merges into what is already saved: it loads the saved id
 * map through EntryUtils.EntryIdMapper, overwrites the ids of the given entries and writes the
 * whole map back.
 */
package com.belrazo.binder.ui.entry;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;

/**
 * Keeps which add-file sources the user has switched on (RepositoryListFragment). The choice is
 * saved in the "apps" preferences, which AddFilePresenterImpl watches to rebuild its entries.
 */
public class RepositoryPresenterImpl implements RepositoryPresenter {

    private final SharedPreferences preferences;
    private final List<AddFileOption> options;
    private RepositoryView view;

    public RepositoryPresenterImpl(Context context, List<AddFileOption> options) {
        this.preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        this.options = options;
    }

    @Override
    public void attachView(RepositoryView view) {
        this.view = view;
        // The options are shown as soon as a view attaches, with nothing loaded in between.
        view.showRepositories(options);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void saveEntries(List<AddFileOption> entries) {
        SparseBooleanArray ids = EntryUtils.EntryIdMapper.load(preferences);
        // Ids not in entries keep their saved value, and a duplicate id takes the state of its
        // last entry.
        for (AddFileOption entry : entries) {
            ids.put(entry.getId(), entry.isActive());
        }
        EntryUtils.EntryIdMapper.save(preferences, ids);
    }
}
