/*
 * Presenter contract for the start-chat screen: initialize with an ObjectItemVO, then startChat
 * builds the invitees.
 */
package com.belrazo.binder.ui.contacts;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.ObjectItemVO;

public interface StartChatPresenter extends BasePresenter<StartChatView, ObjectItemVO> {
    public void startChat();
}
