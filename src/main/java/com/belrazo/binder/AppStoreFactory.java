/*
 * Acts as the app's factory and also as its store service and push provider, returning itself from
 * both getters so one object fills all three roles. Its push methods start and stop the remote
 * notification service, and its review intent names the store page of the running package.
 */
package com.belrazo.binder;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.pager2.AppStoreService;
import com.belrazo.binder.ui.pager2.PagerProvider;
import com.belrazo.binder.ui.pager2.SearchTabView;
import com.belrazo.binder.ui.push.PushNotificationProvider;

/**
 * The parts this app plugs into BinderAppDelegate (BaseApplication hands it over in init): the
 * store it is installed from, whose page of this package Update and Review open, and the push
 * registration: while a user is signed in, the push service runs and hands each push to
 * PushIntentService. The app has no extra pages or login helper, so those stay null.
 */
public class AppStoreFactory implements AppFactory, AppStoreService, PushNotificationProvider {

    @Override
    public Intent getReviewIntent() {
        // The package name is read at call time from the delegate's context, so the intent names
        // the installed package.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BinderAppDelegate.getContext().getPackageName()));
    }

    @Override
    public AppStoreService getAppStoreService() {
        return this;
    }

    @Override
    public PushNotificationProvider getPushNotificationProvider() {
        return this;
    }

    @Override
    public void register() {
        // Started through the delegate's default helper with the delegate's context.
        BinderAppDelegate.startRemoteServiceDefault(BinderAppDelegate.getContext(), PushIntentService.class.getName());
    }

    @Override
    public void unregister() {
        // Stops the service by an explicit intent; stopping one that is not running does nothing.
        BinderAppDelegate.getContext().stopService(new Intent(BinderAppDelegate.getContext(), MXRemoteNotificationService.class));
    }

    @Override
    public PagerProvider getPagerProvider() {
        return null;
    }

    @Override
    public SearchTabView getSearchTabView() {
        return null;
    }

    @Override
    public SearchTabView createSearchTabView() {
        return null;
    }
}
