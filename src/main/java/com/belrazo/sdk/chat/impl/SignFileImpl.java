/*
 * Wraps a binder SignatureFile as an SDK SignFile and works out the signee list, current signee,
 * owner, state, decline reason and decline time once, in the constructor, keeping each in a final
 * field. Parceling writes only the item id and the object id. CREATOR builds a new SignatureFile
 * that holds just those two ids and runs the constructor on it, so an unparceled instance derives
 * its fields from that bare entity. Per-user lookups (state and updated time) scan the entity's
 * signee list again on each call.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Impl for SignFile
 */
public class SignFileImpl extends FileImpl implements SignFile {

    /**
     * Reads the two strings in the same order writeToParcel writes them, item id first and then
     * object id; changing either side alone would swap the ids.
     */
    public static final Parcelable.Creator<SignFileImpl> CREATOR = new Parcelable.Creator<SignFileImpl>() {

        @Override
        public SignFileImpl createFromParcel(Parcel source) {
            return readSignFile(source);
        }

        @Override
        public SignFileImpl[] newArray(int size) {
            return newSignFileArray(size);
        }

        public SignFileImpl readSignFile(Parcel source) {
            String itemId = source.readString();
            String objectId = source.readString();
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setItemId(itemId);
            signatureFile.setObjectId(objectId);
            return new SignFileImpl(signatureFile);
        }

        public SignFileImpl[] newSignFileArray(int size) {
            return new SignFileImpl[size];
        }
    };

    private final SignatureFile signatureFile;

    private final List<User> allSignees;

    private final User currentSignee;

    private final User owner;

    private final SignFileState state;

    private final String declineReason;

    private final long declineTime;

    /**
     * The signatureFile field must be assigned before collectSignees, findDeclineReason and
     * findDeclineTime run, because all three read it; every derived value is a snapshot, so later
     * changes to the entity are not reflected.
     */
    public SignFileImpl(SignatureFile signatureFile) {
        super(signatureFile);
        this.signatureFile = signatureFile;
        allSignees = collectSignees();
        currentSignee = toUser(signatureFile.getCurrentSignee());
        owner = new UserImpl(signatureFile.getCreator2());
        state = SignFileState.valueOf(signatureFile.getStatus2());
        declineReason = findDeclineReason();
        declineTime = findDeclineTime();
    }

    @Override
    public List<User> getAllSignees() {
        return allSignees;
    }

    @Override
    public User getCurrentSignee() {
        return currentSignee;
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public SignFileState getState() {
        return state;
    }


    /**
     * Finds the matching signature request through findSigneeForUser and converts its status; a
     * user with no matching request gets an IllegalArgumentException that names the user's unique
     * id and org id.
     */
    @Override
    public FileSigneeState getStateForSignee(User user) {
        SignRequest signee = findSigneeForUser(user);
        if (signee != null) {
            return FileSigneeState.valueOf(signee.getStatus());
        } else {
            throw new IllegalArgumentException("User[UniqueId=" + user.getUniqueId() + ", OrgId=" + user.getOrgId() + "] is not signee!");
        }
    }


    /**
     * Uses the same lookup and rule as getStateForSignee, but returns the matching request's
     * updated time instead of its status.
     */
    @Override
    public long getUpdatedTimeForSignee(User user) {
        SignRequest signee = findSigneeForUser(user);
        if (signee != null) {
            return signee.getUpdatedTime();
        } else {
            throw new IllegalArgumentException("User[UniqueId=" + user.getUniqueId() + ", OrgId=" + user.getOrgId() + "] is not signee!");
        }
    }

    @Override
    public String getDeclineReason() {
        return declineReason;
    }

    @Override
    public long getDeclineTime() {
        return declineTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the two ids are written, and readSignFile must read them in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signatureFile.getItemId());
        dest.writeString(signatureFile.getObjectId());
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }
    /**
     * A null request becomes a null User, so a null entry in the signee list shows up as null in
     * allSignees.
     */
    private User toUser(SignRequest binderSignee) {
        return binderSignee == null ? null : new UserImpl(binderSignee.getActor());
    }

    /**
     * With no request in status 3 the reason is the empty string; findDeclineTime returns -1 in
     * that case.
     */
    private String findDeclineReason() {
        SignRequest signee = findDeclinedSignee();
        return signee != null ? signee.getMessage() : "";
    }

    private long findDeclineTime() {
        SignRequest signee = findDeclinedSignee();
        return signee != null ? signee.getUpdatedTime() : -1;
    }

    /**
     * Only the first request in status 3 is used, because the loop stops at the first match.
     */
    private SignRequest findDeclinedSignee() {
        List<SignRequest> signees = signatureFile.getSignees();
        SignRequest declinedSignee = null;
        for (SignRequest signee : signees) {
            // status 3 marks the signee whose reason and time are reported as the decline
            if (signee.getStatus() == 3) {
                declinedSignee = signee;
                break;
            }
        }
        return declinedSignee;
    }

    /**
     * Keeps the entity's order and size, with one User for each request.
     */
    private List<User> collectSignees() {
        List<User> users = new ArrayList<>();
        List<SignRequest> signees = signatureFile.getSignees();
        for (SignRequest signee : signees) {
            User user = toUser(signee);
            users.add(user);
        }
        return users;
    }

    /**
     * A signee matches when unique ids are equal and either both org ids pass StringUtils.isEmpty, or the user's
     * org id fails StringUtils.isEmpty and equals the signee's group id. Returns the first match, or null.
     */
    private SignRequest findSigneeForUser(User user) {
        List<SignRequest> signees = signatureFile.getSignees();
        SignRequest foundSignee = null;
        String userOrgId = user.getOrgId();
        for (SignRequest signee : signees) {
            Contact userObject = signee.getActor();
            String signeeOrgId = userObject.getGroupId();
            // Example: a user with org id "g1" matches only a request whose actor has group id
            // "g1"; a user with a null or empty org id matches only actors whose group id is also
            // null or empty.
            if (userObject.getUniqueId().equals(user.getUniqueId()) && ((StringUtils.isEmpty(userOrgId) && StringUtils.isEmpty(signeeOrgId))


                || (!StringUtils.isEmpty(userOrgId) && userOrgId.equals(signeeOrgId)))) {

                    foundSignee = signee;
                break;
            }
        }
        return foundSignee;
    }
}
