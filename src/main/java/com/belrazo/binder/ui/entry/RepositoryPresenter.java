package com.belrazo.binder.ui.entry;

import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;

/**
 * saveEntries receives every row from the Done button, each with its toggled state.
 */
public interface RepositoryPresenter extends BasePresenter<RepositoryView, AppFactory> {
    void saveEntries(List<AddFileOption> options);
}
