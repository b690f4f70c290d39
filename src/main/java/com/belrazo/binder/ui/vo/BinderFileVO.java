/*
 * Copies object and item ids between this view object and a BinderFile entity, and can also build
 * a SignatureFile carrying the same two ids; a separate signFile flag is kept alongside.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

public class BinderFileVO extends ObjectItemVO {
    /**
     * Starts false, and fromEntity, toEntity and toSignatureFile all leave it out, so it never
     * reaches an entity.
     */
    private boolean signFile = false;

    public void setSignFile(boolean sign) {
        signFile = sign;
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void fromEntity(BinderFile binderFile) {
        setObjectId(binderFile.getObjectId());
        setItemId(binderFile.getItemId());
    }

    public BinderFile toEntity() {
        BinderFile binderFile = new BinderFile();
        binderFile.setObjectId(getObjectId());
        binderFile.setItemId(getItemId());
        return binderFile;
    }

    public SignatureFile toSignatureFile() {
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setObjectId(this.getObjectId());
        signatureFile.setItemId(this.getItemId());
        return signatureFile;
    }
}
