/*
 * Decides which fragment class sits at each home tab position and answers the pager's questions
 * about those positions. clear() rebuilds the position-to-class map from device type, SIP profile,
 * feature flags and subscription features. setFragment stores the tag the FragmentManager gave
 * each position, and getFragmentTag maps a class back to that tag. Icons and titles are worked out
 * from the class at a position, not stored.
 */
package com.belrazo.binder.ui.home;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.calendar.CalendarMeetListFragment;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.uc.logs.CallLogFragment2;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.highlights.HighlightsFragment;
import com.belrazo.binder.ui.pager2.TabFragmentProvider;
import com.belrazo.binder.ui.portal.PortalFragment;
import com.belrazo.binder.ui.settings.MoreFragment;
import com.belrazo.binder.ui.shelf.CategoriesFragment;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.webapp.EmbeddedAppFragment;
import com.belrazo.subscription.SubscriptionHub;

import java.util.List;

public class HomeTabController implements TabFragmentProvider {
    /**
     * Title returned for positions with no class or a class not in the title list.
     */
    private static final CharSequence EMPTY_TITLE;

    static {
        EMPTY_TITLE = "";
    }

    /**
     * Fragment class
     */
    protected SparseArray<Class<? extends Fragment>> fragmentClasses = new SparseArray<>(5);

    /**
     * Fragment tag Id
     */
    protected SparseArray<String> fragmentTags = new SparseArray<>(5);

