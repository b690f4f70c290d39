package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

/**
 * Impl for Todo
 */
public class TodoImpl implements Todo {

    private static final String TAG = TodoImpl.class.getSimpleName();

    public static final Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {

        @Override
        public TodoImpl createFromParcel(Parcel source) {
            return readTodo(source);
        }

        @Override
        public TodoImpl[] newArray(int size) {
            return newTodoArray(size);
        }

        public TodoImpl readTodo(Parcel source) {
            int absType = source.readInt();
            String itemId = source.readString();
            String objectId = source.readString();
            TodoItem binderTodo = absType == 0 ? new TodoItem2() : new Flow();
            binderTodo.setItemId(itemId);
            binderTodo.setObjectId(objectId);
            return new TodoImpl(binderTodo);
        }

        public TodoImpl[] newTodoArray(int size) {
            return new TodoImpl[size];
        }
    };

    private final User creator;

    private final User assignee;

    private final String title;

    private final long dueTime;

    private final long createdTime;

    private final TodoItem absTodo;

    private final boolean flagged;

    private final boolean completed;

    /**
     * All fields are a snapshot taken at construction. The creator and assignee stay null when the
     * entity has none, instead of being wrapped.
     */
    public TodoImpl(TodoItem binderTodo) {
        this.absTodo = binderTodo;

        this.creator = binderTodo.getCreator() != null
            ? new UserImpl(binderTodo.getCreator())
            : null;

        this.assignee = binderTodo.getAssignee() != null
            ? new UserImpl(binderTodo.getAssignee())
            : null;

        this.title = binderTodo.getName();
        this.dueTime = binderTodo.getDueDate();
        this.createdTime = binderTodo.getCreatedTime();
        this.flagged = binderTodo.isMarked();
        this.completed = binderTodo.isCompleted();
    }

    @Override
    public User getCreator() {
        return creator;
    }

    @Override
    public User getAssignee() {
        return assignee;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getDueTime() {
        return dueTime;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Looks up the board by the wrapped entity's title and returns null when none is found.
     * Otherwise each call returns a new ChatImpl, so two calls give distinct objects for the same
     * board.
     */
    @Override
    public Chat getChat() {
        Board userBinder = UserBinderUtils.getUserBinder(absTodo.getTitle());
        return userBinder != null ? new ChatImpl(userBinder) : null;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public TodoItem getAbsTodo() {
        return absTodo;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) {
            result = true;
        } else if (o != null && getClass() == o.getClass()) {
            TodoImpl anotherTodo = (TodoImpl) o;
            result = absTodo.equals(anotherTodo.absTodo);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return absTodo.hashCode();
    }

    @Override
    public String toString() {
        // The value printed as mChat is the entity title that getChat uses for its board lookup.
        return "Todo{" +
                "mCreator=" + creator +
                ", mAssignee=" + assignee +
                ", mTitle='" + title + '\'' +
                ", mDueDate=" + dueTime +
                ", mCreateDate=" + createdTime +
                ", mChat=" + absTodo.getTitle() +
                ", mFlag=" + flagged +
                ", mCompleted=" + completed +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // absTodo = todo2 ? 0 : 1
        if (absTodo instanceof TodoItem2) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        // The ids follow the marker in the order that readTodo expects.
        dest.writeString(absTodo.getItemId());
        dest.writeString(absTodo.getObjectId());
    }
}
