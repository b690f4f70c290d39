/*
 * Builds the ordered assignee list from the board held after initialize and pushes it to the
 * attached view. The list is rebuilt on attach, on binder load and on member add, update or delete
 * callbacks. Members are sorted by display name, and each editor is followed by the Team2 entries
 * of its group. Each assignment shows progress and then runs through a fresh BinderModel;
 * onBinderLoaded hides that progress. The remaining binder callbacks do nothing.
 */
package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.model.api.BinderModel;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of AssigneePresenter
 */
public class AssigneePresenterImpl extends BasePresenter2<AssigneeView, Board2>
        implements BinderService3.BinderChangeListener, AssigneePresenter {
    private final static String TAG = AssigneePresenterImpl.class.getSimpleName();
    /**
     * Null members and null names compare as the empty string, so they sort first. Case is
     * ignored, so "alice" precedes "Bob".
     */
    private static Comparator<Member> MEMBER_NAME_COMPARATOR = new Comparator<Member>() {
        @Override
        public int compare(Member lhs, Member rhs) {
            String lhsName = lhs == null ? null : lhs.getDisplayName();
            String rhsDyName = rhs == null ? null : rhs.getDisplayName();
            if (lhsName == null) {
                lhsName = "";
            }
            if (rhsDyName == null) {
                rhsDyName = "";
            }
            return lhsName.compareToIgnoreCase(rhsDyName);
        }
    };
    private Board2 todoData;

    /**
     * Returns a new interactor on every call, and assignTo uses one per assignment.
     */
    BinderModel createInteractor() {
        return new BinderModelImpl();
    }

    @Override
    public void initialize(Board2 data) {
        this.todoData = data;
    }

    @Override
    public void attachView(AssigneeView view) {
        super.attachView(view);

        loadAssignees();
    }

    /**
     * Reads the board set by initialize, so initialize must run before attachView; a null board
     * makes getAllMembers throw here.
     */
    private void loadAssignees() {
        List<Contact> userObjectList = new ArrayList<Contact>();
        List<Member> members = todoData.getAllMembers();
        if (members != null && members.size() > 1) {
            Collections.sort(members, MEMBER_NAME_COMPARATOR);
        }
        if (members != null) {
            for (Iterator<Member> iterator = members.iterator(); iterator.hasNext();) {
                Member user = iterator.next();
                // Null entries and members whose type equals 100 are removed from the list
                // returned by getAllMembers and left out of the result.
                if (user == null || user.getType() == 100) {
                    iterator.remove();
                    continue;
                }

                // For example, an editor whose group holds two non-null Team2 entries adds three
                // consecutive entries: the editor, then both teams. Null teams are skipped.
                if (user.isEditor()) {
                    userObjectList.add(user);
                    Group team = user.getGroup();
                    if (team != null) {
                        List<Team2> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            for (Team2 t : teamMembers) {
                                if (t != null)
                                    userObjectList.add(t);
                            }
                        }
                    }
                } else {
                    userObjectList.add(user);
                }
            }
        }

        // Without an attached view, the list is built and then discarded.
        if (view != null) {
            view.showAssignees(userObjectList);
        }
    }

    @Override
    public void assignTo(TodoItem2 binderTodo, Contact userObject) {
        Log.i(TAG, "assignTo called with: binderTodo = {}, userObject = {}", binderTodo, userObject);
        showProgress();
        BinderModel interactor = createInteractor();
        // The second init argument is null here. The outcome goes to the callback that
        // createCallback builds for a Void result with this tag.
        interactor.init(binderTodo, null);
        interactor.assignTodo(userObject, createCallback(Void.class, TAG));
    }

    @Override
    public void onBinderLoaded(boolean upToDate) {
        // Hides progress and rebuilds the list from the board.
        hideProgress();

        loadAssignees();
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onMembersAdded(List<Member> users) {
        loadAssignees();
    }

    @Override
    public void onMembersUpdated(List<Member> users) {
        loadAssignees();
    }

    @Override
    public void onMembersDeleted(List<Member> users) {
        loadAssignees();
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
    public void onMemberTyping(Member binderMember, long timestamp) {
    }

    @Override
    public void onMemberEnterBinder(BinderService3.BinderRef ref) {
    }

    @Override
    public void onBinderAccessFailed(int code, String message) {
    }
}
