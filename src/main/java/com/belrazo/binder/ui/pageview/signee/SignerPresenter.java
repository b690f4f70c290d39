/*
 * Declares the presenter contract for the signer list: it holds the binder, reports the viewer's
 * privileges, loads a signature file, invites by email and passes on the chosen signer.
 */
package com.belrazo.binder.ui.pageview.signee;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.base.BasePresenter;

public interface SignerPresenter extends BasePresenter<SigneeListView, Board2> {

    void setBinder(Board2 binder);


    MemberPrivileges getPermissions();

    void loadSignatureFile(SignatureFile file);

    void inviteEmail(String email);

    void selectSigner(Contact contact);
}
