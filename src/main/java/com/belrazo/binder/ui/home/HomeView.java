package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk2.meet.model.Call;

import java.util.List;

/**
 * View contract driven by HomePresenter. It covers progress and loading state, the binder list or
 * its empty view, call banners, and several ways to open a binder, contact or file, either from a
 * Board or from Bundle arguments.
 */
public interface HomeView extends BaseView
{
    void hideProgress();
    void showProgress();
    void showBinders(List<SessionRoster> binders);
    void showEmptyView();
    void setLoading(boolean loading);

    void updateValidity(int is_valid);
    void showCall(Call call);
    void hideCall(Call call);
    void openBinderById(String binderId, String extra);
    void showContact(Contact contact);
    void showContactProfile(Contact contact);
    void showFile(Board2 binder, BinderFile messageFile);
    void displayBinder(Board binder);
    void showBinderDetails(Board binder);
    void showBinderInfo(Board binder);
    void startIntent(Intent intent);
    void displayBinderWithArgs(Board binder, Bundle args);
    void showWithExtras(Bundle extra);
    void navigateWithExtras(Bundle extra);
    void openWithArgs(Bundle args);
    void startWithArgs(Bundle args);
    void launchWithArgs(Bundle args);
    void handleToken(String self_invite_token);
}
