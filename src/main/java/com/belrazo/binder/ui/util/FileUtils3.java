/*
 * Derives names, type labels and support checks for binder files and their pages. Type and name
 * lookups start with the file's own extension or name and fall back to the first page through
 * PageUtils. The support check lowercases the original resource's extension and hands it to
 * FileUtils2. All helpers are static and keep no state.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.files.ItemListProvider;

import java.util.List;

public class FileUtils3 {

    public static String getFileType(BinderFile file) {
        String fileType = FileUtils.getFileExtension(file);
        // The fallbacks run only when the extension is empty and the file exists. A SignatureFile
        // tries its signature extension before the first page's label; any other file goes
        // straight to the page label.
        if (TextUtils.isEmpty(fileType) && file != null) {
            if (file instanceof SignatureFile)
                fileType = FileUtils.getSignatureExtension((SignatureFile) file);
            if (TextUtils.isEmpty(fileType))
                fileType = PageUtils.getPageTypeLabel(file.getFirstPage());
        }
        return fileType;
    }

    public static String getFileTypeLabel(BinderFile file) {
        String typeName = FileUtils.getFileExtension(file);
        // Unlike getFileType, there is no signature step here, and the fallback is the page type
        // name rather than the label.
        if (TextUtils.isEmpty(typeName) && file != null)
            typeName = PageUtils.getPageTypeName(file.getFirstPage());

        return typeName;
    }

    /**
     * True for a file whose extension, read as getFileType reads it first, is "vcf".
     */
    public static boolean isVCardFile(BinderFile file) {
        return "vcf".equalsIgnoreCase(FileUtils.getFileExtension(file));
    }

    public static boolean hasPageItems(ItemListProvider dataProvider, BinderFile file) {
        if (dataProvider != null && file != null) {
            List<Page> pages = file.getPages();
            if (pages != null) {
                // Returns on the first page whose item list is non-empty. A null provider, file or
                // page list, or pages with no items, give false.
                for (Page page : pages) {
                    if (dataProvider.listItems(page).size() > 0)
                        return true;
                }
            }
        }
        return false;
    }

    public static String getFileName(EntityBase entity) {
        String title;

        // Each branch yields a string. Null and unknown entity types give "", and a BinderFile
        // with no name borrows the display name of its first page.
        if (entity == null)
            title = "";
        else if (entity instanceof Page) {
            title = PageUtils.getEntityDisplayName(entity);
        } else if (entity instanceof Folder2) {
            title = ((Folder2) entity).getName();
        } else if (entity instanceof BinderFile) {
            title = ((BinderFile) entity).getFileName();
            if (TextUtils.isEmpty(title)) {
                Page pageEntity = ((BinderFile)entity).getFirstPage();
                if (pageEntity != null) {
                    title = PageUtils.getEntityDisplayName(pageEntity);
                }else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return title;
    }

    public static boolean hasSupportedOriginal(BinderFile bf) {
        // bf is dereferenced without a null check, so callers must pass a file. A null original
        // resource yields false through isSupportedResource.
        Resource bResource = bf.getOriginalResource();
        return isSupportedResource(bResource);
    }

    public static boolean isSupportedResource(Resource bResource) {
        boolean supported = false;

        if (bResource != null) {
            String supportedFileExt = null;
            String resName = bResource.getName();
            // Lowercasing lets an upper-case extension match. A resource with an empty name keeps
            // supportedFileExt null and is reported unsupported.
            if (!TextUtils.isEmpty(resName)) {
                supportedFileExt = FileUtils2.getExtension(resName).toLowerCase();
            }

            supported = supportedFileExt != null && FileUtils2.isSupportedExtension(supportedFileExt);
        }

        return supported;
    }
}
