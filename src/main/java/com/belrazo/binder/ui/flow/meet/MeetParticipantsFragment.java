/*
 * Shows the participants of one meet. onCreate unwraps the parcelled UserBinderVO argument into a
 * Board, then creates the presenter and initializes it with that board before any view exists.
 * onViewCreated gives the members container to the MemberListController and passes the fragment to
 * the presenter's onViewCreate. From then on the presenter pushes member lists into showMembers
 * and accepted invitations into showInvitees. The action bar title shows the latest member count
 * and is refreshed both when the action bar is configured and when members arrive, because either
 * can happen first.
 */
package com.belrazo.binder.ui.flow.meet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.calendar.MemberListController;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.parceler.Parcels;

public class MeetParticipantsFragment extends BaseFragment3<MeetParticipantsPresenter> implements View.OnClickListener, ActionBarListenerProvider, MemberListController.MemberActionListener, MeetParticipantsView {

    public static final String TAG = MeetParticipantsFragment.class.getSimpleName();

    protected LinearLayout membersLayout;
    protected MemberListController memberAdapter;
    private Board meet;
    private ActionBarView actionBar;
    /**
     * Count from the last list accepted by showMembers; it starts at 0, so the title ends in "(0)"
     * until the first list arrives.
     */
    private int memberCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is built before any layout exists and gets its container only in
        // onViewCreated; it is set to show the click arrow and member role but hide member info.
        memberAdapter = new MemberListController(getActivity(), 1, this);
        memberAdapter.setClickEnabled(true);
        memberAdapter.setMemberInfoVisible(false);
        memberAdapter.setArrowVisible(true);
        memberAdapter.setMemberRoleVisible(true);

        // The fragment must be created with an argument bundle holding a parcelled UserBinderVO
        // under "UserBinderVO"; otherwise this line or the toEntity call throws and onCreate
        // fails.
        UserBinderVO userbinerVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        presenter = new MeetParticipantsPresenterImpl();
        meet = userbinerVO.toEntity();
        // The presenter is initialized here but gets its view only in onViewCreated.
        presenter.initialize(meet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meet_participants, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        membersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        memberAdapter.setContainer(membersLayout);
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the left text button of the action bar is handled; other clicks are ignored.
        if (R.id.btn_left_text == id) {
            goBack();
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRoot) {

        return new ActionBarListener() {

            @Override
            public void configure(ActionBarView actionbar) {
                // The action bar is kept so that later showMembers calls can update the title.
                actionBar = actionbar;
                actionbar.showLeftSwitcher();
                actionbar.hideRightFlipper();
                updateTitle();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void goBack() {
        ActivityUtils.finish(getActivity());
    }

    @Override
    public void onMemberClicked(View view) {
        // Opens the activity class that ActivityNavigator returns for 3, passing invite_type 7 as
        // an extra; the clicked view itself is not used.
        Bundle args = new Bundle();
        args.putInt("invite_type", 7);
        ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), args);
    }

    @Override
    public void onMemberRemoved(SortedContactItem<?> item) {
        if (item != null) {
            Object object = item.getUserObject();
            // Items whose user object is not an EntityBase are ignored. For the rest, a new Member
            // carrying only the object id and item id is sent to the presenter as a one-element
            // list.
            if (object instanceof EntityBase) {
                Member member = new Member();
                member.setObjectId(((EntityBase) object).getObjectId());
                member.setItemId(((EntityBase) object).getItemId());
                if (presenter != null) {
                    presenter.removeMembers(Arrays.asList(member));
                }
            }
        }
    }

    @Override
    public void showMembers(List<Member> members) {
        // If members is null, or the adapter or meet is missing, nothing changes, including the
        // title count.
        if (memberAdapter != null && members != null && meet != null) {
            List<SortedContactItem<?>> convertedMembers = new ArrayList<>();
            if (members != null) {
                for (Member member : members) {
                    convertedMembers.add(new SortedContactItem<>(member));
                }
            }
            // Because editable is false, an empty list hides the container and does not pass
            // anything to the adapter, so its old rows stay. A non-empty list shows the container
            // and replaces the adapter's rows.
            boolean editable = false;
            if (membersLayout != null) {
                if (members.isEmpty() && !editable) {
                    membersLayout.setVisibility(View.GONE);
                } else {
                    membersLayout.setVisibility(View.VISIBLE);
                    if (memberAdapter != null) {
                        memberAdapter.setMembers(convertedMembers, editable);
                    }
                }
            }
            // The count and title are updated even when the members layout has not been found yet.
            this.memberCount = members.size();
            updateTitle();
        }
    }

    private void updateTitle() {
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.Participants) + "(" + memberCount + ")");
        }
    }

    @Override
    public void showInvitees(List<SortedContactItem<?>> users) {
        // A non-empty list is passed on to the controller; whether addInvitees returns true or
        // false has no effect here.
        if (users != null && !users.isEmpty() && memberAdapter != null && memberAdapter.addInvitees(users)) {
        }
    }
}
