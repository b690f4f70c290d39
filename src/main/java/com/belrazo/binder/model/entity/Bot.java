/*
 * Holds a bot's name and a raw avatar URL, and resolves that URL through
 * MyProfileInteractorImpl.readAppResource, keeping the resolved value in its own field for later
 * reads.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import org.apache.commons.lang3.StringUtils;

public class Bot extends EntityBase{
    private String mName;
    private String mUrl;
    /**
     * Resolved avatar URL, written only by the readAppResource callback; null until one such
     * callback has completed.
     */
    private String mResolvedUrl;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Each call with a non-empty raw URL starts a new resolve and returns whatever earlier
     * callbacks have stored. The value this call requests is seen only by a later call, unless the
     * callback runs before the return; onError leaves the stored value as it was.
     */
    public String getAvatarUrl() {
        if(!StringUtils.isEmpty(mUrl)) {
            MyProfileInteractorImpl.getInstance().readAppResource(mUrl, new Callbacks.Callback() {
                public void onUrlResolved(String url) {
                    mResolvedUrl = url;
                }

                @Override
                public void onError(int errorCode, String description) {

                }

                @Override
                public void onCompleted(Object response) {
                    onUrlResolved((String) response);
                }
            });
        }

        return mResolvedUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(mName).append('\'');
        sb.append(", mUrl='").append(mUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
