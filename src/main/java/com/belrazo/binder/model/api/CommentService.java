/*
 * Defines the contract for working on one page of a file. A caller runs init with the page and a
 * listener, then subscribe, subscribeElements and loadPositionComments, whose callbacks get the
 * first lists, while later changes reach the ElementInteractorCallback. Element, signature,
 * comment and page requests each report through their own callback, and release ends the session.
 * Elements are handled as SvgTag entries built from an svgTag string plus optional image or
 * resource files.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SvgTag;

import java.util.List;

/**
 * One page of a file: its drawn and signature elements, signees, comments, rotation, name, vector
 * and editor lock. Implemented by PageManager; init comes first.
 */
public interface CommentService {

    /**
     * Changes of the attached page, its elements and its position comments.
     */
    public interface ElementInteractorCallback {
        /**
         * Element changes come as lists, so one event can cover several elements.
         */
        void onElementsAdded(List<SvgTag> elements);

        void onElementsUpdated(List<SvgTag> elements);

        void onElementsDeleted(List<SvgTag> elements);

        /**
         * A vector change is reported apart from other page changes.
         */
        void onPageVectorUpdated();

        void onPageUpdated();

        void onPageDeleted();

        void onPositionCommentsAdded(List<PositionComment> comments);

        void onPositionCommentsUpdated(List<PositionComment> comments);

        void onPositionCommentsDeleted(List<PositionComment> comments);
    }

    void init(Page page, ElementInteractorCallback listener);

    /**
     * subscribe takes no callback, so its outcome shows only through the listener events.
     */
    void subscribe();

    void subscribeElements(Callbacks.Callback<List<SvgTag>> callback);

    void loadPositionComments(Callbacks.Callback<List<PositionComment>> callback);

    void deleteElement(SvgTag element, Callbacks.Callback<Void> callback);

    /**
     * The new element comes back through the callback as an SvgTag; type is passed as given.
     */
    void createElement(String svgTag, int type, List<String> imageNames, List<String> imagePaths,
                        Callbacks.Callback<SvgTag> callback);

    void createSignatureElement(String svgTag, int type, Callbacks.Callback<SvgTag> callback);

    void createSigneeByEmail(String email, Callbacks.Callback<SignRequest> callback);

    /**
     * signElementOffline and signElement take the same arguments; uploadSignatureElementResource
     * takes them too, plus an isOffline flag.
     */
    void signElementOffline(SignatureElement signatureElement, String svgTag, String resourceName,
                             String resourcePath, Callbacks.Callback<Void> callback);

    void signElement(SignatureElement signatureElement, String svgTag, String resourceName, String resourcePath,
                      Callbacks.Callback<Void> callback);

    void uploadSignatureElementResource(SignatureElement element, String svgTag, String resourceName,
                                         String resourcePath, boolean isOffline, Callbacks.Callback<Void> callback);

    void updateSignatureElement(SvgTag signatureElement, String svgTag, List<String> resourceNames,
                                 List<String> resourcePaths, Callbacks.Callback<Void> callback);

    void updateElement(SvgTag element, String svgTag, List<String> resourceNames, List<String> resourcePaths,
                       Callbacks.Callback<SvgTag> callback);

    void deleteSignatureElements(List<SvgTag> elements, Callbacks.Callback<Void> callback);

    /**
     * Signees are made from a Contact, or from an email address with createSigneeByEmail; elements
     * are then assigned to a member or unassigned.
     */
    void createSignee(Contact member, Callbacks.Callback<SignRequest> callback);

    void assignSignatureElementTo(SvgTag element, Contact member, Callbacks.Callback<Void> callback);

    void unassignSignatureElement(SvgTag element, Callbacks.Callback<Void> callback);

    /**
     * A position comment takes two int positions besides the text, mentions, optional file and
     * duration of a plain comment.
     */
    void createPositionComment(int position, int position2, String text, String filePath, long duration,
                                List<String> members, Callbacks.Callback<PositionComment> callback);

    void createComment(String text, List<String> members, String filePath, long duration,
                        Callbacks.AsyncCallback<Message2> callback);

    /**
     * A reply also takes the comment it answers.
     */
    void createCommentReply(String text, List<String> members, String filePath, long duration, Message2 orgComment,
                            Callbacks.AsyncCallback<Message2> callback);

    void updateComment(Message2 comment, String text, List<String> members, Callbacks.AsyncCallback<Void> callback);

    /**
     * Changes text and mentions like updateComment, and also sets x and y.
     */
    void updateCommentIndex(Message2 comment, int x, int y, String text, List<String> members,
                            Callbacks.AsyncCallback<Void> callback);

    void deleteComment(Message2 comment, Callbacks.AsyncCallback<Void> callback);

    void rotate(long degree, Callbacks.Callback<Void> callback);

    void updateVector(String filePath, boolean generateFeed, Callbacks.Callback<Void> callback);

    void requestEditorLock(Callbacks.Callback<Void> callback);

    void removeEditorLock(Callbacks.Callback<Void> callback);

    void rename(String name, Callbacks.Callback<Void> callback);

    void release();
}
