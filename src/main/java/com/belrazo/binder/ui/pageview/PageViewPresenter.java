package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.util.ShareHelper;

import java.util.List;

/**
 * Contract for the page viewer's presenter. It is initialised with a Board2 and drives a PageView.
 * It covers opening files and pages, the signing flow, saving, sharing, sending and page edits.
 * The state queries (isDirty, isLocked, isReadOnly, isEditable, isSigning, isShared) let the view
 * decide what to allow.
 */
public interface PageViewPresenter extends BasePresenter<PageView, Board2> {
    void reloadPage(Page page);

    boolean checkPermission(int page_add, String binderId);

    Page getPageFor(SignatureElement element);

    void openDocument(BinderFile document);

    void openPage(Page page);

    SignatureElement loadBinder(String binderId);

    void openSignItem(EntityBase item, Bundle args, boolean supportAnnotation);

    void setSignItemSelected(EntityBase item, boolean selected);

    SignatureElement getSignatureElement(String binderId);

    void attachNote(String binderId, Resource resource);

    void setLoading(boolean loading);

    void saveSignature(SignatureFile signature);

    void saveDocument(BinderFile document);

    /**
     * Takes the same input as saveSignature but reports completion through the callback.
     */
    void saveSignatureWithCallback(SignatureFile signature, Callbacks.AsyncCallback<Void> callback);

    void saveDocumentAs(BinderFile document, String name);

    void saveSignatureAs(SignatureFile signature, String name);

    void shareDocument(String id, String title, String mimeType, ShareHelper.DownloadListener2 listener);

    void deleteDocument(BinderFile document);

    void removeDocument(BinderFile document, String binderId);

    void selectPage(Page page);

    void addAnnotation(Page page, int brush, int size, String color, String purgeTime, long resourceID, List<String> memberIds);

    void addAnnotationAt(Page page, PositionComment comment, float x, float y);

    void deletePage(Page page);

    void renamePage(Page page, String name);

    void renamePageTo(Page page, String name);

    boolean isSignItemValid(EntityBase item);

    void updateSignItem(EntityBase item, boolean isSigned, Contact signer);

    void setSignItemVisible(EntityBase item, boolean visibility);

    String getBinderId();

    String getTitle();

    void setMembers(List<SignRequest> members);

    boolean hasDocument(String id);

    void addDocument(BinderFile document);

    void updatePage(Page page, String name, boolean scroll);

    void addSignItem(EntityBase item);

    void removeSignItem(EntityBase item);

    void sendDocument(String clientId, List<String> userIds, BinderFile document);

    void sendPage(String clientId, List<String> userIds, Page page);

    void sendPages(String thread, List<Page> pages, boolean isCrossAccount);

    void refresh();

    boolean isPageSelected(Page page);

    void clearSelection();

    List<SignRequest> getMembers();

    SignatureFile getSignature();

    /**
     * finishSigning and cancelSigning both end the flow that isSigning reports.
     */
    void finishSigning();

    boolean isSigning();

    boolean canSignItem(EntityBase item);

    void cancelSigning();

    MemberPrivileges getViewOptions();

    boolean isLocked();

    boolean isReadOnly();

    void dismissDialog();

    boolean checkSignature(String id, String binderId, String userId);

    boolean isDirty();

    boolean isEditable();

    boolean isShared();
}
