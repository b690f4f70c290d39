/*
 * Finds, starts, joins, accepts, declines and deletes meets, each answering through a callback.
 * Every call that opens a meet yields a MeetSession, while accepting yields the Meet itself. The
 * startMeetWithTopic overloads add, in turn, the chat the meet comes from and the user to ring.
 */
package com.belrazo.sdk.meet.repo;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.List;

public interface MeetRepo extends BaseRepo<Meet> {

    void fetchMeets(ApiCallback<List<Meet>> callback);

    /**
     * joinMeet and startMeetWithMeetID both take an existing meet's id and yield a MeetSession.
     */
    void joinMeet(String meetId, ApiCallback<MeetSession> callback);

    void startMeetWithMeetID(String meetId, ApiCallback<MeetSession> callback);

    void startMeetWithTopic(String topic, ApiCallback<MeetSession> callback);

    void startMeetWithTopic(String topic, Chat originalChat, ApiCallback<MeetSession> callback);

    /**
     * Starts a meet and rings the user given by orgId and uniqueId.
     */
    void startMeetWithTopic(String topic, String orgId, String uniqueId, ApiCallback<MeetSession> callback);

    /**
     * Combines the chat of the second overload with the user to ring of the third.
     */
    void startMeetWithTopic(String topic, Chat originalChat, String orgId, String uniqueId, ApiCallback<MeetSession> callback);

    void acceptMeet(String meetId, ApiCallback<Meet> callback);

    void declineMeet(String meetId, ApiCallback<Void> callback);

    void deleteMeet(Meet meet, ApiCallback<Void> callback);
}
