/*
 * Builds the list behind the timeline filter dropdown: three fixed entries (all, favorites,
 * unread) followed by board categories, each drawn as a row with an icon, a name and a count.
 * addAll replaces the contents with the fixed entries plus the supplied categories, minus default
 * and shared ones, then sorts them so the fixed entries stay on top. updateCounts fills the counts
 * shown on the fixed rows from a board list, while other rows take their count from the category
 * itself. setSelectedCategory marks one entry, which is drawn in the branding color the next time
 * rows are bound.
 */
package com.belrazo.binder.ui.timeline.filter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.util.NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class FilterAdapter extends ObjectListAdapter<BoardCategory> {
    /**
     * The fixed entries are singletons matched by reference (==) in the comparator and in
     * getItemViewType, so their names are never shown; bindView takes their labels from string
     * resources.
     */
    public static final BoardCategory allCategory = new BoardCategory();
    public static final BoardCategory favoritesCategory = new BoardCategory();
    public static final BoardCategory unreadCategory = new BoardCategory();
    /**
     * Counts shown on the fixed rows, written only by updateCounts; while zero, the row hides its
     * count.
     */
    private int allCount = 0;
    private int favoritesCount = 0;
    private int unreadCount = 0;
    /**
     * Null means no row is highlighted.
     */
    private BoardCategory selectedCategory;

    // Placeholder entries for the fixed filters
    static {
        // Each fixed entry gets a random id, generated once when the class loads.
        allCategory.setItemId(UUID.randomUUID().toString());
        allCategory.setName("mock");
        favoritesCategory.setItemId(UUID.randomUUID().toString());
        favoritesCategory.setName("mock");
        unreadCategory.setItemId(UUID.randomUUID().toString());
        unreadCategory.setName("mock");
    }

    // Fixed filters first, then categories by name; unnamed categories go last
    private Comparator<BoardCategory> categoryComparator = new Comparator<BoardCategory>() {
        @Override
        public int compare(BoardCategory lhs, BoardCategory rhs) {

            // The identity checks run in a fixed order, giving all < favorites < unread < named
            // categories < unnamed ones. For example, (allCategory, favoritesCategory) returns -1
            // on the first test, and (favoritesCategory, a "Work" category) returns -1 at the
            // third.
            int comparison = 0;
            if (lhs == allCategory) {
                comparison = -1;
            } else if (rhs == allCategory) {
                comparison = 1;
            } else if (lhs == favoritesCategory) {
                comparison = -1;
            } else if (rhs == favoritesCategory) {
                comparison = 1;
            } else if (lhs == unreadCategory) {
                comparison = -1;
            } else if (rhs == unreadCategory) {
                comparison = 1;
            } else {
                String lname = lhs.getName();
                String rname = rhs.getName();
                if (TextUtils.isEmpty(lname) && !TextUtils.isEmpty(rname)) {
                    comparison = 1;
                } else if (TextUtils.isEmpty(rname) && !TextUtils.isEmpty(lname)) {
                    comparison = -1;
                } else if (!TextUtils.isEmpty(lname)) {
                    comparison = lname.compareToIgnoreCase(rname);
                }
            }
            return comparison;
        }
    };

    /**
     * The branding filter and color are read once, when the adapter is constructed.
     */
    private final ColorFilter selectedColorFilter = BrandingManager.getInstance().getBrandingColorFilter();
    private final int selectedTextColor = BrandingManager.getInstance().getBrandingColor();

    public FilterAdapter(Context context) {
        super(context);
    }

    /**
     * Recomputes all three fixed counts from the full board list; null keeps the previous counts.
     * There is no notify call, so new counts appear on the next bind. Example: 5 boards, 2 of them
     * favorites, 1 with unread feed items, give all=5, favorites=2, unread=1.
     */
    public void updateCounts(List<Board> boards) {
        if (boards != null) {
            favoritesCount = 0;
            unreadCount = 0;

            for (Board board : boards) {
                if (board.isFavorite()) {
                    favoritesCount++;
                }
                if (board.getFeedUnreadCount() > 0) {
                    unreadCount++;
                }
            }
            allCount = boards.size();
        }
    }

    /* (non-Javadoc)
     * @see com.belrazo.binder.ui.common.ObjectListAdapter#addAll(java.util.Collection)
     */
    @Override
    public void addAll(Collection<? extends BoardCategory> collection) {
        // Suppresses a change notification for each clear/add so that a single
        // notifyDataSetChanged runs after sorting.
        super.setNotifyOnChange(false);

        // Earlier content is dropped, and the fixed entries are re-added, so they are present even
        // when the collection is empty.
        super.clear();
        super.add(allCategory);
        super.add(favoritesCategory);
        super.add(unreadCategory);

        super.addAll(filterCategories(collection));

        sort(categoryComparator);

        super.notifyDataSetChanged();
    }

    /**
     * Iterating requires a non-null collection; the default and shared categories are dropped from
     * the returned list.
     */
    private List<BoardCategory> filterCategories(Collection<? extends BoardCategory> categories) {
        List<BoardCategory> filteredCategories = new ArrayList<>();
        for(BoardCategory category : categories) {
            // Filter default category and shared category in category list of filter view
            if (!category.isDefaultCategory() && !category.isSharedCategory()) {
                filteredCategories.add(category);
            }
        }
        return filteredCategories;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value 0 to 6 that getItemViewType returns.
        return 7; // there're 7 different view types
    }

    @Override
    public int getItemViewType(int position) {
        BoardCategory category = getItem(position);
        // The checks run in order: identity for the fixed entries, then shared, meet and default
        // flags. A category that is both shared and meet therefore maps to 3.
        return category == allCategory ? 0 : category == favoritesCategory ? 1 : category == unreadCategory ? 2 : category.isSharedCategory() ? 3 : category.isMeetCategory() ? 4 : category.isDefaultCategory()? 5 :6;
    }

    private int resolveTextColor(Context context, BoardCategory category) {
        // Unselected rows use the dark gray resource color.
        return isSelected(category) ? selectedTextColor : ContextCompat.getColor(context, R.color.mxDarkgray);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BoardCategory category = super.getItem(position);
        if (category != null) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.name.setTextColor(resolveTextColor(context, category));
            holder.count.setTextColor(resolveTextColor(context, category));

            // Row views are reused, so visibility is reset on every bind before the type-specific
            // setup.
            holder.icon.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            int count = 0;

            switch (getItemViewType(position)) {
                case 0:
                    holder.icon.setImageResource(R.drawable.common_timeline);
                    holder.name.setText(R.string.All);
                    count = allCount;
                    break;

                case 1:
                    holder.icon.setImageResource(R.drawable.common_dropdown_favorite);
                    holder.name.setText(R.string.Favorites);
                    count = favoritesCount;
                    break;

                case 2:
                    holder.icon.setImageResource(R.drawable.common_dropdown_unread);
                    holder.name.setText(R.string.Unread);
                    count = unreadCount;
                    break;

                case 3: //shared category
                    holder.icon.setImageResource(R.drawable.common_dropdown_team);
                    // Shared rows append the Business label in parentheses, e.g. a category
                    // "Sales" shows as "Sales(Business)".
                    holder.name.setText(category.getName() + "(" + view.getResources().getString(R.string.Business) + ")");
                    count = category.getCount();
                    break;
                case 4: //meet category
                    holder.icon.setImageResource(R.drawable.common_dropdown_team);
                    holder.name.setText(category.getName());
                    count = category.getCount();
                    break;
                case 5: // default category
                    holder.icon.setImageResource(R.drawable.common_dropdown_category);
                    holder.name.setText(R.string.Default_Category);
                    count = category.getCount();
                    break;
                case 6: // other categories
                    holder.icon.setImageResource(R.drawable.common_dropdown_category);
                    holder.name.setText(category.getName());
                    count = category.getCount();
                    break;
            }

            // Passing null clears a tint left over from a recycled row that was selected.
            holder.icon.setColorFilter(isSelected(category) ? selectedColorFilter : null);

            // INVISIBLE keeps the count's space in the layout, so rows with a zero count line up
            // with the others.
            holder.count.setVisibility((count == 0) ? View.INVISIBLE : View.VISIBLE);
            holder.count.setText(String.valueOf(count));
        }
    }

    private boolean isSelected(BoardCategory category) {
        // Matches by equals rather than by reference, unlike the view-type checks.
        return selectedCategory != null && selectedCategory.equals(category);
    }

    @Override
    protected View createViewFromResource(Context context, int position, ViewGroup parent, int resource) {
        // Create a new view
        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each call inflates a new row and stores its holder in the tag, which bindView later
        // casts back.
        View view = inflater.inflate(R.layout.timeline_filter_item, null);

        holder.icon = (ImageView) view.findViewById(R.id.filter_icon);
        holder.name = (TextView) view.findViewById(R.id.filter_name);
        holder.count = (TextView) view.findViewById(R.id.filter_num);

        if (view != null) {
            view.setTag(holder);
        }

        return view;
    }

    /**
     * Takes effect only when rows are next bound; no notify is sent here.
     */
    public void setSelectedCategory(BoardCategory category) {
        selectedCategory = category;
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView count;
    }
}
