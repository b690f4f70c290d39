/*
 * Sends one page's operations to the server: each public method builds an ApiRequest named by a
 * command string, stamps it with a random request id and the page's item and object ids, sends it
 * through the shared IsdkClient and turns the reply code into a callback. Three methods keep a
 * listener registered under a stored request id, so pushed changes reach the handle methods, which
 * update the id-keyed caches and pass changes on to the ElementInteractorCallback. Signature work
 * chains requests: an upload before an update, or a signee lookup or creation before an
 * assignment. release() unregisters the stored listeners and ends the page subscription.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.SignRequest;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.util.Log;


import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Binds to one Page through init() and sends that page's requests through IsdkClient. It covers
 * drawn elements, signature elements and signees, comments, rotation, renaming, vector upload and
 * the editor lock. SvgTag and PositionComment objects are cached by item id, so list replies and
 * pushed updates hand back the same instances for the same id. init() must run before any
 * request method, because most of them read page without a null check. Result callbacks get null
 * on success when they carry Void. On failure they get the response's error code and message.
 * Guards that return early never call the callback unless noted.
 */
public class PageManager implements CommentService {
    /**
     * Log tag built from the simple class name and shared by every log call here.
     */
    private static final String TAG = PageManager.class.getSimpleName();

    /**
     * Bound by init(). Requests read its item id, object id and binder id, and signee calls use
     * its file's item id.
     */
    private Page page;
    /**
     * Shared client from ClientProvider. It sends requests and routes replies and pushes to
     * listeners registered under a request id.
     */
    private IsdkClient client;
    /**
     * Element cache keyed by item id. subscribeElements empties it, and the element handlers add and
     * remove entries.
     */
    private Map<String, SvgTag> elements;
    private Map<String, Message2> comments;
    /**
     * Position-comment cache keyed by item id. The list reply and push handlers fill and prune it,
     * and nothing in this class clears it.
     */
    private Map<String, PositionComment> positionComments;
    private Map<String, SignRequest> signees;

    /**
     * Id of the live element-list listener, or null after cancelElementsRequest. Each
     * subscribeElements call replaces it with a new random UUID.
     */
    private String elementsRequestId;
    /**
     * Id of the page-event listener. While it is non-empty, subscribe() reuses it and registers
     * nothing new. unsubscribe2 resets it to null.
     */
    private String subscribeRequestId;
    /**
     * Cleared by cancelCommentRequest when non-empty, and release() calls that helper.
     */
    private String commentRequestId;
    /**
     * Id of the position-comment list listener, replaced with a new UUID on each
     * loadPositionComments call.
     */
    private String positionCommentsRequestId;
    /**
     * Receiver for pushed changes. When it is null, the handlers still change the caches but
     * notify nobody.
     */
    private ElementInteractorCallback listener;

    /**
     * Takes the shared client from ClientProvider and starts every cache empty. No request is sent
     * until a method is called.
     */
    public PageManager() {
        client = ClientProvider.getInstance();
        elements = new HashMap<>();
        comments = new HashMap<>();
        positionComments = new HashMap<>();
        signees = new HashMap<>();
    }

    /**
     * Stores the page and listener and sends nothing. Caches, request ids and registered listeners
     * from an earlier binding stay as they are.
     */
    @Override
    public void init(Page pg, ElementInteractorCallback listener) {
        this.page = pg;
        this.listener = listener;
    }

    /**
     * Asks the server to push events for this page. A listener is registered only while
     * subscribeRequestId is empty. Repeated calls therefore resend SUBSCRIBE_BOARD_PAGE under the
     * same id, and the one listener keeps handling pushes.
     */
    @Override
    public void subscribe() {
        final ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_PAGE");
        if (org.apache.commons.lang3.StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            client.registerListener(subscribeRequestId,
                    new IsdkClient.ResponseListener() {
                        // The direct reply is ignored. Only pushes arriving through onUpdate are
                        // acted on.
                        @Override
                        public void onResponse(ApiResponse response, String sessionKey) {

                        }

                        @Override
                        public void onUpdate(ApiResponse response, String sessionKey) {
                            handlePageUpdated(
                                    response);
                        }
                    });
        }

        // The same id is used for the request and the listener, which is how replies find
        // handlePageUpdated. unsubscribe2 clears it.
        req.setRequestId(subscribeRequestId);
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", req);

        client.sendRequest(req);
    }

    /**
     * Loads the element list and subscribes to its changes. The cache is emptied first, so the
     * reply rebuilds it, and tags handed out by an earlier call are no longer cached or reused.
     */
    @Override
    public void subscribeElements(final Callbacks.Callback<List<SvgTag>> callback) {
        elements.clear();

        // Unregistering the previous listener first leaves one element listener at a time.
        // Otherwise pushes and a late reply for an earlier call would still reach the handlers and
        // that call's callback.
        cancelElementsRequest();

        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        elementsRequestId = UUID.randomUUID().toString();
        client.registerListener(elementsRequestId,
                new IsdkClient.ResponseListener() {
                    // The first reply builds the list for this call's callback. Later pushes go to
                    // onUpdate instead.
                    @Override
                    public void onResponse(ApiResponse response, String sessionKey) {
                        handleElementsResponse(response,
                                callback);
                    }

                    @Override
                    public void onUpdate(ApiResponse response, String sessionKey) {
                        handleElementsUpdate(response);
                    }
                });

        req.setRequestId(elementsRequestId);
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // property "elements" selects the element list. Subscribing also asks for ongoing changes,
        // which go to handleElementsUpdate.
        req.addParam("property", "elements");
        req.setSubscribe(true);
        client.sendRequest(req);
    }

