/*
 * Runs global searches started by SearchEvents on the event bus and reports them to the attached
 * view. search first shows binders whose titles match locally, then asks the search service for
 * server results and shows them with the sync flag set. loadBinderContent subscribes to a binder
 * through a new BinderManager and, once it loads, searches the binder's content with the current
 * keyword. initialize must run first, since it creates the services, the interactor list and the
 * bus registration, and release undoes them. Every callback checks the view for null, so results
 * arriving after detachView are dropped.
 */
package com.belrazo.binder.ui.search.global;

import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderSearchImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.FeedQueryRepository;
import com.belrazo.binder.model.api.SearchService;
import com.belrazo.binder.model.api.SearchServiceImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GlobalSearchPresenterImpl implements GlobalSearchPresenter {
    private static final String logTag = GlobalSearchPresenterImpl.class.getSimpleName();

    /**
     * Set by each search and read later when a binder finishes loading, so content searches use
     * the latest keyword rather than the one current when the load was requested.
     */
    private String keyword;
    private GlobalSearchView view;
    private int offset;
    private FeedQueryRepository searchService;
    private SearchService binderService;
    private BinderApi feedService;
    /**
     * Every BinderManager created by loadBinderContent, kept so that release can release them.
     */
    private List<BinderService3> interactors;

    public void search(final String keyword) {

        this.keyword = keyword;
        // Each new keyword restarts paging from zero.
        this.offset = 0;

        // Binders reach the returned list only through the retrieveBinders callback, so it holds
        // those added by the time that call returns.
        List<Board> result = getLocalMatchedBinders2(keyword);
        // With no view attached, nothing is shown and no server request is made.
        if (view != null) {
            view.showBinderResults(result, keyword, false);
            view.showLoading();
            searchService.searchBinders(keyword, offset, 200, new Callbacks.Callback() {
                @Override
                public void onCompleted(Object response) {
                    // The response must be a List<Board>; it is shown with isSyncToServer true so
                    // the view merges it into the local rows.
                    handleResults((List<Board>) response);
                }

                public void handleResults(List<Board> response) {
                    if (view != null) {
                        view.hideLoading();
                        view.showBinderResults(response, keyword, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideLoading();
                        // On error the view gets the code, message and keyword, after the loading
                        // indicator is hidden.
                        view.showError(errorCode, errorMessage, keyword);
                    }
                }
            });
        }
    }

    @Override
    public void loadBinderContent(final Board binder) {
        // A new interactor is created on each call, even for a binder that was already loaded, and
        // all of them stay subscribed until release.
        BinderService3 interactor = new BinderManager();

        interactor.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderLoaded(boolean isSynced) {

                // Only onBinderLoaded acts; a load failure and every other change event are
                // ignored, so the view hears nothing when a binder cannot be loaded.
                binderService.searchBinder(keyword, binder, new SearchService.SearchCallback() {

                    @Override
                    public void onSearchError(int errorCode, String errorMessage) {
                        if (view != null) {
                            view.onBinderSearchFailed(errorCode, errorMessage, binder, keyword);
                        }
                    }

                    @Override
                    public void onSearchResults(List<Feed> feeds, List<Page> pages,
                            List<BinderFile> files, List<TodoItem2> todos, String keyword) {
                        if (view != null) {
                            view.onBinderSearchSucceeded(feeds, pages, files, todos, binder,
                                    keyword);
                        }
                    }
                });

            }

            @Override
            public void onMembersAdded(List<Member> usersAdded) {

            }

            @Override
            public void onMembersDeleted(List<Member> usersRemoved) {

            }

            @Override
            public void onMembersUpdated(List<Member> usersUpdated) {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onMemberTyping(Member member, long lastAccessed) {

            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onBinderAccessFailed(int code, String message) {

            }
        });

        // The interactor is subscribed first and then recorded so that release can reach it.
        interactor.subscribeBinder(binder, null);

        interactors.add(interactor);
    }

    @Override
    public void initialize(Void params) {
        this.searchService = new BinderSearchImpl();
        this.feedService = new BinderApiImpl();
        this.binderService = new SearchServiceImpl();
        this.interactors = new ArrayList<BinderService3>();
        // Registration makes onSubscribeEvent receive SearchEvents; release unregisters.
        EventBus.getInstance().register(this);
    }

    @Override
    public void release() {
        keyword = null;
        EventBus.getInstance().unregister(this);
        if(interactors != null) {
            for (BinderService3 interactor : interactors) {
                interactor.release();
            }
            interactors.clear();
        }

        if (searchService != null) {
            searchService = null;
        }

        if (binderService != null) {
            binderService = null;
        }

        if (feedService != null) {
            feedService.reset();
            feedService = null;
        }
    }

    @Override
    public void attachView(GlobalSearchView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Subscribe
    public void onSubscribeEvent(SearchEvent event) {
        final String keyword = event.getKeyword();
        search(keyword);
    }

    /**
     * Matches the display title of each binder from retrieveBinders against the keyword; with no
     * feedService, or when retrieval reports an error, the list stays empty.
     */
    private List<Board> getLocalMatchedBinders2(final String keyword) {
        final List<Board> result = new ArrayList<Board>();
        if (feedService != null) {
            feedService.retrieveBinders(true, new Callbacks.Callback() {
                @Override
                public void onCompleted(Object response) {
                   collectBinders((Collection<Board>) response);
                }

                public void collectBinders(Collection<Board> response) {
                    for (Board binder : response) {
                        if (matchesKeyword(BinderUtils.getChatDisplayTitle(binder), keyword)) {
                            result.add(binder);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
        Log.d(logTag, "getLocalMatchedBinders(), total number={}", result.size());
        return result;
    }

    /**
     * Case-insensitive substring test; an empty value or keyword never matches. For example,
     * "Project Plan" and "plan" give "project plan".indexOf("plan") = 8, so the result is true.
     */
    private boolean matchesKeyword(String actual, String keyword) {
        boolean result = false;
        if (!TextUtils.isEmpty(actual) && !TextUtils.isEmpty(keyword)) {
            String lowerCaseSrcString = actual.toLowerCase();
            if (lowerCaseSrcString.indexOf(keyword.toLowerCase()) != -1) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void inviteUser(String email, String userId) {
        InviteesVO invitees = new InviteesVO();
        List<String> emails = new ArrayList<String>();
        if (!TextUtils.isEmpty(email)) {
            emails.add(email);
        }
        invitees.setEmails(emails);
        // without an email, invite by user id
        if(emails.isEmpty()) {
            List<String> userIds = new ArrayList<String>();
            userIds.add(userId);
            invitees.setUserIds(userIds);
        }
        if (view != null) {
            view.openPrivateChat(invitees);
        }
    }
}
