/*
 * List screen base that adds a presenter field of type P to BaseListFragment.
 */
package com.belrazo.binder.ui.base;

/**
 * List screen driven by a presenter of type P, which the subclass creates.
 */
public class MvpFragment<P> extends BaseListFragment {

    protected P presenter;
}
