/*
 * Drives a contacts browser over an organisation tree as a stack of list pages: the root page, one
 * page per opened unit, and search pages on top. Each page fills from two asynchronous requests,
 * one for child units and one for members fetched 200 at a time; both append wrapped items to a
 * page and then ask the attached view to redraw it. initialize must run before attachView, because
 * every service request is skipped while the service is null, and release drops the service and
 * leaves the event bus. Selecting a contact starts either an audio call or a meet with an
 * invitation, depending on a feature flag.
 */
package com.belrazo.binder.ui.contacts;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.FeatureFlags;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.OrgUnitService;
import com.belrazo.binder.model.api.OrgUnitServiceImpl;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.ListPageVO;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class ContactsPresenter2 implements ContactsPresenter {

    private static final String TAG = ContactsPresenter2.class.getSimpleName();

    /**
     * Null while detached; every view call is guarded, so replies arriving after detachView still
     * update the page stack but draw nothing.
     */
    private ContactsView view;
    private OrgUnitService unitModel;
    /**
     * The top of the stack is the page being shown; a size of 1 means the root page, which is what
     * the isRoot flag passed to showPageInfo reports.
     */
    private Stack<ListPageVO> pageStack = new Stack<ListPageVO>();
    private boolean exclude;

    /**
     * Orders units by ascending order number, then puts names starting with a Han character before
     * the rest, then compares pinyin-converted names ignoring case, with a null conversion treated
     * as empty. Example: two units with order 1.0, one named with a Han character first and one
     * with a Latin letter first; the Han one sorts first and the names are never compared.
     */
    private Comparator<? super OrgUnit> unitComparator = new Comparator<OrgUnit>() {
        @Override
        public int compare(OrgUnit lhs, OrgUnit rhs) {
            float lOrder = lhs.getOrderNumber();
            float rOrder = rhs.getOrderNumber();
            if (lOrder < rOrder)
                return -1;
            if (lOrder > rOrder)
                return 1;

            boolean lIsChinese = NameUtils.startsWithHan(lhs.getName());
            boolean rIsChinese = NameUtils.startsWithHan(rhs.getName());
            if (lIsChinese && !rIsChinese)
                return -1;
            else if (!lIsChinese && rIsChinese)
                return 1;

            String lName = NameUtils.convertHanToPinyin(lhs.getName());
            String rName = NameUtils.convertHanToPinyin(rhs.getName());
            if (lName == null)
                lName = "";
            if (rName == null)
                rName = "";
            return lName.compareToIgnoreCase(rName);
        }
    };

    @Override
    public void initialize(Void session) {
        // Registration is what lets onSubscribeEvent receive bus events.
        EventBus.getInstance().register(this);
        unitModel = new OrgUnitServiceImpl();
    }

    @Override
    public void setLoading(boolean exclude) {
        this.exclude = exclude;
    }

    @Override
    public void attachView(ContactsView view) {
        this.view = view;
        loadRootUnits();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        if (unitModel != null) {
            unitModel = null;
        }

        EventBus.getInstance().unregister(this);
    }

    /**
     * Clears all pages and pushes an empty root page before either request, so both replies land
     * on it; a unit-request error only hides the spinner.
     */
    private void loadRootUnits() {
        if (unitModel != null) {
            if (view != null)
                view.showLoading();

            pageStack.clear();
            pageStack.push(new ListPageVO());
            unitModel.retrieveRootGroupUnits(new Callbacks.AsyncCallback<Collection<OrgUnit>>() {
                @Override
                public void onCompleted(Collection<OrgUnit> response) {
                    onUnitsResponse(response);
                }

                @Override
                public void onError(int errorCode, String errorReason) {
                    if (view != null)
                        view.hideLoading();
                }

                public void onUnitsResponse(Collection<OrgUnit> response) {
                    // Copied into a List because showUnits sorts in place and Collections.sort
                    // needs a List.
                    List<OrgUnit> units = new ArrayList<OrgUnit>(response);
                    showUnits(units);
                }
            });

            // Members load alongside units; units append to whichever page is on top when they
            // arrive, members only to the page they were requested for while it is on top.
            loadMembers(null, pageStack.peek().getStart());
        }
    }
    
    @Override
    public void loadContacts(String keywords) {
        final List<SortedContactItem<?>> data = pageStack.peek().getListData();
        long sequence = ((Participant) data.get(data.size() - 1).getUserObject()).getSequence();
        pageStack.peek().setStart((int) sequence);
        if (pageStack.peek().isSearch()) {
            searchMembers(pageStack.peek().getGroupUnit(), pageStack.peek().getStart(), keywords);
        } else {
            loadMembers(pageStack.peek().getGroupUnit(), pageStack.peek().getStart());
        }
    }

    @Override
    public void acceptItem(SortedContactItem<?> item) {
        // push page
        pageStack.push(new ListPageVO());

        // update current page
        OrgUnit cGroupUnit = (OrgUnit) item.getUserObject();
        pageStack.peek().setGroupUnit(cGroupUnit);

        // load units
        List<OrgUnit> units = cGroupUnit.getChildUnits();
        showUnits(units);

        // load members
        loadMembers(cGroupUnit, pageStack.peek().getStart());

        // update page title
        pageStack.peek().setTitle(cGroupUnit.getName());

    }

    /**
     * Requests up to 200 members of unit from start; the root page passes a null unit. The page on
     * top at request time is captured, and the reply is shown only if that same page is still on
     * top; otherwise only the spinner is hidden.
     */
    private void loadMembers(OrgUnit unit, int start) {
        if (unitModel != null) {
            if (view != null)
                view.showLoading();
            final ListPageVO page = pageStack.peek();
            unitModel.retrieveGroupMembers(unit, start, 200,
                    new Callbacks.AsyncCallback<List<Participant>>() {
                        @Override
                        public void onCompleted(List<Participant> response) {
                            onMembersResponse(response);
                        }

                        @Override
                        public void onError(int errorCode, String errorReason) {
                            if (view != null)
                                view.hideLoading();
                        }

                        public void onMembersResponse(List<Participant> response) {
                            if (!pageStack.isEmpty() && pageStack.peek() == page) {
                                showMembers(response);
                            } else if (view != null) {
                                view.hideLoading();
                            }
                        }
                    });
        }
    }

    /**
     * Same page-matching rule as loadMembers, applied to a keyword search inside unit, also 200
     * per request.
     */
    private void searchMembers(OrgUnit unit, int start, String keywords) {
        if (unitModel != null) {
            if (view != null)
                view.showLoading();
            final ListPageVO page = pageStack.peek();
            unitModel.searchGroupMembers(unit, keywords, start, 200,
                    new Callbacks.AsyncCallback<List<Participant>>() {
                        @Override
                        public void onCompleted(List<Participant> response) {
                            onMembersResponse(response);
                        }

                        @Override
                        public void onError(int errorCode, String errorReason) {
                            if (view != null)
                                view.hideLoading();
                        }

                        public void onMembersResponse(List<Participant> response) {
                            if (!pageStack.isEmpty() && pageStack.peek() == page) {
                                showMembers(response);
                            } else if (view != null) {
                                view.hideLoading();
                            }
                        }
                    });
        }
    }

    /**
     * Unlike the member requests, no page is captured here: matching units append to whichever
     * page is on top when the reply arrives.
     */
    private void searchUnits(OrgUnit unit, String keywords) {
        if (unitModel != null) {
            if (view != null)
                view.showLoading();
            unitModel.searchGroupUnits(unit, keywords,
                    new Callbacks.AsyncCallback<List<OrgUnit>>() {
                        @Override
                        public void onCompleted(List<OrgUnit> response) {
                            onUnitsResponse(response);
                        }

                        @Override
                        public void onError(int errorCode, String errorReason) {
                            if (view != null)
                                view.hideLoading();
                        }

                        public void onUnitsResponse(List<OrgUnit> response) {
                            showUnits(response);
                        }
                    });
        }
    }

    /**
     * Null or empty input returns before the view is touched, so the spinner is not hidden on this
     * path. Otherwise the units are sorted in place, wrapped, appended to the top page, and the
     * view is redrawn.
     */
    private void showUnits(List<OrgUnit> units) {
        if (units == null || units.isEmpty())
            return;

        // Caching is turned on for each unit only while the sort runs and turned off right after
        // it.
        for (OrgUnit unit : units) {
            unit.setCacheEnabled(true);
        }

        Collections.sort(units, unitComparator);

        for (OrgUnit unit : units) {
            unit.setCacheEnabled(false);
        }

        List<SortedContactItem<?>> wrapper = new ArrayList<>();
        for (OrgUnit orgUnit : units) {
            if(orgUnit == null) {
                continue;
            }

            SortedContactItem<OrgUnit> info = SortedContactItem.wrapOrgUnit(orgUnit);
            wrapper.add(info);
        }

        // save to model
        pageStack.peek().addListData(wrapper);

        // update view
        if (view != null) {
            view.hideLoading();
            view.showPageInfo(pageStack.peek(), pageStack.size() == 1 ? true : false);
        }
    }

    /**
     * A null reply changes nothing. An empty one leaves the sort flag as it was, turns load-more
     * off, and still hides the spinner and redraws.
     */
    private void showMembers(List<Participant> members) {
        if (members == null) {
            return;
        }

        boolean isLoadMoreEnabled = false;
        if (members != null && !members.isEmpty()) {
            List<SortedContactItem<?>> wrapper = new ArrayList<>();
            for (Participant participant : members) {
                if(participant == null) {
                    continue;
                }

                SortedContactItem<Participant> info = SortedContactItem
                        .wrapMember(participant);
                wrapper.add(info);
            }

            // save to model
            pageStack.peek().addListData(wrapper);
            
            // A full batch means more may follow; for example, 200 members enables load-more and
            // 199 does not.
            if (members.size() >= 200) {
                isLoadMoreEnabled = true;
            } else {
                isLoadMoreEnabled = false;
            }
            
            // Sorting is allowed only when the first batch (start 0) came back short of 200, so
            // the whole membership is on the page. Start 0 with 150 members sets sort on; start 0
            // with 200, or any later batch, sets it off.
            if (pageStack.peek().getStart() == 0
                    && members.size() < 200) {
                pageStack.peek().setSort(true);
            } else {
                pageStack.peek().setSort(false);
            }
        }
        pageStack.peek().setLoadMoreEnabled(isLoadMoreEnabled);

        // update view
        if (view != null) {
            view.hideLoading();
            view.showPageInfo(pageStack.peek(), pageStack.size() == 1 ? true : false);
        }

    }

    @Override
    public void searchContacts(String keywords) {
        // An empty search is the full list, as emptying the field gives: a search page with no
        // keywords would be popped by its own redraw while its members were still on their way.
        if (TextUtils.isEmpty(keywords)) {
            clearSearch();
            return;
        }
        if (unitModel != null) {
            boolean isPush = !pageStack.peek().isSearch();
            OrgUnit groupUnit = pageStack.peek().getGroupUnit();
            if (isPush) {
                pageStack.push(new ListPageVO());
                // A new search page starts with load-more off until a member reply sets it.
                pageStack.peek().setLoadMoreEnabled(false);
                pageStack.peek().setSearch(true);
                pageStack.peek().setGroupUnit(groupUnit);
            } else {
                pageStack.peek().clearListData();
            }
            pageStack.peek().setKeywords(keywords);
            groupUnit = pageStack.peek().getGroupUnit();

            // load units
            searchUnits(groupUnit, keywords);
            searchMembers(groupUnit, pageStack.peek().getStart(), keywords);

            if (isPush) {
                OrgUnit unit = pageStack.peek().getGroupUnit();
                // The title is set only for a newly pushed page, from its unit's name, or empty
                // when it has no unit.
                pageStack.peek().setTitle(unit != null ? unit.getName() : "");
            }
        }
    }

    @Override
    public void clearSearch() {
        if (pageStack != null && pageStack.peek().isSearch()) {
            popPage(false);
        }
    }

    @Override
    public void cancel() {
        if (pageStack != null) {
            if (!pageStack.isEmpty() && pageStack.size() == 1) {
                if (view != null)
                    view.closeView();
            } else if (!pageStack.isEmpty() && pageStack.size() == 2 && pageStack.peek().isSearch()) {
                if (view != null)
                    view.closeView();
            } else {
                popPage(true);
            }
        } else {
            Log.e(TAG, "onBack(), mPageInfoStack is null");
        }
    }

    /**
     * With isBack true a search page and the page it was opened over are both removed; with false
     * only the top page goes. The view is then redrawn with the new top page.
     */
    private void popPage(boolean isBack) {
        if (pageStack != null && !pageStack.isEmpty()) {
            if (pageStack.peek().isSearch() && isBack) {
                pageStack.pop();
            }
            pageStack.pop();
            if (view != null) {
                view.showPageInfo(pageStack.peek(), pageStack.size() == 1 ? true : false);
            }
        }
    }

    @Override
    public void selectItem(SortedContactItem item) {
        BusEvent evt = new BusEvent(item, 102);
        EventBus.getInstance().post(evt);
    }

    @Override
    public void deselectItem(SortedContactItem item) {
        BusEvent evt = new BusEvent(item, 103);
        EventBus.getInstance().post(evt);
    }


    @Override
    public void contactSelected(SortedContactItem item) {
        if(view == null || item == null) return;

        if (item.getUserObject() instanceof Contact) {
            final SortedContactItem finalItem = item;

            if(FeatureFlags.isAudioCallEnabled()) {
                if (view != null) {
                    view.showConnecting();
                }
                MeetManager.getInstance().startAudioCallWithTopic(null, new UserImpl((Contact)item.getUserObject()), null, new ApiCallback<CallSession>() {
                    @Override
                    public void onCompleted(final CallSession result) {
                        // The session is registered before the view is told the call started.
                        CallSessionManager.getInstance().setCallSession(result);
                        if(view != null) {
                            view.onCallStarted((Contact)finalItem.getUserObject());
                            view.hideLoading();
                        }
                    }



                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // A failed call start shows an alert, unlike a failed meet start, which
                        // only hides the spinner.
                        if(view != null) {
                            view.showErrorAlert();
                            view.hideLoading();
                        }
                    }
                });
            }
            else {
                if(view != null) {
                    view.showStarting();
                }

                // The meet topic is a localized format string filled with the current user's item
                // id.
                String meetTopic = BinderAppDelegate.getFormattedString(R.string._Meet, new Object[]{MyProfileInteractorImpl.getInstance().getCurrentUser().getItemId()});

                MeetManager.getInstance().startMeet(meetTopic, null, new MeetManager.MeetCallback() {
                            @Override
                            public void onStarted(String s) {
                                // invite
                                InviteesVO invitees = new InviteesVO();
                                List<String> emails = new ArrayList<>();
                                // The contact is invited by its secondary name as an email when it
                                // has one, and by user id only when it does not, so never by both.
                                if (!TextUtils.isEmpty(finalItem.getSecondaryName())) {
                                    emails.add(finalItem.getSecondaryName());
                                }
                                invitees.setEmails(emails);

                                if(emails.isEmpty()) {
                                    List<String> userIds = new ArrayList<>();
                                    userIds.add(finalItem.getUserId());
                                    invitees.setUserIds(userIds);
                                }

                                // The invite's outcome is not awaited; the view is told about the
                                // invitation as soon as it is sent.
                                MeetManager.getInstance().inviteToMeetVO(invitees, null, null);

                                if(view != null) {
                                    view.onMeetInvited();
                                    view.hideLoading();
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                if(view != null) {
                                    view.hideLoading();
                                }
                            }
                        }
                );
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int id = event.getId();
        switch (id) {
            case 104: {
                SortedContactItem item = (SortedContactItem) event.getData();
                if (view != null) {
                    view.updateItem(item);
                }
                break;
            }
            default:
                break;
        }
    }

}
