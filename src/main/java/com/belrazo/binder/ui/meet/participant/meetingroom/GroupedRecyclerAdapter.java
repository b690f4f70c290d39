/*
 * Maps the flat positions of a RecyclerView onto groups, each laid out as an optional header, its
 * children, then an optional footer. Subclasses describe the groups and bind the views through the
 * abstract methods. That structure is copied into the groups cache by rebuildGroups, which
 * getItemCount runs whenever the self-registered observer has set dirty after a notify call. All
 * position lookups walk the cache, and getItemViewType records the position it was asked about so
 * createSparseViewHolder can choose the header, footer or child layout for it.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 用于显示带页眉和页脚的分组列表的适配器。
 */
public abstract class GroupedRecyclerAdapter extends RecyclerView.Adapter {
    protected Context context;
    private OnChildClickListener childClickListener;
    private OnHeaderClickListener headerClickListener;
    private OnFooterClickListener footerClickListener;

    /**
     * Set by the observer on any notification and by invalidate; cleared only by rebuildGroups.
     */
    private boolean dirty;
    /**
     * onCreateViewHolder receives only a view type, so this relies on RecyclerView querying a
     * position's type just before creating its holder.
     */
    private int currentPosition;

    /**
     * 数据变化时标记分组需要重建
     */
    class DataChangeObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            dirty = true;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount,Object payload) {
            onItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            dirty = true;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            dirty = true;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            dirty = true;
        }

    }

    /**
     * One entry per group with its header flag, footer flag and child count; position math reads
     * only this cache, so it is as current as the last rebuild or insertGroups.
     */
    protected ArrayList<GroupSection> groups = new ArrayList<GroupSection>();

    /**
     * 构造函数
     */
    public GroupedRecyclerAdapter(Context context) {
        this.context = context;
        registerAdapterDataObserver(new DataChangeObserver());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // dirty starts false and nothing has been notified yet, so the cache is built here before
        // the first layout.
        rebuildGroups();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSparseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSparseViewHolder((SparseViewHolder) holder, position);
    }

    /**
     * 创建一个视图，当{@link RecyclerView}需要一个新的{@link RecyclerView.ViewHolder}时调用
     *
     * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
     * @see #getItemViewType(int)
     * @see #onCreateViewHolder(ViewGroup, int)
     */
    public SparseViewHolder createSparseViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The item type at currentPosition decides which layout method is asked; viewType is
        // passed on for the subclass to choose among its own layouts.
        View v = inflater.inflate(getLayoutForType(currentPosition, viewType), parent, false);
        return new SparseViewHolder(v);
    }

    /**
     * 将视图绑定到列表中特定位置的项目
     *
     * @param holder
     *            视图将绑定到这个viewholder
     * @param position
     *            项目的位置（在整个列表中）
     */
    public void bindSparseViewHolder(final SparseViewHolder holder, final int position) {
        // Item type 0 is a header, 1 a footer, 2 a child; the group and child indices are captured
        // by the click listeners, so a click reports positions as of the last bind.
        int itemType = getItemType(position);
        final int groupPosition = getGroupPosition(position);
        if (itemType == 0) { // 表头
            if (headerClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (headerClickListener != null)
                            headerClickListener.onHeaderClick(GroupedRecyclerAdapter.this, holder,
                                    groupPosition);
                    }
                });
            }
            bindHeader(holder, groupPosition);
        } else if (itemType == 1) { // 页脚
            if (footerClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (footerClickListener != null)
                            footerClickListener.onFooterClick(GroupedRecyclerAdapter.this, holder,
                                    groupPosition);
                    }
                });
            }
            bindFooter(holder, groupPosition);
        } else if (itemType == 2) { // 孩子
            final int childPosition = getChildPosition(groupPosition, position);

            if (childClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (childClickListener != null)
                            childClickListener.onChildClick(GroupedRecyclerAdapter.this, holder,
                                    groupPosition, childPosition, v);
                    }
                });
            }
            bindChild(holder, groupPosition, childPosition);
        }

    }

    @Override
    public int getItemCount() {
        // Rebuilding here makes the count reflect the subclass data after any notify call.
        if (dirty)
            rebuildGroups();
        return countItems();
    }

    /**
     * 返回页眉、页脚或子项的视图类型
     */
    @Override
    public int getItemViewType(int position) {
        currentPosition = position;
        int groupPosition = getGroupPosition(position);
        int itemType = getItemType(position);

        if (itemType == 0) {
            return getHeaderViewType(groupPosition);
        } else if (itemType == 1) {
            return getFooterViewType(groupPosition);
        } else if (itemType == 2) {
            int childPosition = getChildPosition(groupPosition, position);
            return getChildViewType(groupPosition, childPosition);
        }

        return super.getItemViewType(position);
    }

    /**
     * 返回页眉的视图类型
     */
    public int getHeaderViewType(int groupPosition) {
        // View type defaults equal the item type; other numbers also work because getLayoutForType
        // switches on the position's item type.
        return 0;
    }

    /**
     * 返回页脚的视图类型
     */
    public int getFooterViewType(int groupPosition) {
        return 1;
    }

    /**
     * 返回子的视图类型
     */
    public int getChildViewType(int groupPosition, int childPosition) {
        return 2;
    }

    /**
     * 获取要放大的正确布局。
     * 
     * @param position
     *            项目位置。
     * @param layoutType
     *            预期的布局。
     * @return 布局文件。
     */
    private int getLayoutForType(int position, int layoutType) {
        int itemType = getItemType(position);
        if (itemType == 0) {
            return getHeaderLayout(layoutType);
        } else if (itemType == 1) {
            return getFooterLayout(layoutType);
        } else if (itemType == 2) {
            return getChildLayout(layoutType);
        }
        return 0;
    }

    /**
     * 返回总项目数
     */
    private int countItems() {
        return countItemsInRange(0, groups.size());
    }

    /**
     * 返回项目类型
     */
    public int getItemType(int position) {
        // item is the running end index, advanced past each header, the children and each footer.
        // E.g. with groups [header, 2 children, footer] and [header, 1 child], position 2 gives 2;
        // position 4 passes group 0 (ends 1, 3, 4) and stops at group 1's header end 5, giving 0.
        int item = 0;
        for (int i = 0, len = groups.size(); i < len; i++) {
            GroupSection structure = groups.get(i);
            if (structure.hasHeader() && position < ++item) {
                break;
            }
            item += structure.getChildCount();
            if (position < item) {
                return 2;
            }
            if (structure.hasFooter() && position < ++item) {
                return 1;
            }
        }
        return 0;
    }

    private void rebuildGroups() {
        groups.clear();
        for (int i = 0, len = getGroupCount(); i < len; i++) {
            groups.add(new GroupSection(hasHeader(i), hasFooter(i), getChildCount(i)));
        }
        dirty = false;
    }

    /**
     * 获取组的位置
     * 
     * @param position
     *            项的位置
     * @return 组位置。
     */
    public int getGroupPosition(int position) {
        // With the groups above, positions 0 to 3 give 0 and 4 to 5 give 1; past the end gives -1.
        int count = 0;
        for (int i = 0, len = groups.size(); i < len; i++) {
            count += getGroupItemCount(i);
            if (position < count) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取组内项的位置
     * 
     * @param groupPosition
     *            组。
     * @param position
     *            项目的位置
     * @return 子位置。
     */
    public int getChildPosition(int groupPosition, int position) {
        if (groupPosition < groups.size()) {
            // start is the flat index just past this group. E.g. for a group at 0 to 3 with
            // header, 2 children and footer, start is 4 and position 2 gives 2 - (4 - 2) + 1 = 1;
            // the header position gives -1.
            int start = countItemsInRange(0, groupPosition + 1);

            GroupSection structure = groups.get(groupPosition);
            int childPosition = structure.getChildCount() - (start - position)
                    + (structure.hasFooter() ? 1 : 0);
            if (childPosition >= 0) {
                return childPosition;
            }
        }
        return -1;
    }

    /**
     * 获取项的子项计数。
     * 
     * @param groupPosition
     *            组位置。
     * @return 该组的项目计数
     */
    public int getGroupItemCount(int groupPosition) {
        int items = 0;
        if (groupPosition < groups.size()) {
            GroupSection structure = groups.get(groupPosition);
            if (structure.hasHeader())
                items++;
            items += structure.getChildCount();
            if (structure.hasFooter())
                items++;
        }
        return items;
    }

    /**
     * 获得一组组的项目计数（以此开始、下面的X组）。
     * 
     * @param start
     *            开始组编号。
     * @param max
     *            要测量的最大组数。
     * @return 一定范围内的计数。
     */
    public int countItemsInRange(int start, int max) {
        // Sums at most max groups from start, clipped to the cache size, so countItemsInRange(0,
        // g) is the flat index where group g begins.
        int items = 0;
        for (int i = start, len = groups.size(); i < len; i++) {
            if (i >= start + max)
                break;
            items += getGroupItemCount(i);
        }
        return items;
    }

    /**
     * 重新构建表并通知更改
     */
    public void invalidate() {
        dirty = true;
        notifyDataSetChanged();
    }

    public void insertGroups(int start, int count) {
        ArrayList<GroupSection> sections = new ArrayList<GroupSection>();

        // The subclass must already report the new groups at these indices, since their structure
        // is read from it; a start past the end appends, and start is reset to where they actually
        // landed so the notified positions match.
        for (int i = start; i < start + count; i++) {
            GroupSection structure = new GroupSection(hasHeader(i), hasFooter(i), getChildCount(i));
            sections.add(structure);
        }

        if (start < groups.size()) {
            groups.addAll(start, sections);
        } else {
            groups.addAll(sections);
            start = groups.size() - sections.size();
        }

        int positionStart = countItemsInRange(0, start);
        int itemCount = countItemsInRange(start, count);

        // New groups with no header, children or footer add no items and send no notification.
        if (itemCount > 0) {
            notifyItemRangeInserted(positionStart, itemCount);
            // The insert notification above already set dirty through the observer, so this
            // getItemCount rebuilds the cache from the subclass first.
            notifyItemRangeChanged(positionStart + itemCount, getItemCount() - positionStart);
        }

    }

    /**
     * 获取组数
     */
    public abstract int getGroupCount();

    /**
     * 获取头的布局资源。
     * 
     * @return 布局资源。
     */
    public abstract int getHeaderLayout(int viewType);

    /**
     * 获取页脚的布局资源。
     * 
     * @return 布局资源。
     */
    public abstract int getFooterLayout(int viewType);

    /**
     * 获取子项的布局资源。
     * 
     * @return 布局资源。
     */
    public abstract int getChildLayout(int viewType);

    /**
     * 返回组内子项的数量
     */
    public abstract int getChildCount(int groupPosition);

    /**
     * 返回true以指示此组具有标题
     */
    public abstract boolean hasHeader(int groupPosition);

    /**
     * 如果组有页脚，则返回true。
     */
    public abstract boolean hasFooter(int groupPosition);

    /**
     * Populate the given {@link SparseViewHolder} with the header of the group at the
     * given position.
     */
    public abstract void bindHeader(SparseViewHolder holder, int groupPosition);

    /**
     * Populate the given {@link SparseViewHolder} with the footer of the group at the
     * given position.
     */
    public abstract void bindFooter(SparseViewHolder holder, int groupPosition);

    /**
     * Populate the given {@link SparseViewHolder} with the views for the group and child at the
     * given position.
     */
    public abstract void bindChild(SparseViewHolder holder, int groupPosition, int childPosition);

    /**
     * Clicks read this field when they happen, so a new listener reaches rows already bound, but
     * rows bound while it was null have no listener until rebound.
     */
    public void setOnChildClickListener(OnChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    /**
     * 子项点击监听器
     */
    public interface OnChildClickListener {
        /**
         * onChildClick method
         * 
         * @param holder
         *            the view holder
         */
        void onChildClick(GroupedRecyclerAdapter adapter, SparseViewHolder holder,
                int groupPosition, int childPosition, View v);
    }

    public interface OnHeaderClickListener {
        /**
         * onHeaderClick method
         * 
         * @param holder
         *            the view holder
         */
        void onHeaderClick(GroupedRecyclerAdapter adapter, SparseViewHolder holder, int groupPosition);
    }

    public interface OnFooterClickListener {
        /**
         * onFooterClick method
         * 
         * @param holder
         *            the view holder
         */
        void onFooterClick(GroupedRecyclerAdapter adapter, SparseViewHolder holder, int groupPosition);
    }
}
