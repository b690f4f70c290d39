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
     * Fetch the binders in a range
     *
     * @param from     The start of the range
     * @param to       The end of the range
     * @param callback The callback interface for the result. The parameter is collection of {@link com.belrazo.binder.model.entity.Board}
     */
    public void fetchBindersInRange(long from, long to, Callbacks.Callback<Collection<Board>> callback);

    /**
     * List all binders.
     *
     * @param callback The callback interface for the result. The parameter is collection of {@link com.belrazo.binder.model.entity.Board}
     */
    public void listBinders(Callbacks.Callback<Collection<Board>> callback);

    /**
     * Set a listener to monitor the binder changes
     */
    public void setListener(BinderListener listener);

    /**
     * Reload a binder
     *
     * @param binderId The binder which need reload
     * @param callback The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void refreshBinder(Board binderId, Callbacks.Callback<Board> callback);

    /**
     * Update a binder without a logo
     *
     * @param binder   The binder which need update
     * @param name     The name the binder
     * @param callback The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void updateBinder(Board binder, String name, long coverOffset, long coverLeft, String logoFormat, boolean updateCover, String coverFormat, Callbacks.Callback<Board> callback);

    /**
     * Update both binder and cover
     *
     * @param binderId    The binder which need update
     * @param name        The name the binder
     * @param logo        the logo for binder
     * @param coverOffset The left offset of cover
     * @param coverLeft   The left offset of cover
     * @param callback    The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void updateBinderInfo(Board binderId, String name, String logo, long coverOffset, long coverLeft, String logoFormat, boolean updateCover, String coverFormat, Callbacks.Callback<Board> callback);

    /**
     * Invite other users to a binder.
     *
     * @param binderId The binder which need update
     * @param emails   The invitees
     * @param message  The message which want to send
     * @param callback The callback interface for the result.
     */
    public void inviteUsers(Board binderId, String message, InviteesVO emails, Callbacks.Callback<Void> callback);

    

    /**
     * Create a new binder.
     *
     * @param name        The name for new binder
     * @param logo        The logo of the binder
     * @param coverOffset The left offset of cover
     * @param coverLeft   The left offset of cover
     * @param callback    The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void createBinder(String name, long coverOffset, long coverLeft, String logo, String coverFormat, boolean updateCover, String logoFormat,Callbacks.Callback<Board> callback);

    /**
     * Close the binder.
     *
     * @param binderId The open binder which need close
     * @param callback The callback interface for the result. The parameter is {@link com.belrazo.binder.model.entity.Board}
     */
    public void closeBinder(Board binderId, Callbacks.Callback<Board> callback);

    /**
     * Delete a binder
     * @param callback called after binder deleted
     */
    public void deleteBinder(Board binder, Callbacks.Callback<Board> callback);

    /**
     * Cancel any subscription
     */
    public void clear();

}
