/*
 * Declares the one call its presenter makes: showRepositories with the options to list.
 */
package com.belrazo.binder.ui.entry;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;

/**
 * The screen where the user picks which add-file sources are offered.
 */
public interface RepositoryView extends BaseView {

    void showRepositories(List<AddFileOption> options);
}
