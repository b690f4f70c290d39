/*
 * Translates raw error codes into a small set of SDK error codes and turns an SDK code into a
 * readable message. Callers convert first, using the int overload for server callbacks or the
 * MeetError overload for meeting errors, then pass the result to convertToSDKErrorMessage.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.meetsdk.MeetError;

/**
 * Maps server and meet error codes to SDK error codes and messages.
 */
public class ErrorCodeUtils {

    /**
     * Any code not listed yields 0, which has no message of its own. Example: 404 and 60010 both
     * become 7.
     */
    public static int convertToSDKErrorCode(int errorCode) {
        int sdkErrorCode = 0;
        switch (errorCode){
            case 10201:
                sdkErrorCode = 1;
                break;
            case 3000:
                sdkErrorCode = 2;
                break;
            case 401://UNAUTHORIZED
                sdkErrorCode = 6;
                break;
            case 403://FORBIDDEN
                sdkErrorCode = 3;
                break;
            case 404://NOT_FOUND
            // These five server codes collapse into the same SDK code, 7.
            case 406:
            case 60010:
            case 60020:
            case 409://CONFLICT
                sdkErrorCode = 7;
                break;
            case 412://PRECONDITION_FAILED
                sdkErrorCode = 8;
                break;
            case 400://BAD_REQUEST
                sdkErrorCode = 9;
                break;
            case 408://REQUEST_TIMEOUT
                sdkErrorCode = 5;
                break;
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413://REQUEST_ENTITY_TOO_LARGE
                sdkErrorCode = 4;
                break;
        }
        return sdkErrorCode;
    }

    /**
     * Expects an SDK code as produced by the converters, not a raw server code; unmatched values,
     * including 0, give "Unknown error". Example: 7 gives the invalid-object message.
     */
    public static String convertToSDKErrorMessage(int errorCode) {
        String errorMsg = "Unknown error";
        switch (errorCode){
            case 1:
                errorMsg = "No account is linked yet";
                break;
            case 2:
                errorMsg = "No network connection";
                break;
            case 6:
                errorMsg = "Invalid account info";
                break;
            case 3:
                errorMsg = "No permission for the request";
                break;
            case 7:
                errorMsg = "Some object related with the request is invalid";
                break;
            case 8:
                errorMsg = "The precondition of the request is not satisfied";
                break;
            case 5:
                errorMsg = "Request timeout";
                break;
            case 4:
                errorMsg = "Exceed limit of the user’s plan";
                break;
            case 9:
                errorMsg = "The request is not valid which typically means parameter error";
                break;
            // Only the MeetError overload produces 10; the int overload never does.
            case 10:
                errorMsg = "The request is not supported by the device or declined by the user";
                break;
        }
        return errorMsg;
    }


    /**
     * Reads the code from the MeetError, which must not be null. Example: 1027 becomes 10, and 3
     * becomes 2, the same SDK code that the server code 3000 maps to.
     */
    public static int convertToSDKErrorCode(MeetError error) {

        int errorCode = 0;

        switch (error.getErrorCode()) {
            case 3:
            case 4:
                errorCode = 2;
                break;
            case 516:
            case 770:
                errorCode = 3;
                break;

            case 260:
            case 771:
            case 775:
                errorCode = 7;
                break;

            case 258:
            case 514:
            case 515:
                errorCode = 8;
                break;

            case 1027:
            case 1283:
                errorCode = 10;
                break;

            case 2:
                errorCode = 9;
                break;

            // Unlisted meet codes give 0, which convertToSDKErrorMessage reports as "Unknown
            // error".
            default:
                errorCode = 0;
                break;
        }

        return errorCode;
    }
}
