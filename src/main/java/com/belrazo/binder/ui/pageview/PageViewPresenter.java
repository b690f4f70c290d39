/*
 * Declares the operations offered by the page viewer's presenter. Most methods are void commands.
 * The methods that return values cover element navigation and lookup, the signee list, the current
 * signature file, the signature and initials paths, member privileges, and boolean checks such as
 * isModified, isInEdit, canAnnotate and isESignAvailable.
 */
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
 * The state queries (isSimpleCopy, canDeleteFile, isDeleteRestricted, canAddTodo,
 * isCommentEnabled, canShare) let the view decide what to allow.
 */
public interface PageViewPresenter extends BasePresenter<PageView, Board2> {
    void requestRotatePage(Page page);

    /**
     * Returns a boolean, unlike shareFile and sharePage; handleShareLinks below also returns a
     * boolean, for the three URLs it takes.
     */
    boolean handleShareError(int errorCode, String errorMessage);

    Page getPageOfElement(SignatureElement element);

    void updateFile(BinderFile document);

    void rotatePage(Page page);

    /**
     * getNextElement and getPrevElement both take the current element's id as a String and return
     * a SignatureElement; getPageOfElement maps an element to its Page.
     */
    SignatureElement getNextElement(String currentId);

    void openFlow(EntityBase item, Bundle args, boolean supportAnnotation);

    void startSignWithAnnotation(EntityBase item, boolean withAnnotation);

    SignatureElement getPrevElement(String currentId);

    void downloadResource(String url, Resource resource);

    void setRecording(boolean recording);

    void setSignFile(SignatureFile signature);

    void shareFile(BinderFile document);

    /**
     * Takes the same input as setSignFile but reports completion through the callback.
     */
    void startSign(SignatureFile signature, Callbacks.Callback<Void> callback);

    void renameFile(BinderFile document, String name);

    void declineSign(SignatureFile signature, String reason);

    /**
     * One of three download entry points. This one takes a destination directory, a file name and
     * a ShareHelper.DownloadListener2. downloadResource takes a Resource, and downloadPages takes
     * a page list with a toOriginal flag. cancelDownload takes no arguments.
     */
    void download(String url, String destDir, String fileName, ShareHelper.DownloadListener2 listener);

    void deleteFile(BinderFile document);

    void openWithPassword(BinderFile document, String password);

    void openPage(Page page);

    /**
     * The colour and purge time are passed as Strings, the resource as a long id, and the members
     * as id strings. movePositionComment takes an existing comment and float coordinates.
     */
    void addPositionComment(Page page, int brush, int size, String color, String purgeTime, long resourceID, List<String> memberIds);

    void movePositionComment(Page page, PositionComment comment, float x, float y);

    void sharePage(Page page);

    void renamePage(Page page, String name);

    void updateWebNote(Page page, String content);

    boolean isModified(EntityBase item);

    /**
     * The signNow flag and the signer travel with the item here, whereas setSignFile and startSign
     * take an existing SignatureFile.
     */
    void createSignFile(EntityBase item, boolean signNow, Contact signer);

    void setBookmark(EntityBase item, boolean activated);

    String getSignaturePath();

    String getInitialsPath();

    void reorderSignees(List<SignRequest> members);

    boolean isInEdit(String id);

    void submitSignFile(BinderFile document);

    /**
     * Takes the same page and content as updateWebNote, plus a lock flag.
     */
    void lockWebEditor(Page page, String content, boolean lock);

    void loadEntity(EntityBase item);

    void updateBookmarkState(EntityBase item);

    /**
     * The file and page variants take the same message and mention list and differ only in their
     * target.
     */
    void addFileTodo(String message, List<String> mentions, BinderFile document);

    void addPageTodo(String message, List<String> mentions, Page page);

    void downloadPages(String url, List<Page> pages, boolean toOriginal);

    /**
     * discardSignSetup and finishSignSetup both take no arguments.
     */
    void discardSignSetup();

    boolean canAnnotate(Page page);

    void finishSignSetup();

    List<SignRequest> getSignees();

    SignatureFile getSignatureFile();

    /**
     * Clears the current user's filled fields of the signature file being signed.
     */
    void leaveSignFile();

    boolean isCommentEnabled();

    boolean isESignAvailable(EntityBase item);

    void discardChanges();

    MemberPrivileges getMemberPrivileges();

    boolean canDeleteFile();

    boolean isDeleteRestricted();

    void cancelDownload();

    boolean handleShareLinks(String viewUrl, String chatUrl, String pdfUrl);

    boolean isSimpleCopy();

    boolean canAddTodo();

    boolean canShare();
}
