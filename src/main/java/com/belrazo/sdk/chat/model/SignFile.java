/*
 * Describes a file sent out for signature. It extends File with an overall SignFileState, the
 * owner, the current signee and the list of all signees. It also gives each signee's state and
 * update time, plus the decline reason and time. The two nested enums turn stored integer codes
 * back into constants.
 */
package com.belrazo.sdk.chat.model;

import com.belrazo.sdk.common.model.User;

import java.util.List;

public interface SignFile extends File {

    public enum SignFileState {
        INVALID(0),
        PREPARING(10),
        IN_PROGRESS(20),
        FINISHED(30),
        FAILED(40);

        private final int state;

        SignFileState(int state) {
            this.state = state;
        }

        public int value() {
            return state;
        }

        /**
         * Matches on the explicit code, not the ordinal: valueOf(20) gives IN_PROGRESS, and any
         * code that is not listed, such as 15, gives INVALID. This overloads the built-in
         * valueOf(String).
         */
        public static SignFileState valueOf(int state) {
            for (SignFileState s : values()) {
                if (s.value() == state) {
                    return s;
                }
            }
            return INVALID;
        }
    }

    public enum FileSigneeState {
        INVALID,
        PENDING,
        SIGNING,
        DECLINED,
        SIGNED,
        CANCELED,
        ;

        /**
         * Matches on ordinal, so codes follow declaration order: 3 gives DECLINED, and negative
         * values or values above 5 give INVALID. Reordering the constants changes the mapping.
         */
        public static FileSigneeState valueOf(int state) {
            for (FileSigneeState s : values()) {
                if (s.ordinal() == state) {
                    return s;
                }
            }
            return INVALID;
        }
    }


    public SignFileState getState();

    public User getOwner();

    public User getCurrentSignee();

    public List<User> getAllSignees();

    public FileSigneeState getStateForSignee(User signee);

    public String getDeclineReason();

    public long getDeclineTime();

    public long getUpdatedTimeForSignee(User signee);

}
