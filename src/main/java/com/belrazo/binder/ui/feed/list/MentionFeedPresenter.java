/*
 * Presents the signed-in user's mention feed and opens what a mention points to. initialize
 * registers on the event bus and makes a MentionFeedManager the member service for the current
 * user. Its listener callbacks push incremental changes to the view, and attachView triggers a
 * full refresh. Opening a feed or binder first goes through syncBinder, which keeps one
 * BinderManager subscription in binderService until stopRefresh releases it. Feeds that fail to
 * open are recorded in loadedFeeds so later refreshes leave them out. The newest refreshed feed
 * time is saved as a profile tag and drives the highlights badge.
 */
package com.belrazo.binder.ui.feed.list;

import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.KeyValuePair;
import com.belrazo.binder.model.api.MemberService;
import com.belrazo.binder.model.api.MentionFeedManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MentionFeedPresenter extends BasePresenter2<MentionFeedView, Void> implements MemberService.MemberListener,
        FeedListPresenter {
    private static final String TAG = MentionFeedPresenter.class.getSimpleName();
    private MemberService memberService;
    /**
     * Subscription for the binder being opened. syncBinder replaces it and stopRefresh releases
     * and nulls it, so at most one is held at a time.
     */
    private BinderService3 binderService;

    /**
     * Newest updated time from the last non-empty refresh, 0 before that; updateHighlightsTag
     * compares it with the stored profile tag.
     */
    private long highlightsAccessTime;

    /**
     * Feeds that failed to open, added by skipFeed and filtered out by refresh; release nulls it,
     * and every user checks for null.
     */
    private List<Feed> loadedFeeds;

    public MentionFeedPresenter(){
    	highlightsAccessTime = 0;
    	loadedFeeds = new ArrayList<Feed>();
    }

	@Override
	public void initialize(Void data) {
        // The bus registration lets processEvent receive events until release unregisters.
        EventBus.getInstance().register(this);
		memberService = new MentionFeedManager();
		Contact myContact = MyProfileInteractorImpl.getInstance().getCurrentUser();

		// Item changes for this contact arrive through onItemsLoaded, onItemsUpdated and
		// onItemsRemoved.
		memberService.addListener(myContact, this);

    }

	@Override
    public void release() {
        super.release();
        EventBus.getInstance().unregister(this);
        // Nulling memberService and loadedFeeds makes later refresh, removeFeed and skipFeed skip
        // those fields; stopRefresh then drops any pending binder subscription.
        if(memberService != null) {
            memberService.cleanup();
            memberService = null;
        }
        if(loadedFeeds != null){
        	loadedFeeds.clear();
        	loadedFeeds = null;
        }
        stopRefresh();
    }

    @Override
	public void attachView(MentionFeedView view) {
		super.attachView(view);
		// Every attach refetches, so a re-attached view is repopulated. If initialize has not run
		// yet, memberService is null and only the loading state is shown.
		refresh();
	}

	@Override
	public void detachView() {
		super.detachView();
	}

	@Override
	public void refresh() {
		if (view != null) {
            view.showLoading();
        }
		if(memberService != null) {
			memberService.fetchItems(new Callbacks.AsyncCallback<List<Feed>>() {
				@Override
				public void onCompleted(List<Feed> response) {

					// Drops feeds recorded as skipped. Example: fetched [A, B, C] with B skipped
					// earlier gives [A, C] to replaceFeeds.
					List<Feed> newFeedList = new ArrayList<Feed>();
					for(Feed feed : response){
						if(loadedFeeds != null && loadedFeeds.contains(feed))
							continue;
						newFeedList.add(feed);
					}

	            	// The access time is stored only while a view is attached, so a result
	            	// arriving after detach leaves the tag unchanged.
	            	if(view != null){
	            		view.replaceFeeds(newFeedList);
	            		view.hideProgress();
	                    view.hideLoading();
	                    // Store the newest feed time as the highlights access time
	                    updateHighlightsAccessTime(newFeedList);
	            	}
	            	// Event 195 with a false payload is posted after every successful fetch,
	            	// whether or not a view is attached.
	            	BusEvent event = new BusEvent(Boolean.FALSE, 195);
                    EventBus.getInstance().post(event);
				}

				@Override
				public void onError(int errorCode, String message) {
					Log.e(TAG, "errorCode={}, message={}", errorCode, message);
					if (view != null) {
						view.hideProgress();
						view.hideLoading();
	                }

				}
			});
		}
	}

	@Override
	public void removeFeed(final Feed feed) {
		showProgress();
		if(memberService != null) {
			// On success the feed is passed to addFeeds with scrolling requested. On error only
			// the progress is hidden.
			memberService.removeItem(feed, new Callbacks.AsyncCallback<Void>() {
						@Override
						public void onCompleted(Void response) {
							hideProgress();
			            	if(view != null){
			            		view.addFeeds(Arrays.asList(feed), true);
			            	}

						}

						@Override
						public void onError(int errorCode, String message) {
							Log.e(TAG, "errorCode={}, message={}", errorCode, message);
							hideProgress();

						}
					});
		}
	}

	@Override
	public void onItemsLoaded(List<Feed> feeds) {
		if(view != null) {
			view.addFeeds(feeds, false);
		}
	}

	@Override
	public void onItemsUpdated(List<Feed> updates) {
		if(view != null) {
			view.updateFeeds(updates);
		}
	}

	@Override
	public void onItemsRemoved(List<Feed> removes) {
		if(view != null) {
			// Removals are forwarded to the view before the badge is rechecked.
			view.removeFeedItems(removes);
		}
        // Re-check the highlights badge against the first removed feed
        if(removes != null && !removes.isEmpty()){
            updateHighlightsTag(removes.get(0));
        }
	}

	@Override
	public void stopRefresh() {
		// Calling this with nothing held does nothing, so callers invoke it freely before and
		// after binder work.
		if (binderService != null) {
			binderService.release();
			binderService = null;
		}
	}

	@Override
	public void openFeed(final Feed feed) {
		// Once the feed's binder is synced, openFlowFromBinder locates the flow for this mention.
		syncBinder(feed, new Callbacks.AsyncCallback<String>() {
            @Override
            public void onCompleted(String binderId) {
                openFlowFromBinder(feed, binderId);
            }

            @Override
            public void onError(int errorCode, String s) {
                stopRefresh();
            }
        });
	}

    @Override
    public void openBinder(final Feed feed) {
        syncBinder(feed, new Callbacks.AsyncCallback<String>() {
            @Override
            public void onCompleted(String binderId) {
                // The Board2 wrapper built from the id yields the user's board for that binder.
                // When none is found, nothing opens, and the subscription is released either way.
                Board2 board = new Board2();
                board.setObjectId(binderId);
                Board userBinder = board.getUserBoard();
                if (userBinder != null) {
                    if (view != null) {
                        view.openBinderFeed(userBinder, feed);
                    } else {
                        Log.e(TAG, "Open binder from mention me list: userBinder is null");
                    }
                }
                stopRefresh();
            }

            @Override
            public void onError(int errorCode, String s) {
                stopRefresh();
            }
        });
    }

    /**
     * Releases any previous subscription, then subscribes to the feed's binder and reports the
     * binder id once it is up to date, or loaded with wasOpened true. Either event can call the
     * callback. A load failure, an access failure or a subscribe error routes to skipFeed.
     */
    private void syncBinder(final Feed feed, final Callbacks.AsyncCallback<String> callback) {
        showProgress();
        stopRefresh();

        final String binderId = feed.getBoardId();
        binderService = new BinderManager();
        binderService.setBinderChangeListener(new BinderService3.BinderChangeListener() {
            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderUpToDate() {
                if (callback != null) {
                    callback.onCompleted(binderId);
                }
                hideProgress();
            }

            @Override
            public void onBinderThumbnailUpdated() {

            }

            @Override
            public void onMembersAdded(List<Member> list) {

            }

            @Override
            public void onMembersUpdated(List<Member> list) {

            }

            @Override
            public void onBinderLoadFailed(int errorCode, String message) {
                binderService.release();
                hideProgress();
                skipFeed(feed);
            }

            @Override
            public void onMembersDeleted(List<Member> list) {

            }

            @Override
            public void onBinderLoaded(boolean wasOpened) {
                // When wasOpened is false nothing happens here, and completion waits for
                // onBinderUpToDate.
                if (wasOpened) {
                    if (callback != null) {
                        callback.onCompleted(binderId);
                    }
                    hideProgress();
                }
            }

            @Override
            public void onMemberTyping(Member member, long flags) {

            }

            @Override
            public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

            }

            @Override
            public void onBinderAccessFailed(int errCode, String errDescription) {
                binderService.release();
                hideProgress();
                skipFeed(feed);
            }
        });

        binderService.subscribeBinderById(binderId, new Callbacks.AsyncCallback<ModelEnums.SyncState>() {
            @Override
            public void onCompleted(ModelEnums.SyncState syncState) {

            }

            @Override
            public void onError(int errorCode, String s) {
                skipFeed(feed);
            }
        });
    }

	private void openFlowFromBinder(final Feed feed, String binderId) {
		final FeedService feedService = new FeedServiceImpl();
		Board2 binder = new Board2();
		binder.setObjectId(binderId);
		feedService.init(binder, null);
		feedService.fetchFeeds(new Callbacks.AsyncCallback<Collection<Feed>>() {
			@Override
			public void onCompleted(Collection<Feed> response) {
				Feed binderFeed = null;
				for (Feed f : response) {
					if (f.getFeedSequence() == feed.getFeedSequence()) {
						binderFeed = f;
						break;
					}
				}
				if (binderFeed != null) {
					Flow flow = binderFeed.getFlow();
					if (flow != null) {
						if (view != null) {
                            view.openFlow(flow);
                        }
					} else {
                        Log.e(TAG, "Flow is null when open flow in mention list");
                        if (binderFeed.isTodoFeed()) {
                            if (view != null) {
                                view.openFlowItem(binderFeed.getTodo());
                            }
                        } else {
                            Log.e(TAG, "Flow is null when open flow in bookmark list");
                            skipFeed(feed);
                        }
                    }
				} else {
                    skipFeed(feed);
                }
                hideProgress();
				// The feed service is cleaned up on both the success and the error path.
				feedService.cleanup();
			}

			@Override
			public void onError(int errorCode, String message) {
                hideProgress();
				feedService.cleanup();
				stopRefresh();
			}
		});
	}

	/**
	 * Marks the feed in the view with notify true, remembers it so the next refresh omits it, and
	 * releases the subscription.
	 */
	private void skipFeed(final Feed feed) {
		if(view != null)
			view.updateFeed(feed, true);

		if(loadedFeeds != null)
			loadedFeeds.add(feed);
		stopRefresh();
	}
	
	@Subscribe
	public void processEvent(BusEvent busEvent) {
		// Bus event 194 releases any pending binder subscription; other ids are ignored.
		switch (busEvent.getId()) {
			case 194:
				stopRefresh();
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the badge when no tag is stored, or when the feed is newer than both the stored tag
	 * time and highlightsAccessTime. Example: tag 1000 and access time 1500 give an effective
	 * access of 1500. A feed updated at 1200 hides the badge, and one updated at 1600 shows it.
	 */
	private void updateHighlightsTag(final Feed feed) {
	      KeyValuePair value = findHighlightsTag();

	      boolean badgeVisible = true;
	      if(value == null){
	    	  badgeVisible = true;
	      }else {
	    	  Log.i(TAG, "checkHighLightsTag time = {}, userFlow.getUpdatedTime() = {} ",
	    				value.getValue(), feed.getUpdatedTime());
	    	  // Long.valueOf throws NumberFormatException if the stored value is not a decimal
	    	  // long.
	    	  long access = (highlightsAccessTime > Long.valueOf(value.getValue())) ?
	    			  highlightsAccessTime : Long.valueOf(value.getValue());
	    	  if(access< feed.getUpdatedTime())
	    		  badgeVisible = true;
	    	  else
	    		  badgeVisible = false;
	      }
	      if(view !=null)
	      	view.setHighlightsVisible(badgeVisible);
	}

    /**
     * Linear scan of the profile tags for the first with this key; returns null when none matches.
     */
    private KeyValuePair findHighlightsTag(){
    	KeyValuePair highLightsTag = null;
    	List<KeyValuePair> tags = MyProfileInteractorImpl.getInstance().getTags();
  	  	for( KeyValuePair tag : tags){
  		  if("highlights_access_timestamp".equals(tag.getKey())){
  			  highLightsTag = tag;
  			  break;
  		  }
  	  	}
  	  	return highLightsTag;
    }

	private void updateHighlightsAccessTime(List<Feed> newFeedList){
    	if(newFeedList == null || newFeedList.isEmpty())
    		return;
    	// Sorts the list in place, newest first, so index 0 holds the maximum. Example: times
    	// [300, 900, 500] become [900, 500, 300], and 900 is stored.
    	Collections.sort(newFeedList, timeDescending);
    	long updateTime = newFeedList.get(0).getUpdatedTime();
    	highlightsAccessTime = updateTime;
    	Log.i(TAG, "updateHighlightsAccessTime time = {}", updateTime);

    	KeyValuePair value = findHighlightsTag();

    	// With no stored tag, the property is created through createTag; otherwise the existing
    	// pair is overwritten.
    	if(value == null){
    		 MyProfileInteractorImpl.getInstance().createTag("highlights_access_timestamp",
    				 String.valueOf(updateTime), null);
    	}else {
    		MyProfileInteractorImpl.getInstance().updateTag(value, String.valueOf(updateTime), null);
    	}
    }

    /**
     * Orders by updated time, largest first, with equal times returning 0. Comparing with < and >
     * avoids the overflow a long subtraction cast to int could give.
     */
    private Comparator<Feed> timeDescending = new Comparator<Feed>() {
        @Override
        public int compare(Feed lhs, Feed rhs) {
            long lhsTime = lhs.getUpdatedTime();
            long rhsTime = rhs.getUpdatedTime();
            if(lhsTime < rhsTime)
            	return 1;
            else if(lhsTime > rhsTime)
            	return -1;
            else
            	return 0;
        }
    };

}
