/*
 * Mutable contact record with a display name, email, phone number and invited flag. InviteeItem
 * wraps it as item type 1 and reads its display name and email.
 */
package com.belrazo.binder.ui.vo;

import java.util.ArrayList;
import java.util.List;

public class ContactInfo {
    private String displayName;
    private String email;
    private String phoneNum;
    private boolean invited;
    private List<Object> members;

    /**
     * members starts as an empty list, never null, since no method reassigns it.
     */
    public ContactInfo() {
        members = new ArrayList<Object>();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean isInvited) {
        this.invited = isInvited;
    }
}
