/*
 * Wraps one object (a Contact, Group, OrgUnit, ContactInfo or InviteeVO) with a selected flag and
 * answers name, email, title, type and sort questions by checking the object's runtime type.
 * wrapObjects builds the wrappers from a raw list, converting value objects to entities first.
 * getSortLetter derives an index letter from getSortName.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.OrgUnit;
import com.belrazo.binder.ui.util.NameUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteeItem<T> {
    private T item;
    /**
     * Selection state is held on the wrapper, not on the wrapped object.
     */
    private boolean selected;

    public T getObject() {
        return item;
    }

    public void setObject(T mObject) {
        item = mObject;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A null object gives "". A type not listed falls back to toString(), so wrappers around other
     * types still show some text.
     */
    public String getDisplayName() {
        if (item == null)
            return "";

        String displayName = "";

        if (item instanceof Contact) {
            Contact contact = (Contact) item;
            displayName = NameUtils.getDisplayName(contact);
        } else if (item instanceof Group) {
            Group team = (Group) item;
            displayName = team.getName();
        } else if (item instanceof OrgUnit) {
            OrgUnit orgUnit = (OrgUnit) item;
            displayName = orgUnit.getName();
        } else if (item instanceof ContactInfo) {
            ContactInfo contact = (ContactInfo) item;
            displayName = contact.getDisplayName();
        } else if (item instanceof InviteeVO) {
            InviteeVO invitee = (InviteeVO) item;
            displayName = invitee.getDisplayName();
        } else
            displayName = item.toString();

        return displayName;
    }

    /**
     * Only Contact, ContactInfo and InviteeVO carry an email; Group, OrgUnit, null and anything
     * else give "".
     */
    public String getEmail() {
        if (item instanceof Contact) {
            return ((Contact) item).getEmail();
        } else if (item instanceof ContactInfo) {
            return ((ContactInfo) item).getEmail();
        } else if (item instanceof InviteeVO) {
            return ((InviteeVO) item).getEmail();
        } else {
            return "";
        }
    }

    public String getSubtitle() {
        if (item instanceof Contact) {
            return ((Contact) item).getSubtitle();
        } else {
            return "";
        }
    }

    /**
     * Returns the contact's isMyself() value; any non-Contact object or null gives false.
     */
    public boolean isMember() {
        return item != null && (item instanceof Contact) ? ((Contact) item).isMyself() : false;
    }

    /**
     * Only a contact can be myself.
     */
    public boolean isMyself() {
        return item instanceof Contact && ((Contact) item).isMyself();
    }

    /**
     * Only contacts have a first name; every other type, and null, gives "".
     */
    public String getFirstName() {
        return item instanceof Contact ? ((Contact) item).getFirstName() : "";
    }

    /**
     * For a Contact with an empty title the subtitle is used instead; every other type gives "".
     */
    public String getTitle() {
        if (item == null) {
            return "";
        }
        String title = "";
        if (item instanceof Contact) {
            Contact mContact = (Contact) item;
            title = mContact.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = mContact.getSubtitle();
            }
        }
        return title;
    }

    public int getItemType() {
        // 0 none, 3 contact, 7 team, 5 org unit, 1 local contact, 2 invitee
        int itemType = 0;
        // Contact is tested first, so an object matching more than one branch gets the earliest
        // code.
        if (item != null) {
            if (item instanceof Contact) {
                itemType = 3;
            } else if (item instanceof Group) {
                itemType = 7;
            } else if (item instanceof OrgUnit) {
                itemType = 5;
            } else if (item instanceof ContactInfo) {
                itemType = 1;
            } else if (item instanceof InviteeVO) {
                itemType = 2;
            }
        }
        return itemType;
    }

    /**
     * Computes the same text as getDisplayName, case for case; getSortLetter builds on it.
     */
    public String getSortName() {
        if (item == null)
            return "";

        String name = "";

        if (item instanceof Contact) {
            Contact contact = (Contact) item;
            name = NameUtils.getDisplayName(contact);
        } else if (item instanceof Group) {
            Group team = (Group) item;
            name = team.getName();
        } else if (item instanceof OrgUnit) {
            OrgUnit orgUnit = (OrgUnit) item;
            name = orgUnit.getName();
        } else if (item instanceof ContactInfo) {
            ContactInfo contact = (ContactInfo) item;
            name = contact.getDisplayName();
        } else if (item instanceof InviteeVO) {
            InviteeVO invitee = (InviteeVO) item;
            name = invitee.getDisplayName();
        } else
            name = item.toString();

        return name;
    }

    public boolean isTeam() {
        return item != null && item instanceof Group;
    }

    /**
     * Example: "zoe" gives "Z"; a name starting with a character in the pattern's CJK range gives
     * NameUtils.getPinyinInitial of it; "3d team" or an empty name gives "#". Only the first
     * character is examined.
     */
    public String getSortLetter() {
        String index = getSortName();
        if (!TextUtils.isEmpty(index)) {
            // substring(0, 1) takes one UTF-16 char, so a name starting outside the basic plane
            // matches neither pattern and gets "#".
            index = index.substring(0, 1);
            index = index.toUpperCase();
            if (index.matches("[A-Z]")) {
                index = index.toUpperCase();
            } else if (index.matches("[\u4E00-\u9FA5]+")) { //is chinese character
                index = NameUtils.getPinyinInitial(index);
            } else {
                index = "#";
            }
        } else {
            index = "#";
        }
        return index;
    }

    /**
     * Null input gives null; otherwise the result has one wrapper per input element, in input
     * order.
     */
    public static List<InviteeItem> wrapObjects(List<Object> objects) {
        if (objects == null)
            return null;

        List<InviteeItem> itemList = new ArrayList<InviteeItem>();
        for (Object object : objects) {
            InviteeItem<Object> item = new InviteeItem<Object>();
            // Value objects are converted with toEntity so the accessors above see a Contact,
            // Group or OrgUnit; ContactInfo and InviteeVO are kept as they are. Any other element
            // still gets a wrapper, with a null object, so its display name is "" and its item
            // type is 0.
            if (object instanceof UserObjectVO) {
                Contact contact = ((UserObjectVO) object).toEntity();
                item.setObject(contact);
            } else if (object instanceof UserTeamVO) {
                Group team = ((UserTeamVO) object).toEntity();
                item.setObject(team);
            } else if (object instanceof BizGroupUnitVO) {
                OrgUnit orgUnit = ((BizGroupUnitVO) object).toEntity();
                item.setObject(orgUnit);
            } else if (object instanceof ContactInfo) {
                item.setObject(object);
            } else if (object instanceof InviteeVO) {
                item.setObject(object);
            }
            itemList.add(item);
        }

        return itemList;
    }

}
