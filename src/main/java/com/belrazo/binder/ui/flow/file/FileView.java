/*
 * Screen contract the file presenter drives: it shows a loaded file or page with its URLs, and
 * reports load, email and copy errors or an email link.
 */
package com.belrazo.binder.ui.flow.file;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.flow.FeedFlowView;

public interface FileView extends FeedFlowView {
    void showFile(BinderFile file, String imageUrl, String transFileUrl, String downloadUrl);

    void showPage(Page page, String imageUrl, String transFileUrl, String downloadUrl);

    void showLoadError(int errorCode, String message);

    void showEmailError(int errorCode, String message);

    void showEmailLink(String publicViewUrl, String email);

    void showCopyError(int errorCode, String message);
}
