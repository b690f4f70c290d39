/*
 * Holds one screen's launch data and a credentials source, and fetches the user id and token from
 * that source on each call.
 */
package com.belrazo.binder.ui.webapp;

import com.belrazo.subscription.ProfileBoundBase;

public class WebAppPresenter implements WebAppContract.Presenter {
    private final WebAppContract.ViewData viewData;
    private final ProfileBoundBase webAppManager;
    private JsMessageHandler messageHandler;

    public WebAppPresenter(WebAppContract.ViewData viewData, ProfileBoundBase webAppManager) {
        this.viewData = viewData;
        this.webAppManager = webAppManager;
    }

    @Override
    public WebAppContract.ViewData getViewData() { return viewData; }

    public void attachView(WebAppContract.View2 view) {
        // The handler is bound to this view and replaces any earlier one; setPresenter comes last
        // so the view receives a fully built presenter.
        messageHandler = new JsMessageHandler(view);
        view.setPresenter(this);
    }

    @Override
    public String getUserId() {
        return webAppManager.getUserId();
    }

    @Override
    public String getToken() {
        return webAppManager.getToken();
    }

    @Override
    public JsMessageHandler getMessageHandler() { return messageHandler; }
}
