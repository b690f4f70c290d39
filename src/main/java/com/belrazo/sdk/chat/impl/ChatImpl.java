package com.belrazo.sdk.chat.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.BinderApi;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.settings2.FeatureFlags;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.FeedHelper;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This concrete class is implementation of Chat interface
 */
public class ChatImpl implements Chat {

    private static final String TAG = Chat.class.getSimpleName();

    /**
     * The Board this chat wraps. equals and writeToParcel go through it, and every getter below
     * returns a value read from it when the chat was built.
     */
    private final Board userBinder;

    //Chat basic info
    private final String id;
    private final boolean individualChat;
    private final String topic;
    private final boolean isOwner;

    private final long lastFeedTimeStamp;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final User lastFeedMember;

    private final List<User> latestUpdatedMembers;

    //Chat Category
    private final Category category;

    //Chat todo list info
    private final int totalTodosCount;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private final boolean favorite;
    private final boolean mute;

    private final boolean external;
    private final boolean accepted; // True if current user has accepted the chat invitation.

    private final User owner;
    private final long createdTime;

    private final long signFilesCount;
    private final long myTurnSignFilesCount;

    /**
     * Creates a chat from a user binder
     *
     * @param userBinder User binder
     */
    public ChatImpl(Board userBinder) {
        // Every field is read once here, so the getters report the Board as it was at
        // construction. Build a new ChatImpl to see later changes.
        this.userBinder = userBinder;
        id = this.userBinder.getBoardId();
        individualChat = this.userBinder.isConversation();
        topic = BinderUtils.getChatDisplayTitle(this.userBinder);

        isOwner = this.userBinder.isOwner();

        lastFeedTimeStamp = this.userBinder.getLastFeedTimestamp();
        unreadFeedCount = this.userBinder.getFeedUnreadCount();
        lastFeedContent = FeedHelper.getBinderLastFeedMessage(this.userBinder);
        lastFeedMember = DataMapper.getLastFeedMember(this.userBinder);

        latestUpdatedMembers = DataMapper.getLatestUpdatedMembers(this.userBinder);

        category = DataMapper.getCategory(this.userBinder);

        totalTodosCount = this.userBinder.getTotalTodos();
        openTodosCount = this.userBinder.getTotalOpenTodos();
        assignToMeTodosCount = this.userBinder.getInnerCount();
        favorite = this.userBinder.isFavorite();
        mute = this.userBinder.isNotificationOff();
        external = this.userBinder.isExternal();
        // Status 0 counts as accepted; any other status reads as not accepted.
        accepted = this.userBinder.getStatus() == 0;
        owner = new UserImpl(this.userBinder.getOwner());
        createdTime = this.userBinder.getCreatedTime();
        signFilesCount = this.userBinder.getBoardTotalSignatures();
        myTurnSignFilesCount = this.userBinder.getUserBoardWaitingSignatures();
    }

    /**
     * Get user binder
     *
     * @return Board
     */
    public Board getUserBinder() {
        return userBinder;
    }

    /**
     * Get chat detail info related to a chat.
     *
     * @return ChatDetail {@link ChatDetail}
     */
    @Override
    public ChatDetail getChatDetail() {
        // A new ChatDetailImpl wrapping this chat is built on each call.
        return new ChatDetailImpl(this);
    }

    /**
     * Get chat id
     *
     * @return the chat id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Check if it is individual chat or group chat.
     *
     * @return true if it is individual chat; false if group chat
     */
    @Override
    public boolean isIndividualChat() {
        return individualChat;
    }

    /**
     * Get topic of a chat.
     *
     * @return the topic of a chat
     */
    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * Get time stamp of the last feed in a chat.
     *
     * @return the time stamp of the last feed
     */
    @Override
    public long getLastFeedTimeStamp() {
        return lastFeedTimeStamp;
    }

    /**
     * Get the number of unread feeds in a chat
     *
     * @return the number of unread feeds
     */
    @Override
    public int getUnreadFeedCount() {
        return unreadFeedCount;
    }

