/*
 * Shows a confirmation screen for starting a private chat with one contact. onCreate unwraps an
 * ObjectItemVO from the "vo" argument, builds the Contact used for the action bar title, and
 * creates and initializes the presenter. onViewCreated binds the views and attaches itself, which
 * makes the presenter call showUser. The start button asks the presenter for invitees,
 * onInvitesReady opens the new private chat with them, and clicks carrying the action bar's right
 * or left text ids close or finish the activity.
 */
package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.vo.ObjectItemVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import org.parceler.Parcels;

public class StartChatFragment extends BaseFragment3<StartChatPresenter> implements View.OnClickListener, ActionBarListenerProvider, StartChatView {
    private Contact user;

    private MXAvatarImageView avatar;
    private TextView infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This user only feeds the action bar title; the presenter builds its own Contact from the
        // same vo.
        ObjectItemVO vo = null;
        if(getArguments() != null) {
            vo = Parcels.unwrap(getArguments().getParcelable("vo"));
        }
        if(vo != null) {
            user = new Contact(vo.getObjectId(), vo.getItemId());
        }
        // A new presenter is created on every onCreate, so it keeps nothing across recreation
        // beyond what vo carries.
        presenter = new StartChatPresenterImpl();
        presenter.initialize(vo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatar = (MXAvatarImageView)view.findViewById(R.id.user_avatar);
        infoText = (TextView)view.findViewById(R.id.info_tv);

        View btn = view.findViewById(R.id.start_chat_btn);
        btn.setOnClickListener(this);

        // Attaching triggers showUser right away, so avatar and infoText must already be assigned
        // above.
        if(presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        // The title is set only when a contact was unwrapped; Cancel on the right and Back on the
        // left are set whether or not isRootView is true.
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                if(user != null) {
                    actionbar.setTitle(NameUtils.getDisplayName(user));
                }
                actionbar.setRightText(R.string.Cancel);
                actionbar.setBackButton(R.string.Back);
            }
        };
    }

    @Override
    public void onInvitesReady(InviteesVO vo, Contact user) {
        ActivityNavigator.navigateToNewPrivateChat(getActivity(), vo);
    }

    @Override
    public void showUser(Contact user) {
        // A null contact clears the avatar and leaves infoText as it is; a contact without a
        // picture URL gets an initials-only avatar.
        if(user == null) {
            avatar.setAvatarFromUrl(null, null);
        } else {
            String avatarUrl = user.getPicture4x();
            if(TextUtils.isEmpty(avatarUrl)) {
                avatar.setAvatarFromUrl(null, NameUtils.getInitials(user));
            } else {
                avatar.setAvatarFromUrl(avatarUrl, NameUtils.getInitials(user));
            }

            String userName = NameUtils.getDisplayName(user);
            infoText.setText(getString(R.string.do_you_want_to_start_chatting_with_x_now, userName));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.start_chat_btn) {
            if(presenter != null) {
                presenter.startChat();
            }
        } else if(id == R.id.btn_right_text) {
            ActivityUtils.closeActivity(getActivity());
        } else if(id == R.id.btn_left_text) {
            ActivityUtils.finishActivity(getActivity());
        }
    }

}
