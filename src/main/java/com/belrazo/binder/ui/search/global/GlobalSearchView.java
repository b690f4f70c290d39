/*
 * Callbacks through which the global search presenter reports to the screen: binder lists, errors,
 * per-binder content results and failures, and a request to open a private chat.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * showBinderResults arrives twice per search: local matches with isSyncToServer false, then server
 * results with true. Per-binder results come through onBinderSearchSucceeded.
 */
public interface GlobalSearchView extends BaseView {
    void showBinderResults(List<Board> result, String keyword, boolean isSyncToServer);

    /**
     * Receives the server search error together with the keyword that produced it.
     */
    void showError(int code, String message, String keyword);

    void onBinderSearchSucceeded(List<Feed> searchFeedResults, List<Page> searchPageResults,
                                 List<BinderFile> searchFileResults,
                                 List<TodoItem2> searchTodoResults, Board binder, String keyword);

    void onBinderSearchFailed(int code, String message, Board binder, String keyword);

    /**
     * Called from inviteUser with either emails or user ids filled in.
     */
    void openPrivateChat(InviteesVO inviteesVO);
}