    public HomeTabController() {
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.pager2.TabFragmentProvider#clear()
     */
    @Override
    public void clear() {
        // Keys start at 0 and rise by one per tab, so each key equals a pager position and size()
        // equals the count.
        int tabId = 0;
        // Only the class map is emptied. Stored tags stay until setFragment overwrites that
        // position.
        fragmentClasses.clear();

        // Device type and flags are read again on every call, so calling clear() again picks up
        // changes.
        boolean isTablet = KeyboardUtils.isTablet(BinderAppDelegate.getContext());
        boolean sipConfigured = MyProfileInteractorImpl.getInstance().isSipConfigured();
        boolean enableCategories = FeatureFlags.getInstance().isEnabled(R.bool.enable_categories);
        boolean enablePortal = FeatureFlags.getInstance().isEnabled(R.bool.enable_portal);
        boolean enableEmbeddedApp = SubscriptionHub.getInstance().getFeature().isEmbeddedAppEnabled();
        // Tablets use a fixed tab order; phones take the primary tabs from HomeTabRegistry
            if (isTablet) {
            // Example: a tablet with portal, SIP and embedded app off and categories on gives Home
            // 0, Highlights 1, Calendar 2, Categories 3, Contacts 4. Contacts is always last, and
            // tablets get no More tab.
            fragmentClasses.put(tabId++, HomeFragment.class);
            fragmentClasses.put(tabId++, HighlightsFragment.class);
            if (enablePortal) {
                fragmentClasses.put(tabId++, PortalFragment.class);
            }
            if (sipConfigured) {
                fragmentClasses.put(tabId++, CallLogFragment2.class);
            }
            if (enableEmbeddedApp) {
                fragmentClasses.put(tabId++, EmbeddedAppFragment.class);
            }
            fragmentClasses.put(tabId++, CalendarMeetListFragment.class);
            if (enableCategories) {
                fragmentClasses.put(tabId++, CategoriesFragment.class);
            }
            // No increment here because Contacts is the final tablet tab.
            fragmentClasses.put(tabId, ContactsFragment.class);
        } else {
            // The registry list is rebuilt first so the primary tabs reflect the current flags.
            // Phones get at most five tabs, and the rest are reached through the registry's
            // overflow list.
            HomeTabRegistry.getInstance().loadTabs();
            List<HomeTabRegistry.TabInfo> tabs = HomeTabRegistry.getInstance().getPrimaryTabs();
            for (HomeTabRegistry.TabInfo tab : tabs) {
                fragmentClasses.put(tabId++, tab.getFragmentClass());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.pager2.TabFragmentProvider#getFragment(int)
     */
    @Override
    public Fragment getFragment(int position) {
        Fragment fragment = null;
        Class<? extends Fragment> clazz = fragmentClasses.get(position);
        // Categories is built through its factory with false. Other classes go through
        // Fragment.instantiate, which needs a public no-argument constructor.
        if (CategoriesFragment.class == clazz) {
            fragment = CategoriesFragment.newInstance(false);
        } else if (null != clazz) {
            fragment = Fragment.instantiate(BinderAppDelegate.getContext(), clazz.getName());
        }
        // Null for a position with no class, such as one past the count.
        return fragment;
    }

    @Override
    public String getFragmentTag(Class<? extends Fragment> clazz) {
        // Scans positions in key order and compares Class references. The first match wins, and
        // the result is null if the class is absent or its position has no stored tag.
        int count = fragmentClasses.size();
        String tag = null;
        for (int i = 0; i < count; i++) {
            int key = fragmentClasses.keyAt(i);
            Class<? extends Fragment> value = fragmentClasses.get(key);
            if (value == clazz) {
                tag = fragmentTags.get(key);
                break;
            }
        }
        return tag;
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.pager2.TabFragmentProvider#getTabLayoutRes(int)
     */
    @Override
    public int getTabLayoutRes(int position) {
        // Every tab uses the same tab layout.
        return R.layout.tab_custom;
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.pager2.TabFragmentProvider#getIconRes(int)
     */
    @Override
    public int getIconRes(int position) {
        // 0 means no icon for an unlisted class. EmbeddedApp and Portal share one drawable.
        int resId = 0;
        Class<? extends Fragment> clazz = fragmentClasses.get(position);
        if (clazz == HomeFragment.class) {
            resId = R.drawable.tab_timeline;
        } else if (clazz == HighlightsFragment.class) {
            resId = R.drawable.tab_flow;
        } else if (clazz == CallLogFragment2.class) {
            resId = R.drawable.tab_call;
        } else if (clazz == EmbeddedAppFragment.class) {
            resId = R.drawable.tab_portal;
        } else if (clazz == ContactsFragment.class) {
            resId = R.drawable.tab_contacts;
        } else if (clazz == CategoriesFragment.class) {
            resId = R.drawable.tab_categories;
        } else if (clazz == PortalFragment.class) {
            resId = R.drawable.tab_portal;
        } else if (clazz == CalendarMeetListFragment.class) {
            resId = R.drawable.tab_calendar;
        } else if (clazz == MoreFragment.class) {
            resId = R.drawable.tab_more;
        }
        return resId;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.belrazo.binder.ui.pager2.TabFragmentProvider#getFragmentClass(int)
     */
    @Override
    public Class<? extends Fragment> getFragmentClass(int position) {
        // Null for a position that has no tab.
        return fragmentClasses.get(position);
    }

    /*
     * (non-Javadoc)
     * @see com.belrazo.binder.ui.pager2.TabFragmentProvider#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Checks the same class list as getIconRes, in the same order, and gives each class a
        // branded string.
        CharSequence title = EMPTY_TITLE;
        Class<? extends Fragment> clazz = fragmentClasses.get(position);
        if (clazz == HomeFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Timeline);
        } else if (clazz == HighlightsFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.HighLights);
        } else if (clazz == CallLogFragment2.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Call);
        } else if (clazz == EmbeddedAppFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Embedded_App);
        } else if (clazz == ContactsFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Contacts);
        } else if (clazz == CategoriesFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Categories);
        } else if (clazz == PortalFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Portal);
        } else if (clazz == CalendarMeetListFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string.Meet);
        } else if (clazz == MoreFragment.class) {
            title = BinderAppDelegate.getBrandedString(R.string._More);
        }
        return title;
    }

    @Override
    public int getFragmentCount() {
        // Equals the number of positions, because clear() fills keys 0 to n-1 without gaps.
        return fragmentClasses.size();
    }

    @Override
    public void setFragment(int position, Fragment fragment) {
        // A null fragment leaves any earlier tag for that position unchanged.
        if (null != fragment) {
            fragmentTags.put(position, fragment.getTag());
        }
    }
}
