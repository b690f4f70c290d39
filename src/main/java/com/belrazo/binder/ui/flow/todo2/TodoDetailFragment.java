package com.belrazo.binder.ui.flow.todo2;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.ChatFlowActions;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.select.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class TodoDetailFragment extends AbsFlowDetailsFragment implements TodoView {

    public static final String TAG = TodoDetailFragment.class.getSimpleName();

    protected TodoPresenter newPresenter() {
        return new TodoPresenter();
    }

    @Override
    protected FlowPresenter2 createPresenter() {
        return newPresenter();
    }

    /**
     * The details header comes from createDetailView, so overriding that method changes the header
     * without touching this hook.
     */
    @Override
    protected TodoViewHolder createDetailsHolder() {
        return createDetailView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this argument, baseObject keeps whatever value it already had, and the chat
        // setup below is skipped while it is null.
        if (getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO vo = Parcels.unwrap(getArguments().getParcelable("BinderTodoVO"));
            baseObject = vo.toEntity();
        }

        // The value from getTitle is used as the binder id for both the chat actions and the
        // controller lookup. The presenter is given baseObject afterwards even when it is null.
        if (baseObject != null) {
            chatFlowActions = new ChatFlowActions(this, this, this);
            chatFlowActions.setBinderId(((TodoItem2) baseObject).getTitle());
            // The controller comes from the listener registry under this binder id and the
            // "ChatController" key. When none is registered, chatConfig is left unchanged.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(((TodoItem2) baseObject).getTitle(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
        ((TodoPresenter) presenter).setBaseObject((TodoItem2) baseObject);

        // Only the value 1 marks a start from the user's own to-do list; any other stored value
        // sets the flag to false.
        if (getArguments().containsKey("arg_start_from_tag")) {
            int from = getArguments().getInt("arg_start_from_tag");
            ((TodoPresenter) presenter).setFromMyTodoList(from == 1);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected TodoViewHolder createDetailView() {
        // Passing recyclerView as parent with attachToRoot false gives the view its layout params
        // without adding it, because the holder owns its placement.
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_todo_details, recyclerView, false);
        return new TodoViewHolder(getContext(), view, this);
    }

    @Override
    public void refreshAttachments() {
        Log.i(TAG, "updateUI");
        // The holder may not exist yet. The input box visibility is still refreshed, because
        // completion state can change without a holder.
        if (todoViewHolder != null) {
            ((TodoViewHolder) todoViewHolder).bindTask((TodoItem2) baseObject);
        }
        updateInputBoxVisibility();
    }

    @Override
    public void setReminderTime(long time) {
        Log.i(TAG, "setReminderDate: time={}", time);
        if (todoViewHolder != null) {
            ((TodoViewHolder) todoViewHolder).setReminderTime(time);
        }
    }

    @Override
    public void closeView() {
        Log.i(TAG, "closeView");
        ActivityUtils.finishActivity(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * These ids match the ones given to ActionItem in onMoreClick, which adds 1004 and 1002.
     * Unknown ids fall through and are ignored.
     */
    private void handleMenuItem(int itemId) {
        switch (itemId) {
            case 1004:
                copyTodoItem();
                break;
            case 1008:
                moveTodoItem();
                break;
            case 1002:
                confirmDeleteTodo();
                break;
            default:
                break;
        }
    }

    /**
     * The presenter's copyOrMoveTo takes true for a move and false for a copy; copyTodoItem below
     * passes false.
     */
    private void moveTodoItem() {
        Log.i(TAG, "clickOnMove");
        if (presenter != null) {
            ((TodoPresenter) presenter).copyOrMoveTo(true);
        }
    }

    private void copyTodoItem() {
        Log.i(TAG, "clickOnCopyTo");
        if (presenter != null) {
            ((TodoPresenter) presenter).copyOrMoveTo(false);
        }
    }

    private void confirmDeleteTodo() {
        Log.i(TAG, "clickOnDelete");

        // Deletion runs only from onConfirm and only if a presenter exists; cancelling leaves the
        // item untouched.
        MXAlertDialog.showConfirm(BinderAppDelegate.getContext(), null,
                BinderAppDelegate.getBrandedString(R.string.Do_you_want_to_delete_the_to_do_item), R.string.Delete,
                new MXAlertDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (presenter != null) {
                    ((TodoPresenter) presenter).deleteTodo();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void hideTodoSwitch() {
        if (todoSwitch != null) {
            todoSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * The more button stays: it offers Copy to and Delete (onMoreClick).
     */
    @Override
    protected void hideMoreButton() {
    }

    @Override
    protected void onMoreClick(View anchor) {
        // Items appear in insertion order, Copy to and then Delete, each keyed by its action id so
        // handleMenuItem can dispatch on the clicked item.
        ArrayList<ActionItem> actionItemList = new ArrayList<>();

        actionItemList.add(new ActionItem(1004, R.string.Copy_to));
        actionItemList.add(new ActionItem(1002, R.string.Delete));
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        for (int i = 0; i < actionItemList.size(); i++) {
            ActionItem actionItem = actionItemList.get(i);
            popupMenu.getMenu().add(0, actionItem.getActionId(), 0, actionItem.getTitle());
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuItem(item.getItemId());
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void updateInputBoxVisibility() {
        if (inputBoxLayout != null) {
            // GONE, rather than INVISIBLE, also removes the space the input box takes.
            inputBoxLayout.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean isEditable() {
        // All three conditions must hold. For example, a completed to-do in a writable binder
        // returns false, which hides the input box.
        return (baseObject != null && !((TodoItem2) baseObject).isCompleted() && super.isWritable());
    }

    public void deleteAttachment(Reference reference) {
        if (presenter != null) {
            ((TodoPresenter) presenter).deleteAttachment(reference);
        }
    }

    /**
     * For a copy the current binder is listed as a target, and for a move it is not. sourceBoardId
     * is added only when an item is loaded.
     */
    @Override
    public void showMoveMode(boolean isMove) {
        Bundle extras = new Bundle();
        extras.putInt("action_id", 180);
        extras.putInt("arg_start_from_tag", 3);
        extras.putBoolean("show_current_binder", !isMove);
        if (baseObject != null) {
            extras.putString("sourceBoardId", ((TodoItem2) baseObject).getTitle());
        }
        ActivityUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8),
                ForwardBinderFragment.class, extras);
    }

    @Override
    public void showMoved() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCopyResult() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void handleFeedMenuItem(MenuItem item, DecoratedFeed feed) {
        // The comment is taken from the feed before dispatch; ids 1020 to 1022 act on that comment
        // and 1013 on the feed's to-do attachment.
        Message2 comment = feed.getFeed().getComment();
        switch (item.getItemId()) {
            case 1020:
                String content = CommentUtils.getPlainText(comment);
                ClipboardHelper.copyToClipboard(getActivity(), content);
                break;
            case 1021:
                // postComment passes editingFeed to updateComment and then clears it, so only the
                // next submission after choosing edit carries this feed.
                editingFeed = feed.getFeed();
                editingComment = comment;
                // put the comment bar into edit mode
                editType = 5;
                startEditingComment();
                break;
            case 1022:
                ((TodoPresenter) presenter).deleteComment(feed.getFeed());
                break;
            case 1013:
                if (feed != null) {
                    confirmDeleteAttachment(feed.getFeed().getTodoReference());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void submitComment() {
        // Nothing is sent when the input field has not been created.
        if (inputEditText != null) {
            postComment(inputEditText.getText().toString());
        }
    }

    /**
     * Mentions are taken from the same text that is posted, so the two stay in step.
     */
    public void postComment(String commentText) {
        ((TodoPresenter) presenter).updateComment(editingFeed, commentText, extractMentions(commentText));
        editingFeed = null;
    }

    /**
     * Only the object and item ids go into the dialog arguments. onDialogPositiveClick rebuilds a
     * Reference from them, so the dialog does not hold the original Reference. A null reference
     * shows no dialog.
     */
    protected void confirmDeleteAttachment(Reference reference) {
        if (reference != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(
                    getActivity());
            String messageData = BinderAppDelegate.getBrandedString(
                    R.string.Are_you_sure_to_remove_this_attachment);
            builder.setMessage(messageData);
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle data = new Bundle();
            data.putString("objectId", reference.getObjectId());
            data.putString("itemId", reference.getItemId());
            builder.setExtras(data);
            AlertDialogFragment dialog = builder.create();
            super.showDialog(dialog, "delete_todo_attachment_dlg");
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // This tag must match the one passed to showDialog in confirmDeleteAttachment; all
        // other dialogs go to the base class.
        if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dialog.getArguments();
                String objId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                // The rebuilt Reference carries only the object id and item id saved in the dialog
                // arguments.
                Reference reference = new Reference();
                reference.setObjectId(objId);
                reference.setItemId(itemId);
                deleteAttachment(reference);
            }
        } else {
            super.onDialogPositiveClick(dialog);
        }
    }

    @Override
    public void showTodo(TodoItem2 todoItem2) {
        // The presenter's latest item replaces baseObject. flowBinder is built from the binder id
        // only when absent; an existing one is kept.
        baseObject = todoItem2;
        if (flowBinder == null) {
            flowBinder = new Board2();
            flowBinder.setObjectId(todoItem2.getTitle());
        }

        // The holder gets the new object before binding, then writability and the activity, so its
        // later actions use current state.
        if (todoViewHolder != null) {
            ((TodoViewHolder) todoViewHolder).setBaseObject((TodoItem2) baseObject);
            ((TodoViewHolder) todoViewHolder).bindTask((TodoItem2) baseObject);
            ((TodoViewHolder) todoViewHolder).setWritable(isWritable());
            ((TodoViewHolder) todoViewHolder).setActivity(getActivity());
        }

        if (feedAdapter != null) {
            feedAdapter.refresh();
        }

        // The progress indicator is cleared once data arrives, and the input box follows the
        // item's completion state.
        hideProgress();
        updateInputBoxVisibility();

        // The input box is opened after a 1000 ms delay through handler, and only when writing is
        // allowed and the base class asks for the keyboard.
        if (isWritable() && shouldShowKeyboard()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setInputBoxVisible(true);
                }
            }, 1000);
        }
    }

    @Override
    protected String getBinderId() {
        // An empty string is returned when no item is loaded, and isAttachInputEnabled uses it for
        // its controller lookup.
        return baseObject != null ? ((TodoItem2) baseObject).getTitle() : "";
    }

    @Override
    protected long getDueDate() {
        // A super value of 0 means no due date was set there, so the to-do's due date is used. For
        // example, 0 from super with a due date of 1700 returns 1700.
        long dueDate = super.getDueDate();
        if (dueDate == 0 && baseObject != null) {
            dueDate = ((TodoItem2) baseObject).getDueDate();
        }
        return dueDate;
    }

    @Override
    protected long getReminderTime() {
        // The current user's own reminder time on the item is read here.
        return ((TodoItem2) baseObject).getMyReminderTime();
    }

    @Override
    protected boolean isFlagged() {
        return ((TodoItem2) baseObject).isMarked();
    }

    @Override
    public void onAttachmentClick() {
        // Setting this fragment as target with request code 256 lets AttachmentsFragment report
        // back here. The to-do travels as a parcel under "arg_todo".
        AttachmentsFragment fragment = new AttachmentsFragment();
        fragment.setTargetFragment(this, 256);
        Bundle bd = new Bundle();
        BinderTodoVO todo = new BinderTodoVO();
        todo.fromEntity((TodoItem2) baseObject);
        bd.putParcelable("arg_todo", Parcels.wrap(todo));
        ActivityUtils.startFragment(getActivity(), fragment, bd, true, AttachmentsFragment.TAG);
    }

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected boolean isAttachInputEnabled() {
        // Adding files is allowed by default when no controller or config is registered. For
        // example, a config with add-file disabled returns false whatever the presenter says.
        boolean canAddFile = true;

        ChatControllerImpl ctrl = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(getBinderId(), "ChatController");
        if (ctrl != null && ctrl.getChatConfig() != null) {
            canAddFile = ctrl.getChatConfig().isAddFileEnabled();
        }
        return (presenter != null && ((TodoPresenter) presenter).shouldShowAddFile()
                && canAddFile);
    }

    @Override
    public void onBinderNameClick(View v) {
        UserBinderVO binder = new UserBinderVO();
        // flowBinder must already be set, for example by showTodo. A board made there from the binder
        // id alone may carry no user board.
        binder.fromEntity(flowBinder.getUserBoard());

        // The current to-do goes along as a parcel, with "arg_open_todo_detail" set to false, when
        // navigating to the binder.
        BinderTodoVO binderTodo = new BinderTodoVO();
        binderTodo.fromEntity((TodoItem2) baseObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(binderTodo));
        bundle.putBoolean("arg_open_todo_detail", false);
        ActivityNavigator.navigateToBinderWithVO(getActivity(), binder, bundle);
    }

}
