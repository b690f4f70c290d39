/*
 * Contract through which the presenter pushes the filtered attachment list to its screen.
 */
package com.belrazo.binder.ui.flow.todo2;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface AttachmentsView extends BaseView {
    void showAttachments(List<EntityBase> attachments);
}
