/*
 * Public static wrappers that expose Call's package-private log and peer members, tolerating a
 * null call by returning null or false or doing nothing.
 */
package com.belrazo.sdk2.meet.model;

import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.sdk.common.model.User;

public class CallHelper {

    public static CallLog getCallLog(Call call) {
        return (call == null) ? null : call.getCallLog();
    }

    public static void setCallPeer(Call call, User peer) {
        if (call != null) {
            call.setPeer(peer);
        }
    }

    public static boolean isPeerSet(Call call) {
        return (call != null) ? call.isPeerSet() : false;
    }
}
