/*
 * Wraps a CallLog entity and derives call facts from it: type and status codes, direction,
 * timestamps, peer identity and a display name. Several values are read from the log lazily and
 * cached in fields on first use, and the parsed SIP address is shared by getPhoneNumber, getSipUri
 * and getDisplayName. The peer user is looked up through CallManager, by user id or, lacking one,
 * by phone number, unless setPeer has already fixed it. Parcelling carries only the log's item id
 * and object id. Equality and hash code follow the wrapped CallLog, while isSameAs compares peers.
 */
package com.belrazo.sdk2.meet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.files.NameFormatter;
import com.belrazo.binder.ui.util.SipAddressParser;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call.CallManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Call data structure that supports both UC and phone calls.
 */
public class Call implements Parcelable {
    private static final String TAG = Call.class.getSimpleName();

    private User peerUser;
    private Contact peerContact;
    private CallLog callLog;
    private String peerSipAddress;
    private String peerUserId;
    private long startTime;
    private long endTime;
    private SipAddressParser.SipAddressParts sipAddress;
    /**
     * Set only by setPeer; once true, getPeer no longer looks the peer up, even when the peer that
     * was set is null.
     */
    private boolean peerSet;

    public Call(CallLog callLog) {
        this.callLog = callLog;
    }

    public long getId() {
        return callLog.getSequence();
    }

    /**
     * Code 10 is the one CallType.fromCode maps to UC, as 20 below maps to PHONE.
     */
    public boolean isUc() {
        return callLog.getType() == 10;
    }

    public boolean isPhone() {
        return callLog.getType() == 20;
    }

    /**
     * Only phone calls count as missed, so a UC call with status NO_ANSWER, CANCELED or DECLINED
     * returns false.
     */
    public boolean isMissed() {
        return isPhone() && (getStatus() == CallState.NO_ANSWER
                || getStatus() == CallState.CANCELED
                || getStatus() == CallState.DECLINED);
    }

    /**
     * True for a call this user placed.
     */
    public boolean isOutgoing() {
        return callLog.getCategory() == 10;
    }

    public String getSessionKey() {
        return callLog.getSessionKey();
    }

    public String getPeerUserId() {
        // Cached only when non-empty, so an empty id in the log is read again on every call.
        if (StringUtils.isEmpty(peerUserId)) {
            peerUserId = callLog.getPeerUserId();
        }
        return peerUserId;
    }

    public CallType getType() {
        return CallType.fromCode(callLog.getType());
    }

    public String getPeerSipAddress() {
        // A null from the log is not cached and is read again next time.
        if (peerSipAddress == null) {
            peerSipAddress = callLog.getPeerSipAddress();
        }
        return peerSipAddress;
    }

    public long getStartTime() {
        // Zero marks the value as unread, so a log start time of 0 is fetched again on each call.
        if (startTime == 0) {
            startTime = callLog.getStartTime();
        }
        return startTime;
    }

    /**
     * Resolves the peer first; without one, the callback gets error code -3000 and no fetch
     * happens, and with a null callback the no-peer case is silent.
     */
    public void fetchPeerAvatar(ApiCallback<String> callback) {
        getPeer();
        if (peerUser != null) {
            peerUser.fetchAvatar(callback);
        } else if (callback != null) {
            callback.onError(-3000, "No peer user");
        }
    }

    public User getPeer() {
        // An empty peer user id falls back to matching by the phone number parsed from the SIP
        // address.
        if (peerUser == null && !peerSet) {
            String peerUserId = getPeerUserId();
            if (TextUtils.isEmpty(peerUserId)) {
                peerUser = CallManager.getInstance().getUserByNumber(getPhoneNumber());
            } else {
                peerUser = CallManager.getInstance().getUserByUserId(peerUserId);
            }
        }
        if (peerContact == null && !peerSet) {
            // The cast requires CallManager to hand back a UserImpl; a null user leaves the
            // contact null.
            peerContact = (peerUser != null) ? ((UserImpl) peerUser).getUserObject() : null;
        }
        return peerUser;
    }

    /**
     * Reached from outside the package through CallHelper.setCallPeer; sets user and contact
     * together and marks the peer as set, so a null peer here stays null instead of triggering a
     * lookup.
     */
    void setPeer(User peer) {
        peerUser = peer;
        peerContact = (peerUser != null) ? ((UserImpl) peerUser).getUserObject() : null;
        peerSet = true;
    }

    boolean isPeerSet() {
        return peerSet;
    }

    private Contact getPeerContact() {
        getPeer();
        return peerContact;
    }

    /**
     * Tries in order the peer contact's formatted name, the first and last name saved in the log,
     * the SIP address display name, then the formatted number. A call with a peer id but no
     * contact found skips straight to the log names; with no peer id and no number, the contact is
     * never looked up.
     */
    public String getDisplayName() {
        String name;
        String peerId = getPeerUserId();
        if (!StringUtils.isEmpty(peerId)) {
            //Show the contact's name when the call has a peer user id
            Contact contact = getPeerContact();
            if (contact != null) {
                name = NameFormatter
                        .buildDisplayName(contact.getFirstName()
                                , contact.getLastName()
                                , contact.getEmail()
                                , "");
                return name;
            }
        } else {
            String phoneNumber = getPhoneNumber();
            if (!StringUtils.isEmpty(phoneNumber)) {
                //Show the contact's name found by the phone number
                Contact contact = getPeerContact();
                if (contact != null) {
                    name = NameFormatter
                            .buildDisplayName(contact.getFirstName()
                                    , contact.getLastName()
                                    , contact.getEmail()
                                    , "");
                    return name;
                }
            }
        }
        //Show the peer name saved in the call log
        name = NameFormatter
                .buildDisplayName(callLog.getPeerFirstName()
                        , callLog.getPeerLastName()
                        , null
                        , "");
        if (StringUtils.isEmpty(name)) {
            // Parsed once and shared with getPhoneNumber and getSipUri.
            if (sipAddress == null) {
                sipAddress = SipAddressParser.parse(getPeerSipAddress());
            }
            //Show the display name of the SIP address
            name = sipAddress.displayName;

            if (StringUtils.isEmpty(name)) {
                //Or show formatted phone number
                name = SipAddressParser.formatNumber(sipAddress);
                // isEmpty is also true for null, so a null from formatNumber still ends as an
                // empty string.
                if (StringUtils.isEmpty(name))
                    //Finally if name and phone number are empty, return empty string
                    name = "";
            }
        }
        return name;
    }

