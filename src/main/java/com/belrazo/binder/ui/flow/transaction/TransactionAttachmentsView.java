/*
 * Callback through which the attachments presenter hands its filtered attachment list to the
 * screen.
 */
package com.belrazo.binder.ui.flow.transaction;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface TransactionAttachmentsView extends BaseView {

    void showAttachments(List<EntityBase> attachments);
}
