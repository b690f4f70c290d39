package com.belrazo.binder.ui.todo.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.branding.widget.BrandingCheckBox;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.SortedContactItem;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class TodoListAdapter extends BaseListAdapter implements Filterable {

    private static final String TAG = TodoListAdapter.class.getSimpleName();

    private final Context context;
    private final LayoutInflater inflater;

    private final List<TodoItem> visibleTodos;
    /**
     * Maps an adapter position to the heading shown there. The pair's two strings are the same
     * text, and bindView reads only the first. updateCompletedHeader leaves either no entry or
     * one.
     */
    private TreeMap<Integer, Pair<String, String>> completedHeaders;

    private int completedCount;
    private int headerCount;

    private boolean listMode;
    private boolean filtering;
    private int filterMode;
    private boolean hideCompleted = false;
    private boolean reorderable = false;

    private TodoListFragment.SortType sortType = TodoListFragment.SortType.CUSTOMIZE;

    private boolean loading;
    private boolean readOnly = false;
    /**
     * Adapter position of the highlighted row, or -1 for none.
     */
    private int selectedPosition = -1;
    private boolean completedExpanded;
    private TaskActionListener actionListener = null;

    private final View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            completedExpanded = !completedExpanded;
            notifyDataSetChanged();
            if (completedExpanded && actionListener != null) {
                actionListener.onCountChanged(visibleTodos.size());
            }
        }
    };

    private final View.OnClickListener completeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            boolean checked = ((CompoundButton) v).isChecked();
            int position = (Integer) v.getTag();
            if (actionListener != null) {
                if (position >= 0 && position < todos.size()) {
                    actionListener.onTodoCompleted((TodoItem) todos.get(position), checked);
                }
                if (checked) {
                    selectedPosition = -1;
                }
            }
        }
    };

    private final View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            boolean checked = ((CompoundButton) v).isChecked();
            int position = (Integer) v.getTag();
            if (actionListener != null
                    && position >= 0 && position < todos.size()) {
                actionListener.onTodoFlagged((TodoItem) todos.get(position), checked);
            }
        }
    };

    private Comparator<TodoItem> comparator = new Comparator<TodoItem>() {

        @Override
        public int compare(final TodoItem lhs, final TodoItem rhs) {
            return compareTodos(lhs, rhs);
        }

        public int compareTodos(final TodoItem lhs, final TodoItem rhs) {
            if (lhs.isCompleted() != rhs.isCompleted()) {
                return lhs.isCompleted() ? 1 : -1;
            } else {
                switch (sortType) {
                    case ASSIGNEE:
                        if (lhs.getAssignee() != rhs.getAssignee()) {
                            if (lhs.getAssignee() == null) {
                                return 1;
                            } else if (rhs.getAssignee() == null) {
                                return -1;
                            } else {
                                return lhs.getAssignee().getDisplayName()
                                        .compareToIgnoreCase(rhs.getAssignee().getDisplayName());
                            }
                        } else {
                            return compareByRank(lhs, rhs);
                        }
                    case ALPHABETICALLY:
                        if (!lhs.getName().equalsIgnoreCase(rhs.getName())) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        } else {
                            return compareByRank(lhs, rhs);
                        }
                    case DUE_DATE:
                        // A due date of 0 means no due date and sorts last. Otherwise earlier
                        // dates come first, e.g. 100 before 200.
                        if (lhs.getDueDate() != rhs.getDueDate()) {
                            long lDuDate = lhs.getDueDate();
                            long rDuDate = rhs.getDueDate();
                            if (lDuDate == 0) {
                                return 1;
                            } else if (rDuDate == 0) {
                                return -1;
                            } else if (lDuDate == rDuDate) {
                                return 0;
                            } else {
                                return lDuDate > rDuDate ? 1 : -1;
                            }
                        } else {
                            return compareByRank(lhs, rhs);
                        }
                    case PRIORITY:
                        if (lhs.isMarked() != rhs.isMarked()) {
                            return lhs.isMarked() ? -1 : 1;
                        }
                        return compareByRank(lhs, rhs);
                    case CUSTOMIZE:
                        // Sorts by ascending order number, so 2 comes before 5.
                        if (lhs.getOrderNumber() != rhs.getOrderNumber()) {
                            return lhs.getOrderNumber() < rhs.getOrderNumber() ? -1 : 1;
                        }
                        return compareByRank(lhs, rhs);
                    default:
                        if (lhs.isMarked() != rhs.isMarked()) {
                            return lhs.isMarked() ? -1 : 1;
                        }
                        return compareByRank(lhs, rhs);
                }
            }
        }

        // Rank is the created time in ascending order. Equal created times compare as 0.
        private int compareByRank(final TodoItem lhs, final TodoItem rhs) {
            long lRank = lhs.getCreatedTime();
            long rRank = rhs.getCreatedTime();
            return lRank == rRank ? 0 : lRank > rRank ? 1 : -1;
        }
    };

    private Filter filter = new Filter() {

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            TodoListAdapter.this.notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            FilterResults results = new FilterResults();
            synchronized (TodoListAdapter.this.todos) {
                TodoListAdapter.this.todos.clear();
                for (int i = 0; i < allTodos.size(); i++) {
                    TodoItem binderTodo = (TodoItem) allTodos.get(i);
                    if (matchesQuery(binderTodo, constraint.toString())) {
                        TodoListAdapter.this.todos.add(binderTodo);
                    }
                }
                results.count = TodoListAdapter.this.todos.size();
                results.values = TodoListAdapter.this.todos;
            }
            return results;
        }
    };

    /**
     * Caches the heading row's views. The indicator checkbox mirrors completedExpanded.
     */
    static class LabelViewHolder {

        public View sectionView;
        public TextView labelView;

        public CheckBox indicator;
        public LabelViewHolder(View convertView) {
            sectionView = convertView.findViewById(R.id.task_label_section);
            labelView = (TextView) convertView.findViewById(R.id.task_label);
            indicator = (CheckBox) convertView.findViewById(R.id.task_label_indicator);
        }
    }

    @Override
    public boolean matchesFilter(final Object object, final String constraint) {
        return matchesQuery((TodoItem) object, constraint);
    }

    @Override
    public Object getItem(final int position) {
        return getTodo(position);
    }

    public interface TaskActionListener {

        void onTodoCompleted(final TodoItem todo, final boolean completed);

        void onTodoFlagged(final TodoItem todo, final boolean flagged);

        void onTodoMoved(final TodoItem moveTodo, final TodoItem nextTodo);

        void onCountChanged(final int count);
    }

    /**
     * A null context falls back to the application context, both for the base class and for
     * resource and inflater lookups.
     */
    public TodoListAdapter(final Context context, final boolean listMode, final int filterMode,
                           final TaskActionListener actionListener) {
        super(context == null ? BinderAppDelegate.getContext() : context);

        this.context = context == null ? BinderAppDelegate.getContext() : context;
        this.filtering = false;
        this.loading = false;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.visibleTodos = new ArrayList<TodoItem>();
        this.listMode = listMode;
        this.filterMode = filterMode;
        this.actionListener = actionListener;
        this.completedCount = 0;
        this.headerCount = 0;
        this.completedHeaders = new TreeMap<>();

        // Runs the same three rebuild steps as notifyDataSetChanged, in the same order, so the
        // adapter is consistent before its first draw.
        updateData();
        updateVisibleTodos();
        updateCompletedHeader();
    }

    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void updateVisibleTodos() {

        visibleTodos.clear();
        if (this.listMode) {
            if (this.completedExpanded) {
                visibleTodos.addAll(this.todos);
            } else {
                for (final TodoItem binderTodo : (List<TodoItem>) this.todos) {
                    if (binderTodo != null && !binderTodo.isCompleted()) {
                        visibleTodos.add(binderTodo);
                    }
                }
            }
        }
    }

    public void updateCompletedHeader() {
        completedHeaders.clear();
        completedCount = 0;
        if (listMode) {
            int size = this.todos.size();
            for (int i = 0; i < size; i++) {
                TodoItem todo = (TodoItem) todos.get(i);
                if (todo.isCompleted()) {
                    completedCount = size - i;
                    Resources resources = context.getResources();
                    String text = resources.getQuantityString(
                            R.plurals.label_completed_tasks_heading, completedCount,
                            completedCount);
                    completedHeaders.put(i, new Pair<>(text, text));
                    break;
                }
            }

        }
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public boolean matchesQuery(final TodoItem binderTodo, final String query) {
        final String name = binderTodo.getName();
        return !TextUtils.isEmpty(name) && name.toLowerCase().contains(query.toLowerCase());
    }

    @Override
    protected Comparator<? super TodoItem> getComparator() {
        return this.comparator;
    }

    @Override
    public int getCount() {
        return this.visibleTodos.size() + completedHeaders.size();
    }

    /**
     * Returns null for the heading position, otherwise the visibleTodos entry after the heading
     * offset is removed.
     */
    public TodoItem getTodo(final int position) {
        TodoItem t = null;
        if (!completedHeaders.containsKey(position)) {
            int index = toTodoIndex(position);
            t = this.visibleTodos.get(index);
        }
        return t;
    }

    @Override
    public int getItemViewType(final int position) {
        return completedHeaders.containsKey(position) ? 2 : 0;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    /**
     * Subtracts one for each heading at or before the position. Keys are walked in ascending
     * TreeMap order, so the loop can stop at the first key past it. For example, with the heading
     * at 3, position 5 maps to index 4 and position 2 maps to 2.
     */
    public int toTodoIndex(final int position) {
        int index = 0;
        int headerSize = completedHeaders.size();
        if (headerSize > 0) {
            for (int h : completedHeaders.keySet()) {
                if (h <= position) {
                    ++index;
                } else {
                    break;
                }
            }
        }
        return position - index;
    }

    @Override
    protected void bindView(final View view, final Context context, final int position) {
        int itemViewType = getItemViewType(position);
        TaskViewHolder viewHolder = null;
        LabelViewHolder labelHolder = null;
        if (itemViewType != 2) {
            if (position == selectedPosition) {
                view.setBackgroundColor(context.getResources().getColor(R.color.list_cell_selected));
            } else {
                view.setBackgroundColor(0);
            }
        }
        switch (itemViewType) {
            case 0:
                //If the returned view is of the correct type it still needs to be updated so as to
                //reflect the changes
                if (view.getTag() instanceof TaskViewHolder) {
                    viewHolder = (TaskViewHolder) view.getTag();
                }
                if (viewHolder != null) {
                    TodoItem todo = getTodo(position);
                    if (todo == null) {
                        break;
                    }
                    int index = toTodoIndex(position);
                    viewHolder.checkbox.setTag(index);
                    viewHolder.starredCheckbox.setTag(index);
                    boolean completed = todo.isCompleted();

                    viewHolder.checkbox.setChecked(completed);
                    viewHolder.starredCheckbox.setClickable(!completed);
                    if (readOnly) {
                        viewHolder.starredCheckbox.setEnabled(false);
                    } else {
                        viewHolder.starredCheckbox.setEnabled(!completed);
                    }
                    viewHolder.starredCheckbox.setChecked(todo.isMarked());
                    viewHolder.checkbox.setEnabled(!readOnly);
                    if (readOnly) {
                        viewHolder.checkbox.setEnabled(false);
                    } else if (completed) {
                        viewHolder.checkbox.setChecked(true);
                    } else {
                        viewHolder.checkbox.setEnabled(true);
                    }
                    String title = todo.getName();
                    if (TextUtils.isEmpty(title)) {
                        viewHolder.titleView.setText(R.string.Unknown);
                    } else {
                        viewHolder.titleView.setText(title);
                    }
                    if (completed) {
                        viewHolder.titleView
                                .setTextColor(BinderAppDelegate
                                        .getColor(R.color.textview_text_disabled));
                    } else {
                        viewHolder.titleView
                                .setTextColor(BinderAppDelegate
                                        .getColor(R.color.text_tasklist_title));
                    }

                    // Due date 0 means none, so the subtitle is hidden. Any other value is
                    // formatted and coloured by getDueDateColor.
                    if (todo.getDueDate() == 0) {
                        viewHolder.subtitleView.setVisibility(View.GONE);
                    } else {
                        viewHolder.subtitleView.setVisibility(View.VISIBLE);
                    }
                    // The comment icon is shown only when getCommentCount is positive.
                    if (todo.getCommentCount() <= 0) {
                        viewHolder.commentIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.commentIcon.setVisibility(View.VISIBLE);
                    }

                    long dueDate = todo.getDueDate();
                    if (dueDate == 0) {
                        viewHolder.subtitleView.setVisibility(View.GONE);
                    } else {
                        viewHolder.subtitleView
                                .setText(KeyboardUtils.formatDueDate(dueDate));
                        int dueDateColor = getDueDateColor(dueDate);
                        viewHolder.subtitleView.setTextColor(dueDateColor);
                    }

                    if (!todo.getReferences().isEmpty()) {
                        viewHolder.attachmentIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.attachmentIcon.setVisibility(View.GONE);
                    }

                    // An assignee with no item id counts as unassigned. The avatar is reset before
                    // it is hidden so a recycled row does not keep an old picture.
                    Member assignee = todo.getAssignee();
                    if (assignee == null || TextUtils.isEmpty(assignee.getItemId())) {
                        viewHolder.avatarView.setAvatarPictureResource(0);
                        viewHolder.avatarView.setVisibility(View.GONE);
                    } else {
                        if (assignee.isEditor()) {
                            viewHolder.avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                        } else {
                            String avatarUrl = assignee.getPicture();
                            viewHolder.avatarView.setAvatarFromPath(avatarUrl,
                                    SortedContactItem.getUserName(assignee));
                        }
                        viewHolder.avatarView.setVisibility(View.VISIBLE);
                    }


                    if (completed) {
                        viewHolder.commentIcon.setEnabled(false);
                        viewHolder.attachmentIcon.setEnabled(false);
                        // set text strike line
                        int flag = Paint.STRIKE_THRU_TEXT_FLAG;
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags()
                                | flag);
                    } else {
                        viewHolder.commentIcon.setEnabled(true);
                        viewHolder.attachmentIcon.setEnabled(true);
                        // clear text strike line
                        int flag = ~Paint.STRIKE_THRU_TEXT_FLAG;
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags()
                                & flag);

                    }
                    view.setEnabled(!completed);
                } else {
                    break;
                }

                break;
            case 2:
                if (view.getTag() instanceof LabelViewHolder) {
                    labelHolder = (LabelViewHolder) view.getTag();
                }
                if (completedHeaders.get(position) != null && labelHolder != null) {
                    labelHolder.labelView
                            .setText(completedHeaders.get(position).first);
                    if (listMode) {
                        labelHolder.sectionView.setOnClickListener(headerClickListener);
                        labelHolder.indicator.setChecked(completedExpanded);
                    }
                }
                break;
        }
    }

    /**
     * Builds a view per row type and stores its holder as the tag, which bindView checks with
     * instanceof before binding.
     */
    @Override
    protected View newView(final Context context, final int position, final ViewGroup parent,
                           final int defaultResource) {
        View view = null;
        int type = getItemViewType(position);
        TaskViewHolder viewHolder = null;
        switch (type) {
            case 0:
                view = this.inflater.inflate(R.layout.task_listitem, null);
                viewHolder = new TaskViewHolder(view, completeClickListener, flagClickListener);
                view.setTag(viewHolder);
                ViewInjector.inject(this, view);
                break;
            case 2:
                view = inflater.inflate(R.layout.task_label_listitem, parent, false);
                LabelViewHolder labelHolder = new LabelViewHolder(view);
                view.setTag(labelHolder);
                break;
        }
        return view;
    }

    /**
     * Reports 3 view types, while getItemViewType only returns 0 and 2. Every returned type must
     * be below this count.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Due today or earlier is shown in the overdue colour. Later dates get the normal colour.
     */
    private int getDueDateColor(final long date) {
        if (DateUtils.isToday(date) || DateTimeUtils.isBeforeToday(date)) {
            return this.context.getResources().getColor(R.color.text_overdue_red);
        } else {
            return this.context.getResources().getColor(R.color.text_taskdetails_blue_text);
        }
    }

    static class TaskViewHolder {

        public CheckBox starredCheckbox;
        public BrandingCheckBox checkbox;
        public ImageView dragHandle;
        public TextView titleView;
        public TextView subtitleView;
        public MXAvatarImageView avatarView;

        public BrandingStateImageView attachmentIcon;
        public BrandingStateImageView commentIcon;

        public RelativeLayout mainLayout;

        public TaskViewHolder(final View convertView,
                              final View.OnClickListener completeClickListener,
                              final View.OnClickListener flagClickListener) {
            checkbox = (BrandingCheckBox) convertView.findViewById(R.id.task_checkbox);
            starredCheckbox = (CheckBox) convertView.findViewById(R.id.task_starred_checkbox);
            titleView = (TextView) convertView.findViewById(R.id.task_title_textview);
            subtitleView = (TextView) convertView.findViewById(R.id.task_subtitle_textview);
            attachmentIcon = (BrandingStateImageView) convertView.findViewById(R.id.task_attachment_imageview);
            commentIcon = (BrandingStateImageView) convertView.findViewById(R.id.task_comment_imageview);
            avatarView = (MXAvatarImageView) convertView.findViewById(R.id.task_assign_placeholder);

            checkbox.setOnClickListener(completeClickListener);
            starredCheckbox.setOnClickListener(flagClickListener);

            dragHandle = (ImageView) convertView.findViewById(R.id.drag_move_imageview);
            mainLayout = (RelativeLayout) convertView.findViewById(R.id.main_relative_layout);
        }
    }

    /**
     * The lock is held across all three rebuild steps so a filter pass or an allTodos change
     * cannot run between them. The base notify runs only after the rebuild, outside the lock.
     */
    @Override
    public void notifyDataSetChanged() {
        synchronized (todos) {
            updateData();
            updateVisibleTodos();
            updateCompletedHeader();
        }

        super.notifyDataSetChanged();
    }

    public void setSortType(final TodoListFragment.SortType sortType) {
        applySortType(sortType);
        notifyDataSetChanged();
    }

    public void applySortType(final TodoListFragment.SortType sortType) {
        this.sortType = sortType;
    }

    public int getVisibleCount() {
        if (getCompletedCount() == 0) {
            return getCount();
        }
        return completedExpanded ? getCount() - getCompletedCount() - 1
                : getCount() - 1;
    }

    @Override
    public void filterByPrefix(final String pf) {
        super.filterByPrefix(pf);
    }

    public List<TodoItem> getTodos() {
        return todos;
    }

    /**
     * The four methods below change the full list behind the filter; the shown list follows on
     * refreshTodos or notifyDataSetChanged.
     */
    public void clearTodos() {
        synchronized (todos) {
            allTodos.clear();
        }
    }

    public void addTodos(List<TodoItem> items) {
        synchronized (todos) {
            allTodos.addAll(items);
        }
    }

    public void removeTodo(TodoItem todo) {
        synchronized (todos) {
            allTodos.remove(todo);
        }
    }

    public void refreshTodos() {
        updateData();
    }

    public void setReorderable(final boolean reorderable) {
        this.reorderable = reorderable;
    }

    public void moveItem(final int from, final int to) {
        sortType = TodoListFragment.SortType.CUSTOMIZE;
        if (todos.size() > 0 && from >= 0 && from < getVisibleCount()
                && to >= 0 && to < getVisibleCount()) {
            TodoItem todoFromItem = (TodoItem) todos.get(from);
            TodoItem todoNextItem = null;
            int desPosition = (to > from ? to + 1 : to);

            if (to < getVisibleCount() - 1) {
                todoNextItem = (TodoItem) todos.get(desPosition);
            }
            if (actionListener != null) {
                actionListener.onTodoMoved(todoFromItem, todoNextItem);
            }
        }
    }

    public boolean canDrag(final int position) {
        final TodoItem todo = getTodo(position);
        if (todo != null && reorderable && !todo.isCompleted() && !hideCompleted) {
            return true;
        }
        return false;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Empty only when allTodos has nothing and the base class also reports empty.
     */
    @Override
    public boolean isEmpty() {
        return (allTodos == null || allTodos.size() <= 0) && super.isEmpty();
    }
}
