/*
 * Loads checklist templates for a flow and relays the user's pick over the shared event bus.
 * initialize registers on the bus and binds a fresh controller to the flow. attachView then
 * subscribes to templates and forwards each result to the view. release clears the controller and
 * unregisters from the bus.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.DocumentService;
import com.belrazo.binder.model.api.FlowManager;
import com.belrazo.binder.model.entity.Checklist;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.base.BasePresenter2;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;

import java.util.List;

/**
 *  implementation of ExistingChecklistPresenter
 */
public class ExistingChecklistPresenterImpl extends BasePresenter2<ExistingChecklistView, Flow>
        implements ExistingChecklistPresenter {
    private static final String TAG = ExistingChecklistPresenterImpl.class.getSimpleName();
    Flow binder;
    private DocumentService controller;

    /**
     * initialize calls this to obtain its controller, and it returns a new FlowManager each time.
     */
    DocumentService createController() {
        return new FlowManager();
    }

    @Override
    public void initialize(Flow data) {
        EventBus.getInstance().register(this);
        // With null data nothing is bound and the controller stays null, although the bus
        // registration above has already happened.
        if (data != null) {
            binder = data;
            controller = createController();
            controller.bind(binder, null, null, null, null);
        }
    }

    @Override
    public void release() {
        super.release();
        if (controller != null) {
            controller.clear();
            controller = null;
        }
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void attachView(ExistingChecklistView view) {
        super.attachView(view);
        this.view = view;
        // The subscription reads from the controller bound in initialize, so initialize must
        // already have run with a non-null flow.
        controller.subscribeChecklistTemplates(new Callbacks.Callback<List<Checklist>>() {
            @Override
            public void onCompleted(List<Checklist> response) {
                onTemplatesLoaded(response);
            }

            public void onTemplatesLoaded(List<Checklist> response) {
                // Results that arrive while no view is held are dropped.
                if (ExistingChecklistPresenterImpl.this.view != null) {
                    ExistingChecklistPresenterImpl.this.view.showTemplates(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void selectTemplate(Checklist template) {
        // The template is not returned to the caller; it travels as the event payload with the
        // fixed code 196, and subscribers registered on the bus receive the selection.
        BusEvent event = new BusEvent(template, 196);
        EventBus.getInstance().post(event);
    }
}
