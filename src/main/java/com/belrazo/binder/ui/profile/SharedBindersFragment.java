/*
 * Loads the conversations shared with one contact into a plain text list and opens the tapped one.
 * onViewCreated sets an empty adapter, rebuilds a Contact from the "vo" argument's ids and asks a
 * new UserService for the shared binders. The reply fills binders and the adapter's titles in the
 * same order, so a row's position indexes binders. onDestroyView nulls the adapter, so a late
 * reply is ignored. The left action-bar button finishes the activity.
 */
package com.belrazo.binder.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserService;
import com.belrazo.binder.model.api.UserServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * The conversations the user shares with a contact (MemberProfileFragment2, "vo" holds the
 * contact's ids). A tap opens the conversation.
 */
public class SharedBindersFragment extends BaseListFragment implements View.OnClickListener, ActionBarListenerProvider {
    private static final String TAG = SharedBindersFragment.class.getSimpleName();

    /**
     * Runs parallel to the adapter: entry i is the board shown in row i. It is replaced as a whole
     * on every reply.
     */
    private final List<Board> binders = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        // Needs arguments holding an ObjectItemVO parcel under "vo".
        ObjectItemVO userVO = Parcels.unwrap(getArguments().getParcelable("vo"));
        // Only the object id and item id are copied, so the service works from this partial
        // contact.
        Contact user = new Contact();
        user.setObjectId(userVO.getObjectId());
        user.setItemId(userVO.getItemId());
        UserService userService = new UserServiceImpl();
        userService.init(ClientProvider.getInstance(), user);
        userService.fetchSharedBinders(new Callbacks.AsyncCallback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> response) {
                // A null adapter means the view is already destroyed. A null response leaves the
                // current rows as they are.
                if (adapter == null || response == null) {
                    return;
                }
                // The boards and the titles are both replaced from the same response, in the same
                // order. For example, a reply of three boards gives three rows, and row 2 opens
                // binders.get(2).
                binders.clear();
                binders.addAll(response);
                List<String> titles = new ArrayList<>();
                for (Board binder : response) {
                    titles.add(BinderUtils.getChatDisplayTitle(binder));
                }
                adapter.clear();
                adapter.addAll(titles);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged; the list keeps its previous rows, which is empty on
                // first load.
                Log.w(TAG, "fetchSharedBinders2(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Lets onCompleted see that the view is gone when the fetch finishes later.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Relies on binders and the adapter rows having the same order.
        ActivityNavigator.navigateToUserBinder(getActivity(), binders.get(position));
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(R.string.Back);
                actionbar.hideRightFlipper();
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }
}
