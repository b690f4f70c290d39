/*
 * A plain settings holder. Each switch, colour, time limit and layout is a field with a getter and
 * a setter that store values as given, with no range checks; the one exception is setInputLayout,
 * which maps null to STYLE_DEFAULT. Nothing is copied, so the extra add-file list is shared with
 * the caller. InputLayout and AddFileEntry are the nested types that its fields hold.
 */
package com.belrazo.sdk.chat.controller;

import android.view.View;

import java.util.List;

/**
 * Feature switches and look of one chat, set through ChatController.setChatConfig. Every feature
 * starts on, so a new config changes nothing until a switch is turned off. A colour of 0 means
 * "not set": the screen keeps its own colour.
 */
public class ChatConfig {

    /**
     * The choice held in mInputLayout, which starts at STYLE_DEFAULT.
     */
    public enum InputLayout {
        STYLE_DEFAULT,
        STYLE_CLASSIC
    }

    /**
     * TENCENT_MAP selects the Tencent map pages; every other value the default map pages.
     */
    public enum MapType {
        GOOGLE_MAP,
        TENCENT_MAP
    }

    /**
     * An extra entry of the add-file menu. Its click listener runs in place of the built-in
     * handling. Two entries are equal when label, icon and listener are the same.
     */
    public static class AddFileEntry {
        /**
         * All three fields are final, so an entry cannot change once built, and equals and
         * hashCode read only these fields.
         */
        private final int labelStringRes;
        private final int iconDrawableRes;
        private final View.OnClickListener onClickListener;

        public AddFileEntry(int labelStringRes, int iconDrawableRes, View.OnClickListener onClickListener) {
            this.labelStringRes = labelStringRes;
            this.iconDrawableRes = iconDrawableRes;
            this.onClickListener = onClickListener;
        }

        public int getLabelStringRes() {
            return labelStringRes;
        }

        public int getIconDrawableRes() {
            return iconDrawableRes;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        @Override
        public boolean equals(Object o) {
            // The same instance is equal at once. Because the check uses getClass rather than
            // instanceof, an instance of a subclass never equals a plain AddFileEntry.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AddFileEntry that = (AddFileEntry) o;
            // The listener is compared with its own equals. Most listeners, lambdas included,
            // inherit Object.equals, so two entries built with separate listener objects differ
            // even when label and icon match. Two null listeners count as equal.
            return labelStringRes == that.labelStringRes && iconDrawableRes == that.iconDrawableRes
                    && (onClickListener != null ? onClickListener.equals(that.onClickListener) : that.onClickListener == null);
        }

        @Override
        public int hashCode() {
            // Uses the usual multiplier of 31 over the same three fields as equals, so equal
            // entries hash alike. For example, label 1, icon 2 and a null listener give 1*31+2 =
            // 33, then 33*31+0 = 1023.
            int result = labelStringRes;
            result = 31 * result + iconDrawableRes;
            result = 31 * result + (onClickListener != null ? onClickListener.hashCode() : 0);
            return result;
        }
    }
    /**
     * These are fifteen independent switches; nothing in this class links one to another, so
     * turning off mAddFileEnabled, for example, leaves extraAddFileEntries as stored.
     */
    private boolean mShareFileEnabled = true;
    private boolean mDownloadEnabled = true;
    private boolean mTodoEnabled = true;
    private boolean mAddFileEnabled = true;
    private boolean mTabsEnabled = true;
    private boolean mAnnotationEnabled = true;
    private boolean mChatCreationFeedEnabled = true;
    private boolean mESignEnabled = true;
    private boolean mEmojiEnabled = true;
    private boolean mFavoriteEnabled = true;
    private boolean mLocationEnabled = true;
    private boolean mMessageFeedMenuEnabled = true;
    private boolean mPositionCommentEnabled = true;
    private boolean mReadReceiptEnabled = true;
    private boolean mVoiceMessageEnabled = true;

