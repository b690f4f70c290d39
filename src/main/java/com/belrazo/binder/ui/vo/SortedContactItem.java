/*
 * Wraps one contact-like object (contact, org unit, participant, group, contact info or invitee)
 * as a list row carrying a sort letter, an integer type code, a checked flag and an order number.
 * The static wrap factories fill these from the object: each name-based one takes the first
 * character of a name, keeps it if it is an ASCII letter, converts a character in the CJK range to
 * pinyin, and otherwise uses "#". Getters then branch on the runtime class of the wrapped object
 * to give a display name, email, phone numbers, ids or a view object, returning an empty string or
 * null for classes they do not handle.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.model.entity.Participant;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.util.NameUtils;

public class SortedContactItem<T> implements Cloneable {

    private int type;
    /**
     * "#" for names that are empty or start with a non-letter, empty for org units, and null for
     * items built with the constructor alone.
     */
    private String sortLetters;
    /**
     * Cache for getDisplayName; setDisplayName replaces it.
     */
    private String displayName;
    private T userObject;
    private boolean checked;
    //sort when order numbers are not empty
    private float orderNumber = Float.MAX_VALUE;

    public SortedContactItem(T userObject) {
        setUserObject(userObject);
    }

    /**
     * Handles only Contact, OrgUnit and Group; null or any other entity gives null. The result is
     * a raw type, so callers lose the type parameter.
     */
    public static SortedContactItem wrap(EntityBase obj) {
        SortedContactItem newUser = null;
        if (obj != null) {
            if (obj instanceof Contact) {
                newUser = wrapUser((Contact) obj);
            } else if (obj instanceof OrgUnit) {
                newUser = wrapOrgUnit((OrgUnit) obj);

            } else if (obj instanceof Group) {
                newUser = wrapTeam((Group) obj);
            }
        }
        return newUser;
    }

    public static SortedContactItem<Contact> wrapUser(Contact user) {
        SortedContactItem<Contact> newUser = new SortedContactItem<Contact>(user);
        // Falls back to the email when the display name is empty; the letter is "#" only if both
        // are empty.
        String name = user.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            name = user.getEmail();
        }
        if (TextUtils.isEmpty(name)) {
            newUser.setSortLetters("#");
        } else {
            // Example: "alice" gives "A" and "3M" gives "#", while a name starting with a
            // character in the CJK range goes through toPinyin. The first character is uppercased
            // before the A-Z test, so lowercase initials pass.
            String l = name.substring(0, 1).toUpperCase();
            if (l.matches("[A-Z]")) {
                newUser.setSortLetters(l.toUpperCase());
            } else if (l.matches("[\u4e00-\u9fa5]+")) {
                newUser.setSortLetters(toPinyin(l));
            } else {
                newUser.setSortLetters("#");
            }
        }
        // Type codes set by the factories: 1 contact info, 2 invitee, 3 contact, 4 participant, 5
        // org unit, 7 group; the constructor alone leaves 0.
        newUser.setType(3);
        return newUser;
    }

    public static SortedContactItem<OrgUnit> wrapOrgUnit(OrgUnit ou) {
        SortedContactItem<OrgUnit> newUser = new SortedContactItem<>(ou);
        // Org units get an empty sort letter and take their order number from the unit.
        newUser.setSortLetters("");
        newUser.setType(5);
        newUser.setOrderNumber(ou.getOrderNumber());
        return newUser;
    }

    public static SortedContactItem<Participant> wrapMember(Participant participant) {
        SortedContactItem<Participant> newUser = new SortedContactItem<>(participant);
        // Uses the participant's display name only, with no email fallback, and also copies its
        // order number.
        String displayName = participant.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            newUser.setSortLetters("#");
        } else {
            String l = displayName.substring(0, 1).toUpperCase();
            if (l.matches("[A-Z]")) {
                newUser.setSortLetters(l.toUpperCase());
            } else if (l.matches("[\u4e00-\u9fa5]+")) {
                newUser.setSortLetters(toPinyin(l));
            } else {
                newUser.setSortLetters("#");
            }
        }
        newUser.setType(4);
        newUser.setOrderNumber(participant.getOrderNumber());
        return newUser;
    }

    public static SortedContactItem<Group> wrapTeam(Group group) {
        SortedContactItem<Group> newUser = new SortedContactItem<>(group);
        // The group's name is the text the sort letter comes from.
        String displayName = group.getName();
        if (TextUtils.isEmpty(displayName)) {
            newUser.setSortLetters("#");
        } else {
            String l = displayName.substring(0, 1).toUpperCase();
            if (l.matches("[A-Z]")) {
                newUser.setSortLetters(l.toUpperCase());
            } else if (l.matches("[\u4e00-\u9fa5]+")) {
                newUser.setSortLetters(toPinyin(l));
            } else {
                newUser.setSortLetters("#");
            }
        }
        newUser.setType(7);
        return newUser;
    }

    public static SortedContactItem<ContactInfo> wrapContactInfo(ContactInfo ci) {
        SortedContactItem<ContactInfo> newUser = new SortedContactItem<ContactInfo>(ci);
        String name = ci.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            newUser.setSortLetters("#");
        } else {
            String l = name.substring(0, 1).toUpperCase();
            if (l.matches("[A-Z]")) {
                newUser.setSortLetters(l.toUpperCase());
            } else if (l.matches("[\u4e00-\u9fa5]+")) {
                newUser.setSortLetters(toPinyin(l));
            } else {
                newUser.setSortLetters("#");
            }
        }
        newUser.setType(1);
        return newUser;
    }

    public static SortedContactItem<InviteeVO> wrapInvitee(InviteeVO ci) {
        SortedContactItem<InviteeVO> newUser = new SortedContactItem<>(ci);
        // Reads the name stored through InviteeVO.setName.
        String name = ci.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            newUser.setSortLetters("#");
        } else {
            String l = name.substring(0, 1).toUpperCase();
            if (l.matches("[A-Z]")) {
                newUser.setSortLetters(l.toUpperCase());
            } else if (l.matches("[\u4e00-\u9fa5]+")) {
                newUser.setSortLetters(toPinyin(l));
            } else {
                newUser.setSortLetters("#");
            }
        }
        newUser.setType(2);
        return newUser;
    }

    /**
     * Returns the contact
     *
     * @return The contact object
     */
    public Contact getUser() {
        Contact c = null;
        if (userObject instanceof Contact) {
            c = (Contact) userObject;
        }
        return c;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Returns contact display name.
     *
     * @return The display name.
     */
    public String getDisplayName() {
        // Computed once and cached, so later changes to the wrapped object are not reflected until
        // setDisplayName replaces it. A null userObject caches "". If the lookup itself returns
        // null, nothing is cached and the next call looks again.
        if (displayName != null) {
            return displayName;
        }
        if (userObject == null) {
            displayName = "";
            return displayName;
        }
        if (userObject instanceof Contact) {
            displayName = NameUtils.getDisplayName((Contact) userObject);
        } else if (userObject instanceof Group) {
            displayName = ((Group) userObject).getName();
        } else if (userObject instanceof OrgUnit) {
            displayName = ((OrgUnit) userObject).getName();
        } else if (userObject instanceof ContactInfo) {
            displayName = ((ContactInfo) userObject).getDisplayName();
        } else if (userObject instanceof InviteeVO) {
            displayName = ((InviteeVO) userObject).getDisplayName();
        } else {
            // Any other class falls back to toString().
            displayName = userObject.toString();
        }
        return displayName;
    }

    /**
     * Returns secondary name with email display
     *
     * @return The secondary name with email
     */
    public String getSecondaryName() {
        if (userObject instanceof Contact) {
            Contact contact = (Contact) userObject;
            return contact.getEmail();
        } else if (userObject instanceof ContactInfo) {
            return ((ContactInfo) userObject).getEmail();
        } else if (userObject instanceof InviteeVO) {
            return ((InviteeVO) userObject).getEmail();
        }
        // Other classes, and a null userObject, yield an empty string rather than null.
        return "";
    }

    /**
     * Returns the phone number of a contact or contact info, empty otherwise
     *
     * @return The phone number
     */
    public String getPhoneNumber() {
        if (userObject instanceof Contact) {
            Contact contact = (Contact) userObject;
            return contact.getPhoneNumber();
        } else if (userObject instanceof ContactInfo) {
            return ((ContactInfo) userObject).getPhoneNum();
        }
        return "";
    }

    /**
     * Returns the work phone number of a contact, empty otherwise
     *
     * @return The work phone number
     */
    public String getWorkPhoneNumber() {
        if (userObject instanceof Contact) {
            return ((Contact) userObject).getWorkPhoneNumber();
        }
        return "";
    }

    /**
     * Returns the extension phone number of a contact, empty otherwise
     *
     * @return The extension phone number
     */
    public String getExtensionPhoneNumber() {
        if (userObject instanceof Contact) {
            return ((Contact) userObject).getExtensionPhoneNumber();
        }
        return "";
    }

    /**
     * Returns if the item is checked
     *
     * @return True if user is checked. Otherwise false
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets contact to be checked by user
     *
     * @param checked True if user is checked. Otherwise false
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public T getUserObject() {
        return userObject;
    }

    public void setUserObject(T userObject) {
        this.userObject = userObject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public static String toPinyin(String word) {
        return NameUtils.convertHanToPinyin(word);
    }

    public static String joinName(String first, String last) {
        return NameUtils.joinName(first, last);
    }

    /**
     * Returns contact name
     * if the first name and last name are empty, then show email address
     *
     * @param user The contact user
     * @return The contact name
     */
    public static String getUserName(Contact user) {
        // When first and last names are both empty the email alone goes to joinName; otherwise
        // both name parts go to it, even if one of them is empty.
        if (user == null)
            return null;

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return joinName(user.getEmail(), null);
        }
        return joinName(firstName, lastName);
    }

    /**
     * Returns contact name
     * if the first name and last name are empty use display name
     * if the display name is also empty then show email address
     *
     * @param user The contact user on binder roster
     * @return The contact name
     */
    public static String getContactName(SessionRoster user) {
        // A null roster entry gives null.
        if (user == null)
            return null;

        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        String displayName = user.getDisplayName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(displayName)) {
                return joinName(user.getEmail(), null);
            }
            return joinName(displayName, null);
        }
        return joinName(firstName, lastName);
    }

    public void setOrderNumber(float orderNumber) {
        this.orderNumber = orderNumber;
    }

    public float getOrderNumber() {
        return orderNumber;
    }

    /**
     * Contacts, groups and org units are converted into a new view object on every call; contact
     * infos and invitees are returned as they are; null or any other class gives null.
     */
    public Object getViewObject() {
        if (userObject != null) {
            if (userObject instanceof Contact) {
                UserObjectVO uo = new UserObjectVO();
                uo.fromEntity((Contact) userObject);
                return uo;
            } else if (userObject instanceof Group) {
                UserTeamVO ut = new UserTeamVO();
                ut.fromEntity((Group) userObject);
                return ut;
            } else if (userObject instanceof OrgUnit) {
                BizGroupUnitVO buv = new BizGroupUnitVO();
                buv.fromEntity((OrgUnit) userObject);
                return buv;
            } else if (userObject instanceof ContactInfo) {
                return userObject;
            } else if (userObject instanceof InviteeVO) {
                return userObject;
            }
        }
        return null;
    }

    /**
     * Get the group id (for editor member), contact id (for other member), or team id
     *
     * @return real id
     */
    public String getUserId() {
        // An editor Member resolves to its group's id before the class checks; otherwise only a
        // Contact or a Group gives an id, and everything else gives null.
        if (userObject == null) {
            return null;
        }
        if (userObject instanceof Member) {
            if (((Member) userObject).isEditor()) {
                return ((Member) userObject).getGroup().getId();
            }
        }
        if (userObject instanceof Contact) {
            return (((Contact) userObject).getUserId());
        } else if (userObject instanceof Group) {
            return ((Group) userObject).getId();
        }
        return null;
    }

    /**
     * Get unique id of a User for display.
     *
     * @return unique id
     */
    public String getUniqueId() {
        if (userObject instanceof Contact) {
            return ((Contact) userObject).getUniqueId();
        }
        return null;
    }

    /**
     * Get group id
     *
     * @return The group id
     */
    public String getGroupId() {
        if (userObject instanceof Contact) {
            return ((Contact) userObject).getGroupId();
        }
        return null;
    }

    /**
     * super.clone copies the fields, so the clone shares the same wrapped object and sort data.
     * Since the class implements Cloneable the catch is not expected to run; if it did, null would
     * be returned.
     */
    @Override
    public Object clone() {
        SortedContactItem o = null;
        try {
            o = (SortedContactItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