    /**
     * Fetches the page's position comments and subscribes to their changes. Its callback gets the
     * list once, and later changes reach only the listener given to init().
     */
    @Override
    public void loadPositionComments(final Callbacks.Callback<List<PositionComment>> callback) {
        // Unlike subscribeElements, the cache is not cleared, so known PositionComment instances are
        // handed back again for their ids.
        cancelPositionCommentsRequest();

        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        positionCommentsRequestId = UUID.randomUUID().toString();
        client.registerListener(positionCommentsRequestId,
                new IsdkClient.ResponseListener() {
                    @Override
                    public void onResponse(ApiResponse response, String sessionKey) {
                        handlePositionCommentsResponse(
                                response,
                                callback);
                    }

                    @Override
                    public void onUpdate(ApiResponse response, String sessionKey) {
                        handlePositionCommentsUpdate(
                                response);
                    }
                });

        req.setRequestId(positionCommentsRequestId);
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // The property value is also the key from which both the reply handler and the push
        // handler read the list.
        req.addParam("property", "page_position_comments");
        req.setSubscribe(true);
        client.sendRequest(req);
    }

    /**
     * Delete the specified page element.
     *
     * @param element  the {@link SvgTag} object to be deleted.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void deleteElement(SvgTag element, final Callbacks.Callback<Void> callback) {
        // A single element is wrapped in a one-item list, so the empty-list guard in
        // deleteElements never applies here.
        deleteElements(Arrays.asList(element), callback);
    }

    /**
     * Delete the specified page element{@link SvgTag}s.
     *
     * @param elements the {@link SvgTag} list to be deleted.
     * @param callback notified when the operation succeeds or fails.
     */
    public void deleteElements(List<SvgTag> elements, final Callbacks.Callback<Void> callback) {
        // Null or empty input only logs. The callback is not called, so a caller waiting on it
        // gets no answer.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        // The request is addressed to the page and names the elements in a param. updateElement,
        // by contrast, addresses the element's own item id.
        final ApiRequest req = new ApiRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());

