/*
 * Wraps a contact's stored properties, read by key through EntityBase getters, and adds a few
 * derived views on top. The display name and subtitle are built from several properties. The group
 * name is replaced by the org name held by MyProfileInteractorImpl when the group ids match. Three
 * picture sizes are fetched on demand, each guarded by its own token so that only one download per
 * size is in flight. Equality also treats two contacts as the same when their emails or unique ids
 * match.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.files.NameFormatter;
import com.belrazo.isdk.protocol.ApiResponse;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

public class Contact extends EntityBase {

    // Pending download tokens; non-empty while a download of the property is in flight.
    private String pictureToken;
    private String picture2xToken;
    private String picture4xToken;

    public Contact() {
    }

    public Contact(String binderId, String id) {
        super(binderId, id);
    }

    public int getMemberType() {
        return super.getInt("member_type");
    }

    public int getType() {
        return super.getInt("type");
    }

    public String getFirstName() {
        return super.getString("first_name");
    }

    public String getLastName() {
        return super.getString("last_name");
    }

    /**
     * The "name" property as stored; getDisplayName falls back to it.
     */
    public String getName() {
        return super.getString("name");
    }

    public String getDisplayName() {
        // Passes first name, last name, email and the raw "name" property to NameFormatter, which
        // builds the text shown.
        return NameFormatter.buildDisplayName(getFirstName(), getLastName(), getEmail(), super.getString("name"));
    }

    public String getPhoneNumber() {
        return super.getString("phone_number");
    }

    public String getWorkPhoneNumber() {
        return super.getString("work_phone_number");
    }

    public String getExtensionPhoneNumber() {
        return super.getString("extension_phone_number");
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getEmail() {
        return super.getString("email");
    }

    public String getDivision() {
        return super.getString("division");
    }

    public String getDepartment() {
        return super.getString("department");
    }

    public String getUserId() {
        return super.getString("user_id");
    }

    public String getUniqueId() {
        return super.getString("unique_id");
    }

    public String getGroupId() {
        return super.getString("group_id");
    }

    public List<String> getUserAllUnits() {
        return super.getStringList("user_all_units");
    }

    public String getGroupName() {
        // The org id and org name come from the MyProfileInteractorImpl singleton, so a contact in
        // that org shows the org's name instead of its stored group_name.
        if (getGroupId().equals(MyProfileInteractorImpl.getInstance().getOrgId()))
            return MyProfileInteractorImpl.getInstance().getOrgName();
        else
            return super.getString("group_name");
    }

    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    public boolean isEmailVerified() {
        return super.getBoolean("is_email_verified");
    }

    public boolean isDeletable() {
        // Fixed to false; no stored property is consulted.
        return false;
    }

    public boolean isMyself() {
        return super.getBoolean("is_myself");
    }

    /**
     * Presence: set while the user is online (in a meet, while the roster is in it).
     */
    public boolean isOnline() {
        return super.getBoolean("isonline");
    }

    public String getPicture() {
        return super.getString("picture");
    }

    public void loadPicture(ChangeListener listener) {
        // A non-empty token means a fetch for this size is already running, so a repeat call
        // returns without fetching and its listener is never passed on. The token is cleared only
        // once the response reports completion, after the base handler has processed it. Until
        // then, further calls are ignored.
        if (StringUtils.isEmpty(pictureToken)) {
            pictureToken = UUID.randomUUID().toString();
            super.fetchProperty("picture", pictureToken, new PropertyDownloadHandler("picture", listener){
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isCompleted()) {
                        pictureToken = null;
                    }
                }
            });
        }
    }

    public String getPicture2x() {
        return super.getString("picture2x");
    }

    public void loadPicture2x(ChangeListener listener) {
        // Same single-in-flight token scheme as loadPicture, tracked separately in picture2xToken.
        if (StringUtils.isEmpty(picture2xToken)) {
            picture2xToken = UUID.randomUUID().toString();
            super.fetchProperty("picture2x", picture2xToken, new PropertyDownloadHandler("picture2x", listener){
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isCompleted()) {
                        picture2xToken = null;
                    }
                }
            });
        }
    }

    public String getPicture4x() {
        return super.getString("picture4x");
    }

    public void loadPicture4x(ChangeListener listener) {
        // Same scheme again, using picture4xToken.
        if (StringUtils.isEmpty(picture4xToken)) {
            picture4xToken = UUID.randomUUID().toString();
            super.fetchProperty("picture4x", picture4xToken, new PropertyDownloadHandler("picture4x", listener){
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isCompleted()) {
                        picture4xToken = null;
                    }
                }
            });
        }
    }

    public String getSubtitle() {
        // Builds "group | title", dropping the separator when either part is empty and falling
        // back to email when both are empty. For example, group "Sales" and title "Manager" give
        // "Sales | Manager", and a title alone gives "Manager".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(getGroupName())) {
            sb.append(getGroupName());
        }
        if (!TextUtils.isEmpty(getTitle())) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(" | ");
            }
            sb.append(getTitle());
        }
        if (TextUtils.isEmpty(sb)) {
            sb.append(getEmail());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Starts with "EntityBase{" and shows the inherited itemId and objectId plus the display
        // name.
        return "EntityBase{" +
                "mId='" + itemId + '\'' +
                ", mObjectId='" + objectId + '\'' +
                ", name='" + getDisplayName() + '\'' +
                '}';
    }


    @Override
    public boolean equals(Object obj) {
        // Inherited equality is tried first; the property comparisons below only add matches
        // between Contact instances.
        boolean are_same = super.equals(obj);
        if (!are_same && obj != null && obj instanceof Contact) {
            Contact another = (Contact) obj;

            String email1 = getEmail();
            String email2 = another.getEmail();
            // Because && binds tighter than ||, this reads as: emails equal and non-empty, or else
            // unique ids equal and non-empty while the group ids are both empty or both equal. For
            // example, the same email in different groups counts as equal, but the same unique id
            // "u1" with groups "g1" and empty does not.
            if ((StringUtils.isNotEmpty(email1) && StringUtils.isNotEmpty(email2) && email1.equals(email2))
                    || (!TextUtils.isEmpty(getUniqueId()) && !TextUtils.isEmpty(another.getUniqueId()) && getUniqueId().equals(another.getUniqueId()))
                    && (TextUtils.isEmpty(getGroupId()) && TextUtils.isEmpty(another.getGroupId()) || !TextUtils.isEmpty(getGroupId()) && !TextUtils.isEmpty(another.getGroupId()) && getGroupId().equals(another.getGroupId()))) {
                are_same = true;
            }
        }
        return are_same;
    }
}
