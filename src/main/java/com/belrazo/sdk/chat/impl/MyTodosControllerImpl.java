/*
 * Builds the my-to-dos fragment and holds the listener for opening a to-do. The constructor
 * registers the instance in ActionListenerManager under "MyTodosController". cleanup clears the
 * listener and removes that registration.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.todo.MyTodosFragment;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;

import org.parceler.Parcels;

public class MyTodosControllerImpl implements MyTodosController {
    private ActionListener<Todo> openTodoActionListener;

    public MyTodosControllerImpl() {
        ActionListenerManager.getInstance().putObject(null, "MyTodosController", this);
    }

    @Override
    public void cleanup() {
        // Clearing the listener here means getOpenTodoActionListener returns null after cleanup.
        setOpenTodoActionListener(null);
        ActionListenerManager.getInstance().removeObject(null, "MyTodosController");
    }

    @Override
    public Fragment createMyTodosFragment() {
        // The fragment gets the current user's item id and object id, wrapped with Parceler under
        // the key "entity". The profile interactor must return a contact here.
        final Contact mEntity =
                InteractorFactory.getInstance().makeMyProfileInteractor().getCurrentUser();

        UserObjectVO entity = new UserObjectVO();
        entity.setItemId(mEntity.getItemId());
        entity.setObjectId(mEntity.getObjectId());

        Bundle args = new Bundle();
        args.putParcelable("entity", Parcels.wrap(entity));

        // The arguments are built before the fragment is created. A new fragment is returned on
        // every call, and this controller keeps no reference to it.
        MyTodosFragment myTodoFragment  = new MyTodosFragment();
        myTodoFragment.setArguments(args);

        return myTodoFragment;
    }

    @Override
    public void setOpenTodoActionListener(ActionListener<Todo> actionListener)
    {
        // Replaces any earlier listener, and passing null clears it.
        this.openTodoActionListener = actionListener;
    }

    /**
     * Returns the listener last set, or null before any is set and after cleanup.
     */
    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }
}
