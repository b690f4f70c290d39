package com.belrazo.binder.ui.flow.todo2;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Reference;
import com.belrazo.binder.model.entity.ReferenceFileList;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;

import java.util.List;

import org.parceler.Parcels;

public class AttachmentsFragment extends BaseFragment3<AttachmentsPresenter> implements View.OnClickListener, ActionBarListenerProvider, AttachmentsView {

    public static final String TAG = AttachmentsFragment.class.getSimpleName();

    private ContextMenuRecyclerView recyclerView;
    private AttachmentAdapter adapter;
    /**
     * True when the item came from arg_todo. It decides whether a confirmed delete builds a
     * Reference or a ReferenceFileList.
     */
    private boolean fromTodo = false;
    /**
     * Kept so onDestroyView can unregister the same observer instance.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created before any view exists. Loading waits for attachView in
        // onViewCreated.
        presenter = new AttachmentsPresenter();
        presenter.initialize(getBaseObject());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_todo_attachments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (ContextMenuRecyclerView) view.findViewById(R.id.recyclerView);
        // A long press on a row opens the menu built in onCreateContextMenu.
        super.registerForContextMenu(recyclerView);
        adapter = new AttachmentAdapter(getBaseObject());

        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };

        adapter.registerAdapterDataObserver(dataObserver);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Attached last, once the adapter is set, because attaching starts a load whose results
        // reach the adapter through showAttachments.
        if(presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes so the adapter does not keep the observer.
        if(adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }

        super.unregisterForContextMenu(recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        TodoItem absTodo = getBaseObject();
        Board2 binderObject = new Board2();
        // The board is built from the item's title, as on the adapter's click path, and Delete is
        // offered only if that board reports write access.
        binderObject.setObjectId(absTodo.getTitle());
        boolean canWrite = binderObject.canWrite();
        if (canWrite) {
            // 0x100 is the item id that onContextItemSelected matches to start a delete.
            menu.add(Menu.NONE, 0x100, Menu.NONE, R.string.Delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        EntityBase entity;
        switch (item.getItemId()) {
            case 0x100:
                //delete
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // getItem returns null for a bad position, and confirmDelete then does nothing.
                if(adapter != null) {
                    entity = adapter.getItem(menuInfo.position);
                    confirmDelete(entity);
                }
                break;
        }

        // Returns true for every item, so the selection is always treated as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The action bar's right image and left text buttons are routed through this listener.
        if (viewId == R.id.btn_right_image) {
            onAddClicked();
        } else if (R.id.btn_left_text == viewId) {
            closeScreen();
        }
    }

    private void onAddClicked() {

    }

    @Override
    public void showAttachments(List<EntityBase> attachments) {
        if(adapter != null) {
            adapter.setData(attachments);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setBackButton(0);
                actionbar.hideRightFlipper();
                actionbar.setTitle(getString(R.string.Attachments));
            }
        };
    }

    protected void closeScreen() {
        ActivityUtils.finishActivity(getActivity());
    }

    private TodoItem getBaseObject() {
        TodoItem todoItem = null;

        // fromTodo is set here as a side effect, which onDialogPositiveClick later relies on.
        if ((super.getArguments() != null) && super.getArguments().containsKey("arg_base_object")) {
            // arg_base_object is checked first, so a flow value object wins if both keys are
            // present. When neither key is present the method returns null and leaves fromTodo
            // unchanged.
            BinderFlowVO item = Parcels.unwrap(super.getArguments().getParcelable("arg_base_object"));
            if (item != null) {
                todoItem = item.toEntity();
            }
            fromTodo = false;
        } else if ((super.getArguments() != null) && super.getArguments().containsKey("arg_todo")) {
            BinderTodoVO item = Parcels.unwrap(super.getArguments().getParcelable("arg_todo"));
            if (item != null) {
                todoItem = item.toEntity();
            }
            fromTodo = true;
        }

        return todoItem;
    }

    /**
     * Only the objectId and itemId go into the dialog extras, so the confirm path has to rebuild
     * an entity from them.
     */
    protected void confirmDelete(EntityBase entity) {
        if (entity != null) {
            AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getActivity());
            String message = BinderAppDelegate.getBrandedString(R.string.Are_you_sure_to_remove_this_attachment);
            builder.setMessage(message);
            // This fragment listens to both buttons, and onDialogPositiveClick handles Delete.
            builder.setPositiveButton(R.string.Delete, this);
            builder.setNegativeButton(R.string.Cancel, this);
            Bundle bundle = new Bundle();
            bundle.putString("objectId", entity.getObjectId());
            bundle.putString("itemId", entity.getItemId());
            builder.setExtras(bundle);
            // onDialogPositiveClick matches this tag to route the confirmation.
            super.showDialog(builder.create(), "delete_flow_attachment_dlg");
        }
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_flow_attachment_dlg".equals(tag) && presenter != null) {
            Bundle bundle = dialog.getArguments();
            // objectId and itemId are the keys confirmDelete stored.
            String objectId = bundle.getString("objectId");
            String itemId = bundle.getString("itemId");
            if (fromTodo) {
                Reference reference = new Reference();
                reference.setObjectId(objectId);
                reference.setItemId(itemId);
                removeEntity(reference);
            } else {
                ReferenceFileList reference = new ReferenceFileList();
                reference.setObjectId(objectId);
                reference.setItemId(itemId);
                removeEntity(reference);
            }
        }
    }

    private void removeEntity(EntityBase entity) {
        if(adapter != null) {
            // The row is removed locally first, so the list changes without waiting for the
            // presenter's delete.
            adapter.removeAttachment(entity);

            if (presenter != null) {
                presenter.deleteAttachment(entity);
            }
        }
    }
}
