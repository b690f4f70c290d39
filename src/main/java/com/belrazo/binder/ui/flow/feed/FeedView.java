package com.belrazo.binder.ui.flow.feed;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.flow.FeedFlowView;

public interface FeedView extends FeedFlowView {

    /***
     * set Feed object
     * @param feed the feed to show
     */
    void setFeed(Feed feed);
}