    /**
     * Get the last feed content in a chat
     *
     * @return the last feed content in a chat
     */
    @Override
    public String getLastFeedContent() {
        return lastFeedContent;
    }

    /**
     * Get the latest feed user from a chat.
     *
     * @return the latest feed user
     */
    @Override
    public User getLastFeedMember() {
        return lastFeedMember;
    }

    /**
     * Get the category of a chat.
     *
     * @return the category of a chat
     */
    @Override
    public Category getCategory() {
        return category;
    }

    /**
     * Check if the chat is marked as favorite or not
     *
     * @return true if the chat is marked as favorite, false otherwise
     */
    @Override
    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Check if the chat is muted or not
     *
     * @return true if the chat is muted, false otherwise
     */
    @Override
    public boolean isMute() {
        return mute;
    }

    /**
     * Check if the chat is external
     */
    public boolean isExternal() {
        return external;
    }

    /**
     * Check if the chat is accepted by current user
     *
     * @return true if the chat is accepted by current user, false otherwise
     */
    @Override
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Get total TODO count related to this chat.
     *
     * @return the total number of TODO items related to this chat.
     */
    @Override
    public int getTotalTodosCount() {
        return totalTodosCount;
    }

    /**
     * Get total open TODO count related to this chat.
     *
     * @return the number of open TODO items related to this chat.
     */
    @Override
    public int getOpenTodosCount() {
        return openTodosCount;
    }

    /**
     * Get TODO count assigned to me related to this chat.
     *
     * @return the number of open TODO items assigned to me.
     */
    @Override
    public int getAssignToMeTodosCount() {
        return assignToMeTodosCount;
    }

    /**
     * Get sign files count my turn.
     *
     * @return the number of sign files assigned to me.
     */
    @Override
    public long getMyTurnSignFilesCount() {
        return myTurnSignFilesCount;
    }

    /**
     * Get total sign file count.
     *
     * @return the number of sign from all files.
     */
    @Override
    public long getSignFilesCount() {
        return signFilesCount;
    }

    /**
     * Get Chat created timestamp.
     *
     * @return the created timestamp
     */
    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Get chat owner.
     *
     * @return owner of this chat.
     */
    @Override
    public User getOwner() {
        return owner;
    }

    /**
     * Resolves a cover image path and reports it through apiCallback. A conversation with exactly
     * two members uses the other member's picture; every other chat uses the binder cover.
     */
    @Override
    public void fetchCover(final ApiCallback<String> apiCallback) {
        Log.i(TAG, "fetchCover() called with: apiCallback = {}", apiCallback);

        // One listener serves both paths below, so the member picture and the binder cover report
        // through the same onDownloadCompleted and onDownloadFailed.
        EntityBase.ChangeListener onDownloadListener = new EntityBase.ChangeListener() {
            @Override
            public void onDownloadCompleted(String requestId, final String path) {
                Log.i(TAG, "fetchCover() completed with result = {}", path);
                // An empty path means no picture came back. In that case nothing is reported until
                // the org's binder cover download ends.
                if (TextUtils.isEmpty(path)) {
                    FeatureFlags.getInstance().downloadBinderCover(new EntityBase.ChangeListener() {
                        @Override
                        public void onDownloadFailed(String s, int i, String s1) {
                            // A failed download carries no cover, so the empty download path is
                            // passed on as it is.
                            apiCallback.onCompleted(path);
                        }

                        @Override
                        public void onDownloadProgress(String s, long l, long l1) {

                        }

                        @Override
                        public void onDownloadCompleted(String property, final String result) {
                            // An empty setting falls back to the bundled default cover kept in the
                            // cache directory.
                            String cover = TextUtils.isEmpty(result) ? saveDefaultCover() : result;
                            apiCallback.onCompleted(cover);
                        }
                    });
                } else {
                    apiCallback.onCompleted(path);
                }
            }

            @Override
            public void onDownloadFailed(String propertyName, int errorCode, String errorMessage) {
                // The server code is converted to an SDK code, and the message sent on comes from
                // the converted code, not from errorMessage, which is only logged.
                Log.e(TAG, "fetchCover() failed with errorCode = {}, error message = {}", errorCode, errorMessage);
                int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String convertedErrroMsg = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);
                apiCallback.onError(convertedErrorCode, convertedErrroMsg);
            }

            @Override
            public void onDownloadProgress(String propertyName, long progress, long total) {

            }
        };

