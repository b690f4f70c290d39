/*
 * Plain holder for an invitee's name, email and invited flag; the name stored by setName is read
 * back through getDisplayName.
 */
package com.belrazo.binder.ui.vo;

public class InviteeVO {
    private String name;
    private String email;
    private boolean invited;

    public String getDisplayName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }
}
