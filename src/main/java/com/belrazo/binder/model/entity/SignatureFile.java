/*
 * Specializes BinderFile for a signature file, overriding the name, timestamp, deletion, creator
 * and page accessors to read this entity's own keys. Signees and pages are never stored. Each
 * getSignees or getPages call sends a fresh RETRIEVE_LIST request and returns a new list that the
 * response callback fills. getCurrentSignee, getSignedSignees, getPageCount and getFirstPage all
 * build on those two calls. Related entities (creator, my signee, converted PDF) are built from id
 * strings and bound to this file's object id, and the Parcelable form carries only the item and
 * object ids.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SignatureFile extends BinderFile implements Parcelable {

    public static final String KEY_STATUS= "status";
    public static final String KEY_NAME = "name";
    public static final String KEY_CREATED_TIME = "created_time";
    public static final String KEY_UPDATED_TIME = "updated_time";
    public static final String KEY_CREATOR = "creator";
    public static final String KEY_MY_SIGNEE = "my_signee";
    public static final String KEY_SIGNEES = "signee";
    public static final String KEY_PAGES = "pages";
	private static final String KEY_CONVERTED_PDF_RESOURCE_ID = "converted_pdf_resource";
    private static final String KEY_IS_DELETED = "is_deleted";
    private static final String KEY_ID = "id";

    private static final String logTag = SignatureFile.class.getSimpleName();

    /**
     * Lets repeated getCreator2 calls with an unchanged creator id return the same Member
     * instance.
     */
    private Member cachedCreator;

    @Override
    public Contact getCreator() {
        // Returns the Member from getCreator2 through the Contact type the parent declares, so
        // both accessors share one cache.
        return getCreator2();
    }

    public int getStatus2() {
        return super.getInt(KEY_STATUS);
    }

    public Member getCreator2() {
        String id = super.getString(KEY_CREATOR);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(id)) {
            // Example: with creator id "u1" and a cached Member for "u1", the cached one is
            // reused. A change to "u2" replaces it, and an empty id clears the cache and yields
            // null.
            if (cachedCreator == null || !org.apache.commons.lang3.StringUtils.equals(cachedCreator.getItemId(), id)) {
                cachedCreator = new Member();
                cachedCreator.setItemId(id);
                cachedCreator.setObjectId(objectId);
            }
        } else {
            cachedCreator = null;
        }

        return cachedCreator;
    }

    @Override
    public String getFileName() {
        return super.getString(KEY_NAME);
    }

    @Override
    public boolean isDeleted(){
        return super.getBoolean(KEY_IS_DELETED);
    }

    @Override
    public long getCreatedTime() {
        return super.getLong(KEY_CREATED_TIME);
    }

    @Override
    public long getUpdatedTime() {
        return super.getLong(KEY_UPDATED_TIME);
    }

    public SignRequest getMySignee() {
        // Unlike the creator, a new SignRequest is built on every call. Null is returned when the
        // my_signee id is empty.
        SignRequest binderSignee = null;
        String id = super.getString(KEY_MY_SIGNEE);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(id)) {
            binderSignee = new SignRequest();
            binderSignee.setItemId(id);
            binderSignee.setObjectId(objectId);
        }

        return binderSignee;
    }

    public SignRequest getCurrentSignee() {
        // Walks the signees in list order and returns the first one not yet submitted. Returns
        // null when all are submitted or the list holds nothing yet.
        List<SignRequest> signees = getSignees();
        for (SignRequest signee : signees) {
            if (!signee.isSubmitted()) {
                return signee;
            }
        }
        return null;
    }

    public List<SignRequest> getSignedSignees() {
        List<SignRequest> signees = new ArrayList<SignRequest>();
        List<SignRequest> requests = getSignees();
        for (SignRequest request : requests) {
            // A signee counts as signed when it has at least one element; submission state is not
            // checked here.
            if (request.getElementsCount() > 0) {
                signees.add(request);
            }
        }
        return signees;
    }

    public List<SignRequest> getSignees() {
        // A new list for each call, declared final so the callback can add to it. It is returned
        // right after the request is sent and holds whatever entries the response has added by
        // then.
        final List<SignRequest> signees = new ArrayList<SignRequest>();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addParam("property", KEY_SIGNEES);

        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse rsp, String reqId) {
                ApiResponse.ResponseCode rspcode = rsp.getCode();
                if (rspcode == ApiResponse.ResponseCode.SUCCESS) {
                    // Null entries in the response list are skipped. Each remaining entry's id
                    // becomes a SignRequest bound to this file's object id.
                    List<JsonWrapper> values = rsp.getData().getList(KEY_SIGNEES);
                    for (JsonWrapper signee : values) {
                        if (signee != null) {
                            String id = signee.getString(KEY_ID);
                            SignRequest binderSigmee = new SignRequest();
                            binderSigmee.setItemId(id);
                            binderSigmee.setObjectId(objectId);
                            signees.add(binderSigmee);
                        }
                    }
                }
            }
        });

        return signees;
    }


    @Override
    public int getPageCount() {
       // Each call sends a new pages request, so the count is the size of that request's list at
       // the moment getPages returns.
       return getPages().size();
    }

    @Override
    public Page getFirstPage() {
        List<Page> pages = getPages();
        // Null when the page list is empty; otherwise the first entry in response order.
        return pages.size() > 0 ? pages.get(0) : null;
    }

    @Override
    public boolean isServerFile() {
        return true;
    }


    @Override
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<Page>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addParam("property", KEY_PAGES);

        sdk.sendRequest(req, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse rsp, String reqId) {
                ApiResponse.ResponseCode rspcode = rsp.getCode();
                if (rspcode == ApiResponse.ResponseCode.SUCCESS) {
                    // Same shape as getSignees: only a SUCCESS response adds entries, and each
                    // non-null entry's id becomes a Page on this file's object id.
                    List<JsonWrapper> values = rsp.getData().getList(KEY_PAGES);
                    for (JsonWrapper ele : values) {
                        if (ele != null) {
                            String id = ele.getString(KEY_ID);
                            Page page = new Page();
                            page.setItemId(id);
                            page.setObjectId(objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });

        return pages;
    }

	public Resource getConvertedPdfResource() {
		String resId = getString(KEY_CONVERTED_PDF_RESOURCE_ID);
		Resource resource = null;
		// Both a null and an empty resource id yield null rather than a Resource.
		if(resId != null && !resId.equals("")) {
			resource = new Resource();
			resource.setItemId(resId);
			resource.setObjectId(objectId);
		}
		
		return resource;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the two ids are written. createFromParcel reads them back in this same order, item
        // id first, so the two methods must change together.
        dest.writeString(getItemId());
        dest.writeString(getObjectId());
    }

    public static final Parcelable.Creator<SignatureFile> CREATOR
            = new Parcelable.Creator<SignatureFile>() {
        @Override
        public SignatureFile createFromParcel(Parcel in) {
            String fileId = in.readString();
            String objectId = in.readString();
            // The restored file carries only its ids; every other value is read afresh through the
            // getters.
            SignatureFile file = new SignatureFile();
            file.setItemId(fileId);
            file.setObjectId(objectId);
            return file;
        }

        @Override
        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };
}
