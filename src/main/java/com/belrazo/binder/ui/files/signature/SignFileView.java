/*
 * Callbacks the presenter uses to report each step of opening a signature link. onError carries
 * the resolved binder id, while showError reports failures as text.
 */
package com.belrazo.binder.ui.files.signature;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.BaseView;

/**
 * The screen opened from a signature link, as its presenter ({@link SignFileContract}) reports
 * the steps: the signer's member and binder, the signature file, the chat with the requester.
 */
public interface SignFileView extends BaseView {

    void onBinderMemberLoaded(Member binderMember);

    void onUserBinderLoaded(Board originBinder);

    void onNoUserBinder();

    /**
     * Receives the first conversation found when its status is 10.
     */
    void onSignerBinder(Board binderObject);

    void onSignatureLoaded(SignatureFile signatureFile);

    void onChatReady(Board binder);

    void onError(String binderId);

    void showSuccess();

    void showError(String errorMsg);
}
