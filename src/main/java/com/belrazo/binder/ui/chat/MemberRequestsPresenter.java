/*
 * Contract for the member-requests presenter: it exposes the binder built from the screen's
 * UserBinderVO and changes the status of one feed or a list of feeds.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

/**
 * Presenter for the member requests screen
 */
public interface MemberRequestsPresenter extends BasePresenter<MemberRequestsView, UserBinderVO> {

    Board2 getBinder();

    void deny(Feed binderFeed);

    void approve(Feed binderFeed);

    void denyAll(List<Feed> binderFeeds);

    void approveAll(List<Feed> binderFeeds);
}
