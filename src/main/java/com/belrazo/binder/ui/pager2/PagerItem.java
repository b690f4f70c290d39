/*
 * Marker interface for a pager item that is a fragment view factory and adds no members.
 */
package com.belrazo.binder.ui.pager2;

import com.belrazo.binder.ui.base.FragmentViewFactory;

public interface PagerItem extends FragmentViewFactory {
}
