/*
 * Represents a guest contact built only from values given to the constructor, with no properties
 * read. Org id, unique id, email and names sit in final fields, and the other Contact getters
 * return fixed values.
 */
package com.belrazo.binder.model.entity;

import java.util.UUID;

public class GuestUser extends Contact {
    private final String orgId;
    private final String uniqueId;
    private final String email;
    private final String firstName;
    private final String lastName;

    public GuestUser(String orgId, String uniqueId) {
        // The shorter constructors fill a missing email and missing names with empty strings.
        this(orgId, uniqueId, "");
    }

    public GuestUser(String orgId, String uniqueId, String email) {
        this(orgId, uniqueId, email, "", "");
    }

    public GuestUser(String orgId, String uniqueId, String email, String fn, String ln) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.email = email;
        this.firstName = fn;
        this.lastName = ln;
    }

    @Override
    public String getGroupId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUserId() {
        // A guest has no user id, so the empty string is returned rather than null.
        return "";
    }

    @Override
    public String getFirstName() {
        // The first name reported is the given one, or the unique id when none was given.
        return firstName == null || firstName.isEmpty() ? uniqueId : firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPicture() {
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public void loadPicture(ChangeListener listener) {
        // No picture is fetched. A non-null listener is told at once that a download finished,
        // under a fresh random id and with a null value.
        if (listener != null) {
            listener.onDownloadCompleted(UUID.randomUUID().toString(), null);
        }
    }
}
