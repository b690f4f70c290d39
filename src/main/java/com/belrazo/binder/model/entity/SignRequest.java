/*
 * Signing request entity read from sdk properties, linking to its actor Contact, its current
 * SignatureFile and its SignatureElement list. getStatus combines this request's submitted state
 * with the signature file's signee lists and status into one integer code.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class SignRequest extends EntityBase {
    public Contact actor;

    /**
     * Rebuilds the Contact only when the actor id differs from the cached one and clears it when
     * the property is empty, so a stable id gives a stable object.
     */
    public Contact getActor() {
        String actorId = super.getString("actor");
        if (!StringUtils.isEmpty(actorId)) {
            if (this.actor == null || !StringUtils.equals(this.actor.getItemId(), actorId)) {
                this.actor = new Contact(this.objectId, actorId);
            }
        } else {
            this.actor = null;
        }
        return this.actor;
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    /**
     * Needs at least one submitted element, so a submission with zero submitted elements is not
     * complete.
     */
    public boolean isCompleted() {
        return isSubmitted() && getSubmittedElementsCount() > 0;
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /*
     * Returns the request sign message.
     */
    public String getMessage() {
        return getString("msg");
    }

    /*
     * Returns the available sign elements.
     */
    public List<SignatureElement> getElements() {
        // A new list on each call, filled by the request callback rather than before return.
        final List<SignatureElement> elements = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addParam("property", "elements");
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                ApiResponse.ResponseCode code = resp.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = resp.getData();
                    List<JsonWrapper> dataElements = data.getList("elements");
                    if (dataElements != null) {
                        for (JsonWrapper dataElement : dataElements) {
                            String id = dataElement.getString("id");
                            SignatureElement element = new SignatureElement();
                            element.setItemId(id);
                            element.setObjectId(SignRequest.this.objectId);
                            elements.add(element);
                        }
                    }
                }
            }
        });

        return elements;
    }

    /**
     * Builds a new SignatureFile for the current_signature id on each call, or returns null when
     * that property is empty.
     */
    public SignatureFile getSignatureFile() {
        SignatureFile file = null;
        String sigId = getString("current_signature");
        if (!StringUtils.isEmpty(sigId)) {
            file = new SignatureFile();
            file.setItemId(sigId);
            file.setObjectId(objectId);
        }
        return file;
    }

    /**
     * Checks run in order: 0 when there is no signature file or this request is not among its
     * signed signees; then 3 or 4 if submitted, for zero or some submitted elements; then 5 if the
     * file's getStatus2 is 40; then 2 if this is the current signee; otherwise 1. E.g. submitted
     * with 2 submitted elements gives 4 whatever the file status.
     */
    public int getStatus() {
        int status = 0;
        SignatureFile sigFile = getSignatureFile();
        // The contains check relies on equals, which matches class, itemId and objectId.
        if (sigFile != null && sigFile.getSignedSignees().contains(this)) {
            if (isSubmitted()) {
                status = getSubmittedElementsCount() == 0 ? 3 : 4;
            } else if(sigFile.getStatus2() == 40) {
                status = 5;
            } else if(sigFile.getCurrentSignee().equals(this)) {
                status = 2;
            } else {
                status = 1;
            }
        }
        return status;
    }

    /**
     * The message a signee gave when declining.
     */
    public String getDeclineReason() {
        return getString("decline_message");
    }
}
