/*
 * Runs a keyword search over one binder whenever a SearchEvent arrives, and lists the matching
 * messages, pages, files and to-dos as one flat text list. onCreate reads the binder from the
 * arguments and registers on the bus, and onDestroy unregisters. Results fill results and the
 * adapter titles in the same order. onListItemClick uses that order to map a row back to its
 * entity and choose how to open it. Opening any row clears the back stack and finishes the host
 * activity.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.api.SearchService;
import com.belrazo.binder.model.api.SearchServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * The matches of a keyword inside one binder: messages, pages, files and to-dos. The binder
 * comes as the "entity" argument (BinderObjectVO, see BaseSearchFragment.buildArgs); each
 * SearchEvent on the bus runs the search again.
 */
public class SearchResultListFragment extends BaseSearchResultFragment {
    private static final String TAG = SearchResultListFragment.class.getSimpleName();

    private Board2 binderObject;
    private SearchService searchService;
    private ArrayAdapter<String> adapter;
    /**
     * Entry i is the entity behind row i, grouped as messages, pages, files and to-dos, in that
     * order.
     */
    private final List<EntityBase> results = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing entity, or one of another type, leaves binderObject null, and every search
            // is then ignored.
            Object value = Parcels.unwrap(args.getParcelable("entity"));
            if (value instanceof BinderObjectVO) {
                binderObject = ((BinderObjectVO) value).toEntity();
            }
        }
        searchService = new SearchServiceImpl();
        // Registration lasts the fragment's whole life, not just its view's, so an event can
        // arrive with no view. The progressBar null check and showResults' guard cover that case.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        // The spinner stays hidden until a search starts.
        progressBar.setVisibility(View.GONE);
    }

    @Subscribe
    public void onSubscribeEvent(SearchEvent event) {
        final String keyword = event.getKeyword();
        // An empty keyword does nothing, so the previous results stay on screen.
        if (binderObject == null || TextUtils.isEmpty(keyword)) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        searchService.searchBinder(keyword, binderObject, new SearchService.SearchCallback() {
            @Override
            public void onSearchResults(List<Feed> feeds, List<Page> pages, List<BinderFile> files,
                    List<TodoItem2> todos, String key) {
                showResults(feeds, pages, files, todos);
            }

            @Override
            public void onSearchError(int errorCode, String errorMessage) {
                Log.w(TAG, "search failed: code={}, message={}", errorCode, errorMessage);
                // A failed search clears the list and hides the spinner, just like an empty
                // result.
                showResults(null, null, null, null);
            }
        });
    }

    private void showResults(List<Feed> feeds, List<Page> pages, List<BinderFile> files, List<TodoItem2> todos) {
        // A reply that arrives after the fragment is detached, or before its view exists, is
        // dropped.
        if (!isAdded() || adapter == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        results.clear();
        List<String> titles = new ArrayList<>();
        if (feeds != null) {
            for (Feed feed : feeds) {
                results.add(feed);
                // A message row reads "author name: comment text".
                titles.add(feed.getActor().getName() + ": " + feed.getComment().getText());
            }
        }
        if (pages != null) {
            for (Page page : pages) {
                results.add(page);
                // A page with no name falls back to its original resource name.
                titles.add(TextUtils.isEmpty(page.getName()) ? page.getOriginalResourceName() : page.getName());
            }
        }
        if (files != null) {
            for (BinderFile file : files) {
                results.add(file);
                titles.add(file.getFileName());
            }
        }
        if (todos != null) {
            for (TodoItem2 todo : todos) {
                results.add(todo);
                titles.add(todo.getTitle());
            }
        }
        adapter.clear();
        adapter.addAll(titles);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EntityBase item = results.get(position);
        // The board is looked up by the binder's object id. Messages pass 0 and the feed, and
        // to-dos pass 2 and the to-do; the unused entity slot is null.
        Board binder = UserBinderUtils.getUserBinder(binderObject.getObjectId());
        if (item instanceof Feed) {
            ActivityNavigator.navigateToSearchResult(getActivity(), binder, binderObject.getObjectId(), 0, (Feed) item, null);
        } else if (item instanceof TodoItem2) {
            ActivityNavigator.navigateToSearchResult(getActivity(), binder, binderObject.getObjectId(), 2, null, (TodoItem2) item);
        } else {
            // pages and files open in the viewer
            ActivityNavigator.navigateToPageView(getActivity(), binderObject, item);
        }
        // Runs after the navigation is started: the back stack is cleared and the search activity
        // finishes.
        ActivityUtils.clearBackStack(getActivity());
        getActivity().finish();
    }
}
