package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.vo.TreeNode;
import com.belrazo.binder.ui.vo.TreeNode.ItemType;
import com.belrazo.binder.ui.vo.TreeNode.LoadState;
import com.belrazo.binder.ui.vo.TreeNode.SectionType;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.search.BaseSearchResultFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchFragment extends BaseSearchResultFragment implements GlobalSearchView,
        SearchResultAdapter.SearchResultListener {
    private static final String logTag = GlobalSearchFragment.class.getSimpleName();
    /**
     * Created and initialized in onCreate, attached to this view in onViewCreated and destroyed in
     * onDestroy.
     */
    private GlobalSearchPresenter presenter;
    /**
     * Exists only from onViewCreated on; every view callback from the presenter reads it.
     */
    private SearchResultAdapter adapter;
    /**
     * Looked up by name from ActionListenerManager; every use checks it and its listeners for null
     * before falling back to built-in navigation.
     */
    private GlobalSearchControllerImpl controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new GlobalSearchPresenterImpl();
        // initialize creates the presenter's services and registers it on the event bus, so from
        // here on a posted SearchEvent starts a search.
        presenter.initialize(null);
        controller =
                (GlobalSearchControllerImpl) ActionListenerManager.getInstance().getObject(null,
                        "GlobalSearchController");
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The adapter is installed before the presenter is attached because the presenter's
        // callbacks write straight into the adapter's item list.
        adapter = new SearchResultAdapter(getActivity());
        adapter.setListener(this);
        getListView().setAdapter(adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        TreeNode result = adapter.getItem(position);
        switch (result.itemType) {
            case ItemBinder:
                // Rows built from local matches start expanded with no children, so the first tap
                // opens the binder; rows merged from the server are collapsed, so the first tap
                // expands them and triggers the content search instead.
                if (result.isExpanded()) {
                    openBinder((Board) result.data);
                } else {
                    toggleItem(v, position);
                }
                break;
            case ItemBinderFeed: {
                Feed feed = (Feed) result.data;
                EventListener<Long> eventListener = null;
                // The controller's permission listener, if any, is handed to FeedUtils; otherwise
                // null is passed and the feed opens only when isBeyondPermission returns false.
                if (controller != null
                        && controller.getMessageHistoryBeyondPermissionEventListener() != null) {
                    eventListener = controller.getMessageHistoryBeyondPermissionEventListener();
                }
                if (!FeedUtils.isBeyondPermission(feed, eventListener)) {
                    openFeed(feed);
                }
                break;
            }
            case ItemBinderPage:
                Board binder = (Board) result.parent.data;
                Page page = (Page) result.data;
                openPage(binder, page);
                break;
            case ItemBinderFile:
                binder = (Board) result.parent.data;
                BinderFile file = (BinderFile) result.data;
                openFile(binder, file);
                break;
            case ItemBinderTodo:
                binder = (Board) result.parent.data;
                TodoItem2 todoItem = (TodoItem2) result.data;
                openTodo(binder, todoItem);
                break;
            case ItemBinderUser:
                // The presenter builds invitees from the member's email, or from the item id when
                // the email is empty, and calls back openPrivateChat.
                Member user = (Member) result.data;
                if (presenter != null) {
                    presenter.inviteUser(user.getEmail(), user.getItemId());
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void showBinderResults(List<Board> binders, String keyword, boolean isSyncToServer) {

        // Server results are merged rather than replacing the list: a binder already present keeps
        // its row but is collapsed, a new one is appended with the next id, and both become ready
        // to load. For example, with local row A and server result A, B, row A is collapsed and B
        // is appended with id getNextId(), and both are marked ItemReadyToLoad.
        if (isSyncToServer) {
            List<TreeNode> bindersSection = adapter.getItems();
            int id = adapter.getNextId();
            int parentId = adapter.getParentId();
            int nextLevel = adapter.getParentNode().getLevel() + 1;
            for (Board binder : binders) {
                TreeNode item = findBinderItem(binder);
                if(item == null) {
                    item = new TreeNode(id, BinderUtils.getChatDisplayTitle(binder), true, false,
                            parentId, nextLevel, false);
                    item.data = binder;
                    item.itemType = ItemType.ItemBinder;
                    item.sectionType = SectionType.SectionBinder;
                    bindersSection.add(item);
                    // The id advances only when a row is actually added, so new rows get
                    // consecutive ids.
                    id++;
                }
                else {
                    item.setExpanded(false);
                }
                item.loadState = LoadState.ItemReadyToLoad;
            }
            // The parent's child count becomes the size of the whole item list, which also holds
            // any child rows appended earlier, and the tree is rebuilt before the list is
            // refreshed.
            adapter.getParentNode().loadState = LoadState.ItemLoaded;
            adapter.getParentNode().setChildCount(bindersSection.size());
            adapter.rebuildTree();
            adapter.notifyDataSetChanged();
        } else {
            // Local results replace every row through populateBinders, wrapped in a batch update
            // on the adapter.
            adapter.beginBatchUpdate();
            populateBinders(binders);
            adapter.endBatchUpdate();
        }
        // After either branch, a bus event carries the parent node's child count to other
        // listeners.
        BusEvent event = new BusEvent(154);
        event.setData(adapter.getParentNode().getChildCount());
        EventBus.getInstance().post(event);
    }

    @Override
    public void showError(int code, String message, String keyword) {
    }

    @Override
    public void onBinderSearchSucceeded(List<Feed> feeds, List<Page> pages,
                                        List<BinderFile> files, List<TodoItem2> todos,
                                        Board binder, String keyword) {
        Log.d(logTag, "onBoardSearchRequestSuccess(), feeds={}, pages={}, todos={}, keyword={}",
                feeds.size(), pages.size(), todos.size(), keyword);

        // The binder row is found by equality; the isAdded check drops results that arrive after
        // the fragment is detached, where getString below would fail.
        TreeNode loader = findBinderItem(binder);
        if (loader != null && this.isAdded()) {
            ArrayList<TreeNode> children = null;
            // The row is marked loaded even when every list is empty, so toggleItem will not
            // request its content again.
            loader.loadState = LoadState.ItemLoaded;
            int level = loader.getLevel() + 1;
            int parentId = loader.getId();

            children = new ArrayList<TreeNode>();
            int id = adapter.getNextId();
            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_search_feed)) {
                for (Feed feed : feeds) {
                // Title is "actor: comment", so getActor and getComment must both be non-null for
                // every feed.
                String title = feed.getActor().getName() + ": " + feed.getComment().getText();
                TreeNode node =
                        new TreeNode(id, title, true, false, parentId,
                                level, false);
                node.data = feed;
                node.sectionType = SectionType.SectionBinder;
                node.itemType = ItemType.ItemBinderFeed;
                node.loadState = LoadState.ItemLoaded;
                node.setExpanded(true);
                node.key = keyword;
                node.parent = loader;
                children.add(node);
                id++;
                }
            }

            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_search_page)) {
                for (Page p : pages) {
                TreeNode node =
                        new TreeNode(id, p.getName(), true, false, parentId, level, false);
                node.parent = loader;
                node.data = p;
                node.sectionType = SectionType.SectionBinder;
                node.itemType = ItemType.ItemBinderPage;
                node.loadState = LoadState.ItemLoaded;
                node.key = keyword;
                // The localized Page label has " %1$d" removed, then gets the page name appended.
                // For example, with a label "Page %1$d" and page name "3", pageString is "Page",
                // pageIndex is "Page 3" and the title becomes "Page 3: 3".
                String pageString = getString(R.string.Page);
                pageString = pageString.replace(" %1$d", "");

                String pageIndex = String.format("%1$s %2$s", pageString, p.getName());

                if (!TextUtils.isEmpty(p.getName())) {
                    node.setTitle(String.format("%1$s: %2$s", pageIndex, p.getName()));
                } else if (!TextUtils.isEmpty(p.getOriginalResourceName())) {
                    node.setTitle(String.format("%1$s: %2$s", pageIndex,
                            p.getOriginalResourceName()));
                } else {
                    node.setTitle(pageIndex);
                }

                children.add(node);
                id++;
                }
            }

            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_search_file)) {
                for (BinderFile f : files) {
                TreeNode node =
                        new TreeNode(id, f.getFileName(), true, false,
                                parentId, level, false);
                node.parent = loader;
                node.data = f;
                node.sectionType = SectionType.SectionBinder;
                node.itemType = ItemType.ItemBinderFile;
                node.loadState = LoadState.ItemLoaded;
                node.key = keyword;
                // The constructor already used the file name as the title; it is set again only
                // when non-empty.
                if (!TextUtils.isEmpty(f.getFileName())) {
                    node.setTitle(f.getFileName());
                }
                children.add(node);
                id++;
                }
            }

            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_search_todo)) {
                for (TodoItem2 t : todos) {
                TreeNode node =
                        new TreeNode(id, t.getName(), true, false, parentId, level,
                                false);
                node.parent = loader;
                node.data = t;
                node.sectionType = SectionType.SectionBinder;
                node.itemType = ItemType.ItemBinderTodo;
                node.loadState = LoadState.ItemLoaded;
                node.key = keyword;

                children.add(node);
                id++;

                }
            }

            if (FeatureFlags.getInstance().isEnabled(R.bool.enable_search_member)) {
                // Members are not part of the server results: every member of the binder is
                // checked locally, first by display name and then by email when that is non-empty.
                for (Member u : binder.getBinder().getAllMembers()) {
                    if (containsKeyword(u.getDisplayName(), keyword)) {
                        TreeNode node = new TreeNode(id, u.getDisplayName(), true, false, parentId, level, false);
                        node.parent = loader;
                        node.data = u;
                        node.sectionType = SectionType.SectionBinder;
                        node.itemType = ItemType.ItemBinderUser;
                        node.loadState = LoadState.ItemLoaded;
                        children.add(node);
                        id++;
                    } else if (!TextUtils.isEmpty(u.getEmail())
                            && containsKeyword(u.getEmail(), keyword)) {
                        TreeNode node = new TreeNode(id, u.getDisplayName(), true, false, parentId, level, false);
                        node.parent = loader;
                        node.data = u;
                        node.sectionType = SectionType.SectionBinder;
                        node.itemType = ItemType.ItemBinderUser;
                        node.loadState = LoadState.ItemLoaded;
                        children.add(node);
                        id++;
                    }
                }
            }

            // Children are appended at the end of the item list, not after the binder row;
            // reindexItems runs before the list is refreshed.
            loader.setChildCount(children.size());
            adapter.getItems().addAll(children);
            adapter.reindexItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBinderSearchFailed(int code, String message, Board binder, String keyword) {
        Log.w(logTag,
                "onBinderSearchRequestFailed(), code={}, message={}, keyword={}", code, message,
                keyword);
    }

    /**
     * Replaces every row with one binder row per match, each created expanded, with ids counting
     * up from getNextId() and one level below the parent node.
     */
    private void populateBinders(List<Board> binders) {
        List<TreeNode> binderSection = adapter.getItems();
        binderSection.clear();
        int id = adapter.getNextId();
        int parentId = adapter.getParentId();
        int nextLevel = adapter.getParentNode().getLevel() + 1;
        for (Board binder : binders) {
            TreeNode item = new TreeNode(id, BinderUtils.getChatDisplayTitle(binder), true, false,
                    parentId, nextLevel, false);
            item.data = binder;
            item.itemType = TreeNode.ItemType.ItemBinder;
            item.sectionType = TreeNode.SectionType.SectionBinder;
            item.setExpanded(true);
            binderSection.add(item);
            id++;
        }

        if (adapter.getParentNode() != null) {
            adapter.getParentNode().setChildCount(binderSection.size());
        }
    }

    /**
     * Linear scan of the item list for the first row whose data is a Board equal to the given
     * binder; returns null when there is none.
     */
    protected TreeNode findBinderItem(Board binder) {
        List<TreeNode> results = adapter.getItems();
        TreeNode result = null;
        for (TreeNode node : results) {
            if (node.data instanceof Board && binder.equals(node.data)) {
                result = node;
                break;
            }
        }
        return result;
    }

    private void openBinder(Board binder) {
        if (controller != null && controller.getOpenChatActionListener() != null) {
            // The controller's listener receives the binder wrapped in a ChatImpl; with no
            // listener the app's own binder screen opens.
            controller.getOpenChatActionListener().onAction(null, new ChatImpl(binder));
        } else {
            ActivityNavigator.navigateToUserBinder(getActivity(), binder);
        }
    }

    private void openFeed(Feed feed) {
        if (controller != null && controller.getOpenFeedActionListener() != null) {
            // The binder is looked up again by the feed's board id to build the FeedData passed to
            // the controller's listener.
            Board binder = UserBinderUtils.getUserBinder(feed.getBoardId());
            controller.getOpenFeedActionListener().onAction(null,
                    new FeedData(new ChatImpl(binder), feed.getItemId()));
        } else {
            // Without a controller listener, opening is handed to whatever subscribes to this bus
            // event, with the feed as its data.
            BusEvent newMsgEvt = new BusEvent(156);
            newMsgEvt.setData(feed);
            EventBus.getInstance().post(newMsgEvt);
        }
    }

    private void openPage(Board binder, Page page) {
        if (binder == null) {
            Log.w(logTag, "openBinderToPage(), binder is null");
            return;
        }

        // The page view only needs the binder's id, so a new Board2 carries just that id; the host
        // activity is finished afterwards.
        Board2 binderObject = new Board2();
        binderObject.setObjectId(binder.getBoardId());
        ActivityNavigator.navigateToPageView(getActivity(), binderObject, page);
        finishHost();
    }

    private void openFile(Board binder, BinderFile file) {
        if (binder == null) {
            Log.w(logTag, "openFileToPage(), binder is null");
            return;
        }

        // Same steps as openPage, but the page view is opened at the file.
        Board2 binderObject = new Board2();
        binderObject.setObjectId(binder.getBoardId());
        ActivityNavigator.navigateToPageView(getActivity(), binderObject, file);
        finishHost();
    }

    /**
     * Clears the back stack and then ends the host activity; it relies on the fragment still being
     * attached so that getActivity is non-null.
     */
    private void finishHost() {
        FragmentActivity activity = getActivity();
        ActivityUtils.clearBackStack(activity);
        activity.finish(); // finish host activity
    }

    private void openTodo(Board binder, TodoItem2 todo) {
        if (controller != null && controller.getOpenTodoActionListener() != null) {
            controller.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            // The fallback reads the binder's id, so here the binder taken from the parent row
            // must be non-null.
            ActivityNavigator.navigateToSearchResult(getActivity(), binder, binder.getBoardId(), 2,
                    null, todo);
        }

    }

    @Override
    public void openPrivateChat(InviteesVO inviteesVO) {
        ActivityNavigator.navigateToNewPrivateChat(getActivity(), inviteesVO);
    }

    @Override
    public void toggleItem(View view, int position) {
        TreeNode item = adapter.getItem(position);
        // A row without children that is ready to load is marked loading and its content search is
        // requested, and the tap still expands it; while it is loading, further taps are ignored.
        if((!item.hasChild())) {
            if (item.isReadyToLoad()) {
                item.loadState = LoadState.ItemLoading;
                if(presenter != null) {
                    presenter.loadBinderContent((Board)item.data);
                }
            } else if(item.isLoading()) {
                return;
            }
        }
        if (item.isExpanded()) {
            item.setExpanded(false);
            TreeNode element = adapter.getItem(position);
            List<TreeNode> temp = new ArrayList<TreeNode>();
            // Collapsing removes the contiguous run of following rows that are deeper than this
            // row. For example, with a level-1 binder at position 2, level-2 rows at 3 and 4 and a
            // level-1 row at 5, rows 3 and 4 are removed.
            for (int i = position + 1; i < adapter.getCount(); i++) {
                if (element.getLevel() < adapter.getItem(i).getLevel()) {
                    temp.add(adapter.getItem(i));
                } else {
                    break;
                }
            }
            adapter.removeItems(temp);
            adapter.notifyDataSetChanged();

        } else {
            TreeNode curItem = adapter.getItem(position);
            curItem.setExpanded(true);
            // Expanding marks the row expanded and has the adapter insert its children.
            adapter.addChildren(curItem);
            adapter.notifyDataSetChanged();
        }
    }
}
