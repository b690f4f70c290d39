/*
 * Installs the map UI helper and page-view factory used by chat according to the chosen map type.
 * It sets them globally on BinderAppDelegate and PageViewFactoryHolder.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.location.map.MapHelperProvider;
import com.belrazo.binder.ui.location.map.MapPageFactory;
import com.belrazo.binder.ui.location.map.MapPageFactory;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.sdk.chat.controller.ChatConfig;

public class ChatConfigHelper {
    public void setMapType(ChatConfig.MapType mapType) {
        // TENCENT_MAP and every other value install the same MapHelperProvider and MapPageFactory;
        // a null mapType makes the switch throw NullPointerException.
        switch (mapType) {
            case TENCENT_MAP:
                BinderAppDelegate.getInstance().setUiFactory(new MapHelperProvider());
                PageViewFactoryHolder.setFactory(new MapPageFactory());
                break;
            default:
                BinderAppDelegate.getInstance().setUiFactory(new MapHelperProvider());
                PageViewFactoryHolder.setFactory(new MapPageFactory());
                break;
        }
    }
}
