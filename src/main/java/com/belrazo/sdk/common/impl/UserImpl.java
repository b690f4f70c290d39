/*
 * Wraps a Contact as a User, copying the id, org id, names, email, title, picture and the online
 * and self flags at construction, so the getters never touch the Contact. The Contact itself is
 * kept to fetch an avatar from the server, to set up the member-profile interactor for shared
 * chats, and for equality and hashing. Parcelling keeps only the item id and object id. The
 * recreated user wraps a fresh Contact that holds just those two ids, so its other fields are
 * whatever that bare Contact returns.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.UserService;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserImpl implements User {
    private static final String LOG_TAG = UserImpl.class.getSimpleName();

    /**
     * The wrapped Contact is the identity of this user. equals and hashCode both use it.
     */
    private final Contact userObject;
    private final String uniqueId, orgId, email, title, firstName, lastName, avatarUrl;
    private final boolean online, myself;

    public UserImpl(Contact object) {
        this.userObject = object;
        this.uniqueId = object.getUniqueId();
        // The org id is taken from the contact's group id.
        this.orgId = object.getGroupId();

        this.firstName = object.getFirstName();
        this.lastName = object.getLastName();
        // The cached picture decides whether fetchAvatar can answer at once or has to ask the
        // server.
        this.avatarUrl = object.getPicture();
        this.myself = object.isMyself();
        this.email = object.getEmail();
        this.title = object.getTitle();
        this.online = object.isOnline();
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    @Override
    public void fetchAvatar(ApiCallback<String> apiCallback) {
        // A non-empty cached URL is returned synchronously. A null or empty URL, for example "",
        // falls through to a server fetch keyed by the contact's object id and item id.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Log.i(LOG_TAG, "fetchAvatar(), fetch avatar directly.");
            apiCallback.onCompleted(avatarUrl);
        } else {
            Log.i(LOG_TAG, "fetchAvatar(), fetch avatar from server.");
            MethodWrapper.fetchAvatar(userObject.getObjectId(), userObject.getItemId(), apiCallback);
        }
    }

    @Override
    public void getSharedChats(final ApiCallback<List<Chat>> apiCallback) {
        Log.i(LOG_TAG, "getSharedChats() called with callback = {}", apiCallback);

        // A new interactor is made for each call and initialised with the shared client provider
        // and this user's Contact.
        final UserService memberProfileInteractor = InteractorFactory.getInstance().makeMemberProfileInteractor();
        memberProfileInteractor.init(ClientProvider.getInstance(), getUserObject());
        memberProfileInteractor.fetchSharedBinders(new Callbacks.Callback<List<Board>>() {
            @Override
            public void onCompleted(List<Board> result) {
                handleSharedBinders(result);
            }

            public void handleSharedBinders(List<Board> response) {
                // response must not be null, because size() is called on it for the log line.
                Log.i(LOG_TAG, "getSharedChats() done with result size = {}", response.size());
                // The interactor is reset after a successful fetch and before the result list is
                // built.
                memberProfileInteractor.reset();
                List<Chat> chatList = new ArrayList<>();
                for (Board binder : response) {
                    // Null entries and meet boards are skipped. For example, [chat, meet, null]
                    // gives a list with one Chat.
                    if (binder != null && !binder.isMeet()) {
                        chatList.add(new ChatImpl(binder));
                    }
                }
                apiCallback.onCompleted(chatList);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(LOG_TAG, "getSharedChats() called failed with errorCode = {}, errorMsg = {}", errorCode, message);
                // The message comes from the converted code. The backend message is only logged.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });
    }

    public Contact getUserObject() {
        return userObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used instead of instanceof, so a subclass of UserImpl never equals a plain
        // UserImpl.
        if (o == null || getClass() != o.getClass()) return false;

        UserImpl user = (UserImpl) o;
        // Two users are equal when their Contacts are equal, even if the fields cached at
        // construction differ.
        return userObject.equals(user.userObject);
    }

    @Override
    public int hashCode() {
        // The hash follows the Contact, which keeps it consistent with equals.
        return userObject.hashCode();
    }

    @Override
    public String toString() {
        // The text shows the cached fields but not the avatar URL or the wrapped Contact.
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The item id is written before the object id, and createUser reads them back in that
        // order.
        dest.writeString(userObject.getItemId());
        dest.writeString(userObject.getObjectId());
    }

    public static final Parcelable.Creator<UserImpl> CREATOR = new Parcelable.Creator<UserImpl>() {
        @Override
        public UserImpl createFromParcel(Parcel source) {
            return createUser(source);
        }

        @Override
        public UserImpl[] newArray(int size) {
            return createUserArray(size);
        }
    };

    private static UserImpl createUser(Parcel in) {
        String itemId = in.readString();
        String objectId = in.readString();

        // The fresh Contact carries only the two ids read from the parcel.
        Contact userObject = new Contact();
        userObject.setItemId(itemId);
        userObject.setObjectId(objectId);

        return new UserImpl(userObject);
    }

    private static UserImpl[] createUserArray(int size) {
        return new UserImpl[size];
    }
}
