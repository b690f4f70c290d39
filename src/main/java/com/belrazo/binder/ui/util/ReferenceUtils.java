/*
 * Turns a reference into a display name by looking only at its first referenced item. A file gets
 * its name from FileUtils3, a page from PageUtils.getEntityDisplayName.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Reference;

import java.util.List;

public class ReferenceUtils {

    /**
     * A null reference or an empty item list gives "", while a first item of any other class gives
     * null, so callers may see either.
     */
    public static String getReferenceDisplayName(Reference reference) {
        if (reference != null) {
            List<EntityBase> refFiles = reference.getReferencedItems();
            if (refFiles != null && !refFiles.isEmpty()) {
                EntityBase refFile = refFiles.get(0);
                if (refFile != null) {
                    if (refFile instanceof BinderFile) {
                        return FileUtils3.getFileName(refFile);
                    } else if (refFile instanceof Page) {
                        Page page = (Page) refFile;
                        return PageUtils.getEntityDisplayName(page);
                    }
                    return null;
                }
            }
        }
        return "";
    }
}
