/*
 * Screen-side callbacks the contacts presenter calls: redraw a list page, refresh one item, report
 * call or meet progress and failure, and close the screen.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ListPageVO;
import com.belrazo.binder.ui.vo.SortedContactItem;

public interface ContactsView extends BaseView {

    void showPageInfo(ListPageVO pageInfo, boolean isRoot);

    void updateItem(SortedContactItem item);

    void onCallStarted(Contact contact);

    void showConnecting();

    void showErrorAlert();

    void onMeetInvited();

    void showStarting();

    void closeView();

}
