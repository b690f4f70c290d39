/*
 * Declares the presenter operations FileViewFragment drives: loading the binder member and
 * signature by token, finding, accepting or starting a chat binder, and removing a binder when the
 * account doesn't match.
 */
package com.belrazo.binder.ui.files.signature;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BasePresenter;

public interface SignFileContract extends BasePresenter<SignFileView, String>
{
    void loadBinderMember(String token);

    void requestSignature(String token);

    void onBinderReady(String token, Board binderObject);

    void startPrivateChat(String token, InviteesVO invite);

    void acceptBinder(Board origin);

    void loadUserBinderForMember(Member member);

    void removeBinder();
}