    /**
     * Because 0 marks a colour as not set, fully transparent black (0x00000000) cannot be chosen
     * through these fields. Any other ARGB int is stored as given.
     */
    private int mIncomingChatMessageTextColor = 0;
    private int mIncomingChatMessageBackgroundColor = 0;
    private int mOutgoingChatMessageTextColor = 0;
    private int mOutgoingChatMessageBackgroundColor = 0;
    private int mChatActorNameTextColor = 0;
    private int mSystemMessageTextColor = 0;
    private int mChatBackgroundColor = 0;

    /**
     * How long, in ms, a message may still be edited or deleted after it was sent. 30 minutes by
     * default; -1 removes the limit.
     */
    private int mModifyExpireTime = 1800000;
    /**
     * Has the same default as mModifyExpireTime, 30 × 60 × 1000 = 1800000 ms, but its own field,
     * so the delete window can be set apart from the edit window. An int of ms tops out at
     * 2147483647, about 24.8 days.
     */
    private int mDeleteExpireTime = 1800000;
    /**
     * How long, in ms, an attached file may still be deleted. -1 (the default) means no limit.
     */
    private int mFileDeleteExpireTime = -1;
    /**
     * -1 is the default and shows every annotation tool.
     */
    private int mAnnotationToolsConfig = -1;
    /**
     * Never null, because it starts set and the only setter replaces null, so callers of
     * getInputLayout need no null check.
     */
    private InputLayout mInputLayout = InputLayout.STYLE_DEFAULT;
    /**
     * Stays null until setExtraAddFileEntries is called.
     */
    private List<AddFileEntry> extraAddFileEntries;

    public boolean isShareFileEnabled() {
        return mShareFileEnabled;
    }

    public void setShareFileEnabled(boolean enabled) {
        mShareFileEnabled = enabled;
    }

    public boolean isDownloadEnabled() {
        return mDownloadEnabled;
    }

    public void setDownloadEnabled(boolean enabled) {
        mDownloadEnabled = enabled;
    }

    public boolean isTodoEnabled() {
        return mTodoEnabled;
    }

    public void setTodoEnabled(boolean enabled) {
        mTodoEnabled = enabled;
    }

    public boolean isAddFileEnabled() {
        return mAddFileEnabled;
    }

    /**
     * Stored on its own; turning this off does not clear extraAddFileEntries.
     */
    public void setAddFileEnabled(boolean enabled) {
        mAddFileEnabled = enabled;
    }

    public boolean isTabsEnabled() {
        return mTabsEnabled;
    }

    public void setTabsEnabled(boolean enabled) {
        mTabsEnabled = enabled;
    }

    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    /**
     * Independent of mAnnotationToolsConfig, which keeps its value whether this switch is on or
     * off.
     */
    public void setAnnotationEnabled(boolean enabled) {
        mAnnotationEnabled = enabled;
    }

    public boolean isChatCreationFeedEnabled() {
        return mChatCreationFeedEnabled;
    }

    public void setChatCreationFeedEnabled(boolean enabled) {
        mChatCreationFeedEnabled = enabled;
    }

    public boolean isESignEnabled() {
        return mESignEnabled;
    }

    public void setESignEnabled(boolean enabled) {
        mESignEnabled = enabled;
    }

    public boolean isEmojiEnabled() {
        return mEmojiEnabled;
    }

    public void setEmojiEnabled(boolean enabled) {
        mEmojiEnabled = enabled;
    }

    public boolean isFavoriteEnabled() {
        return mFavoriteEnabled;
    }

