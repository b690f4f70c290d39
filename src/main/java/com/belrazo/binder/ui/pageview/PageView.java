/*
 * Declares the display side of the page viewer as a plain interface with no state of its own.
 * Every method is a void command or notification except getCurrentEntity, which returns the entity
 * on screen. Several calls differ only in argument types: two updateSigner overloads exist, and
 * showPages here takes EntityBase items.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * Screen driven by PageViewPresenter. It shows loading, empty and error states, documents, pages,
 * signature files and sign items. showPagesCopyFailed, showFilesCopyFailed, showEditorLocked,
 * showShareError, showMessage and showAlert each take a code plus message text. The calls with a
 * default body are those the page viewer does not act on.
 */
public interface PageView extends BaseView {
    void showLoading();

    void hideLoading();

    void showError();

    void hideSignButtons();

    void showSignature(SignatureFile sigFile);

    void onSignFileDeleted(SignatureFile sigFile);

    void showPagesCopied(Board binder);

    /**
     * This overload takes a binder and does nothing by default. An implementation that overrides
     * only the no-argument updateSigner therefore ignores calls made with a binder.
     */
    default void updateSigner(Board binder) {
    }

    void showPdf(BinderFile document, String path, String password);

    void openFlow(Flow flow, Bundle options, boolean showAsDialog);

    void showDocumentWith(BinderFile document, String title, String imagesDirectory, String sessionID);

    void confirmRotatePage(Page page);

    void showPageNamed(Page page, String name);

    void showPageDetails(Page page, String name, String thumb, String image);

    void openWebEditor(Page page, String content);

    default void showDocuments(List<BinderFile> documents) {
    }

    void showMembers(List<Member> members);

    void showPagesCopyFailed(int res, String message);

    void showFilesCopyFailed(int res, String message);

    void showEditorLocked(int res, String message);

    void showShareError(int res, String message);

    void showMessage(int res, String message);

    void showBots(List<Bot> bots);

    void downloadFile(String url, String fileName);

    void showAlert(int res, String text);

    void setCommentsCount(int count);

    /**
     * showProgress takes the same int-plus-text pair as the failure and message calls listed
     * above.
     */
    void showProgress(int res, String text);

    void chooseTranslation(Bundle args);

    void showInvalidPassword(BinderFile binderFile);

    void removeDocumentView(BinderFile document);

    void scrollToPage(Page page);

    void startSignNow(SignatureFile signatureFile);

    /**
     * Unlike PageGroupView.showPages, this takes a List of EntityBase, not of Page.
     */
    void showPages(List<EntityBase> pages);

    void showSignItemDetail(EntityBase signItem);

    /**
     * The only method in this interface that returns a value.
     */
    EntityBase getCurrentEntity();

    void setBookmarkActivated(boolean activated);

    default void showSignPanel() {
    }

    void hideSignPanel();

    default void showToolbar() {
    }

    void showSignMenu();

    void startLocalSigning(SignatureFile signature);

    default void showPageInfo() {
    }

    default void showSearchPanel() {
    }

    void finishView();

    void updateUIForSign(boolean isMySignDone);

    /**
     * The no-argument form is abstract and must be implemented, unlike the default overload that
     * takes a Board.
     */
    void updateSigner();

    void resetSignActions();

    void onRenamed();

    void onTodoCreated();

    void showFiles(List<BinderFile> files);

    default void onSigneesChanged() {
    }

    void confirmSignFinish();

    /**
     * Like showPagesCopied, this receives the target binder the items went to.
     */
    void showFilesCopied(Board targetBinder);

    void onPrivilegesLoaded();
}
