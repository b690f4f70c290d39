/*
 * A list adapter of boards, used to pick a binder. It can sort boards with one source binder
 * pinned to the top and the rest newest first. It filters boards by a case-insensitive substring
 * of their display title. It leaves the row views to a subclass. The filter copies the base
 * class's items list once into originalValues and then publishes filtered copies back into items.
 * It relies on filterText, lock, originalValues and filter held by the base adapter.
 */
package com.belrazo.binder.ui.select.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.widget.BinderCoverContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BinderListAdapter extends BaseBinderListAdapter {
    private boolean isScrolling = false;
    /**
     * Id of the source binder that the comparator pins to the top. When it is null or empty, no
     * binder is pinned.
     */
    private String binderId;

    /**
     * Orders boards in three steps: the source binder first, then the newer activity time first,
     * then the display title case-insensitively.
     */
    private Comparator<Board> binderComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareBinders((Board) o1, (Board) o2);
        }

        public int compareBinders(Board binder1, Board binder2) {
            // The result starts at -1, so whenever binder1 is the source binder it sorts before
            // binder2.
            int result = -1;
            if (!isSourceBinder(binder1)) {
                if (isSourceBinder(binder2)) {
                    result = 1;
                } else {
                    // Falls back to the updated time when the last feed timestamp is 0 or
                    // negative.
                    long t1 = binder1.getLastFeedTimestamp() > 0 ? binder1.getLastFeedTimestamp() : binder1.getUpdatedTime();
                    long t2 = binder2.getLastFeedTimestamp() > 0 ? binder2.getLastFeedTimestamp() : binder2.getUpdatedTime();
                    // The larger time sorts first. For example, t1 = 200 and t2 = 100 give -1, so
                    // binder1 comes before binder2.
                    if (t1 > t2) {
                        result = -1;
                    } else if (t1 < t2) {
                        result = 1;
                    } else {
                        String s1 = BinderUtils.getChatDisplayTitle(binder1);
                        String s2 = BinderUtils.getChatDisplayTitle(binder2);
                        // If either title is null, the two boards count as equal.
                        if (s1 == null || s2 == null) {
                            result = 0;
                        } else {
                            result = s1.compareToIgnoreCase(s2);
                        }
                    }
                }
            }
            return result;
        }
    };

    @Override
    protected boolean matchesFilter(Object obj) {
        return matchesFilter((Board) obj);
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void sortBinders() {
        super.sort(binderComparator);
    }

    public BinderListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
        return null;
    }

    /**
     * A board with an empty display title is always excluded, even when no filter text is set.
     * Otherwise an empty filter keeps every titled board.
     */
    protected boolean matchesFilter(Board binderModel) {
        boolean result = true;
        String binderName = BinderUtils.getChatDisplayTitle(binderModel);
        if (TextUtils.isEmpty(binderName)) {
            result = false;
        } else if (!TextUtils.isEmpty(this.filterText)) {

            String constraintString = this.filterText.toString();
            // Both sides are lowercased with Locale.ENGLISH, so "ALP" matches "Project Alpha".
            if (binderName.toLowerCase(Locale.ENGLISH).indexOf(constraintString.toLowerCase(Locale.ENGLISH)) == -1) {
                result = false;
            }
        }
        return result;
    }

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
    }

    /**
     * Created on first use and reused after that, so all filtering goes through BinderNameFilter.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new BinderNameFilter();
        }
        return filter;
    }

    public class BinderViewHolder {
        public BinderCoverContainer cover;
        public TextView title;
        public ImageView accessory;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Conversation boards get type 1 and all others type 0. This matches the two types that
     * getViewTypeCount reports.
     */
    @Override
    public int getItemViewType(int position) {
        Board item = (Board) super.getItem(position);
        return (item != null && item.isConversation()) ? 1 : 0;
    }

    private class BinderNameFilter extends Filter {
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // Takes a snapshot of the current items only on the first run. Every later run filters
            // that snapshot, not the list that is currently shown.
            if (originalValues == null) {
                synchronized (lock) {
                    originalValues = new ArrayList<Board>(items);
                }
            }

            List<Board> list;
            // The prefix only decides whether to filter. Matching itself reads the adapter's
            // filterText field.
            if (prefix != null && prefix.length() != 0) {
                prefix.toString().toLowerCase();
                synchronized (lock) {
                    list = new ArrayList<Board>(originalValues);
                }
                int count = list.size();
                ArrayList<Board> newValues = new ArrayList<Board>();

                for (int i = 0; i < count; i++) {
                    Board value = list.get(i);
                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                synchronized (lock) {
                    list = new ArrayList<Board>(originalValues);
                }
                results.values = list;
                results.count = list.size();
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown items with the filtered copy. The snapshot in originalValues
            // stays the full list.
            items = (List<Board>) results.values;
            // A non-empty result notifies a data change. An empty result invalidates the list
            // instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Returns false for every board when binderId is null or empty.
     */
    private boolean isSourceBinder(Board binder) {
        return TextUtils.isEmpty(binderId) ? false : TextUtils.equals(binderId, binder.getBoardId());
    }
}
