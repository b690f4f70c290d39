/*
 * Builds the invitee list for a one-to-one chat with a contact described by an ObjectItemVO.
 * initialize must run first: it creates the Contact and a UserService bound to the shared client
 * instance. startChat throws once release has cleared that service. attachView shows the contact
 * at once, and startChat shows progress and hands the invitees back through the view when one is
 * attached.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.model.api.UserService;
import com.belrazo.binder.model.api.UserServiceImpl;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.UrlUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;

import java.util.ArrayList;
import java.util.List;

public class StartChatPresenterImpl implements StartChatPresenter {
    private final static String TAG = StartChatPresenterImpl.class.getSimpleName();
    private StartChatView view;

    private Contact user;
    private UserService interactor;

    @Override
    public void initialize(ObjectItemVO data) {
        user = new Contact(data.getObjectId(), data.getItemId());
        interactor = new UserServiceImpl();
        interactor.init(ClientProvider.getInstance(), user);
    }

    @Override
    public void attachView(StartChatView view) {
        this.view = view;
        if(this.view != null) {
            this.view.showUser(user);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        if(interactor != null) {
            interactor.reset();
            interactor = null;
        }
    }

    @Override
    public void startChat() {
        if(interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        if(view != null) {
            view.showProgress();
        }
        InviteesVO inviteesVO = new InviteesVO();
        List<String> emails = new ArrayList<String>();

        // E.g. a contact with both an email and a userId yields emails=[email] and no userIds;
        // with only a userId, userIds=[userId] and emails stay unset.
        String email = user.getEmail();
        if(!UrlUtils.isEmpty(email)) {
            emails.add(email);
            inviteesVO.setEmails(emails);
        }

        String userId = user.getUserId();

        // user ids are only used when no email is available
        if(emails.isEmpty() && !UrlUtils.isEmpty(userId)) {
            List<String> userIds = new ArrayList<String>();
            userIds.add(userId);

            inviteesVO.setUserIds(userIds);
        }

        // With no view attached the invitees are built and then dropped, and no progress was shown
        // either.
        if(view != null) {
            view.onInvitesReady(inviteesVO, user);
        }
    }
}
