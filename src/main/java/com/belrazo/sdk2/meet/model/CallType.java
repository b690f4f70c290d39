/*
 * Maps a call log type code to a call type: 10 is UC, 20 is PHONE, and any other code is INVALID.
 */
package com.belrazo.sdk2.meet.model;

public enum CallType {
    INVALID(0),
    UC(10),
    PHONE(20);

    private int code;

    CallType(int code) {
        this.code = code;
    }

    public static CallType fromCode(int code) {
        switch (code) {
            case 10:
                return UC;
            case 20:
                return PHONE;
            default:
                return INVALID;
        }
    }
}