        // Only ids are sent: tags with ids a and b give elements = [a, b]. The cache is unchanged
        // here and loses entries only when a DELETE push reaches handleElementsUpdate.
        List<String> elementIds = new ArrayList<>();
        for (SvgTag elm : elements) {
            elementIds.add(elm.getItemId());
        }
        req.addParam("elements", elementIds);
        Log.i(TAG, "deleteElements(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                // Any code other than SUCCESS goes to onError with the reply's own error code and
                // message, and a null callback silently drops the result. Every RequestCallback in
                // this class follows this pattern except the two signee lookups.
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Create a page element object and attach it to this page.
     *
     * @param svgTag    the SVG tag to draw this element on page.
     * @param type      the element type.
     * @param imageNames the names of resource.
     * @param imagePaths the local file paths of resource files.
     * @param callback  the callback interface to receive the created {@link SvgTag} asynchronously.
     */
    @Override
    public void createElement(String svgTag, int type, List<String> imageNames,
                               List<String> imagePaths,
                               final Callbacks.Callback<SvgTag> callback) {
        // A null or empty svgTag logs and returns without calling back.
        if (org.apache.commons.lang3.StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }

        final ApiRequest req = new ApiRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // The request is flagged local only when the client reports this page's binder as a local
        // board. createSignatureElement, createPositionComment and createCommentReply apply the
        // same check.
        if (client.isLocalBoard(page.getBinderId())) {
            req.setLocal(true);
        }

        req.addParam("svg_tag", svgTag);
        req.addParam("type", type);
        // Names are sent as given, while empty paths are skipped below, so the two lists can
        // differ in length. For example, names [n1, n2] with paths [p1, ""] send two names and one
        // path.
        if (imageNames != null) {
            req.addParam("resource_names", imageNames);
        }

        // Each non-empty path is copied into the client's temp directory, and the copy's absolute
        // path is sent, so the request refers to the copy rather than the caller's file.
        // resource_paths is sent even when empty, as happens when imagePaths is null.
        List<String> resourcePaths = new ArrayList<>();
        if (imagePaths != null) {
            for (String path : imagePaths) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(path)) {
                    continue;
                }

                File dstFile = FileUtils.copyFileToDirectory(path, ClientProvider.getInstance().getTempDir());
                resourcePaths.add(dstFile.getAbsolutePath());
            }
        }
        req.addParam("resource_paths", resourcePaths);
        Log.i(TAG, "createElement(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    // A success without data reports onCompleted(null). Otherwise a tag already
                    // cached for the returned item_id is handed back. If none is cached, a new tag
                    // is built but not stored, so a later ADD push for that id caches a separate
                    // instance.
                    SvgTag tag = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("item_id");
                        tag = elements.get(iid);
                        if (tag == null) {
                            tag = new SvgTag();
                            tag.setItemId(iid);
                            tag.setObjectId(page.getObjectId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(tag);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Create a signature element and attach it to this page.
     *
     * @param svgTag   the SVG tag to draw this element on page.
     * @param type     the element type.
     * @param callback the callback interface to receive the created element asynchronously.
     */
    @Override
    public void createSignatureElement(String svgTag, int type,
                                        final Callbacks.Callback<SvgTag> callback) {
        // Only a null tag is rejected here, unlike the check createElement applies.
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }

        // The signature variant reads its new id from element_id, where createElement reads
        // item_id. It sends no resource names or paths.
        final ApiRequest req = new ApiRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        if (client.isLocalBoard(page.getBinderId())) {
            req.setLocal(true);
        }

        req.addParam("svg_tag", svgTag);
        req.addParam("type", type);
        Log.i(TAG, "createSignatureElement(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    SignatureElement tag = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("element_id");
                        // A new SignatureElement is always built, and the element cache is neither
                        // consulted nor updated. This object is therefore not the instance the
                        // element handlers hold for the same id.
                        tag = new SignatureElement();
                        tag.setItemId(iid);
                        tag.setObjectId(page.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(tag);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Finds or creates a signee for an email on the page's file. An empty email is the one guard
     * here that calls back, with onError(404, ...). A missing page or file only logs.
     */
    @Override
    public void createSigneeByEmail(String email, final Callbacks.Callback<SignRequest> callback) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(email)) {
            Log.w(TAG, "createSignee: email must not be empty!");
            if (callback != null) {
                callback.onError(404, "Email is empty");
            }
            return;
        }

        // Signee requests address the page's file item rather than the page itself, so both the
        // page and its file must be set.
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        // The lookup fills its item id only when its GET_SIGNEE reply is handled. At this point
        // the existing signee is returned only if that id is already non-empty. Otherwise creation
        // goes ahead.
        final SignRequest binderSignee = getSigneeByEmail(email);
        if (binderSignee != null && !StringUtils.isEmpty(binderSignee.getItemId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(binderSignee);
            return;
        }

        final ApiRequest req = new ApiRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getItemId());
        req.setObjectId(page.getObjectId());
        if (!org.apache.commons.lang3.StringUtils.isEmpty(email)) {
            req.addParam("email", email);
        }
        Log.i(TAG, "createSignee: req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    // The new signee carries signee_id and the page's object id. It is not stored
                    // in any cache.
                    SignRequest signee = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("signee_id");
                        signee = new SignRequest();
                        signee.setItemId(iid);
                        signee.setObjectId(page.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(signee);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Signs through the local update. With both a resource name and a path, it uploads first and
     * lets the upload's reply trigger LOCAL_UPDATE_SIGNATURE_ELEMENT. With either one empty, it
     * skips the upload: a name with an empty path goes straight to the local update.
     */
    @Override
    public void signElementOffline(SignatureElement signatureElement, String svgTag,
                                    String resourceName,
                                    String resourcePath,
                                    final Callbacks.Callback<Void> callback) {
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", signatureElement, svgTag, resourceName, resourcePath, callback);
        if (signatureElement == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }

        if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceName) && !org.apache.commons.lang3.StringUtils.isEmpty(resourcePath)) {
            uploadSignatureElementResource(signatureElement, svgTag, resourceName, resourcePath, true, callback);
        } else {
            boolean isLocalSigned = signatureElement.isSignCompleted();
            if (svgTag == null) {
                isLocalSigned = false; // reset the signed state when the signature is cleared
            }
            updateSignatureElementOffline(signatureElement, svgTag, isLocalSigned, callback);
        }

    }

    /**
     * Online counterpart of signElementOffline, with the same upload rule, followed by
     * UPDATE_PAGE_SIGNATURE_ELEMENT. Unlike the local path, a null svgTag makes
     * updateSignatureState return without calling back, after any upload has already run.
     */
    @Override
    public void signElement(SignatureElement signatureElement, String svgTag, String resourceName, String resourcePath, Callbacks.Callback<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", signatureElement, svgTag, resourceName, resourcePath, callback);
        if (signatureElement == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }

        if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceName) && !org.apache.commons.lang3.StringUtils.isEmpty(resourcePath)) {
            uploadSignatureElementResource(signatureElement, svgTag, resourceName, resourcePath, false, callback);
        } else {
            updateSignatureState(signatureElement, svgTag, signatureElement.isSignCompleted(), callback);
        }

    }

    /**
     * Uploads one resource file for the page. On success it runs the local or online update chosen
     * by isOffline with the same callback, so the caller hears only the final outcome. An upload
     * failure ends the chain at onError. The path is sent as given, where createElement sends a
     * temp-directory copy.
     */
    @Override
    public void uploadSignatureElementResource(SignatureElement element, String svgTag, String resourceName, String resourcePath, final boolean isOffline, final Callbacks.Callback<Void> callback) {
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, isOffline, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        final ApiRequest req = new ApiRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        // Name and path are each sent only when non-empty. signElement and signElementOffline call
        // this only with both set.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(resourceName)) {
            req.addParam("resource_name", resourceName);
        }

        if (!org.apache.commons.lang3.StringUtils.isEmpty(resourcePath)) {
            req.addParam("resource_path", resourcePath);
        }

        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    // The signed flag is read from the element when the reply arrives, not when
                    // the upload began.
                    if (isOffline) {
                        updateSignatureElementOffline(
                                element, svgTag, element.isSignCompleted(), callback);
                    } else {
                        updateSignatureState(element, svgTag, element.isSignCompleted(), callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Sends UPDATE_PAGE_SIGNATURE_ELEMENT addressed to the element's own item id, together with
     * is_signed. A null element or null tag returns without calling back.
     */
    private void updateSignatureState(SvgTag signatureElement, String svgTag, boolean isLocalSigned, final Callbacks.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", signatureElement, svgTag, isLocalSigned, callback);
        if (signatureElement == null || svgTag == null) {
            Log.w(TAG,
                    "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureElement.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("svg_tag", svgTag);
        // Both callers pass element.isSignCompleted(), so the flag sent follows the element's
        // state at call time.
        req.addParam("is_signed", isLocalSigned);
        Log.i(TAG, "updateSignatureElement(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Local variant using LOCAL_UPDATE_SIGNATURE_ELEMENT. Unlike updateSignatureState, it accepts
     * a null or empty svgTag and leaves svg_tag out, which is what signElementOffline sends when
     * its tag is null.
     */
    private void updateSignatureElementOffline(final SvgTag element, String svgTag, boolean isSigned, final Callbacks.Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        if (element == null) {
            Log.w(TAG, "updateSignatureElementOffline: no page element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        if (!org.apache.commons.lang3.StringUtils.isEmpty(svgTag)) {
            req.addParam("svg_tag", svgTag);
        }
        // From signElementOffline with a null svgTag, this is false whatever the element's own
        // state.
        req.addParam("is_signed", isSigned);


        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }

        });
    }

    /**
     * Public update of a signature element's tag and resources. It uses the same command as
     * updateSignatureState but sends resource names and temp-directory copies of the paths instead
     * of is_signed.
     */
    @Override
    public void updateSignatureElement(SvgTag signatureElement, String svgTag,
                                        List<String> resourceNames,
                                        List<String> resourcePaths,
                                        final Callbacks.Callback<Void> callback) {
        if (signatureElement == null || svgTag == null) {
            Log.w(TAG,
                    "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureElement.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("svg_tag", svgTag);
        req.addParam("resource_names", resourceNames);

        // Paths follow createElement's rule: empty entries are dropped and the rest are copied
        // before their absolute paths are sent.
        List<String> resourcepaths = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(path)) {
                    continue;
                }

                File dstFile = FileUtils.copyFileToDirectory(path, ClientProvider.getInstance().getTempDir());
                resourcepaths.add(dstFile.getAbsolutePath());
            }
        }
        req.addParam("resource_paths", resourcepaths);
        Log.i(TAG, "updateSignatureElement(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Update the SVG tag and resources of the specified page element.
     *
     * @param element       the {@link SvgTag} object to be updated.
     * @param svgTag        the new SVG tag of this element.
     * @param resourceNames the names of resource.
     * @param resourcePaths the local file paths of resource files.
     * @param callback      the callback interface to receive the updated {@link SvgTag} asynchronously.
     */
    @Override
    public void updateElement(SvgTag element, String svgTag,
                              List<String> resourceNames,
                              List<String> resourcePaths,
                              final Callbacks.Callback<SvgTag> callback) {
        // A null element or null tag returns without calling back. An empty tag string passes this
        // check and is sent.
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        // Addressed to the element's item id. The page only supplies the object id.
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("svg_tag", svgTag);
        req.addParam("resource_names", resourceNames);

        List<String> dstPaths = new ArrayList<>();
        if (resourcePaths != null) {
            for (String path : resourcePaths) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(path)) {
                    continue;
                }

                File dstFile = FileUtils.copyFileToDirectory(path, ClientProvider.getInstance().getTempDir());
                dstPaths.add(dstFile.getAbsolutePath());
            }
        }
        req.addParam("resource_paths", dstPaths);
        Log.i(TAG, "updateElement(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                SvgTag tag = null;
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("item_id");
                        // Same cache reuse as createElement: a cached tag is returned when the id
                        // is known, otherwise a new uncached one.
                        tag = elements.get(iid);
                        if (tag == null) {
                            tag = new SvgTag();
                            tag.setItemId(iid);
                            tag.setObjectId(page.getObjectId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(tag);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delete the specified signature element{@link SvgTag}s.
     *
     * @param elements the {@link SvgTag} list to be deleted.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void deleteSignatureElements(List<SvgTag> elements,
                                         final Callbacks.Callback<Void> callback) {
        // Mirrors deleteElements with the signature-element command. Empty input is dropped
        // silently.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }


        final ApiRequest req = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());

        List<String> deletedElements = new ArrayList<>();
        for (SvgTag elm : elements) {
            deletedElements.add(elm.getItemId());
        }
        req.addParam("elements", deletedElements);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Create a signee object and attach it to this page.
     *
     * @param member   the {@link com.belrazo.binder.model.entity.Contact} object.
     * @param callback the callback interface to receive the requested signee asynchronously.
     *                 {@link SignRequest} object will be passed to this callback listener.
     */
    @Override
    public void createSignee(Contact member, final Callbacks.Callback<SignRequest> callback) {
        // A null member logs and returns without calling back.
        if (member == null) {
            Log.w(TAG, "createSignee: no member object!");
            return;
        }

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return;
        }

        // The same find-or-create check as createSigneeByEmail, with the lookup keyed by the
        // member's user id or email.
        final SignRequest binderSignee = getSigneeByMember(member);
        if (binderSignee != null && !StringUtils.isEmpty(binderSignee.getItemId())) {
            Log.i(TAG, "No need to create signee as it was existed.");
            callback.onCompleted(binderSignee);
            return;
        }

        final ApiRequest req = new ApiRequest("CREATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getItemId());
        req.setObjectId(page.getObjectId());
        // The key mirrors getSigneeByMember: user_id when the member has one, email otherwise. A
        // contact with both is therefore identified by user id.
        if (org.apache.commons.lang3.StringUtils.isEmpty(member.getUserId())) {
            req.addParam("email", member.getEmail());
        } else {
            req.addParam("user_id", member.getUserId());
        }
        Log.i(TAG, "createSignee: req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    SignRequest signee = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("signee_id");
                        signee = new SignRequest();
                        signee.setItemId(iid);
                        signee.setObjectId(page.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(signee);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Assign a specified signature element to a signee.
     *
     * @param element  the {@link SvgTag} object to be assigned.
     * @param member   the {@link com.belrazo.binder.model.entity.Contact} object to which the
     *                 element will be assigned.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void assignSignatureElementTo(SvgTag element, Contact member,
                                         final Callbacks.Callback<Void> callback) {
        // A null member returns without calling back. A null element is checked only inside
        // assignSignatureElement, so for a member with no known signee, the signee is still
        // created first.
        if (member == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        final SignRequest signee = getSigneeByMember(member);
        if (signee != null && !StringUtils.isEmpty(signee.getItemId())) {
            assignSignatureElement(element, signee, callback);
        } else {
            createSignee(member, new Callbacks.Callback<SignRequest>() {

                @Override
                public void onCompleted(SignRequest response) {
                    Log.i(TAG, "onCompleted");
                    // A success without data gives a null signee. No assignment happens, and the
                    // caller's callback is not called.
                    if (response != null) {
                        assignSignatureElement(element, response, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Sends ASSIGN_PAGE_SIGNATURE_ELEMENT to the element's item id and names the signee through
     * signee_id. Each guard returns without calling back.
     */
    private void assignSignatureElement(SvgTag element, SignRequest signee,
                                        final Callbacks.Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "assignSignatureElementTo: no element!");
            return;
        }

        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }

        final ApiRequest req = new ApiRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("signee_id", signee.getItemId());

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Unassign a specified signature element from a signee.
     *
     * @param element  the {@link SvgTag} object to be unassigned.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void unassignSignatureElement(SvgTag element, final Callbacks.Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "unassignSignatureElement: no element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }

        // Only the element's item id and the page's object id are sent, and no signee is named.
        final ApiRequest req = new ApiRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getItemId());
        req.setObjectId(page.getObjectId());

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns null when the page, file or member is missing. Otherwise it returns a new empty
     * SignRequest at once and sends GET_SIGNEE. A successful reply with data later writes
     * signee_id and the page's object id into that same object, and a failed reply leaves it
     * empty.
     */
    private SignRequest getSigneeByMember(Contact member) {
        SignRequest signee = null;

        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByUserId: cannot get file object!");
            return signee;
        }

        if (member == null) {
            Log.w(TAG, "getSigneeByUserId: <member> cannot be null!");
            return signee;
        }

        signee = new SignRequest();
        // The final alias lets the anonymous callback write into the object that has already been
        // returned.
        final SignRequest signeeHolder = signee;

        final ApiRequest req = new ApiRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getItemId());
        req.setObjectId(page.getObjectId());
        if (org.apache.commons.lang3.StringUtils.isEmpty(member.getUserId())) {
            req.addParam("email", member.getEmail());
        } else {
            req.addParam("user_id", member.getUserId());
        }

        // the returned signee is filled in once the response arrives
        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        signeeHolder.setItemId(data.getString("signee_id"));
                        signeeHolder.setObjectId(page.getObjectId());
                    } else {
                        Log.w(TAG, "onResponse: no data!");
                    }
                }
            }
        });

        return signee;
    }

    /**
     * Email-only form of getSigneeByMember, with the same return-now, fill-later behaviour. An
     * empty email or a missing file gives null.
     */
    private SignRequest getSigneeByEmail(String email) {
        SignRequest signee = null;

        if (org.apache.commons.lang3.StringUtils.isEmpty(email)) {
            Log.w(TAG, "getSigneeByEmail: <email> cannot be null!");
            return signee;
        }
        if (page == null || page.getFile() == null) {
            Log.w(TAG, "getSigneeByEmail: cannot get file object!");
            return signee;
        }

        signee = new SignRequest();
        final SignRequest signeeHolder = signee;

        final ApiRequest req = new ApiRequest("GET_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getFile().getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("email", email);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        signeeHolder.setItemId(data.getString("signee_id"));
                        signeeHolder.setObjectId(page.getObjectId());
                    } else {
                        Log.w(TAG, "onResponse: no data!");
                    }
                }
            }
        });

        return signee;
    }

    /**
     * Create a comment at a position on this page.
     *
     * @param position x index of the comment.
     * @param position2 y index of the comment.
     * @param text     the text content of the comment.
     * @param filePath the local file path of the media file to be sent.
     * @param duration the duration of the media.
     * @param members  the ids of mentioned users.
     * @param callback the callback interface to receive the created comment asynchronously.
     *                 {@link PositionComment} object will be passed to this callback listener.
     */
    @Override
    public void createPositionComment(int position, int position2, String text, String filePath,
                                       long duration, final List<String> members,
                                       final Callbacks.Callback<PositionComment> callback) {
        // Pins a comment at (position, position2). A media file, if given, is copied to the temp
        // directory and sent with its duration. Otherwise text is required, and empty text throws
        // IllegalArgumentException before anything is sent. For example, filePath null with text
        // "" throws, while a file with text "" sends the media without text.
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}", position, position2, text, filePath, duration, callback);
        final ApiRequest req = new ApiRequest("CREATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(filePath)) {
            File dstFile = FileUtils.copyFileToDirectory(filePath, ClientProvider.getInstance().getTempDir());
            req.addParam("path", dstFile.getAbsolutePath());
            req.addParam("duration", duration);
        } else if (org.apache.commons.lang3.StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(text)) {
            req.addParam("text", text);
        }
        // Coordinates are sent exactly as passed. Negative values are not filtered here, unlike in
        // updateCommentIndex.
        req.addParam("index_x", position);
        req.addParam("index_y", position2);
        // Null and empty mention lists are treated alike: both leave mentioned_user_ids out.
        if (members != null && !members.isEmpty()) {
            req.addParam("mentioned_user_ids", members);
        }
        if (client.isLocalBoard(page.getBinderId())) {
            req.setLocal(true);
        }
        Log.i(TAG, "createPositionComment(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    // The id arrives as comment_id. The new PositionComment is not put in
                    // positionComments, so an ADD push for the same id caches a separate instance.
                    PositionComment comment = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("comment_id");
                        comment = new PositionComment();
                        comment.setItemId(iid);
                        comment.setObjectId(page.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Create a comment on this page.
     *
     * @param text     the text content of the comment.
     * @param filePath the local file path of the media file to be sent.
     * @param duration the duration of the media.
     * @param callback the callback interface to receive the created comment asynchronously.
     *                 {@link com.belrazo.binder.model.entity.Message2} object will be passed to this
     *                 callback listener.
     */
    @Override
    public void createComment(String text, List<String> members, String filePath, long duration,
                               final Callbacks.AsyncCallback<Message2> callback) {
        createCommentReply(text, members, filePath, duration, null, callback);
    }

    /**
     * Create a comment on this page, optionally as a reply to another comment.
     *
     * @param text     the text content of the comment.
     * @param filePath the local file path of the media file to be sent.
     * @param duration the duration of the media.
     * @param callback the callback interface to receive the created comment asynchronously. {@link
     *                 Message2} object will be passed to this callback listener.
     */
    @Override
    public void createCommentReply(String text, List<String> members, String filePath, long duration, Message2 orgComment, final Callbacks.AsyncCallback<Message2> callback) {
        // No file path selects CREATE_PAGE_COMMENT, and a file selects UPLOAD_PAGE_COMMENT.
        // createPositionComment uses CREATE_PAGE_COMMENT even when it carries media.
        final ApiRequest req = new ApiRequest(org.apache.commons.lang3.StringUtils.isEmpty(filePath) ? "CREATE_PAGE_COMMENT" :
                "UPLOAD_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(filePath)) {
            File dstFile = FileUtils.copyFileToDirectory(filePath, ClientProvider.getInstance().getTempDir());
            req.addParam("path", dstFile.getAbsolutePath());
            req.addParam("duration", duration);
        } else if (org.apache.commons.lang3.StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(text)) {
            req.addParam("text", text);
        }
        if (members != null && !members.isEmpty()) {
            req.addParam("mentioned_user_ids", members);
        }
        // original_comment carries the replied-to comment's item id. createComment passes null,
        // which sends a top-level comment.
        if (orgComment != null) {
            req.addParam("original_comment", orgComment.getItemId());
        }
        if (client.isLocalBoard(page.getBinderId())) {
            req.setLocal(true);
        }
        Log.i(TAG, "createComment(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    // The new comment's id is read from item_id, and a fresh Message2 is built
                    // each time. No cache is updated.
                    Message2 comment = null;
                    JsonWrapper data = response.getData();
                    if (data != null) {
                        String iid = data.getString("item_id");
                        comment = new Message2();
                        comment.setItemId(iid);
                        comment.setObjectId(page.getObjectId());
                    }

                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Update the specified comment.
     *
     * @param text     the text content of the comment.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void updateComment(Message2 comment, String text, List<String> members,
                               final Callbacks.AsyncCallback<Void> callback) {
        updateCommentIndex(comment, -1, -1, text, members, callback);
    }

    /**
     * Update the specified comment.
     *
     * @param x        x index of the comment.
     * @param y        y index of the comment.
     * @param text     the text content of the comment.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void updateCommentIndex(Message2 comment, int x, int y, String text,
                                   List<String> members,
                                   final Callbacks.AsyncCallback<Void> callback) {

        // A null comment throws instead of logging, unlike the element methods, so callers must
        // check for null first.
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.setItemId(comment.getItemId());

        // Empty text is left out rather than clearing the text. For example, text "" with one
        // mention and x = 5, y = -1 sends mentioned_user_ids, index_x = 5 and is_modified.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(text)) {
            req.addParam("text", text);
        }
        if (members != null && !members.isEmpty()) {
            req.addParam("mentioned_user_ids", members);
        }
        // Only non-negative coordinates are sent. The -1 from updateComment, and any other
        // negative value, leave index_x and index_y out of the request.
        if (x != -1 && x >= 0) {
            req.addParam("index_x", x);
        }
        if (y != -1 && y >= 0) {
            req.addParam("index_y", y);
        }

        // is_modified goes out as true on every update, even one carrying no text, mentions or
        // coordinates.
        req.addParam("is_modified", true);
        Log.i(TAG, "updateComment(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delete the specified comment.
     *
     * @param comment the {@link com.belrazo.binder.model.entity.Message2} object to be deleted.
     * @param callback notified when the operation succeeds or fails.
     */
    @Override
    public void deleteComment(Message2 comment, final Callbacks.AsyncCallback<Void> callback) {
        // Also throws on null. The request addresses the page and names the comment through
        // comment_id, whereas updateCommentIndex addresses the comment's item id.
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        final ApiRequest req = new ApiRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("comment_id", comment.getItemId());

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sets the page rotation through UPDATE_PAGE, the same command rename uses with new_name
     * instead. The degree is sent unchanged, with no normalisation or range check.
     */
    @Override
    public void rotate(long degree, final Callbacks.Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("rotate", degree);
        Log.i(TAG, "rotate(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {


            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Upload the vector document for this page.
     *
     * @param filePath     the local file path of the document to be uploaded.
     * @param generateFeed true if generate feed; otherwise false.
     */
    @Override
    public void updateVector(String filePath, boolean generateFeed,
                              final Callbacks.Callback<Void> callback) {
        // An empty path logs and returns without calling back.
        if (org.apache.commons.lang3.StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        // The copy into the client's temp directory is made before the request is built, and the
        // copy's absolute path is what the request carries.
        File dstFile = FileUtils.copyFileToDirectory(filePath, client.getTempDir());

        final ApiRequest req = new ApiRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("file_path", dstFile.getAbsolutePath());
        req.addParam("generate_feed", generateFeed);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override

            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Request editor lock for this page
     */
    @Override
    public void requestEditorLock(final Callbacks.Callback<Void> callback) {
        // Carries no params beyond the page ids. Success reports onCompleted(null), and nothing
        // about the lock is stored locally.
        final ApiRequest req = new ApiRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Remove editor lock for this page
     */
    @Override
    public void removeEditorLock(final Callbacks.Callback<Void> callback) {
        // Same shape as requestEditorLock, with the remove command. release() does not send it.
        final ApiRequest req = new ApiRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void rename(String name, final Callbacks.Callback<Void> callback) {
        // An empty name logs and returns without calling back.
        if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }

        final ApiRequest req = new ApiRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        req.addParam("new_name", name);
        Log.i(TAG, "rename(), req={}", req);

        client.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                ApiResponse.ResponseCode code = response.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Unregisters the element, comment and position-comment listeners, then ends the page
     * subscription. Caches and the bound page are kept, so subscribe() and the list methods can
     * run again afterwards.
     */
    @Override
    public void release() {
        cancelElementsRequest();
        cancelCommentRequest();
        cancelPositionCommentsRequest();
        unsubscribe2();
    }

    /**
     * Builds the reply list in server order, reusing cached tags and caching new ones.
     * subscribeElements clears the map before subscribing, so after this runs the map holds exactly the
     * ids in the reply. A missing data object or a missing "elements" list still succeeds, with an
     * empty list. A null response returns without calling the callback.
     */
    private void handleElementsResponse(ApiResponse response,
                                         Callbacks.Callback<List<SvgTag>> callback) {
        if (response == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            // The list follows the reply's order. A duplicated id appears twice and maps both
            // times to the same cached tag.
            List<SvgTag> svgTags = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objList = data.getList("elements");
                if (objList != null) {
                    for (JsonWrapper obj : objList) {
                        String iid = obj.getString("id");
                        // A tag already cached for this id, such as one added by a push after the
                        // cache was cleared, is returned as that same object.
                        SvgTag tag = elements.get(iid);
                        if (tag == null) {
                            tag = new SvgTag();
                            tag.setItemId(iid);
                            tag.setObjectId(page.getObjectId());
                            elements.put(iid, tag);
                        }
                        svgTags.add(tag);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(svgTags);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies one pushed batch of element changes in list order. ADD caches a new tag unless one
     * is already held. UPDATE reports only ids already cached. DELETE removes and reports only
     * what was cached, and other operations are skipped. The listener then gets up to three calls
     * (added, updated, deleted), each only for a non-empty list. For example, [ADD x, UPDATE
     * unknown y, DELETE x] caches then removes x, calls onElementsAdded([x]) and
     * onElementsDeleted([x]), and drops y.
     */
    private void handleElementsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode status = response.getCode();
        if (status == ApiResponse.ResponseCode.SUCCESS) {
            List<SvgTag> updateArray = new ArrayList<>();
            List<SvgTag> addArray = new ArrayList<>();
            List<SvgTag> delArray = new ArrayList<>();

            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objList = data.getList("elements");
                if (objList != null) {
                    for (JsonWrapper obj : objList) {
                        String iid = obj.getString("id");
                        String operation = obj.getString("operation");
                        // Operation names are compared exactly. Any other value, including null,
                        // skips the entry.
                        if ("ADD".equals(operation)) {
                            SvgTag tag = elements.get(iid);
                            if (tag == null) {
                                tag = new SvgTag();
                                tag.setItemId(iid);
                                tag.setObjectId(page.getObjectId());
                                elements.put(iid, tag);
                            }
                            addArray.add(tag);
                        } else if ("UPDATE".equals(operation)) {
                            SvgTag tag = elements.get(iid);
                            if (tag != null) {
                                updateArray.add(tag);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove returns the cached tag, so the listener receives the same
                            // instance that earlier callbacks handed out.
                            SvgTag tag = elements.remove(iid);
                            if (tag != null) {
                                delArray.add(tag);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (!addArray.isEmpty()) {
                    listener.onElementsAdded(addArray);
                }

                if (!updateArray.isEmpty()) {
                    listener.onElementsUpdated(updateArray);
                }

                if (!delArray.isEmpty()) {
                    listener.onElementsDeleted(delArray);
                }
            }
        }
    }

    /**
     * Handles pushes from the page subscription. Each entry of the event list is matched by name
     * to one listener call, in list order, so two events in one push give two calls. Unknown
     * names, a missing list and non-success codes are ignored. No cache changes here, and the page
     * field is not refreshed.
     */
    private void handlePageUpdated(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }

        ApiResponse.ResponseCode status = response.getCode();
        if (status == ApiResponse.ResponseCode.SUCCESS) {
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> eventArray = data.getList("event");
                if (eventArray != null) {
                    for (JsonWrapper dataObj : eventArray) {
                        String event = dataObj.getString("name");
                        if ("PAGE_VECTOR_UPDATED".equals(event)) {
                            if (listener != null) {
                                listener.onPageVectorUpdated();
                            }
                        } else if ("PAGE_UPDATED".equals(event)) {
                            if (listener != null) {
                                listener.onPageUpdated();
                            }
                        } else if ("PAGE_DELETED".equals(event)) {
                            if (listener != null) {
                                listener.onPageDeleted();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern as handleElementsResponse, for "page_position_comments". loadPositionComments
     * does not clear positionComments, so ids absent from this reply stay cached.
     */
    private void handlePositionCommentsResponse(ApiResponse response,
                                                 Callbacks.Callback<List<PositionComment>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        ApiResponse.ResponseCode code = response.getCode();
        if (code == ApiResponse.ResponseCode.SUCCESS) {
            List<PositionComment> comments = new ArrayList<>();
            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objList = data.getList("page_position_comments");
                if (objList != null) {
                    for (JsonWrapper obj : objList) {
                        String iid = obj.getString("id");
                        PositionComment comment = positionComments.get(iid);
                        if (comment == null) {
                            comment = new PositionComment();
                            comment.setItemId(iid);
                            comment.setObjectId(page.getObjectId());
                            // New entries are cached so that later pushes for the same id find and
                            // report this instance.
                            positionComments.put(iid, comment);
                        }
                        comments.add(comment);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(comments);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Same rules as handleElementsUpdate, applied to positionComments. ADD reuses a cached
     * instance. UPDATE and DELETE of unknown ids are dropped. The listener is notified added, then
     * updated, then deleted, skipping empty lists.
     */
    private void handlePositionCommentsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }

        ApiResponse.ResponseCode status = response.getCode();
        if (status == ApiResponse.ResponseCode.SUCCESS) {
            List<PositionComment> updateArray = new ArrayList<>();
            List<PositionComment> addArray = new ArrayList<>();
            List<PositionComment> delArray = new ArrayList<>();

            JsonWrapper data = response.getData();
            if (data != null) {
                List<JsonWrapper> objList = data.getList("page_position_comments");
                if (objList != null) {
                    for (JsonWrapper obj : objList) {
                        String iid = obj.getString("id");
                        String operation = obj.getString("operation");
                        if ("ADD".equals(operation)) {
                            PositionComment comment = positionComments.get(iid);
                            if (comment == null) {
                                comment = new PositionComment();
                                comment.setItemId(iid);
                                comment.setObjectId(page.getObjectId());
                                positionComments.put(iid, comment);
                            }
                            addArray.add(comment);
                        } else if ("UPDATE".equals(operation)) {
                            PositionComment comment = positionComments.get(iid);
                            if (comment != null) {
                                updateArray.add(comment);
                            }
                        } else if ("DELETE".equals(operation)) {
                            PositionComment comment = positionComments.remove(iid);
                            if (comment != null) {
                                delArray.add(comment);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (!addArray.isEmpty()) {
                    listener.onPositionCommentsAdded(addArray);
                }

                if (!updateArray.isEmpty()) {
                    listener.onPositionCommentsUpdated(updateArray);
                }

                if (!delArray.isEmpty()) {
                    listener.onPositionCommentsDeleted(delArray);
                }
            }
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_PAGE with no callback, so its outcome is not observed. With no page
     * bound, it returns before the listener step, leaving subscribeRequestId and its listener in
     * place.
     */
    private void unsubscribe2() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        final ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getItemId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "unsubscribe(), req={}", req);

        client.sendRequest(req, null);

        // Dropping the local listener and nulling the id lets a later subscribe() register a
        // fresh listener.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(subscribeRequestId)) {
            client.unregisterListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * Each cancel helper unregisters the listener under its stored id and then nulls the id, so a
     * second call does nothing. None of them sends a request to the server.
     */
    private void cancelCommentRequest() {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(commentRequestId)) {
            client.unregisterListener(commentRequestId);
            commentRequestId = null;
        }
    }

    /**
     * Runs at the start of loadPositionComments, so one position-comment listener is registered at
     * a time.
     */
    private void cancelPositionCommentsRequest() {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(positionCommentsRequestId)) {
            client.unregisterListener(positionCommentsRequestId);
            positionCommentsRequestId = null;
        }
    }

    /**
     * Runs at the start of subscribeElements and in release(). The element cache itself is cleared
     * only by subscribeElements.
     */
    private void cancelElementsRequest() {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(elementsRequestId)) {
            client.unregisterListener(elementsRequestId);
            elementsRequestId = null;
        }
    }
}
