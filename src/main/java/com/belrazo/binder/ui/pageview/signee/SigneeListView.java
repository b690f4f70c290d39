/*
 * Receives the assembled list of contacts that the user may choose signers from.
 */
package com.belrazo.binder.ui.pageview.signee;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SigneeListView extends BaseView {

    void showSignees(List<Contact> user);
}
