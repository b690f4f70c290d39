/*
 * Makes the phone tab bar build every tab from the same view that the vertical tablet bar uses, so
 * both bars look up icon, title and badge by the same ids.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home screen's bottom tab bar: a TabLayout whose every tab shows its icon over its title,
 * with a badge (id tv_badge) in the corner for the tab's unread count.
 */
public class HorizontalTabLayout extends TabLayout {

    public HorizontalTabLayout(Context context) {
        super(context);
    }

    public HorizontalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Tab newTab() {
        Tab tab = super.newTab();
        // Each tab from newTab gets its own fresh view, with the badge hidden until code shows it.
        tab.setCustomView(VerticalTabLayout.createTabView(getContext()));
        return tab;
    }
}