    public void setFavoriteEnabled(boolean enabled) {
        mFavoriteEnabled = enabled;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    public void setLocationEnabled(boolean enabled) {
        mLocationEnabled = enabled;
    }

    public boolean isMessageFeedMenuEnabled() {
        return mMessageFeedMenuEnabled;
    }

    public void setMessageFeedMenuEnabled(boolean enabled) {
        mMessageFeedMenuEnabled = enabled;
    }

    public boolean isPositionCommentEnabled() {
        return mPositionCommentEnabled;
    }

    public void setPositionCommentEnabled(boolean enabled) {
        mPositionCommentEnabled = enabled;
    }

    public boolean isReadReceiptEnabled() {
        return mReadReceiptEnabled;
    }

    public void setReadReceiptEnabled(boolean enabled) {
        mReadReceiptEnabled = enabled;
    }

    public boolean isVoiceMessageEnabled() {
        return mVoiceMessageEnabled;
    }

    public void setVoiceMessageEnabled(boolean enabled) {
        mVoiceMessageEnabled = enabled;
    }

    public int getIncomingChatMessageTextColor() {
        return mIncomingChatMessageTextColor;
    }

    /**
     * Passing 0 puts the field back to not set.
     */
    public void setIncomingChatMessageTextColor(int color) {
        mIncomingChatMessageTextColor = color;
    }

    public int getIncomingChatMessageBackgroundColor() {
        return mIncomingChatMessageBackgroundColor;
    }

    public void setIncomingChatMessageBackgroundColor(int color) {
        mIncomingChatMessageBackgroundColor = color;
    }

    public int getOutgoingChatMessageTextColor() {
        return mOutgoingChatMessageTextColor;
    }

    public void setOutgoingChatMessageTextColor(int color) {
        mOutgoingChatMessageTextColor = color;
    }

    public int getOutgoingChatMessageBackgroundColor() {
        return mOutgoingChatMessageBackgroundColor;
    }

    public void setOutgoingChatMessageBackgroundColor(int color) {
        mOutgoingChatMessageBackgroundColor = color;
    }

    public int getChatActorNameTextColor() {
        return mChatActorNameTextColor;
    }

    public void setChatActorNameTextColor(int color) {
        mChatActorNameTextColor = color;
    }

    public int getSystemMessageTextColor() {
        return mSystemMessageTextColor;
    }

    public void setSystemMessageTextColor(int color) {
        mSystemMessageTextColor = color;
    }

    public int getChatBackgroundColor() {
        return mChatBackgroundColor;
    }

    public void setChatBackgroundColor(int color) {
        mChatBackgroundColor = color;
    }

    public int getModifyExpireTime() {
        return mModifyExpireTime;
    }

    /**
     * Stored unchecked: -1 lifts the limit, and 0 or any other negative value is kept as it is.
     */
    public void setModifyExpireTime(int expireTime) {
        mModifyExpireTime = expireTime;
    }

    public int getDeleteExpireTime() {
        return mDeleteExpireTime;
    }

    public void setDeleteExpireTime(int expireTime) {
        mDeleteExpireTime = expireTime;
    }

    public int getFileDeleteExpireTime() {
        return mFileDeleteExpireTime;
    }

    /**
     * Separate from mDeleteExpireTime, so changing one never changes the other.
     */
    public void setFileDeleteExpireTime(int expireTime) {
        mFileDeleteExpireTime = expireTime;
    }

    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    /**
     * Any int is stored; passing -1 goes back to the default, which shows all tools.
     */
    public void setAnnotationToolsConfig(int config) {
        mAnnotationToolsConfig = config;
    }

    public InputLayout getInputLayout() {
        return mInputLayout;
    }

    /**
     * A null layout falls back to STYLE_DEFAULT.
     */
    public void setInputLayout(InputLayout inputLayout) {
        mInputLayout = inputLayout != null ? inputLayout : InputLayout.STYLE_DEFAULT;
    }

    /**
     * Returns the very list that was passed in, not a copy, so later changes made by the caller or
     * by a reader here are shared.
     */
    public List<AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }

    /**
     * null is accepted and puts the field back to its starting state.
     */
    public void setExtraAddFileEntries(List<AddFileEntry> entries) {
        this.extraAddFileEntries = entries;
    }
}
