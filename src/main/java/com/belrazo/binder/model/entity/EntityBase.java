/*
 * Base for entities that read their properties from an IsdkClient, addressed by an objectId and
 * itemId pair. The typed getters ask the client for a named property on each call, or only once
 * per name while the per-instance cache is enabled. Without a client they return zero, false, null
 * or the given default. fetchProperty sends a RETRIEVE_PROPERTY request whose result comes back
 * through a callback. Identity for equals and hashCode is the runtime class plus both ids, so two
 * instances for the same item compare equal.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class EntityBase {

    protected IsdkClient sdk;
    protected String objectId;
    protected String itemId;

    public EntityBase(IsdkClient sdk, String objectId, String itemId) {
        this.sdk = sdk;
        this.objectId = objectId;
        this.itemId = itemId;
    }

    /**
     * Uses empty ids and the client from ClientProvider.getInstance(), so objects built this way
     * need ids set through the setters before any property read.
     */
    public EntityBase() {
        this("","");
    }

    public EntityBase(String objectId, String itemId) {
        this(ClientProvider.getInstance(), objectId, itemId);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Off by default; while on, each property name is fetched once and later reads return the
     * stored value until setCacheEnabled is called again.
     */
    private boolean cacheEnabled = false;
    private Map<String, Object> cache = new HashMap<>();
    protected int getInt(String propName) {
        if( null == sdk ) {
            return 0;
        } else if(cacheEnabled) {
            Object obj = cache.get(propName);
            // Tested with containsKey rather than a null check, because a stored null, such as a
            // missing string property, is a valid cached result and must not cause a second fetch.
            if(!cache.containsKey(propName)) {
                obj = sdk.getIntProperty(objectId, itemId, propName);
                cache.put(propName, obj);
            }

            return (Integer)obj;
        } else {
            return sdk.getIntProperty(objectId, itemId, propName);
        }
    }

    protected long getLong(String propName) {
        if( null == sdk ) {
            return 0L;
        } else if(cacheEnabled) {
            Object obj = cache.get(propName);
            if(!cache.containsKey(propName)) {
                obj = sdk.getLongProperty(objectId, itemId, propName);
                cache.put(propName, obj);
            }

            return (Long)obj;
        } else {
            return sdk.getLongProperty(objectId, itemId, propName);
        }
    }

    /**
     * Reads the property as text and parses it with Float.valueOf; for example "2.5" gives 2.5f,
     * while null or "" gives defaultValue.
     */
    protected float getFloat(String propName, float defaultValue) {
        if( null == sdk ) {
            return defaultValue;
        } else if(cacheEnabled) {
            Object obj = cache.get(propName);
            if(!cache.containsKey(propName)) {
                String value = sdk.getStringProperty(objectId, itemId, propName);
                // Only non-empty values are cached; an empty value returns the default without
                // storing anything, so the client is asked again on the next call.
                if(!StringUtils.isEmpty(value)) {
                    obj = Float.valueOf(value);
                    cache.put(propName, obj);
                    return (Float)obj;
                } else {
                    return defaultValue;
                }
            }

            return (Float)obj;
        } else {
            String value = sdk.getStringProperty(objectId, itemId, propName);
            if(!StringUtils.isEmpty(value)) {
                return Float.valueOf(value);
            } else {
                return defaultValue;
            }
        }
    }

    protected String getString(String propName) {
        if( null == sdk ) {
            return null;
        } else if(cacheEnabled) {
            Object obj = cache.get(propName);
            if(!cache.containsKey(propName)) {
                obj = sdk.getStringProperty(objectId, itemId, propName);
                cache.put(propName, obj);
            }

            return (String)obj;
        } else {
            return sdk.getStringProperty(objectId, itemId, propName);
        }
    }

    protected boolean getBoolean(String propName) {
        if( null == sdk ) {
            return false;
        } else if(cacheEnabled) {
            Object obj = cache.get(propName);
            if(!cache.containsKey(propName)) {
                obj = sdk.getBooleanProperty(objectId, itemId, propName);
                cache.put(propName, obj);
            }

            return (Boolean)obj;
        } else {
            return sdk.getBooleanProperty(objectId, itemId, propName);
        }
    }

    /**
     * In cache mode every call returns the same list object held in the map, so changes a caller
     * makes to it are seen by later reads.
     */
    protected ArrayList<String> getStringList(String name) {
        if( null == sdk ) {
            return null;
        } else if(cacheEnabled) {
            Object obj = cache.get(name);
            if(!cache.containsKey(name)) {
                obj = sdk.getStringListProperty(objectId, itemId, name);
                cache.put(name, obj);
            }

            return (ArrayList<String>)obj;
        } else {
            return sdk.getStringListProperty(objectId, itemId, name);
        }
    }

    /**
     * Builds a RETRIEVE_PROPERTY request for one property of this item under the caller's
     * requestId; nothing is sent when no client is attached.
     */
    protected void fetchProperty(String name, String requestId, IsdkClient.RequestCallback callback) {
        if( null != sdk ) {
            ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
            req.setRequestId(requestId);
            req.setObjectId(objectId);
            req.setItemId(itemId);
            req.addParam("properties", Arrays.asList(name));
            // The hasCallback flag is set only when a callback is given; a null callback leaves it
            // unset.
            if(null != callback) {
                req.setHasCallback(true);
            }

            sdk.sendRequest(req, callback);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(itemId).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Toggling either way clears the map, so re-enabling never returns values fetched before the
     * cache was turned off.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        cache.clear();
    }

    /**
     * Equal only for the same runtime class with matching itemId and objectId; a subclass instance
     * never equals a base or sibling-class instance with the same ids.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else if (!(object == null || getClass() != object.getClass())) {
            EntityBase item = (EntityBase) object;
            result = new EqualsBuilder()
                    .append(this.itemId, item.itemId)
                    .append(this.objectId, item.objectId)
                    .isEquals();
        }

        return result;
    }

    /**
     * Built from the same two ids as equals, so equal entities hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(itemId)
                .append(objectId)
                .toHashCode();
    }

    /**
     * Download callbacks keyed by the request id that started the download, reporting the final
     * path, a failure code and message, or progress as bytes out of total.
     */
    public interface ChangeListener {
        void onDownloadCompleted(String requestId, String path);
        void onDownloadFailed(String requestId, int errorCode, String message);
        void onDownloadProgress(String requestId, long bytes, long total);
    }
}
