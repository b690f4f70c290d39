package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.ReferenceFileList;

import java.util.List;

/**
 * Reference Names
 */
public class ReferenceNames {

    /**
     * Get the name of the file, general for original file and page.
     *
     * @param referenceFiles
     *            the reference file data
     * @return the official name of the file, or <code>null</code> if the first reference
     *         is neither a file nor a page
     */
    public static String getReferenceName(ReferenceFileList referenceFiles) {
        // Empty string for no data or a null first entry; null only when the first entry is
        // neither a file nor a page.
        if (referenceFiles == null) {
            return "";
        }
        List<EntityBase> entityBaseList = referenceFiles.getReferenceFiles();
        if (entityBaseList == null || entityBaseList.isEmpty()) {
            return "";
        }
        EntityBase refFile = entityBaseList.get(0);
        if (refFile != null) {
            if (refFile instanceof BinderFile) {
                return FileUtils3.getFileName(refFile);
            } else if (refFile instanceof Page) {
                Page page = (Page) refFile;
                // The upcast picks the EntityBase overload, the display name for a page or file.
                return PageUtils.getEntityDisplayName((EntityBase) page);
            }
            return null;
        }
        return "";
    }
}
