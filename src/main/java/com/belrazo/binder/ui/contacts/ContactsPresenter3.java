package com.belrazo.binder.ui.contacts;

/**
 * The view type ContactsView2 is presented with.
 */
public interface ContactsPresenter3 {
}
