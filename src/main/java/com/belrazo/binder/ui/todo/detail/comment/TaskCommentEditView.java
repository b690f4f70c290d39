/*
 * View contract the note presenter uses to close the page.
 */
package com.belrazo.binder.ui.todo.detail.comment;

import com.belrazo.binder.ui.base.BaseView;

public interface TaskCommentEditView extends BaseView {

    /**
     * close the page
     */
    void close();
}
