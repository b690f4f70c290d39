/*
 * Abstract error of the meet layer: subclasses supply only the code and message, and the alias
 * getters and toString derive from those two.
 */
package com.belrazo.meetsdk;

/**
 * An error of a meet call. The code tells the part of the meet in its high byte (0x100 session,
 * 0x200 screen share, 0x300 file presenting, 0x400 audio, 0x500 video, 0x600 chat, 0x700
 * recording) and the error in its low byte; codes below 0x100 are general. getErrorCode and
 * getErrorMessage are the same values under other names.
 */
public abstract class MeetError {

    public abstract int getCode();

    public abstract String getMessage();

    public int getErrorCode() {
        return getCode();
    }

    public String getErrorMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        // The code prints in decimal, so code 1025 shows as MeetError{code=1025, message=...}.
        return "MeetError{code=" + getCode() + ", message=" + getMessage() + '}';
    }
}
