/*
 * Adds to SvgTag a signee handle that is cached while element_signature_signee is unchanged, and a
 * signCompleted flag that callers set.
 */
package com.belrazo.binder.model.entity;

public class SignatureElement extends SvgTag {

    private SignRequest signee;
    /**
     * Held only in memory: false until set, and independent of the stored is_signed value.
     */
    private boolean signCompleted;
    public SignRequest getElementSignatureSignee(){
        String signeeId = super.getString("element_signature_signee");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(signeeId)) {
            if (signee == null || !org.apache.commons.lang3.StringUtils.equals(signee.getItemId(), signeeId)) {
                signee = new SignRequest();
                signee.setItemId(signeeId);
                signee.setObjectId(objectId);
            }
        } else {
            // An empty signee id clears the cache and returns null.
            signee = null;
        }
        return signee;
    }

    public boolean isSigned(){
        return super.getBoolean("is_signed");
    }


    public boolean isSignCompleted() {
        return signCompleted;
    }

    public void setSignCompleted(boolean signCompleted) {
        this.signCompleted = signCompleted;
    }
}
