/*
 * Names CommentPresenter's view type and adds nothing to FeedFlowView.
 */
package com.belrazo.binder.ui.flow.positioncomment;

import com.belrazo.binder.ui.flow.FeedFlowView;

public interface CommentView extends FeedFlowView {

}
