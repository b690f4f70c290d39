/*
 * Groups two model enums; ApprovalStatus maps to the integer codes 0, 10, 20 and 30.
 */
package com.belrazo.binder.model;

public interface ModelEnums {

    /**
     * Sync state
     */
    enum SyncState {
        NONE,
        READY,
        UPTODATE,
        MEET_UPTODATE,
    }

    enum ApprovalStatus {
        none(0),
        pending(10),
        approved(20),
        denied(30);

        int value;

        ApprovalStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values(); unknown codes fall back to none, e.g. 20 gives approved and
         * 15 gives none.
         */
        public static ApprovalStatus fromValue(int value) {
            for (ApprovalStatus v : ApprovalStatus.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return none;
        }
    }
}
