/*
 * Screen fragment base that adds a presenter field of caller-chosen type P.
 */
package com.belrazo.binder.ui.base;

/**
 * Base of the screen fragments driven by a presenter of type P, which the subclass creates.
 */
public class BaseFragment3<P> extends BaseFragment2 {

    protected P presenter;
}
