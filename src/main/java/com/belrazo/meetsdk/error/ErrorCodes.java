/*
 * Makes the MeetError values of the meet layer; every factory builds a private CodedError that
 * holds a fixed code and message. A code is either passed in directly, with its message looked up
 * or given, or formed from a component's code base plus a sub-code, with the engine's own code
 * added to the message.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetErrorSource;

/**
 * Builds the MeetErrors of the meet layer. A code without a message gets the message of its code,
 * or "Unknown error" for a code not listed here.
 */
public class ErrorCodes {

    private static class CodedError extends MeetError {
        private final int code;
        private final String message;

        CodedError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Example: create(259) gives code 259 with the message "Invalid session".
     */
    public static MeetError create(int code) {
        return create(code, messageOf(code));
    }

    /**
     * The message is kept exactly as passed, null included.
     */
    public static MeetError create(int code, String message) {
        return new CodedError(code, message);
    }

    /**
     * An error reported by a media component: the component's code base plus subCode, with the
     * engine's own code in the message.
     */
    public static MeetError create(MeetErrorSource.ComponentType type, int subCode, int engineCode) {
        // Example: create(Audio, 1, 17) gives 0x400 + 1 = 1025 with the message "Failed to join
        // audio (engine code 17)". A sub-code without a listed message, such as Chat with 5, gives
        // "Unknown error (engine code ...)".
        int code = baseOf(type) + subCode;
        return new CodedError(code, messageOf(code) + " (engine code " + engineCode + ")");
    }

    /**
     * Every ComponentType constant has its own case, so default is reached only by a constant not
     * listed here; a null type throws NullPointerException at the switch.
     */
    private static int baseOf(MeetErrorSource.ComponentType type) {
        switch (type) {
            case ScreenShare:
                return 0x200;
            case FilePresenting:
                return 0x300;
            case Audio:
                return 0x400;
            case Video:
                return 0x500;
            case Chat:
                return 0x600;
            default:
                return 0x100;
        }
    }

    /**
     * The cases mix hex and decimal forms of one numbering: 258 is 0x102, error 2 of the session
     * part. The bases 0x100 to 0x600 have a generic message for their part, while 0x700 and code 0
     * have none and give "Unknown error".
     */
    static String messageOf(int code) {
        switch (code) {
            case 1:
                return "Operation failed";
            case 2:
                return "Invalid parameter";
            case 3:
                return "Network connection failed";
            case 4:
                return "User is not online";
            case 5:
                return "Must be called on the main thread";
            case 0x100:
                return "Session error";
            case 258:
                return "Another meet is in progress";
            case 259:
                return "Invalid session";
            case 260:
                return "Component is not joined";
            case 261:
                return "Not the presenter";
            case 274:
                return "Session is not joined";
            case 0x200:
                return "Screen share error";
            case 513:
                return "No sharing page";
            case 514:
                return "Screen share already in progress";
            case 515:
                return "No screen share in progress";
            case 516:
                return "Failed to become presenter";
            case 517:
                return "Screen share failed";
            case 0x300:
                return "File presenting error";
            case 769:
                return "File presenting already joined";
            case 772:
                return "Invalid file path";
            case 0x400:
                return "Audio error";
            case 1025:
                return "Failed to join audio";
            case 1026:
                return "Audio already joined";
            case 0x500:
                return "Video error";
            case 1282:
                return "Video already joined";
            case 1296:
                return "Video not joined";
            case 0x600:
                return "Chat error";
            case 1537:
                return "Chat already in progress";
            case 1793:
                return "Recording already started";
            case 1794:
                return "Failed to get the recording URL";
            case 1795:
                return "Failed to set the recording state";
            default:
                return "Unknown error";
        }
    }
}
