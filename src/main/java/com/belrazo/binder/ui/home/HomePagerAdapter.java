/*
 * Connects a view pager to the home tab controller held by the app delegate's home provider. The
 * constructor rebuilds the controller's tab list, and the pager then reads fragments, count and
 * titles from it by position. instantiateItem passes each fragment back so the controller can
 * record its tag, and getFragmentByClass uses that tag to find the live fragment in the
 * FragmentManager.
 */
package com.belrazo.binder.ui.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.belrazo.binder.ui.app.BinderAppDelegate;

public class HomePagerAdapter extends FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        // The tab list is rebuilt before the pager can call getCount, so count and positions match
        // the current flags and profile.
        BinderAppDelegate.getInstance().getHomeProvider().getAppController().clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the manager already holds without calling getItem,
        // so the tag is recorded here to cover restored fragments too.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Set fragment
        BinderAppDelegate.getInstance().getHomeProvider().getAppController().setFragment(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return BinderAppDelegate.getInstance().getHomeProvider().getAppController().getFragment(position);
    }

    @Override
    public int getCount() {
        return BinderAppDelegate.getInstance().getHomeProvider().getAppController().getFragmentCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return BinderAppDelegate.getInstance().getHomeProvider().getAppController().getPageTitle(position);
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        return BinderAppDelegate.getInstance().getHomeProvider().getAppController().getFragmentClass(position);
    }

    public Fragment getFragmentByClass(Class<? extends Fragment> clazz) {
        // The tag is null when no tab holds this class or its position was never instantiated.
        final String tag = BinderAppDelegate.getInstance().getHomeProvider().getAppController().getFragmentTag(clazz);
        return fragmentManager.findFragmentByTag(tag);
    }
}
