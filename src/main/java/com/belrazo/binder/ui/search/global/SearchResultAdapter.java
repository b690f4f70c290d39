/*
 * Flattens a tree of TreeNode search results into list rows. items holds every node, and rows
 * holds only the visible ones in display order. Callers change items and then call rebuildTree to
 * relink parents and lay out again, or reindexItems to lay out only. addChildren and removeItems
 * expand or collapse one node by splicing rows, without a full layout. beginBatchUpdate holds back
 * notifyDataSetChanged until endBatchUpdate, which rebuilds and notifies once.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Global search results as an expandable tree shown as a flat list. getItems holds every node
 * under the root (binders and the matches loaded for them, linked by parent id); the list shows
 * the root's children and, under each expanded node, its own children.
 */
public class SearchResultAdapter extends BaseAdapter {

    /**
     * Told when the expand arrow of a row is tapped
     */
    public interface SearchResultListener {
        void toggleItem(View view, int position);
    }

    private final Context context;
    /**
     * A synthetic root that is never in items or rows. Its id is the parent id of top-level nodes.
     */
    private final TreeNode parentNode;
    private final List<TreeNode> items = new ArrayList<>();
    /**
     * The visible subset of items in display order; getCount, getItem, getItemId and getView all
     * index into it.
     */
    private final List<TreeNode> rows = new ArrayList<>();
    private SearchResultListener listener;
    private boolean batchUpdate;

    public SearchResultAdapter(Context context) {
        this.context = context;
        parentNode = new TreeNode(0, "", false, false, -1, 0, true);
        parentNode.itemType = TreeNode.ItemType.ItemBinderSearchRoot;
        parentNode.sectionType = TreeNode.SectionType.SectionBinder;
    }

    public void setListener(SearchResultListener listener) {
        this.listener = listener;
    }

    public TreeNode getParentNode() {
        return parentNode;
    }

    public int getParentId() {
        return parentNode.getId();
    }

    /**
     * Every node under the root, in the order added. Callers add or clear nodes here and then call
     * rebuildTree or reindexItems.
     */
    public List<TreeNode> getItems() {
        return items;
    }

    /**
     * One more than the highest id in use, so new nodes never share an id.
     */
    public int getNextId() {
        // Starting from the root's id keeps new ids clear of the root as well. For example, nodes
        // with ids 3, 7 and 5 give 8, and no nodes gives the root's id plus 1.
        int id = parentNode.getId();
        for (TreeNode node : items) {
            id = Math.max(id, node.getId());
        }
        return id + 1;
    }

    /**
     * Until endBatchUpdate, changes to the items are not shown.
     */
    public void beginBatchUpdate() {
        // Only sets the flag; notifyDataSetChanged checks it.
        batchUpdate = true;
    }

    public void endBatchUpdate() {
        batchUpdate = false;
        // The tree is rebuilt before notifying, so the list reads rows that already match items.
        rebuildTree();
        notifyDataSetChanged();
    }

    /**
     * Links every node to its parent by parent id and lays the rows out again.
     */
    public void rebuildTree() {
        for (TreeNode node : items) {
            // Top-level nodes get the root object itself. A node whose parent id matches no node
            // gets null.
            node.parent = node.getParentId() == parentNode.getId() ? parentNode : findNode(node.getParentId());
        }
        reindexItems();
    }

    /**
     * Lays the rows out again from the items: the root's children in order, each followed by the
     * rows under it when it is expanded.
     */
    public void reindexItems() {
        rows.clear();
        // A full relayout from the root. Siblings keep their order in items, not their id order.
        addRows(parentNode, rows);
    }

    /**
     * Shows the rows under node right after it.
     */
    public void addChildren(TreeNode node) {
        // Only a node that is currently shown can be expanded this way; otherwise nothing happens.
        // For example, rows [A, B] with A's children a1 and a2 become [A, a1, a2, B]. Expanded
        // descendants of a1 and a2 are included too.
        int position = rows.indexOf(node);
        if (position >= 0) {
            List<TreeNode> children = new ArrayList<>();
            addRows(node, children);
            rows.addAll(position + 1, children);
        }
    }

    /**
     * Hides the given rows; their nodes stay in the items.
     */
    public void removeItems(List<TreeNode> nodes) {
        // The caller passes every row to hide, descendants included. The nodes stay in items, so a
        // later reindex shows them again if their parent is expanded.
        rows.removeAll(nodes);
    }

    @Override
    public void notifyDataSetChanged() {
        // During a batch, notifications are dropped rather than queued; endBatchUpdate sends a
        // single one.
        if (!batchUpdate) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public TreeNode getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are node ids, so they rely on getNextId keeping ids unique.
        return rows.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Every row is built with the same layout below, so any recycled convertView can be cast
        // and reused.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(ActivityUtils.dipToPixels(context, 48));
            TextView title = new TextView(context);
            title.setSingleLine(true);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView arrow = new ImageView(context);
            row.addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TreeNode node = rows.get(position);
        int padding = ActivityUtils.dipToPixels(context, 16);
        // The indent is 16dp per level, with at least one step. For example, levels 0 and 1 both
        // get 16dp, and level 3 gets 48dp.
        row.setPadding(padding * Math.max(node.getLevel(), 1), 0, padding, 0);
        ((TextView) row.getChildAt(0)).setText(node.getTitle());
        ImageView arrow = (ImageView) row.getChildAt(1);
        // Only binder rows open and close; the arrow shows which way a tap will go.
        if (node.itemType == TreeNode.ItemType.ItemBinder && (node.hasChild() || node.isReadyToLoad())) {
            arrow.setVisibility(View.VISIBLE);
            arrow.setImageResource(node.isExpanded() ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener gets the arrow view and the row position captured when the
                        // row was bound.
                        listener.toggleItem(v, position);
                    }
                }
            });
        } else {
            arrow.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from keeping a stale toggle.
            arrow.setOnClickListener(null);
        }
        return row;
    }

    private void addRows(TreeNode node, List<TreeNode> out) {
        for (TreeNode child : items) {
            // Skipping the node itself avoids endless recursion when a node's parent id equals its
            // own id. The walk goes deeper only under expanded children.
            if (child != node && child.getParentId() == node.getId()) {
                out.add(child);
                if (child.isExpanded()) {
                    addRows(child, out);
                }
            }
        }
    }

    private TreeNode findNode(int id) {
        for (TreeNode node : items) {
            if (node.getId() == id) {
                return node;
            }
        }
        return null;
    }
}
