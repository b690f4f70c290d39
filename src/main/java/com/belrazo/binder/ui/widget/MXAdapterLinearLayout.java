/*
 * Mirrors a RecyclerView.Adapter into plain LinearLayout children, one view holder per item, with
 * no recycling or scrolling. The AdapterHelper registers an AdapterDataObserver and maps each
 * notification onto child views: full changes and moves run syncViews, range changes rebind,
 * inserts create views at their positions and removals drop children. Each item view carries its
 * holder, view type and creation position as tags, which later passes read to find and reuse
 * holders. Throughout, child index i is taken to be adapter position i.
 */
package com.belrazo.binder.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;

public class MXAdapterLinearLayout extends LinearLayout {
    private AdapterHelper adapterHelper;

    public MXAdapterLinearLayout(Context context) {
        super(context);
    }

    public MXAdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MXAdapterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MXAdapterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The helper is created lazily, so getAdapter returns null until setAdapter has been
        // called once.
        if (adapterHelper == null) {
            adapterHelper = new AdapterHelper(this);
        }
        adapterHelper.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        if (adapterHelper != null) {
            return adapterHelper.getAdapter();
        }
        return null;
    }

    private class AdapterHelper {
        private ViewGroup container;
        private RecyclerView.Adapter adapter;
        private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                syncViews();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                rebindItems(positionStart, itemCount, null);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                rebindItems(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                addItems(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                removeItems(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                syncViews();
            }
        };

        public AdapterHelper(ViewGroup viewGroup) {
            this.container = viewGroup;
        }

        public void setAdapter(RecyclerView.Adapter adapter) {
            if (this.adapter != null) {
                // Any exception thrown while unregistering from the old adapter is swallowed, so
                // the switch to the new adapter goes ahead.
                try {
                    this.adapter.unregisterAdapterDataObserver(dataObserver);
                } catch(Exception e) {
                }
            }
            this.adapter = adapter;
            if (this.adapter != null) {
                this.adapter.registerAdapterDataObserver(dataObserver);
            }

            // A full sync runs after every switch; with a null adapter it clears all children.
            this.syncViews();
        }

        public RecyclerView.Adapter getAdapter() {
            return adapter;
        }

        public RecyclerView.ViewHolder getViewHolder(int index) {
            View view = container.getChildAt(index);
            if (view != null) {
                return (RecyclerView.ViewHolder) view.getTag(R.id.adapter_layout_list_holder);
            }
            return null;
        }

        private void addItems(int positionStart, int itemCount) {
            // Views are added in ascending order, so inserting 3 items at 2 places them at
            // children 2, 3 and 4, each insert shifting later children down by one.
            int end = positionStart + itemCount;
            int index = positionStart;
            while (index < end) {
                addItem(index++);
            }
        }

        private void addItem(int index) {
            createAndAddView(adapter.getItemViewType(index), index);
        }

        @SuppressWarnings("unchecked")
        private void createAndAddView(int viewType, int index) {
            RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(container, viewType);
            // These tags are what syncViews and getViewHolder read back; the position tag records
            // the index at creation only.
            viewHolder.itemView.setTag(R.id.adapter_layout_list_holder, viewHolder);
            viewHolder.itemView.setTag(R.id.adapter_layout_list_view_type, viewType);
            viewHolder.itemView.setTag(R.id.adapter_layout_list_position, index);
            // The view is already in the container before bindViewHolder runs for that index.
            container.addView(viewHolder.itemView, index);
            adapter.bindViewHolder(viewHolder, index);
        }

        @SuppressWarnings("unchecked")
        private void rebindItems(int positionStart, int itemCount, Object payload) {
            int end = positionStart + itemCount;
            int index = positionStart;
            while (index < end) {
                RecyclerView.ViewHolder viewHolder = getViewHolder(index);
                // Each holder in the range is found by child index and bound again at that same
                // adapter position.
                adapter.bindViewHolder(viewHolder, index);
                index++;
            }
        }

        private void removeItems(int positionStart, int itemCount) {
            // Children are removed with the same start and count the adapter reported, which
            // depends on child and adapter positions matching.
            container.removeViews(positionStart, itemCount);
        }

        private void syncViews() {
            if (adapter == null) {
                container.removeAllViews();
                return;
            }

            int index = 0;
            while (index < adapter.getItemCount()) {
                int viewType = adapter.getItemViewType(index);

                // Example: adapter types [A, B] over children [A, C, X]. Index 0 reuses and
                // rebinds A; at index 1 type C differs, so a new B is inserted at 1, giving [A, B,
                // C, X], and C is removed by reference, giving [A, B, X]; the trailing X is
                // trimmed after the loop.
                if (index < container.getChildCount()) {
                    // reuse the child if its view type still matches, otherwise replace it
                    View view = container.getChildAt(index);
                    Integer oldViewType = (Integer)view.getTag(R.id.adapter_layout_list_view_type);
                    RecyclerView.ViewHolder oldViewHolder = (RecyclerView.ViewHolder)view.getTag(R.id.adapter_layout_list_holder);

                    // Reuse needs both tags; a child added to the container by other means has
                    // neither and is replaced.
                    if (oldViewType != null && oldViewType == viewType && oldViewHolder != null) {
                        adapter.bindViewHolder(oldViewHolder, index);
                    } else {
                        createAndAddView(viewType, index);
                        container.removeView(view);
                    }
                } else {
                    createAndAddView(viewType, index);
                }

                index++;
            }
            // Children beyond the adapter's count, left from a longer earlier list, are removed in
            // one call.
            if (index < container.getChildCount()) {
                container.removeViews(index, container.getChildCount() - index);
            }
        }
    }
}
