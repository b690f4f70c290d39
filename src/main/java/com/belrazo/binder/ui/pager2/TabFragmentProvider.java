/*
 * Contract for a source of tabbed fragments addressed by position. It gives the count, the icon,
 * title and tab layout for each position, class and tag lookup, storing a fragment at a position
 * through setFragment, and clear.
 */
package com.belrazo.binder.ui.pager2;

import android.support.v4.app.Fragment;

public interface TabFragmentProvider {
    int getFragmentCount();
    int getIconRes(int position);
    CharSequence getPageTitle(int position);
    int getTabLayoutRes(int position);
    String getFragmentTag(Class<? extends Fragment> clazz);
    Fragment getFragment(int position);
    Class<? extends Fragment> getFragmentClass(int position);
    void setFragment(int position, Fragment f);
    void clear();
}
