package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

/**
 * Searches the content of one binder and reports the matches through SearchCallback.
 */
public interface SearchService extends Callbacks {
    interface SearchCallback {
        /**
         * Matches arrive grouped by kind, and searchKey echoes the keyword that produced them.
         */
        void onSearchResults(List<Feed> feeds, List<Page> pages, List<BinderFile> files, List<TodoItem2> todos, String searchKey);

        /**
         * Called instead of onSearchResults when the response is not a success.
         */
        void onSearchError(int code, String errMsg);
    }

    <T extends EntityBase> void searchBinder(String keyword, T binderObject, SearchCallback cb);

}
