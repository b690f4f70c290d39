/*
 * Presenter contract pairing MentionedMeView with an EntityBase entity, adding no methods.
 */
package com.belrazo.binder.ui.search;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.BasePresenter;

public interface MentionedMePresenter extends BasePresenter<MentionedMeView, EntityBase> {

}
