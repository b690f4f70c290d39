/*
 * Lists board categories for a filter, one row per category showing its name and count, with the
 * selected category drawn in the branding color. setCategories optionally drops meet and shared
 * categories, appends the rest, and sorts them by view type, which puts shared rows first, then
 * meet, then default, then all others. createViewFromResource inflates each row and stores a
 * ViewHolder as its tag. bindView reads that holder back and picks the row text from the
 * category's view type.
 */
package com.belrazo.binder.ui.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.util.UserCategoryUtils;

import java.util.Comparator;
import java.util.List;

public class CategoryFilterAdapter extends ObjectListAdapter<BoardCategory> {

    /**
     * When true, setCategories keeps only categories that are neither meet nor shared.
     */
    private boolean onlyCategory = false;
    /**
     * Null means no row is highlighted.
     */
    private BoardCategory selectedCategory = null;
    /**
     * Read once in the constructor, so a branding change made later does not recolor this adapter.
     */
    private final int highlightColor;
    /**
     * Orders categories by view type number: a shared category (0) against a default one (2) gives
     * 0 - 2 = -2, so the shared one sorts first.
     */
    private Comparator<? super BoardCategory> categoryComparator = new Comparator() {

        @Override
        public int compare(Object o, Object o1) {
            return compareByViewType((BoardCategory) o, (BoardCategory) o1);
        }

        public int compareByViewType(BoardCategory lhs, BoardCategory rhs) {
            // Looks up each category's position so it can reuse getItemViewType, which means both
            // categories must already be in the adapter when the sort runs.
            return getItemViewType(getPosition(lhs)) - getItemViewType(getPosition(rhs));


        }
    };

    public CategoryFilterAdapter(Context context, boolean onlyCategory) {
        super(context);
        this.onlyCategory = onlyCategory;
        highlightColor = BrandingManager.getInstance().getBrandingColor();
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in a fixed order, so a category that is both shared and meet gets type 0,
        // and only categories matching none of the three flags get type 3.
        return getItem(position).isSharedCategory() ? 0 : getItem(position).isMeetCategory() ? 1 : getItem(position).isDefaultCategory() ? 2 : 3;
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        BoardCategory category = super.getItem(position);
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // The icon is hidden on every row, because a recycled view may still carry earlier state.
        holder.icon.setVisibility(View.GONE);
        // Rows default to dark gray and switch to the branding color only when they match the
        // selected category.
        int textColor = BinderAppDelegate.getColor(R.color.mxDarkgray);
        if (isSelected(category))
            textColor = highlightColor;
        if (category != null) {
            switch (getItemViewType(position)) {
                case 0:
                    // Shared categories show the branded word in parentheses after their name, for
                    // example "Sales(Business)".
                    holder.name.setText(category.getName() + "(" + BinderAppDelegate.getBrandedString(R.string.Business) + ")");
                    holder.name.setTextColor(textColor);
                    holder.count.setText(String.valueOf(category.getCount()));
                    holder.count.setTextColor(textColor);
                    break;
                case 1:
                    holder.name.setTextColor(textColor);
                    holder.name.setText(category.getName());
                    holder.count.setText(String.valueOf(category.getCount()));
                    holder.count.setTextColor(textColor);
                    break;
                case 2:
                    holder.name.setTextColor(textColor);
                    // Default categories show a fixed resource string instead of their stored
                    // name.
                    holder.name.setText(R.string.Default_Category);
                    holder.count.setText(String.valueOf(category.getCount()));
                    holder.count.setTextColor(textColor);
                    break;
                case 3:
                    holder.name.setTextColor(textColor);
                    holder.name.setText(category.getName());
                    holder.count.setText(String.valueOf(category.getCount()));
                    holder.count.setTextColor(textColor);
                    break;
            }
        }
    }

    private boolean isSelected(BoardCategory category) {
        // Returns false when nothing is selected. Otherwise UserCategoryUtils.isSameCategory
        // decides the match, not reference equality.
        return selectedCategory == null ? false : UserCategoryUtils.isSameCategory(selectedCategory,category);

    }

    /**
     * Only stores the selection. The highlight appears the next time rows are bound, because this
     * method does not redraw them.
     */
    public void setSelectedCategory(BoardCategory selectCategory) {
        selectedCategory = selectCategory;
    }

    @Override
    protected View createViewFromResource(Context context, int position, ViewGroup parent, int resource) {
        // Every row uses timeline_filter_item and ignores the resource argument. It is inflated
        // without a parent.
        View convertView = inflater.inflate(R.layout.timeline_filter_item, null);
        ViewHolder holder = new ViewHolder(convertView);
        // The holder is kept as the tag so bindView can cast it back without calling findViewById
        // again.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Appends to whatever the adapter already holds and does not clear it first, so calling this
     * twice with the same list duplicates the rows.
     */
    public void setCategories(List<BoardCategory> categories) {
        if(onlyCategory) {
            for(BoardCategory category : categories) {
                if (!category.isMeetCategory() && !category.isSharedCategory()) super.add(category);
            }
        } else {
            super.addAll(categories);
        }
        // Sorting runs after all items are added, because the comparator needs each item's
        // position in the adapter.
        super.sort(categoryComparator);
    }

    /**
     * Caches the three child views of one row so they are looked up only once, when the row is
     * inflated.
     */
    private class ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView count;

        public ViewHolder(View itemView) {
            icon = (ImageView) itemView.findViewById(R.id.filter_icon);
            name = (TextView) itemView.findViewById(R.id.filter_name);
            count = (TextView) itemView.findViewById(R.id.filter_num);
        }

    }
}
