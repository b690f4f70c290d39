package com.belrazo.binder.ui.flowtodo;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.widget.ItemViewHolder;

/**
 *
 * ViewHolder for Todo
 *
 */
public class TodoViewHolder extends ItemViewHolder implements View.OnClickListener {

    public interface TodoItemListener {
        void onTodoItemClick(View v, TodoItem todo, boolean isShowKeyboard);

        void onBinderNameClick(View v, TodoItem todo);
    }

    private TodoAdapter todoAdapter;

    private TodoItemListener listener;

    private final TextView binderNameView;

    private final TextView todoNameView;

    private final TextView dueDateView;

    private final CheckBox completedCheckBox;

    private final LinearLayout itemLayout;

    private final ViewGroup headerContainer;

    private final ViewGroup todoContainer;

    private final ProgressBar progressBar;

    private final Space spacer;

    public TodoViewHolder(View itemView, TodoAdapter adapter) {
        super(itemView);
        this.todoAdapter = adapter;
        itemLayout = (LinearLayout) itemView.findViewById(R.id.layout_flow_todo_item);
        if (itemLayout != null) {
            itemLayout.setVisibility(View.VISIBLE);
        }
        binderNameView = (TextView) itemView.findViewById(R.id.tv_binder_name);
        binderNameView.setOnClickListener(this);
        todoNameView = (TextView) itemView.findViewById(R.id.tv_flow_todo_name);
        completedCheckBox = (CheckBox) itemView.findViewById(R.id.chk_task_completed);

        // Set CheckBox background
        StateListDrawable sld = new StateListDrawable();
        // Unchecked shows the inactive icon tinted with the branding color, and checked shows the
        // blue to-do icon.
        int state_checked = android.R.attr.state_checked;
        Drawable checkSrc = null;
        Drawable d = BinderAppDelegate.getDrawable(R.drawable.ic_cb_inactive);
        sld.addState(new int[]{-state_checked},  d);
        checkSrc = BinderAppDelegate.getDrawable(R.drawable.ic_chat_to_do_blue);
        sld.addState(new int[]{state_checked}, checkSrc);
        KeyboardUtils.tintDrawable(d, BrandingManager.getInstance().getBrandingColor());

        completedCheckBox.setBackgroundDrawable(sld);
        dueDateView = (TextView) itemView.findViewById(R.id.tv_flow_todo_due_date);

        headerContainer = (ViewGroup) itemView.findViewById(R.id.item_header);
        todoContainer = (ViewGroup) itemView.findViewById(R.id.item_todo);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        spacer = (Space) itemView.findViewById(R.id.space);
    }

    @Override
    public void bind(int position) {
        // Set default
        if (headerContainer != null) {
            // Holders are recycled, so every bind first resets to the loading state rather than
            // leaving the previous row's content visible.
            headerContainer.setVisibility(View.GONE);
        }
        if (todoContainer != null) {
            todoContainer.setVisibility(View.GONE);
        }
        if (spacer != null) {
            spacer.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (todoAdapter != null && todoAdapter.getHelper() != null) {
            final TodoItem todoItem = todoAdapter.getTodo(position);
            if (todoItem != null) {
                final Board userBinder = todoAdapter.getHelper().findBinder(todoItem.getTitle());

                final String displayTitle = BinderUtils.getChatDisplayTitle(userBinder);

                if (binderNameView != null) {
                    binderNameView.setText(displayTitle);
                    binderNameView.setTag(todoItem);
                }

                long dueDate = todoItem.getDueDate();
                // A due date of zero or less counts as unset and clears the text. A date that is
                // today or earlier is drawn in the danger color, and a later date in the normal
                // date color.
                if (dueDate > 0) {
                    if (dueDateView != null) {
                        dueDateView.setText(KeyboardUtils.formatDate(dueDate));
                    }
                    // Set color
                    if (DateUtils.isToday(dueDate) || DateTimeUtils.isBeforeToday(dueDate)) {
                        dueDateView.setTextColor(BinderAppDelegate.getColor(
                                R.color.mxColorDanger));
                    } else {
                        dueDateView.setTextColor(
                                BinderAppDelegate.getColor(R.color.flow_date_color));
                    }
                } else {
                    if (dueDateView != null) {
                        dueDateView.setText("");
                    }
                }

                if (completedCheckBox != null) {
                    // The box only mirrors the model's completed state; making it unclickable
                    // stops a tap from toggling it locally.
                    completedCheckBox.setClickable(false);
                    completedCheckBox.setChecked(todoItem.isCompleted());
                }

                if (todoNameView != null) {
                    todoNameView.setText(todoItem.getName());
                }

                if (headerContainer != null) {
                    headerContainer.setVisibility(View.VISIBLE);
                }
                if (todoContainer != null) {
                    todoContainer.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (todoAdapter != null && position == (todoAdapter.getItemCount() - 2)) {
                    if (spacer != null) {
                        spacer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        if (listener != null) {
            listener.onTodoItemClick(v, todoAdapter.getTodo(position), false);
        }
    }

    public void setListener(TodoItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_binder_name:
                if (listener != null) {
                    listener.onBinderNameClick(v, (TodoItem) v.getTag());
                }
                break;
        }
    }
}
