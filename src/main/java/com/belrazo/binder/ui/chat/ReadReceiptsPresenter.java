/*
 * Presenter contract for read receipts: initialized with a Board2 and asked to load receipts for a
 * Feed.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BasePresenter;

/**
 * Presenter for the read receipts screen
 */
public interface ReadReceiptsPresenter extends BasePresenter<ReadReceiptsView, Board2> {
    void loadReceipts(Feed feed);
}
