/*
 * Maps status codes stored in a call log to call states; fromCode turns a stored integer into a
 * state, and any unknown code, including 0, becomes INVALID. Codes from 200 up are the end states.
 */
package com.belrazo.sdk2.meet.model;

public enum CallState {
    INVALID(0),
    INITIALIZED(100),
    RINGING(110),
    CONNECTING(120),
    CONNECTED(130),
    CANCELED(200),
    NO_ANSWER(210),
    DECLINED(220),
    ENDED(230),
    FAILED(240);

    private int code;

    CallState(int code) {
        this.code = code;
    }

    public static CallState fromCode(int code) {
        switch (code) {
            case 100:
                return INITIALIZED;
            case 110:
                return RINGING;
            case 120:
                return CONNECTING;
            case 130:
                return CONNECTED;
            case 200:
                return CANCELED;
            case 210:
                return NO_ANSWER;
            case 220:
                return DECLINED;
            case 230:
                return ENDED;
            case 240:
                return FAILED;
            default:
                return INVALID;
        }
    }

    /**
     * Terminal states are the 2xx codes CANCELED, NO_ANSWER, DECLINED, ENDED and FAILED; CONNECTED
     * (130), for example, returns false.
     */
    public boolean isTerminal() {
        switch (code) {
            case 200:
            case 210:
            case 220:
            case 230:
            case 240:
                return true;
            default:
                return false;
        }
    }

    public int getCode() {
        return code;
    }

}
