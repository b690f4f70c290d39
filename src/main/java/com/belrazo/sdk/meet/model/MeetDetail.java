/*
 * Edits a meet's topic or agenda and answers with the updated Meet; cleanup ends the object's use.
 */
package com.belrazo.sdk.meet.model;

import com.belrazo.sdk.common.ApiCallback;

public interface MeetDetail {

    void updateMeetTopic(String newTopic, ApiCallback<Meet> callback);

    void updateMeetAgenda(String newAgenda, ApiCallback<Meet> callback);

    void cleanup();
}