        // Only a conversation with exactly two members takes the member-picture path. With one
        // member there is nobody else to take a picture from, so it falls to the binder cover.
        if (getUserBinder().isConversation() && getUserBinder().getTotalMembers() == 2) {
            Log.i(TAG, "fetchCover() for 1-1 chat with 2 members");
                List<Member> chatMembers = getUserBinder().getBinder().getAllMembers();
                Iterator<Member> it = chatMembers.iterator();
                while (it.hasNext()) {
                    Member member = it.next();
                    // The first member who is not the current user supplies the picture. Returning
                    // here keeps it to a single download.
                    if (!member.isMyself()) {
                        member.loadPicture(onDownloadListener);
                        return;
                    }
                }
        } else {
            Log.i(TAG, "fetchCover() for 1-1 chat with 1 members or for chat");
                getUserBinder().loadCover(onDownloadListener);
        }
    }

    /**
     * Mark a chat as read.
     *
     * @param apiCallback The callback to be invoked with the result of the request.
     */
    @Override
    public void markAsRead(final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "markAsRead() called with: apiCallback = {}", apiCallback);
        Callbacks.Callback callback = new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "markAsRead: success");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "markAsRead: onError() called with: errorCode = {}, message = {}", errorCode, message);
                int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String convertedErrroMsg = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);
                apiCallback.onError(convertedErrorCode, convertedErrroMsg);
            }
        };

        getUserBinder().clearUnreadBadge(callback);
    }

    /**
     * Mark if a chat is favorite or not.
     *
     * @param isFavorite true if the chat will be marked as favorite, false otherwise.
     * @param apiCallback     The callback to be invoked with the result of the request.
     */
    @Override
    public void markAsFavorite(boolean isFavorite, final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "markAsFavorite() called with: isFavorite = {} apiCallback = {}", isFavorite, apiCallback);
        Callbacks.Callback callback = new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "markAsFavorite() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "markAsFavorite: onError() called with: errorCode = {}, message = {}", errorCode, message);
                int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String convertedErrroMsg = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);
                apiCallback.onError(convertedErrorCode, convertedErrroMsg);
            }
        };

        BinderApi binderApi = InteractorFactory.getInstance().makeUserBindersInteractor();
        // This sends the same request as setFavorite(); both go through the user binders
        // interactor.
        binderApi.setFavorite(getUserBinder(), isFavorite, callback);
    }

    /**
     * Get tag text.
     *
     * @return the chat tags, with the "API_" prefix removed from tag names
     */
    @Override
    public Map<String, String> getTags() {
        Log.i(TAG, "getTags() called.");
        // Keys starting with API_ lose that prefix, for example "API_color" becomes "color", and
        // other keys are kept whole. An entry with a null key or value is dropped. If two keys end
        // up equal, such as "API_x" and "x", the later one in the list wins.
        Map<String, String> tagsMap = new HashMap<>();

        List<KeyValue> binderTagList = this.userBinder.getTags();
        for (KeyValue tag : binderTagList) {
            try {
                String tagName = tag.getKey();
                if (tagName != null && tagName.startsWith("API_")) {
                    // startsWith guarantees indexOf returns 0 here, so exactly the four prefix
                    // characters are dropped.
                    tagName = tagName.substring(tagName.indexOf("API_") + 4);
                }
                String tagValue = tag.getValue();
                if (tagName != null && tagValue != null) {
                    tagsMap.put(tagName, tagValue);
                }
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }

        return tagsMap;
    }

    public void setFavorite(boolean favorite, final ApiCallback<Void> callback) {
        Log.i(TAG, "setFavorite() called with favorite = {}, callback = {}.", favorite, callback);
        InteractorFactory.getInstance().makeUserBindersInteractor().setFavorite(this.userBinder, favorite, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "setFavorite() success!");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setFavorite() success: errorCode = {}, message = {}", errorCode, message);
                int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String convertedErrroMsg = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);

                callback.onError(convertedErrorCode, convertedErrroMsg);
            }
        });

    }

    @Override
    public void setMute(boolean isMute, final ApiCallback<Void> callback) {
        Log.i(TAG, "setMute() called with mute = {}, callback = {}.", isMute, callback);
        InteractorFactory.getInstance().makeUserBindersInteractor().setMute(this.userBinder, isMute, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "setMute() success!");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setMute() success: errorCode = {}, message = {}", errorCode, message);
                int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String convertedErrroMsg = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);

                callback.onError(convertedErrorCode, convertedErrroMsg);
            }
        });
    }

    @Override
    public void moveToCategory(Category category, final ApiCallback<Void> callback) {
        // category must not be null, because its name is read here before the cast below.
        Log.i(TAG, "moveChatTo() called with chat = {}, category = {},  callback = {}", getTopic(), category.getName(), callback);

        // The cast unwraps the BoardCategory the interactor needs. Any other Category
        // implementation throws ClassCastException.
        BoardCategory cate = ((CategoryImpl) category).getUserCategory();
        InteractorFactory.getInstance().makeUserCategoriesInteractor().assignCategory(getUserBinder(), cate, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "moveToCategory() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "moveToCategory() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                int convertedErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String convertedErrroMsg = ErrorCodeUtils.convertToSDKErrorMessage(convertedErrorCode);

                callback.onError(convertedErrorCode, convertedErrroMsg);
            }
        });

    }

    // Writes the bundled default cover image to the cache directory once and returns its path
    private String saveDefaultCover() {
        Context context = BinderAppDelegate.getContext();
        Resources res = context.getResources();
        String path = context.getCacheDir().getPath() + "/" + "default_binder_cover.png";
        File coverFile = new File(path);
        // An existing file is reused without checking its contents, so only the first call decodes
        // and writes the drawable.
        if (!coverFile.exists()) {
            Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.home_default_thumb_image);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(coverFile);
                // Quality 100 has no effect for PNG, which is lossless. The stream is closed in
                // finally whether or not compress succeeds.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (FileNotFoundException e) {
                Log.e(TAG, e.toString());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatImpl chat = (ChatImpl) o;

        // Equality follows the wrapped Board, so two chats built from equal Boards are equal even
        // when their copied fields differ.
        return userBinder.equals(chat.userBinder);

    }

    @Override
    public int hashCode() {
        return userBinder.hashCode();
    }

    @Override
    public String toString() {
        return "Chat{" +
                "mId='" + id + '\'' +
                ", mIsIndividualChat=" + individualChat +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + isOwner +
                ", mLastFeedTimeStamp=" + lastFeedTimeStamp +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mLatestUpdatedMembers=" + latestUpdatedMembers +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }

    /**
     * Only the two ids cross the parcel. createFromParcel rebuilds a Board holding just those ids
     * and runs the normal constructor on it, so every other field comes from what that bare Board
     * reports.
     */
    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            String itemId = source.readString();
            String objectId = source.readString();
            // Create an empty binder holding only the ids
            Board binder = new Board();
            binder.setItemId(itemId);
            binder.setObjectId(objectId);
            return new ChatImpl(binder);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is fixed because CREATOR reads the item id first, then the object id.
        dest.writeString(this.userBinder.getItemId());
        dest.writeString(this.userBinder.getObjectId());
    }
}
