package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.Transaction;

public class PagerParams {

    private EntityBase page; // current detail page in the pager.
    /**
     * Must be non-null before attachView, which reads its object id.
     */
    private Board2 binder;
    /**
     * Read only by the plain page branch of reload, as the folder to load.
     */
    private Folder2 folder;
    private Flow flow;
    private TodoItem2 todo;
    private Transaction transaction;

    public EntityBase getPage() {
        return page;
    }

    public void setPage(EntityBase page) {
        this.page = page;
    }

    public Board2 getBinder() {
        return binder;
    }

    public void setBinder(Board2 binder) {
        this.binder = binder;
    }

    public Folder2 getFolder() {
        return folder;
    }

    public void setFolder(Folder2 openedFolder) {
        this.folder = openedFolder;
    }

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    public TodoItem2 getTodo() {
        return todo;
    }

    public void setTodo(TodoItem2 todo) {
        this.todo = todo;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
}
