/*
 * Answers feature visibility questions for the UI from organization settings tags, through one
 * lazily created instance. Most checks read an integer tag with a default of 1 and treat any
 * nonzero value as enabled, so a tag that was never set turns the feature on. showAppReview and
 * showTodo each add one more condition, and reset clears the stored tags.
 */
package com.belrazo.binder.ui.settings2;

import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.OrgSettings;
import com.belrazo.binder.model.api.OrgSettingsImpl;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.IsdkClient;

public class FeatureFlags {
    private static final String tag = FeatureFlags.class.getSimpleName();
    /**
     * Created once by getInstance under the class lock; the private constructor leaves that as the
     * only way to obtain one.
     */
    private static FeatureFlags instance;
    private static IsdkClient model;
    private OrgSettings settings;

    public static FeatureFlags getInstance() {
        if (instance == null) {
            synchronized (FeatureFlags.class) {
                if (instance == null) {
                    instance = new FeatureFlags();
                    model = ClientProvider.getInstance();
                }
            }
        }
        return instance;
    }

    private FeatureFlags() {
        settings = new OrgSettingsImpl();
    }

    public boolean showAppReview() {
        // never show the "App Review" in the Meet page
        if (AppSession.isInMeeting()) {
            return false;
        }
        // Outside a meeting, a missing tag counts as shown, and only an explicit 0 hides the
        // review entry.
        return settings.getIntTag("Show_App_Review", 1) != 0/*true*/;
    }

    public boolean showSendFeedback() {
        return settings.getIntTag("Show_Send_Feedback", 1) != 0/*true*/;
    }

    public boolean showMeetNow() {
        return settings.getIntTag("Show_Meet_Now", 1) != 0/*true*/;
    }

    public boolean showScheduleMeet() {
        return settings.getIntTag("Show_Schedule_Meet", 1) != 0/*true*/;
    }

    public boolean showTodo() {
        return com.belrazo.binder.ui.config.FeatureFlags.getInstance().isEnabled(R.bool.enable_todo) && settings.getIntTag("Show_Todo", 1) != 0/*true*/;
    }

    public boolean showNoteWatermark() {
        return settings.getIntTag("Show_Note_Watermark", 1) != 0/*true*/;
    }

    public boolean isLogoHidden() {
        return settings.isLogoHidden();
    }

    public boolean showMeetVideo() {
        // WARNING(1): the default value is "true", if none value is set.
        return settings.getIntTag("Show_Meet_Video", 1) != 0/*true*/;
    }

    public boolean showMeetShareScreen() {
        return settings.getIntTag("Show_Meet_Share_Screen", 1) != 0/*true*/;
    }

    public boolean enableMeetTelephony() {
        return settings.getIntTag("Enable_Meet_Telephony", 1) != 0/*true*/;
    }

    public boolean showMeetAudio() {
        return settings.getIntTag("Show_Meet_Audio", 1) != 0/*true*/;
    }

    public boolean hasNoteWatermarkImage() {
        // True only when the tag holds a non-empty string; a missing tag falls back to null, which
        // TextUtils.isEmpty treats as empty.
        String value = settings.getStringTag("Note_Watermark_Image", null);
        return !TextUtils.isEmpty(value);
    }

    public String getWaterMarkPath() {
        return settings.getWaterMarkPath();
    }

    public String getBinderCoverPath() {
        return settings.getBinderCoverPath();
    }

    public void downloadBinderCover(EntityBase.ChangeListener listener) {
        settings.downloadBinderCover(listener);
    }

    public boolean showPresenceIndicator() {
        return settings.getIntTag("Show_Presence_Indicator", 1) != 0/*true*/;
    }

    public boolean isAutoJoinMeetAudioDisabled() {
        // WARNING(1): the default value is "true", if none value is set.
        return settings.getIntTag("Disable_Auto_Join_Meet_Audio", 1) != 0;
    }

    public boolean showShare() {
        return settings.getIntTag("Show_Share", 1) != 0;
    }

    public boolean allowCopyMoveToAnotherBinder() {
        return settings.getIntTag("Allow_CopyMove_AnotherBinder", 1) != 0/*true*/;
    }

    public void reset() {
        // Asks the settings object to clear its tags; nothing happens if settings is null.
        if (settings != null) {
            settings.clearTags();
        }
    }
}
