/*
 * Keeps one shared list of home tabs, each pairing an icon, optional menu icon, title, fragment
 * class, optional starter and order number. loadTabs rebuilds the list from the SIP profile,
 * feature flags and subscription features, and places the More tab so it falls within the first
 * five. getPrimaryTabs returns those first five and getOverflowTabs returns the rest. Both read
 * whatever the last loadTabs built, so they are empty until it has run.
 */
package com.belrazo.binder.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.uc.logs.CallLogFragment2;
import com.belrazo.binder.ui.calendar.CalendarMeetListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.highlights.HighlightsFragment;
import com.belrazo.binder.ui.portal.PortalFragment;
import com.belrazo.binder.ui.settings.MoreFragment;
import com.belrazo.binder.ui.shelf.CategoriesFragment;
import com.belrazo.binder.ui.webapp.EmbeddedAppFragment;
import com.belrazo.subscription.SubscriptionHub;

import java.util.ArrayList;
import java.util.List;

public class HomeTabRegistry {
    private static final HomeTabRegistry INSTANCE = new HomeTabRegistry();

    public static HomeTabRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * An inner class, so each TabInfo belongs to the registry instance that made it.
     */
    public class TabInfo implements Comparable {
        private int iconRes;
        private int menuIconRes;
        private CharSequence title;
        private Class<? extends Fragment> fragmentClass;
        private TabStarter starter;
        private int orderNum;

        @Override
        public int compareTo(Object another) {
            // Throws ClassCastException when compared with anything other than a TabInfo.
            TabInfo t = (TabInfo) another;
            return compareOrder(t);

        }

        TabInfo(int icon, CharSequence title, Class<? extends Fragment> fragmentClass, TabStarter starter) {
            // Menu icon and order number both default to 0.
            this(icon, 0, title, fragmentClass, starter);
        }

        TabInfo(int icon, int menuIcon, CharSequence title, Class<? extends Fragment> fragmentClass, TabStarter starter) {
            this(icon, menuIcon, title, fragmentClass, starter, 0);
        }

        TabInfo(int icon, int menuIcon, CharSequence title, Class<? extends Fragment> fragmentClass, TabStarter starter, int orderNum) {
            this.iconRes = icon;
            this.menuIconRes = menuIcon;
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.starter = starter;
            this.orderNum = orderNum;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        public int getMenuIconRes() {
            return menuIconRes;
        }

        public CharSequence getTitle() {
            return title;
        }

        public TabStarter getStarter() {
            return starter;
        }

        public int compareOrder(TabInfo o) {
            // Subtraction ranks higher order numbers first. Example: this=100 and o=200 gives 100,
            // so Meet sorts after Categories, and tabs with order 0 come last.
            return o.orderNum - this.orderNum;
        }
    }

    /**
     * Insertion order is display order. Positions 0-4 are primary and the rest overflow.
     */
    private final List<TabInfo> tabs = new ArrayList<>();

    /**
     * Starters open a tab's screen through ActivityNavigator. Only the contacts starter forwards
     * args, while the other two ignore them and pass fixed flags.
     */
    private static final TabStarter CONTACTS_STARTER = new TabStarter() {
        @Override
        public void start(Context context, Bundle args) {
            ActivityNavigator.navigateToContacts(context, args);
        }
    };

    private static final TabStarter MEET_STARTER = new TabStarter() {
        @Override
        public void start(Context context, Bundle args) {
            ActivityNavigator.navigateToCalendar(context, false);
        }
    };

    private static final TabStarter CATEGORIES_STARTER = new TabStarter() {
        @Override
        public void start(Context context, Bundle args) {
            ActivityNavigator.navigateToCategories(context, true);
        }
    };

    private HomeTabRegistry() {
    }

    void loadTabs() {
        boolean sipConfigured = MyProfileInteractorImpl.getInstance().isSipConfigured();
        boolean enableCategories = FeatureFlags.getInstance().isEnabled(R.bool.enable_categories);
        boolean enablePortal = FeatureFlags.getInstance().isEnabled(R.bool.enable_portal);
        boolean enableEmbeddedApp = SubscriptionHub.getInstance().getFeature().isEmbeddedAppEnabled();

        // Emptied first so repeated loads do not add duplicate tabs.
        tabs.clear();
        tabs.add(new TabInfo(R.drawable.tab_timeline, BinderAppDelegate.getBrandedString(R.string.Timeline), HomeFragment.class, null));
        tabs.add(new TabInfo(R.drawable.tab_flow, BinderAppDelegate.getBrandedString(R.string.HighLights), HighlightsFragment.class, null));
        if (sipConfigured) {
            tabs.add(new TabInfo(R.drawable.tab_call, BinderAppDelegate.getBrandedString(R.string.Call), CallLogFragment2.class, null));
        }
        if (enablePortal) {
            tabs.add(new TabInfo(R.drawable.tab_portal, BinderAppDelegate.getBrandedString(R.string.Portal), PortalFragment.class, null));
        }
        // The embedded app tab reuses the portal icon and the Portal title.
        if (enableEmbeddedApp)
            tabs.add(new TabInfo(R.drawable.tab_portal, BinderAppDelegate.getBrandedString(R.string.Portal), EmbeddedAppFragment.class, null));
        tabs.add(new TabInfo(R.drawable.tab_contacts, BinderAppDelegate.getBrandedString(R.string.Contacts), ContactsFragment.class, CONTACTS_STARTER));
        // Only Meet and Categories get menu icons and non-zero order numbers, 100 and 200.
        tabs.add(new TabInfo(R.drawable.tab_calendar, R.drawable.setting_meet, BinderAppDelegate.getBrandedString(R.string.Meet), CalendarMeetListFragment.class, MEET_STARTER, 100));
        if (enableCategories) {
            tabs.add(new TabInfo(R.drawable.tab_categories, R.drawable.setting_categories, BinderAppDelegate.getBrandedString(R.string.Categories), CategoriesFragment.class, CATEGORIES_STARTER, 200));
        }
        // Example: Home, Highlights, Call, Contacts, Meet makes 5, so More goes in at index 4. The
        // list becomes Home, Highlights, Call, Contacts, More, Meet, and Meet overflows. With only
        // 4 tabs, More is appended as the fifth and nothing overflows.
        if (tabs.size() >= 5) {
            //the More tab takes the fifth slot so it stays among the primary tabs
            tabs.add(4, new TabInfo(R.drawable.tab_more, BinderAppDelegate.getBrandedString(R.string._More), MoreFragment.class, null));
        } else{
            //this will just add more at the end when size < 5
            tabs.add(new TabInfo(R.drawable.tab_more, BinderAppDelegate.getBrandedString(R.string._More), MoreFragment.class, null));
        }
    }

    List<TabInfo> getPrimaryTabs() {
        // Returns a copy, so callers cannot change the registry's list.
        if (tabs.size() > 5) {
            return new ArrayList<TabInfo>(tabs.subList(0, 5));
        } else {
            return new ArrayList<TabInfo>(tabs);
        }
    }

    public List<TabInfo> getOverflowTabs() {
        int count = tabs.size();
        // Example: 7 tabs gives the entries at indexes 5 and 6. With 5 or fewer it gives an empty
        // list.
        if (count > 5) {
            return new ArrayList<TabInfo>(tabs.subList(5, count));
        } else {
            return new ArrayList<TabInfo>(0);
        }
    }

    /**
     * Opens a tab's content as a separate screen from a context, with optional arguments.
     */
    public interface TabStarter {
        void start(Context context, Bundle args);
    }
}
