/*
 * This is the view side of the assignee screen, which receives the ordered contacts to display.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface AssigneeView extends BaseView {

    void showAssignees(List<Contact> users);
}
