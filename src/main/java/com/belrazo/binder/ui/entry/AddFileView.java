/*
 * Receives the add-file options to display, sent by the presenter.
 */
package com.belrazo.binder.ui.entry;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;

public interface AddFileView extends BaseView {

    /**
     * @param entries displays entries
     */
    void showEntries(List<AddFileOption> entries);
}
