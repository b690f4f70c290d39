package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

/**
 * The API interface for Binder
 */
public  interface BinderApi2 {
	
	 /**
	  * Receiver registered through setListener. Each method is given the Board objects affected by
	  * one kind of change.
	  */
	 public interface BinderListener {
	        public void onBindersAdded(List<Board> binders);
	        public void onBindersUpdated(List<Board> binders);
	        public void onBindersRemoved(List<Board> binders);

	    }
    /**
     * Fetch the meets in a range
     *
     * @param startTime The start of the range
     * @param endTime   The end of the range
     * @param callback  The callback interface for the result. The parameter is collection of {@link com.belrazo.binder.model.entity.Board}
     */
    public void fetchMeetsInRange(long startTime, long endTime, Callbacks.Callback<Collection<Board>> callback);

    /**
     * List all meets.
     *
     * @param callback The callback interface for the result. The parameter is collection of {@link com.belrazo.binder.model.entity.Board}
     */
    public void listMeets(Callbacks.Callback<Collection<Board>> callback);

    /**
     * Set a listener to monitor the meet changes
     */
    public void setListener(BinderListener listener);

    /**
     * Delete the user's meet
     *
     * @param meet     The meet to delete
     * @param callback The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void deleteMeet(Board meet, Callbacks.Callback<Board> callback);

    /**
     * Update a meet
     *
     * @param meet     The meet which need update
     * @param topic    The topic of the meet
     * @param callback The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void updateMeet(Board meet, String topic, long startTime, long endTime, String agenda, boolean enableAutoRecord, String rrule, Callbacks.Callback<Board> callback);

    /**
     * Update a meet, with the original binder id
     *
     * @param meet             The meet which need update
     * @param originalBinderId The original binder id
     * @param topic            The topic of the meet
     * @param startTime        The start time
     * @param endTime          The end time
     * @param callback         The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void updateMeet(Board meet, String originalBinderId, String topic, long startTime, long endTime, String agenda, boolean enableAutoRecord, String rrule, Callbacks.Callback<Board> callback);

    /**
     * Invite other users to a meet.
     *
     * @param meet     The meet
     * @param invitees The invitees
     * @param message  The message which want to send
     * @param callback The callback interface for the result.
     */
    public void inviteUsers(Board meet, String message, InviteesVO invitees, Callbacks.Callback<Void> callback);

    

    /**
     * Schedule a new meet.
     *
     * @param topic            The topic of the meet
     * @param startTime        The start time
     * @param endTime          The end time
     * @param originalBinderId The original binder id
     * @param agenda           The agenda
     * @param callback         The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void scheduleMeet(String topic, long startTime, long endTime, String originalBinderId, String agenda, boolean enableAutoRecording, String rrule,Callbacks.Callback<Board> callback);

    /**
     * Accept the meet.
     *
     * @param meet     The meet to accept
     * @param callback The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void acceptMeet(Board meet, Callbacks.Callback<Board> callback);

    /**
     * Decline the meet
     * @param callback called after the meet is declined
     */
    public void declineMeet(Board meet, Callbacks.Callback<Board> callback);

    /**
     * Cancel any subscription
     */
    public void clear();

}