    /**
     * Parses the peer SIP address at most once per Call and returns its number part, using the
     * same cache as getDisplayName and getSipUri.
     */
    public String getPhoneNumber() {
        if (sipAddress == null) {
            sipAddress = SipAddressParser.parse(getPeerSipAddress());
        }
        return sipAddress.number;
    }

    private String getSipUri() {
        if (sipAddress == null) {
            sipAddress = SipAddressParser.parse(getPeerSipAddress());
        }
        return sipAddress.toSipUri();
    }

    public CallState getStatus() {
        return CallState.fromCode(callLog.getStatus());
    }

    /**
     * Peers match by user id when both calls have one; when only one side has an id, the other
     * side's contact, found through its SIP number, must carry that id; when neither has one, both
     * contacts' user ids must be equal. Any case without a match falls through to the SIP URI
     * comparison. Example: left id "u1", right with no id but a contact whose user id is "u1",
     * returns true.
     */
    public boolean isSameAs(Call r) {
        if (this == r) {
            return true;
        } else if (r == null || getClass() != r.getClass()) {
            return false;
        }

        String lPeerUserId = getPeerUserId();
        String rPeerUserId = r.getPeerUserId();
        String lPeerSipAddress = null, rPeerSipAddress = null;
        //First check the peer user id
        if (StringUtils.isEmpty(lPeerUserId)) {
            if (StringUtils.isEmpty(rPeerUserId)) {
                //Secondly compare the SIP phone numbers
                String lPeerSipNum = getPhoneNumber();
                String rPeerSipNum = r.getPhoneNumber();
                if (SipAddressParser.isSipAddress(lPeerSipNum) && SipAddressParser.isSipAddress(rPeerSipNum)) {
                    //Try compare the contact's user ids
                    Contact lPeer = getPeerContact();
                    Contact rPeer = r.getPeerContact();
                    if (lPeer != null && rPeer != null && StringUtils.equals(lPeer.getUserId(), rPeer.getUserId())) {
                        return true;
                    }
                }
            } else {
                String lPeerSipNum = getPhoneNumber();
                if (SipAddressParser.isSipAddress(lPeerSipNum)) {
                    //Try compare the contact's user ids
                    Contact lPeer = getPeerContact();
                    if (lPeer != null && StringUtils.equals(lPeer.getUserId(), rPeerUserId)) {
                        return true;
                    }
                }
            }
        } else if (StringUtils.isEmpty(rPeerUserId)) {
            String rPeerSipNum = r.getPhoneNumber();
            if (SipAddressParser.isSipAddress(rPeerSipNum)) {
                //Try compare the contact's user ids
                Contact rPeer = r.getPeerContact();
                if (rPeer != null && StringUtils.equals(lPeerUserId, rPeer.getUserId())) {
                    return true;
                }
            }
        } else if (StringUtils.equals(lPeerUserId, rPeerUserId)) {
            return true;
        }

        //Compare the Sip URI
        lPeerSipAddress = getSipUri();
        rPeerSipAddress = r.getSipUri();
        // Two calls whose SIP URIs are both empty are not treated as the same.
        return !StringUtils.isEmpty(lPeerSipAddress) && StringUtils.equals(lPeerSipAddress, rPeerSipAddress);
    }

    CallLog getCallLog() {
        return callLog;
    }

    @Override
    public String toString() {
        // Builds the SIP URI, so printing a Call also fills the parsed-address cache.
        return "Call{" +
                "mCallLog=" + callLog +
                ", contactAddress=" + getSipUri() +
                '}';
    }

    public long getEndTimeValue() {
        if (endTime == 0) {
            endTime = callLog.getCreatedTime();
        }
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the item id and object id are written, in this order, which createFromParcel reads
        // back in the same order; peer, times and cached values are not parcelled.
        if (callLog != null) {
            dest.writeString(callLog.getItemId());
            dest.writeString(callLog.getObjectId());
        }
    }

    public static final Creator<Call> CREATOR = new Creator<Call>() {

        public Call createFromParcel(Parcel source) {
            CallLog callLog = new CallLog();
            String itemId = source.readString();
            String objectId = source.readString();
            // Both ids must be non-empty to be copied; if either is empty, the new Call wraps a
            // CallLog with neither set.
            if (!StringUtils.isEmpty(itemId) && !StringUtils.isEmpty(objectId)) {
                callLog.setItemId(itemId);
                callLog.setObjectId(objectId);
            }

            return new Call(callLog);

        }

        public Call[] newArray(int size) {
            return new Call[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Identity here is the wrapped log, matching hashCode below, and differs from isSameAs,
        // which compares peers.
        return this == o || !(o == null || getClass() != o.getClass()) && callLog.equals(((Call) o).callLog);
    }

    @Override
    public int hashCode() {
        return callLog.hashCode();
    }
}
