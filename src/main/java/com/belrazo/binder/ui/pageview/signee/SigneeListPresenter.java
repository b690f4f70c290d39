/*
 * Builds the list of people a signer can be picked from for a binder, pushes it to a
 * SigneeListView, and turns picks into event-bus posts. setBinder must run before attachView,
 * which shows progress and subscribes to the binder. Once the binder loads, the viewer's
 * privileges are fetched, and only after that fetch succeeds or fails is the list first built and
 * progress hidden. Later member additions, updates and deletions rebuild the list.
 * loadSignatureFile needs to be called before a build for the actors of existing sign requests to
 * be appended.
 */
package com.belrazo.binder.ui.pageview.signee;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.files.MemberFilter;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SigneeListPresenter extends BasePresenter2<SigneeListView, Board2> implements
        BinderService3.BinderChangeListener, SignerPresenter {

    /**
     * Orders members by name ignoring case, with a null name treated as empty, so unnamed members
     * sort first; for example null, "bob" and "Alice" sort as null, Alice, bob.
     */
    private static Comparator<Member> nameComparator = new Comparator() {
        @Override
        public int compare(Object object1, Object object2) {
            return compareByName((Member) object1, (Member) object2);
        }

        public int compareByName(Member leftUser, Member rightUser) {
            String leftDisplayName = leftUser.getName();
            String rightDisplayName = rightUser.getName();

            if (leftDisplayName == null) {
                leftDisplayName = "";
            }

            if (rightDisplayName == null) {
                rightDisplayName = "";
            }

            return leftDisplayName.compareToIgnoreCase(rightDisplayName);
        }
    };
    private Board2 binder;
    /**
     * Created anew in setBinder; attachView and loadPrivileges both rely on it.
     */
    private BinderManager fetcher;
    private SignatureFile signatureFile;
    /**
     * Stays null until the privilege fetch returns; getPermissions hands it out as is.
     */
    private MemberPrivileges viewerPrivileges;

    @Override
    public void setBinder(Board2 binder) {
        this.binder = binder;
        // A new BinderManager is made for each binder; attachView needs both fields, so this call
        // has to come first.
        this.fetcher = new BinderManager();
    }

    @Override
    public void attachView(SigneeListView view) {
        super.attachView(view);
        this.view.showProgress();// show loading
        fetcher.setBinderChangeListener(this);
        // This subscription is what leads to onBinderLoaded and, from there, to the first list
        // build.
        fetcher.subscribeBinderById(binder.getObjectId(), null);
    }

    private void buildSigneeList() {
        // add members, editors followed by their team members
        List<Contact> userObjectList = new ArrayList<>();
        // Sorting happens before the walk, so editors and plain members appear in name order, with
        // each editor's team members following right after that editor.
        List<Member> members = MemberFilter.filterNormalMembers(binder.getAllMembers());
        if (members != null && members.size() > 1) {
            Collections.sort(members, nameComparator);
        }

        if (members != null) {
            Iterator<Member> iterator = members.iterator();
            while (iterator.hasNext()) {
                Member user = iterator.next();
                // Null entries are removed from the filtered list and skipped.
                if (user == null) {
                    iterator.remove();
                    continue;
                }
                // For example, sorted [Ann (editor, team T1, T2), Bob (status 10), Cy] yields
                // [Ann, T1, T2, Cy]; null team members are skipped.
                if (user.isEditor()) {
                    userObjectList.add(user);
                    Group team = user.getGroup();
                    if (team != null) {
                        List<Team2> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            Iterator<Team2> iterator2 = teamMembers.iterator();
                            while (iterator2.hasNext()) {
                                Team2 t = iterator2.next();
                                if (t != null) {
                                    userObjectList.add(t);
                                }
                            }
                        }

                    }
                } else {
                    // Non-editors whose status is 10 are removed; every other non-editor is
                    // listed.
                    if (user.getStatus() == 10) {
                        iterator.remove();
                    } else {
                        userObjectList.add(user);
                    }
                }

            }
        }

        // Actors from the signature file's sign requests are appended at the end unless the list
        // already contains an equal entry, so someone already listed is not shown twice.
        if (this.signatureFile != null) {
            // add signees in sign request
            List<SignRequest> binderSignees = this.signatureFile.getSignees();
            if (binderSignees != null && binderSignees.size() > 0) {
                for (SignRequest binderSignee : binderSignees) {
                    if (binderSignee.getActor() != null && !userObjectList.contains(binderSignee.getActor())) {
                        userObjectList.add(binderSignee.getActor());
                    }
                }
            }
        }

        // With no view attached, the built list is discarded.
        if (this.view != null) {
            ((SigneeListView)this.view).showSignees(userObjectList);
        }
    }

    @Override
    public void onBinderLoaded(boolean cacheData) {
        // The list is not built here; that waits for the privilege fetch to finish.
        loadPrivileges();
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String message) {
    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onMembersAdded(List<Member> list) {
        // Any member change rebuilds the whole list from the binder's current members.
        buildSigneeList();
    }

    @Override
    public void onMembersUpdated(List<Member> list) {
        buildSigneeList();
    }

    @Override
    public void onMembersDeleted(List<Member> list) {
        buildSigneeList();
    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onMemberTyping(Member member, long l) {

    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

    }

    @Override
    public void onBinderAccessFailed(int i, String s) {

    }

    @Override
    public void selectSigner(Contact user) {
        // Picks are not handled here: the contact is posted on the shared event bus with event
        // code 163 for whichever subscriber handles it.
        BusEvent busEvent = new BusEvent(user, 163);
        EventBus.getInstance().post(busEvent);
    }

    @Override
    public void inviteEmail(String email) {
        // The email is posted on the event bus the same way, with event code 182.
        BusEvent busEvent = new BusEvent(email, 182);
        EventBus.getInstance().post(busEvent);
    }

    @Override
    public void loadSignatureFile(SignatureFile signatureFile) {
        // The file is only stored here; it takes effect at the next buildSigneeList.
        this.signatureFile = signatureFile;
    }

    /**
     * Load privileges of the viewer
     */
    private void loadPrivileges() {
        if (fetcher != null) {
            fetcher.fetchOwnerCap(new Callbacks.Callback() {

                @Override
                public void onCompleted(Object result) {
                    // The result is cast to a map; if the privileges key is missing, the earlier
                    // value, possibly null, is kept.
                    handleResponse((Map<String, Object>) result);
                }

                public void handleResponse(Map<String, Object> result) {
                    if (result.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (MemberPrivileges) (result
                                .get("board_viewer_privileges"));
                    }
                    // Privileges are stored even when the view is gone, but the list is built and
                    // progress hidden only while a view is attached.
                    if (view != null) {
                        hideProgress();
                        buildSigneeList();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // fall back to default privileges
                    viewerPrivileges = new MemberPrivileges(12288L);
                    if (view != null) {
                        buildSigneeList();
                        hideProgress(); // hide loading
                    }
                }
            });
        }
    }

    @Override
    public MemberPrivileges getPermissions() {
        // Returns null before the fetch completes, or after a successful fetch whose result lacked
        // the privileges key.
        return this.viewerPrivileges;
    }
}
