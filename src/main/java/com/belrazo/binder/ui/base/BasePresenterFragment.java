/*
 * Screen fragment base that adds a presenter field, mPresenter, of type P.
 */
package com.belrazo.binder.ui.base;

/**
 * Screen driven by a presenter of type P kept in mPresenter, which the subclass creates.
 */
public class BasePresenterFragment<P> extends BaseFragment2 {

    protected P mPresenter;
}
