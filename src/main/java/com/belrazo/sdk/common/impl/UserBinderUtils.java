/*
 * Static helpers over the binder interactors. getAllUserBinders and getUserBinder gather callback
 * results into a local list and return it. That result is complete only if the interactor calls
 * back before its call returns; otherwise they return an empty list or null. loadBinder subscribes
 * a BinderService3 and reports load success or failure, and queryMeetByMeetId fetches the board
 * for a meet id. Errors are dropped in the first two helpers and converted to SDK codes in the
 * other two.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.sdk.common.ApiCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserBinderUtils {

    public static List<Board> getAllUserBinders() {
        // The list is final so the anonymous callback can add to it. It holds whatever had arrived
        // by the time retrieveBinders returns.
        final List<Board> bindersList = new ArrayList<>();
        BinderApi interactor = InteractorFactory.getInstance().makeUserBindersInteractor();
        interactor.retrieveBinders(false, new Callbacks.Callback<Collection<Board>>() {
            @Override
            public void onCompleted(Collection<Board> result) {
                onBindersLoaded(result);
            }

            public void onBindersLoaded(Collection<Board> binders) {
                if (binders != null) {
                    bindersList.addAll(binders);
                }
            }

            // An error leaves the list empty, so the caller cannot tell a failure apart from
            // having no binders.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return bindersList;
    }

    public static Board getUserBinder(String binderId) {
        final List<Board> userBinderList = new ArrayList<>();
        BinderApi interactor = InteractorFactory.getInstance().makeUserBindersInteractor();
        interactor.getBinder(binderId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board result) {
                handleResponse(result);
            }

            public void handleResponse(Board result) {
                // A null result is added too. The list is then non-empty, and get(0) returns that
                // null.
                userBinderList.add(result);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });

        // The result is null when the callback has not added anything yet or when onError ran.
        return !userBinderList.isEmpty() ? userBinderList.get(0) : null;
    }

    public static void loadBinder(final BinderService3 interactor, String binderId, final ApiCallback<Board2> apiCallback) {
        // The listener is installed before subscribeBinderById, so a load reported during or after
        // subscribing finds it in place.
        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpToDate() {
            }

            @Override
            public void onBinderLoaded(boolean upToDate) {
                // apiCallback may be null, in which case load success and failure are both
                // ignored.
                if (apiCallback != null) {
                    // The board is read back from the interactor, and the upToDate flag is not
                    // passed on.
                    apiCallback.onCompleted(interactor.getBinder());
                }
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String message) {
                if (apiCallback != null) {
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(errorCode, errorMsg);
                }
            }

            // The remaining listener events are deliberately empty, because this helper only cares
            // about the first load outcome.
            @Override
            public void onMembersAdded(List<Member> members) {
            }

            @Override
            public void onMembersDeleted(List<Member> members) {
            }

            @Override
            public void onMembersUpdated(List<Member> members) {
            }

            @Override
            public void onBinderUpdated() {
            }

            @Override
            public void onBinderDeleted() {
            }

            @Override
            public void onBinderThumbnailUpdated() {
            }

            @Override
            public void onMemberTyping(Member member, long timestamp) {
            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef status) {

            }

            @Override
            public void onBinderAccessFailed(int errorCode, String message) {

            }
        });

        interactor.subscribeBinderById(binderId,null);
    }

    public static void queryMeetByMeetId(String meetId, final ApiCallback<Board> apiCallback) {
        BinderApi interactor = InteractorFactory.getInstance().makeUserBindersInteractor();
        interactor.fetchBinderByMeetId(meetId, new Callbacks.Callback<Board>() {
            @Override
            public void onCompleted(Board result) {
                handleBoard(result);
            }

            public void handleBoard(Board result) {
                // The Board is passed through unchanged, including when it is null.
                apiCallback.onCompleted(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }
}
