/*
 * Lists what the contacts screens ask of their presenter, which is tied to a ContactsView: loading
 * pages, searching and clearing, selecting and deselecting items, accepting items, and cancelling.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.SortedContactItem;

public interface ContactsPresenter extends BasePresenter<ContactsView, Void> {

    void loadContacts(final String keywords);

    void setLoading(boolean isLoading);

    void searchContacts(final String keywords);

    void clearSearch();

    void selectItem(final SortedContactItem item);

    void deselectItem(final SortedContactItem item);

    void contactSelected(final SortedContactItem item);

    void cancel();

    void acceptItem(SortedContactItem<?> item);
}
