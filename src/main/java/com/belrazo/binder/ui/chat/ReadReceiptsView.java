package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * MVP view interface for the read receipts screen
 */
public interface ReadReceiptsView extends BaseView {

    /**
     * Replaces all read statuses shown.
     */
    void showReadStatuses(List<BinderService3.BinderRef> readStatus);

    /**
     * Adds or updates a single status.
     */
    void addReadStatus(BinderService3.BinderRef readStatus);
}
