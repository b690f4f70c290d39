/*
 * Backs CommentFragment and owns a CommentService that is created when the view attaches and
 * released when it detaches. attachView starts a PageManager for the base comment's page and loads
 * its position comments. Page updates reach the view as onDataLoaded, and position-comment updates
 * as showEmptyState. Creating, updating and deleting the header comment or a reply's comment all
 * go through commentApi with callbacks that log errors, and only header updates and deletes
 * refresh the view. Every operation is skipped while commentApi is null: before attach, after
 * detach, or when the base comment has no page.
 */
package com.belrazo.binder.ui.flow.positioncomment;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.CommentService;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.util.Log;

import java.util.List;

public class CommentPresenter extends FlowPresenter2<CommentView, PositionComment> {

    private static final String TAG7 = CommentPresenter.class.getSimpleName();
    /**
     * Stays null until loadTimeline sees a non-null page, and becomes null again in detachView.
     * Every operation checks it first.
     */
    private CommentService commentApi;

    @Override
    public void attachView(CommentView view) {
        super.attachView(view);
        this.view = view;
        // baseObject must already be set, because getPage is called on it directly.
        loadTimeline(baseObject.getPage());
    }

    @Override
    public void detachView() {
        super.detachView();
        if (commentApi != null) {
            // The service is released before the reference is dropped, so a later attach builds a
            // fresh PageManager.
            commentApi.release();
            commentApi = null;
        }
    }

    @Override
    public void sendTextMessage(String text, List<String> userIds) {
        if (commentApi != null) {
            // Creates a reply to baseObject with the text and mentioned user ids. Success is only
            // logged, and the view is not refreshed here.
            commentApi.createCommentReply(text, userIds, null, 0,
                    baseObject, new Callbacks.Callback<Message2>() {
                        /**
                         * Called when an async action is completed
                         *
                         * @param response The result object
                         */
                        @Override
                        public void onCompleted(Message2 response) {
                            onCommentCreated(response);
                        }

                        public void onCommentCreated(Message2 response) {
                            Log.i(TAG7, "PAGE createComment(), completed.");
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG7, "PAGE createComment(), errorCode={}, message={}",
                                    errorCode, errorMessage);
                        }
                    });
        }
    }

    public void updateComment4(String comment) {
        // Without a base object there is nothing to update, so the call only logs a warning.
        if (baseObject == null) {
            Log.w(TAG7, "updatePositionComment: no base object!");
            return;
        }
        if (commentApi != null) {
            commentApi.updateComment(baseObject, comment, null, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    onCommentUpdated(response);
                }

                public void onCommentUpdated(Void response) {
                    if (view != null) {
                        // After a successful header edit, the view is asked to refresh its feeds
                        // with a null argument.
                        view.updateFeeds(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG7, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    private void loadTimeline(Page page) {
        // If a service already exists this method does nothing, so a repeated attach without a
        // detach does not create a second one.
        if (commentApi == null && page != null) {
            commentApi = new PageManager();
            commentApi.init(page, new CommentService.ElementInteractorCallback() {
                @Override
                public void onElementsAdded(List<SvgTag> subtitle) {

                }

                @Override
                public void onElementsUpdated(List<SvgTag> subtitle) {

                }

                @Override
                public void onElementsDeleted(List<SvgTag> subtitle) {

                }

                @Override
                public void onPageVectorUpdated() {

                }

                @Override
                public void onPageDeleted() {

                }

                // Only onPageUpdated and onPositionCommentsLoaded reach the view; the other
                // callbacks are ignored.
                @Override
                public void onPageUpdated() {
                    if (view != null) {
                        view.onDataLoaded();
                    }
                }

                @Override
                public void onPositionCommentsAdded(List<PositionComment> comments) {

                }

                @Override
                public void onPositionCommentsUpdated(List<PositionComment> comments) {
                    // Only the fact that comments were updated reaches the view; the list itself
                    // is not passed on.
                    if (view != null) {
                        view.showEmptyState();
                    }
                }

                @Override
                public void onPositionCommentsDeleted(List<PositionComment> comments) {

                }
            });
            // Results of this load arrive through the callbacks registered above.
            commentApi.loadPositionComments(null);
        }
    }

    public void deleteComment4() {
        if (baseObject == null) {
            Log.w(TAG7, "deletePositionComment: no base object!");
            return;
        }
        if (commentApi != null) {
            // Deletes the header comment itself. On success the view reloads through onDataLoaded.
            commentApi.deleteComment(baseObject, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    onCommentDeleted(response);
                }

                public void onCommentDeleted(Void response) {
                    if (view != null) {
                        view.onDataLoaded();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG7, "onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * A null feed, or a feed without a page comment, returns without doing anything. Success is
     * only logged.
     */
    protected void deleteFeed3(Feed feed) {
        if (feed == null) {
            return;
        }
        Message2 comment = feed.getPageComment();
        if (comment == null) {
            return;
        }
        if (commentApi != null) {
            commentApi.deleteComment(comment, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    onFeedCommentDeleted(response);
                }

                public void onFeedCommentDeleted(Void response) {
                    Log.i(TAG7, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG7, "PAGE deleteComment(), errorCode={}, message={}",
                            errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Uses the same guards as deleteFeed3. userIds carries the mentions for the edited reply.
     */
    public void updateFeed(Feed feed, String content, List<String> userIds) {
        if (feed == null) {
            return;
        }
        Message2 comment = feed.getPageComment();
        if (comment == null) {
            return;
        }
        if (commentApi != null) {
            commentApi.updateComment(comment, content, userIds, new Callbacks.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    onFeedCommentUpdated(response);
                }

                public void onFeedCommentUpdated(Void response) {
                    Log.i(TAG7, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG7, "PAGE updateComment(), errorCode={}, message={}",
                            errorCode, errorMessage);
                }
            });
        }
    }
}
