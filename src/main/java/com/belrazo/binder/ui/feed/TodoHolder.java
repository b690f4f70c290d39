package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;

class TodoHolder extends BaseFeedViewHolder {
    private final CheckBox checkBox;
    private final TextView nameView;
    private final TextView dueDateView;
    private final LinearLayout itemLayout;

    TodoHolder(Context context, View itemView, HighlightsAdapter adapter) {
        super(context, itemView, R.layout.partial_todo_details, adapter);
        checkBox = (CheckBox) itemView.findViewById(R.id.chk_task_completed);
        checkBox.setClickable(false);
        nameView = (TextView) itemView.findViewById(R.id.tv_flow_todo_name);
        dueDateView = (TextView) itemView.findViewById(R.id.tv_flow_todo_due_date);
        itemLayout = (LinearLayout) itemView.findViewById(R.id.layout_flow_todo_item);
    }

    @Override
    public void bind(int adapterPosition) {
        super.bind(adapterPosition);
        DecoratedFeed decoratedFeed = adapter.getItem(adapterPosition);
        if (decoratedFeed == null) {
            return;
        }

        // The item layout is shown as soon as an item exists, even if that item has no feed.
        if (itemLayout != null) {
            itemLayout.setVisibility(View.VISIBLE);
        }
        Feed feed = decoratedFeed.getFeed();
        if (feed == null) {
            return;
        }

        TodoItem2 todo = feed.getTodo();
        checkBox.setChecked(todo.isCompleted());
        // The drawable is fetched and tinted on every bind, so it picks up the current branding
        // colour.
        Drawable delDraw = BinderAppDelegate.getDrawable(R.drawable.ic_cb_inactive);
        KeyboardUtils.tintDrawable(delDraw, BrandingManager.getInstance().getBrandingColor());
        checkBox.setBackgroundDrawable(delDraw);
        nameView.setText(todo.getName());
        long dueDate = todo.getDueDate();

        // A due date of zero or less counts as "no due date", and the text is cleared.
        if (dueDate > 0L) {
            dueDateView.setText(KeyboardUtils.formatDueDate(dueDate));
            //change to red color when due today or overdue.
            boolean bToday = DateUtils.isToday(dueDate);
            // A date due today, or any earlier date, uses the danger colour. A date due tomorrow
            // falls to the else branch and uses flow_date_color.
            if (bToday || DateTimeUtils.isBeforeToday(dueDate)) {
                dueDateView.setTextColor(BinderAppDelegate.getColor(R.color.mxColorDanger));
            } else {
                dueDateView.setTextColor(BinderAppDelegate.getColor(R.color.flow_date_color));
            }
        } else {
            dueDateView.setText("");
        }

    }
}
