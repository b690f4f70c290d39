/*
 * Turns a ViewPager's adapter into a column of tab views and keeps the column and the pager in
 * step. setupWithViewPager moves the page listener and adapter observer onto the new pager, then
 * populate rebuilds every tab from the adapter's count and titles. A tab click sets the pager's
 * page, a page change calls select, and an adapter change calls populate again. select keeps the
 * single selected index, marks the views and tells the listeners.
 */
package android.support.design.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.widget.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's tab bar on tablets: the tabs stacked top to bottom, one per page of the
 * ViewPager it is set up with, each showing its icon over its title and a badge (id tv_badge).
 * Selecting a tab shows its page and a page change selects its tab.
 */
public class VerticalTabLayout extends LinearLayout {

    /**
     * Each event gets the Tab whose state changed; select sends unselected for the old tab before
     * selected for the new one, and only reselected when the same tab is chosen again.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /**
     * One tab; its view holds the icon (android.R.id.icon), title (android.R.id.text1) and badge.
     */
    public final class Tab {
        private final View view;
        /**
         * Index into the adapter, fixed when populate made the tab; populate replaces all Tab
         * objects, so a held Tab belongs to the old set.
         */
        private final int position;

        Tab(View view, int position) {
            this.view = view;
            this.position = position;
        }

        public Tab setText(CharSequence text) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(text);
            return this;
        }

        public Tab setIcon(int resId) {
            ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(resId);
            return this;
        }

        public View getCustomView() {
            return view;
        }

        public int getPosition() {
            return position;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private ViewPager viewPager;
    /**
     * Index of the selected tab, or -1 when none is, as right after populate.
     */
    private int selected = -1;

    /**
     * A page change from swiping or setCurrentItem goes to select, which ignores positions outside
     * the tabs.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any data change of the observed adapter rebuilds every tab and reselects the pager's
            // current page.
            populate();
        }
    };

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * The view of one tab: icon over title, with the badge at the top right.
     */
    static View createTabView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setId(android.R.id.icon);
        content.addView(icon);
        TextView title = new TextView(context);
        title.setId(android.R.id.text1);
        title.setGravity(Gravity.CENTER);
        content.addView(title);
        frame.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        BadgeView badge = new BadgeView(context);
        badge.setId(R.id.tv_badge);
        badge.setVisibility(GONE);
        frame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return frame;
    }

    /**
     * Detaches from the previous pager and its adapter before attaching, so a pager set twice does
     * not call back twice; a null pager leaves the bar empty.
     */
    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().unregisterDataSetObserver(adapterObserver);
            }
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            if (pager.getAdapter() != null) {
                pager.getAdapter().registerDataSetObserver(adapterObserver);
            }
        }
        populate();
    }

    /**
     * Removes all views and tabs first, so repeated calls never duplicate tabs; with no pager or
     * adapter the count is 0.
     */
    private void populate() {
        removeAllViews();
        tabs.clear();
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View view = createTabView(getContext());
            final Tab tab = new Tab(view, i);
            tab.setText(adapter.getPageTitle(i));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before setCurrentItem, because the page listener may already have moved
                    // selected to this tab when the check below runs.
                    boolean wasSelected = tab.getPosition() == selected;
                    if (viewPager != null) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }
                    // A tab tapped again fires reselected; a new tab is selected here when the
                    // pager raised no page change, for example when it already showed that page.
                    // If the listener already selected it, selected equals the position and
                    // nothing fires twice.
                    if (wasSelected || tab.getPosition() != selected) {
                        select(tab.getPosition());
                    }
                }
            });
            tabs.add(tab);
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Reset so select treats the current page as a new choice: listeners get onTabSelected
        // with no onTabUnselected, even for the same index as before.
        selected = -1;
        if (count > 0) {
            select(viewPager.getCurrentItem());
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Returns null instead of throwing for an index such as -1 or getTabCount().
     */
    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void select(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        Tab tab = tabs.get(position);
        if (position == selected) {
            // Listeners are copied so one may add another during the callback without breaking the
            // loop.
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabReselected(tab);
            }
            return;
        }
        // Looked up before selected changes; after populate it is null, so no unselected event is
        // sent.
        Tab old = selected >= 0 && selected < tabs.size() ? tabs.get(selected) : null;
        selected = position;
        // Sets every view, so one tab shows as selected: choosing 2 of 4 clears 0, 1 and 3.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).getCustomView().setSelected(i == position);
        }
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
            if (old != null) {
                l.onTabUnselected(old);
            }
            l.onTabSelected(tab);
        }
    }
}
