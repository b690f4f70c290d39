/*
 * Declares one lookup that returns the SvgTag list for a given Page.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SvgTag;

import java.util.List;

public interface ItemListProvider {
    List<SvgTag> listItems(Page page);
}
