package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.select.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;

public class TodoDetailsFragment extends AbsFlowDetailsFragment
        implements TodoCopyMoveView {

    protected FlowPresenter2 onCreatePresenter() {
        return createPresenter();
    }

    protected TodoViewHolder onCreateDetailsHolder() {
        return createDetailsHolder();
    }

    /**
     * To-dos get no context menu items.
     */
    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Do nothing.
    }

    protected TodoCopyMovePresenter createPresenter() {
        return new TodoCopyMovePresenter();
    }

    protected TodoDetailsViewHolder createDetailsHolder() {
        View container = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_flow_todo_details, recyclerView, false);
        return new TodoDetailsViewHolder(getContext(), container, this);
    }

    @Override
    protected void updateInputBoxVisibility() {
        // Visibility follows isEditable, and nothing happens before the layout exists.
        if (inputBoxLayout != null)
            inputBoxLayout.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
    }


    @Override
    protected boolean isEditable() {
        // False while no to-do is loaded, once it is completed, or when the binder is read-only.
        return baseObject != null && !((Flow) baseObject).isCompleted() && super.isWritable();
    }

    @Override
    protected void onMoreClick(View v) {
        // The action ids 1004 and 1002 must match the cases in handleMenuItem.
        ArrayList<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(1004, R.string.Copy_to));
        actionItems.add(new ActionItem(1002, R.string.Delete));

        PopupMenu popup = new PopupMenu(getActivity(), v);

        for (int i = 0; i < actionItems.size(); i++) {
            ActionItem item = actionItems.get(i);
            // Every item uses group 0 and order 0, so the items appear in the order they were
            // added.
            popup.getMenu().add(0, item.getActionId(), 0, item.getTitle());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuItem(item.getItemId());
                return false;
            }
        });

        popup.show();
    }

    private void clickOnMove() {
        Log.i(TAG, "clickOnMove");
        if (presenter != null) {
            ((TodoCopyMovePresenter)presenter).copyOrMoveTo(true);
        }
    }

    private void clickOnCopyTo() {
        Log.i(TAG, "clickOnCopyTo");
        if (presenter != null) {
            ((TodoCopyMovePresenter)presenter).copyOrMoveTo(false);
        }
    }

    public void deleteTodo() {
        if (presenter != null) {
            ((TodoCopyMovePresenter)presenter).deleteTodo2();
        }
    }

    private void handleMenuItem(int itemId) {
        switch (itemId) {
            case 1002:
                deleteTodo();
                break;
            case 1008:
                clickOnMove();
                break;
            case 1004:
                clickOnCopyTo();
                break;
        }
    }

    @Override
    public void openBinderPicker(boolean isMove) {
        Bundle bundle = new Bundle();
        // Action id 192 must match the case the presenter handles in processEvent, or the picked
        // binder is never acted on.
        bundle.putInt("action_id", 192);
        bundle.putInt("arg_start_from_tag", 3);
        // The current binder is offered as a target only for a copy, not for a move.
        bundle.putBoolean("show_current_binder", !isMove);

        if (baseObject != null) {
            Flow pureTodo = (Flow) baseObject;
            bundle.putString("sourceBoardId", pureTodo.getTitle());
        }

        ActivityUtils.startActivityWithArgs(getActivity(),
                ActivityNavigator.getActivityClass(8),
                ForwardBinderFragment.class, bundle);
    }

    @Override
    public void showMoveSuccess() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showForwardSuccess() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean isAttachInputEnabled() {
        boolean addFileEnabled = true;
        // The chat controller is looked up by binder id; if it or its configuration is missing,
        // file attaching defaults to enabled.
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if (chatController != null && chatController.getChatConfig() != null) {
            addFileEnabled = chatController.getChatConfig().isAddFileEnabled();
        }
        // The presenter's shouldShowAddFile and the chat configuration must both allow attaching.
        return presenter != null && ((TodoCopyMovePresenter) presenter).shouldShowAddFile()
                && addFileEnabled;
    }

}
