/*
 * Resolves the app's brand colors, tint filters, a check-mark badge and localized product words,
 * using org settings tags, SDK appearance overrides and resource defaults. A single lazily created
 * instance holds all state; init() must run first to load feature flags, resource default colors,
 * resource names and cached wording from preferences, and initOrgSettings() then attaches the org
 * settings and parses their wording tags. Each color getter reads its tag on every call, parses it
 * with parseColor(), and keeps the result in a field that is also the fallback for an unparseable
 * tag. Filter and drawable getters rebuild their cached object only when the resolved color
 * differs from the last one. replaceWording() substitutes placeholders from the wording maps,
 * reloading them after resetBranding() has marked them stale.
 */
package com.belrazo.binder.ui.branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.OrgSettings;
import com.belrazo.binder.model.api.OrgSettingsImpl;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.util.BrandingColorUtils;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.model.ChatAppearance;
import com.belrazo.sdk.appearance.model.MeetAppearance;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance(); most getters read org tags only when offline branding
 * is off and settings exist, otherwise they use the defaults captured in init().
 */
public class BrandingManager {
    private final static String logTag = BrandingManager.class.getSimpleName();

    private static BrandingManager instance;

    private Drawable brandingDrawable;

    private ColorFilter brandingColorFilter;
    private ColorFilter brandingFgColorFilter;
    /**
     * Built once when the instance is constructed, so the app context must already exist before
     * the first getInstance() call. A LightingColorFilter with multiply 0xFF000000 zeroes each
     * pixel's RGB and then adds the given color, so every drawn pixel takes that color while
     * keeping its own alpha.
     */
    private ColorFilter disabledGreyFilter = new LightingColorFilter(0xFF000000,
            ContextCompat.getColor(BinderAppDelegate.getContext(), R.color.mx_disable_grey_08));
    private ColorFilter favoriteColorFilter;
    private ColorFilter meetColorFilter;
    private ColorFilter meetFgColorFilter;
    private ColorFilter navFgColorFilter;
    /**
     * Evaluated at construction and never rebuilt, so later changes to the common3 resource color
     * are not reflected here; getCommon3Color() itself reads the resource on every call.
     */
    private ColorFilter common3Filter = new LightingColorFilter(0xFF000000,
            getCommon3Color());
    /**
     * Same as common3Filter: fixed at construction from the common4 resource color.
     */
    private ColorFilter common4Filter = new LightingColorFilter(0xFF000000,
            getCommon4Color());

    /**
     * Last resolved color per getter; each starts at 0 and is the value returned when a later tag
     * fails to parse.
     */
    private int brandingColor, brandingFgColor, meetColor, meetFgColor, navBgColor, meetNavBgColor, navFgColor;

    /**
     * Resource defaults filled in by init(); they stay 0 if init() has not run.
     */
    private int defaultBrandingColor, defaultBrandingFgColor, defaultFavoriteColor,
            defaultMeetColor, defaultMeetFgColor,
            defaultNavBgColor, defaultMeetNavBgColor, defaultNavFgColor, defaultMeetNavFgColor;

    /**
     * Names set by loadNames() or updateLanguage(); language selects which entry of the wording
     * maps replaceWording() uses.
     */
    private String appName, language, binderName, bindersName, meetName, meetingName;
    /**
     * Each wording map is keyed by language code and holds the org's replacement word for that
     * language.
     */
    private Map<String, String> binderWording = new HashMap<>();
    private Map<String, String> bindersWording = new HashMap<>();
    private Map<String, String> meetWording = new HashMap<>();
    private Map<String, String> meetingWording = new HashMap<>();
    /**
     * Set by resetBranding() so the next replaceWording() reparses all wording tags even when
     * their raw text is unchanged; cleared again after that reload.
     */
    private boolean wordingStale;

    private OrgSettings brandingSettings;
    /**
     * offlineBranding makes every tag read skip the org settings; navbarCustomizable is the
     * feature-flag default for isNavbarCustomized().
     */
    private boolean offlineBranding, navbarCustomizable;

    // temp variable recording last dynamic color filter
    private int lastBrandingDrawableColor;
    private int lastBrandingFilterColor;
    private int lastBrandingFgFilterColor;
    private int lastFavoriteFilterColor;
    private int lastMeetFilterColor;
    private int lastMeetFgFilterColor;
    private int lastNavFgFilterColor;
    /**
     * Last raw JSON text parsed for each wording tag, used to skip reparsing when the tag has not
     * changed.
     */
    private String binderWordingRaw, bindersWordingRaw, meetWordingRaw, meetingWordingRaw;

    /**
     * Must run before the color and wording getters are used, because it sets the flags and
     * defaults they fall back on. Loading cached wording here lets replaceWording() use org words
     * from an earlier session before org settings are available.
     */
    public void init() {
        offlineBranding = FeatureFlags.getInstance().isEnabled(R.bool.enable_offline_branding);
        navbarCustomizable = FeatureFlags.getInstance().isEnabled(R.bool.enable_navbar_customize);
        defaultBrandingColor = BinderAppDelegate.getColor(R.color.mxColorPrimary);
        defaultBrandingFgColor = BinderAppDelegate.getColor(R.color.mxCommon8);
        defaultMeetColor = BinderAppDelegate.getColor(R.color.mxColorMeet);
        defaultMeetFgColor = BinderAppDelegate.getColor(R.color.mxCommon8);
        defaultFavoriteColor = BinderAppDelegate.getColor(R.color.mxColorFavorite);

        defaultNavBgColor = BinderAppDelegate.getColor(R.color.mxColorNavBg);
        defaultNavFgColor = BinderAppDelegate.getColor(R.color.mxColorNavFg);
        defaultMeetNavBgColor = BinderAppDelegate.getColor(R.color.mxColorMeetNavBg);
        defaultMeetNavFgColor = BinderAppDelegate.getColor(R.color.mxColorMeetNavFg);
        loadNames();
        loadWordingPrefs();
    }

    /**
     * Replaces any previous settings with a fresh OrgSettingsImpl and parses the four wording tags
     * from it; since offlineBranding is set in init(), init() should be called first.
     */
    public void initOrgSettings() {
        brandingSettings = new OrgSettingsImpl();
        loadAllWording();
    }

    private void loadWordingPrefs() {
        readWordingPrefs("PREF_KEY_WORDING_BINDER", binderWording);
        readWordingPrefs("PREF_KEY_WORDING_BINDERS", bindersWording);
        readWordingPrefs("PREF_KEY_WORDING_MEET", meetWording);
        readWordingPrefs("PREF_KEY_WORDING_MEETING", meetingWording);
    }

    /**
     * Merges the cached JSON object (language to word) into the map without clearing it first. If
     * parsing fails partway, the entries added before the failure stay in the map and the error is
     * only logged. An empty or missing preference leaves the map unchanged.
     */
    private void readWordingPrefs(String key, Map<String, String> wording) {
        if (wording == null)
            return;
        try {
            String json = BinderAppDelegate.getInstance().readOrgBranding(key);
            if (!TextUtils.isEmpty(json)) {
                JSONObject valueJsonObject = new JSONObject(json);
                if (valueJsonObject != null) {
                    Iterator<String> langugaes = valueJsonObject.keys();
                    while (langugaes.hasNext()) {
                        String itemLanguage = langugaes.next();
                        wording.put(itemLanguage, valueJsonObject.getString(itemLanguage));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(logTag, "readWording error for key {}", key, e);
        }
    }

    /**
     * Takes names from the app delegate's current resources; updateLanguage() does the same from a
     * supplied context but leaves appName untouched.
     */
    public void loadNames() {
        appName = BinderAppDelegate.getAppLabel();
        language = BinderAppDelegate.getLanguage();
        binderName = BinderAppDelegate.getString(R.string._Binder_);
        bindersName = BinderAppDelegate.getString(R.string._Binders_);
        meetName = BinderAppDelegate.getString(R.string._Meet_);
        meetingName = BinderAppDelegate.getString(R.string._Meeting_);
    }

    /**
     * Uses the given context, not the app delegate, so the names come from that context's
     * resources for the new language. Wording maps are not reloaded; replaceWording() simply looks
     * up the new language key in them.
     */
    public void updateLanguage(String lang, Context context) {
        language = lang;
        binderName = context.getString(R.string._Binder_);
        bindersName = context.getString(R.string._Binders_);
        meetName = context.getString(R.string._Meet_);
        meetingName = context.getString(R.string._Meeting_);
    }

    /**
     * Double-checked creation: the unsynchronized check avoids locking once the instance exists,
     * and the second check inside the lock keeps two threads from each creating one.
     */
    public static BrandingManager getInstance() {
        if (instance == null) {
            synchronized (BrandingManager.class) {
                if (instance == null) {
                    instance = new BrandingManager();
                }
            }
        }
        return instance;
    }

    private BrandingManager() {
    }

    private enum NavColorSource {
        CHAT_NAV_BG,
        CHAT_NAV_FG,
        MEET_NAV_BG,
        MEET_NAV_FG
    }

    /**
     * Returns -1 when there is no client delegate, which every caller treats as "no appearance
     * override". When a delegate exists, the value is whatever the SDK appearance reports for the
     * requested slot, and callers compare it against -1 to decide whether it overrides the org
     * tag.
     */
    private int getCustomizedColor(NavColorSource navColorSrc) {
        int result = -1;

        if (ChatClient.getClientDelegate() != null) {
            AppearanceManager am = ChatClient.getClientDelegate().getAppearanceManager();
            ChatAppearance chatAppearance = am.getChatAppearance();
            MeetAppearance meetAppearance = am.getMeetAppearance();

            switch (navColorSrc) {
                case CHAT_NAV_BG:
                    result = chatAppearance.getNavBackgroundColor();
                    break;
                case CHAT_NAV_FG:
                    result = chatAppearance.getNavForegroundColor();
                    break;
                case MEET_NAV_FG:
                    result = meetAppearance.getNavForegroundColor();
                    break;
                case MEET_NAV_BG:
                    result = meetAppearance.getNavBackgroundColor();
                    break;
            }
        }

        return result;
    }

    /**
     * Order: the tag color if present and parseable, the previous brandingColor if it is
     * unparseable, or the resource default if it is empty. Only a change is persisted, stored as
     * the decimal int; for example "#3366CC" parses to 0xFF3366CC and is saved as "-13408564". On
     * the first call after startup brandingColor is 0, so an unparseable tag yields 0.
     */
    public int getBrandingColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Branding_Color", "");
            Log.d(logTag, "getBrandingColor(), tag value: {}", colorStr);
        }

        int color = TextUtils.isEmpty(colorStr) ?
                defaultBrandingColor : parseColor(colorStr, brandingColor);
        if (color != brandingColor) {
            brandingColor = color;
            BinderAppDelegate.getInstance().writeOrgBranding("PREF_KEY_BRANDING_COLOR", String.valueOf(color));
        }
        return brandingColor;
    }

    /**
     * Return common3 color filter
     *
     * @return ColorFilter
     */
    public ColorFilter getCommon3ColorFilter() {
        return common3Filter;
    }

    public int getCommon3Color() {
        return ContextCompat.getColor(BinderAppDelegate.getContext(), R.color.mxCommon3);
    }

    /**
     * Return common4 color filter
     *
     * @return ColorFilter
     */
    public ColorFilter getCommon4ColorFilter() {
        return common4Filter;
    }

    public int getCommon4Color() {
        return ContextCompat.getColor(BinderAppDelegate.getContext(), R.color.mxCommon4);
    }

    /**
     * Return the grey color for disabled state
     *
     * @return the color
     */
    public int getDisabledGreyColor() {
        return ContextCompat.getColor(BinderAppDelegate.getContext(), R.color.mx_disable_grey_08);
    }

    /**
     * Same resolution as getBrandingColor() without persisting; the fallback for a bad tag is the
     * previous brandingFgColor.
     */
    public int getBrandingFgColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Branding_FgColor", "");
            Log.d(logTag, "getBrandingForegroundColor(), tag value: {}", colorStr);
        }

        int color = TextUtils.isEmpty(colorStr) ?
                defaultBrandingFgColor : parseColor(colorStr, brandingFgColor);
        if (color != brandingFgColor) {
            brandingFgColor = color;
        }
        return brandingFgColor;
    }

    /**
     * An SDK meet nav background override beats the org tag. Without one, an empty tag gives the
     * resource default and an unparseable tag keeps the previous meetColor.
     */
    public int getMeetColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Meet_Color", "");
            Log.d(logTag, "getMeetColor(), tag value: {}", colorStr);
        }

        int color;
        if (getCustomizedColor(NavColorSource.MEET_NAV_BG) != -1) {
            color = getCustomizedColor(NavColorSource.MEET_NAV_BG);
            Log.d(logTag, "getMeetColor(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ?
                    defaultMeetColor : parseColor(colorStr, meetColor);
        }
        if (color != meetColor) {
            meetColor = color;
        }
        return meetColor;
    }

    /**
     * Mirrors getMeetColor() for the foreground: an SDK meet nav foreground override first, then
     * the tag, then the default.
     */
    public int getMeetFgColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Meet_FgColor", "");
            Log.d(logTag, "getMeetForegroundColor(), tag value: {}", colorStr);
        }

        int color;
        if (getCustomizedColor(NavColorSource.MEET_NAV_FG) != -1) {
            color = getCustomizedColor(NavColorSource.MEET_NAV_FG);
            Log.d(logTag, "getMeetForegroundColor(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ?
                    defaultMeetFgColor : parseColor(colorStr, meetFgColor);
        }
        if (color != meetFgColor) {
            meetFgColor = color;
        }
        return meetFgColor;
    }

    /**
     * Decision order: any of the four SDK appearance overrides makes the bar customized.
     * Otherwise, with org settings in use, only a tag value of exactly "1" counts, and the feature
     * flag is passed as the tag's default argument. With offline branding or no settings, the flag
     * alone decides.
     */
    public boolean isNavbarCustomized() {
        boolean result;

        if (getCustomizedColor(NavColorSource.CHAT_NAV_BG) != -1 ||
                getCustomizedColor(NavColorSource.CHAT_NAV_FG) != -1 ||
                getCustomizedColor(NavColorSource.MEET_NAV_BG) != -1 ||
                getCustomizedColor(NavColorSource.MEET_NAV_FG) != -1) {
            result = true;
        } else if (!offlineBranding && brandingSettings != null) {
            String colorStr = brandingSettings.getStringTag("B_Mobile_Customize_NavBar",
                    navbarCustomizable ? "1" : "0");
            Log.d(logTag, "Customize tag value: {}", colorStr);
            result = "1".equals(colorStr);
        } else {
            result = navbarCustomizable;
        }
        return result;
    }

    /**
     * When the bar is not customized the resource default wins even if a tag exists. Otherwise the
     * SDK chat override comes first, then the tag. An empty tag falls back to getBrandingColor(),
     * which may persist the branding color as a side effect. An unparseable tag keeps the previous
     * navBgColor.
     */
    public int getNavBgColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Mobile_NavBar_BgColor", "");
        }
        Log.d(logTag, "getNavBgColor(), tag value: {}", colorStr);

        int color;
        if (!isNavbarCustomized()) {
            color = defaultNavBgColor;
        } else if (getCustomizedColor(NavColorSource.CHAT_NAV_BG) != -1) {
            color = getCustomizedColor(NavColorSource.CHAT_NAV_BG);
            Log.d(logTag, "getBrandingColor(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ? getBrandingColor() :
                    parseColor(colorStr, navBgColor);
        }
        if (color != navBgColor) {
            navBgColor = color;
        }
        return navBgColor;
    }

    /**
     * Same order as getNavBgColor() for the foreground: not customized gives the default, then the
     * SDK chat foreground override, then the tag; an empty tag falls back to getBrandingFgColor().
     */
    public int getNavFgColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Mobile_NavBar_FgColor", "");
        }
        Log.d(logTag, "getNavFgColor(), tag value: {}", colorStr);

        int color;
        if (!isNavbarCustomized()) {
            color = defaultNavFgColor;
        } else if (getCustomizedColor(NavColorSource.CHAT_NAV_FG) != -1) {
            color = getCustomizedColor(NavColorSource.CHAT_NAV_FG);
            Log.d(logTag, "getBrandingColor(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ? getBrandingFgColor() :
                    parseColor(colorStr, navFgColor);
        }
        if (color != navFgColor) {
            navFgColor = color;
        }
        return navFgColor;
    }

    /**
     * Resolution is the SDK meet background override, then the tag, then defaultMeetNavBgColor; an
     * unparseable tag keeps the previous meetNavBgColor.
     */
    public int getMeetNavBgColor() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            // This reads the same tag as getMeetColor(), but it falls back to the meet nav default
            // and it does not check isNavbarCustomized().
            colorStr = brandingSettings.getStringTag("B_Meet_Color", "");
            Log.d(logTag, "getMeetNavBgColor(), tag value: {}", colorStr);
        }

        int color;
        if (getCustomizedColor(NavColorSource.MEET_NAV_BG) != -1) {
            color = getCustomizedColor(NavColorSource.MEET_NAV_BG);
            Log.d(logTag, "getMeetNavBgColor(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ?
                    defaultMeetNavBgColor : parseColor(colorStr, meetNavBgColor);
        }
        if (color != meetNavBgColor) {
            meetNavBgColor = color;
        }
        return meetNavBgColor;
    }

    /**
     * Resolves the same way as getBrandingColor() but tracks its own last color, so the filter is
     * rebuilt only when the color changes. lastBrandingFilterColor starts at 0, so if the first
     * resolved color is 0 the cached filter is still null and null is returned.
     */
    public ColorFilter getBrandingColorFilter() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Branding_Color", "");
            Log.d(logTag, "getBrandingColorFilter(), tag value: {}", colorStr);
        }

        int color = TextUtils.isEmpty(colorStr) ?
                defaultBrandingColor : parseColor(colorStr, lastBrandingFilterColor);
        if (color != lastBrandingFilterColor) {
            lastBrandingFilterColor = color;
            brandingColorFilter = new LightingColorFilter(0xFF000000, color);
        }
        return brandingColorFilter;
    }

    /**
     * The filter object is reused across calls and replaced only when the resolved foreground
     * color changes.
     */
    public ColorFilter getBrandingFgColorFilter() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Branding_FgColor", "");
        }
        Log.d(logTag, "getBrandingForegroundColor(), tag value: {}", colorStr);

        // The fallback for a bad tag is the last filter color, not brandingFgColor. This filter
        // and getBrandingFgColor() therefore track their colors separately.
        int color = TextUtils.isEmpty(colorStr) ?
                defaultBrandingFgColor : parseColor(colorStr, lastBrandingFgFilterColor);
        if (color != lastBrandingFgFilterColor) {
            lastBrandingFgFilterColor = color;
            brandingFgColorFilter = new LightingColorFilter(0xFF000000, color);
        }
        return brandingFgColorFilter;
    }

    /**
     * @return a lightened variant of the branding color
     */
    public int getLightBrandingColor() {
        // Not cached: the tag is parsed on every call, and an unparseable tag falls back to the
        // resource default rather than to an earlier value. The color is passed to
        // BrandingColorUtils.lighten with factor 0.7.
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Branding_Color", "");
        }
        Log.d(logTag, "getLightBrandingColorFilter(), tag value: {}", colorStr);
        int color = TextUtils.isEmpty(colorStr) ? defaultBrandingColor :
                parseColor(colorStr, defaultBrandingColor);
        return BrandingColorUtils.lighten(color, 0.7f);
    }

    /**
     * Return the grey color filter for disabled state
     *
     * @return the color filter
     */
    public ColorFilter getDisabledGreyColorFilter() {
        return disabledGreyFilter;
    }

    /**
     * Same caching scheme as getBrandingColorFilter(), keyed on the favorite tag with the resource
     * favorite color as default.
     */
    public ColorFilter getFavoriteColorFilter() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Favorite_Color", "");
        }
        Log.d(logTag, "getFavoriteColorFilter(), tag value: {}", colorStr);

        int color = TextUtils.isEmpty(colorStr) ?
                defaultFavoriteColor : parseColor(colorStr, lastFavoriteFilterColor);
        if (color != lastFavoriteFilterColor) {
            lastFavoriteFilterColor = color;
            favoriteColorFilter = new LightingColorFilter(0xFF000000, color);
        }
        return favoriteColorFilter;
    }

    /**
     * Color choice matches getMeetColor() (SDK override, then tag, then default), but the bad-tag
     * fallback is the last filter color, so this filter and getMeetColor() can disagree after an
     * unparseable tag.
     */
    public ColorFilter getMeetColorFilter() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Meet_Color", "");
            Log.d(logTag, "getMeetColorFilter(), tag value: {}", colorStr);
        }

        int color;
        if (getCustomizedColor(NavColorSource.MEET_NAV_BG) != -1) {
            color = getCustomizedColor(NavColorSource.MEET_NAV_BG);
            Log.d(logTag, "getMeetColorFilter(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ?
                    defaultMeetColor : parseColor(colorStr, lastMeetFilterColor);
        }
        if (color != lastMeetFilterColor) {
            lastMeetFilterColor = color;
            meetColorFilter = new LightingColorFilter(0xFF000000, color);
        }
        return meetColorFilter;
    }

    /**
     * Color choice matches getMeetFgColor(); the filter is rebuilt only when that color changes.
     */
    public ColorFilter getMeetFgColorFilter() {
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Meet_FgColor", "");
            Log.d(logTag, "getMeetForegroundColorFilter(), tag value: {}", colorStr);
        }

        int color;
        if (getCustomizedColor(NavColorSource.MEET_NAV_FG) != -1) {
            color = getCustomizedColor(NavColorSource.MEET_NAV_FG);
            Log.d(logTag, "getMeetForegroundColorFilter(), customize value: {}", colorStr);
        } else {
            color = TextUtils.isEmpty(colorStr) ?
                    defaultMeetFgColor : parseColor(colorStr, lastMeetFgFilterColor);
        }
        if (color != lastMeetFgFilterColor) {
            lastMeetFgFilterColor = color;
            meetFgColorFilter = new LightingColorFilter(0xFF000000, color);
        }
        return meetFgColorFilter;
    }

    /**
     * Returns null when the bar is not customized, unlike getNavFgColor(), which returns a default
     * color in that case; callers receive no tint rather than a default tint. When customized, the
     * SDK chat foreground override wins, then the tag, and an empty tag falls back to
     * getBrandingFgColor().
     */
    public ColorFilter getNavFgColorFilter() {
        ColorFilter result;

        if (!isNavbarCustomized()) {
            result = null;
        } else {
            String colorStr = null;
            if (!offlineBranding && brandingSettings != null) {
                colorStr = brandingSettings.getStringTag("B_Mobile_NavBar_FgColor", "");
            }
            Log.d(logTag, "getNavFgColor(), tag value: {}", colorStr);

            int color;
            if (getCustomizedColor(NavColorSource.CHAT_NAV_FG) != -1) {
                color = getCustomizedColor(NavColorSource.CHAT_NAV_FG);
                Log.d(logTag, "getBrandingColor(), customize value: {}", colorStr);
            } else {
                color = TextUtils.isEmpty(colorStr) ?
                        getBrandingFgColor() : parseColor(colorStr, lastNavFgFilterColor);
            }
            if (color != lastNavFgFilterColor) {
                lastNavFgFilterColor = color;
                navFgColorFilter = new LightingColorFilter(0xFF000000, color);
            }
            result = navFgColorFilter;
        }
        return result;
    }

    /**
     * Draws a circle filled with the branding color, with a white outline and a white check mark.
     */
    public Drawable getBrandingDrawable() {
        // Rebuilt only when the resolved branding color changes; otherwise the cached
        // BitmapDrawable is returned.
        String colorStr = null;
        if (!offlineBranding && brandingSettings != null) {
            colorStr = brandingSettings.getStringTag("B_Branding_Color", "");
        }
        Log.d(logTag, "getBrandingColor(), tag value: {}", colorStr);

        int color = TextUtils.isEmpty(colorStr) ?
                defaultBrandingColor : parseColor(colorStr, lastBrandingDrawableColor);
        if (color != lastBrandingDrawableColor) {
            lastBrandingDrawableColor = color;
            // The design uses an 88 by 88 unit box scaled by half the screen density. For density
            // 3.0 the ratio is 1.5, giving a 132 pixel bitmap, center (66, 66), radius 31.5 and
            // stroke 4.5.
            float maxSize = 88.0f;
            float ratio = ActivityUtils.getDensity(BinderAppDelegate.getContext()) / 2.0f;
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap bmpTemp = Bitmap.createBitmap((int) (ratio * maxSize), (int) (ratio * maxSize),
                    conf);
            bmpTemp.eraseColor(Color.TRANSPARENT);

            Canvas canvas = new Canvas(bmpTemp);

            final int CIRCLE_RADIUS = 21;
            int cx = (int) (44 * ratio);
            int cy = (int) (44 * ratio);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // The white ring is stroked first and then filled over with the same radius. The fill
            // covers the inner half of the stroke, leaving an outer white band 1.5 units wide.
            // Reversing these two draws would hide the fill's edge under a full white stroke.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f * ratio);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, CIRCLE_RADIUS * ratio, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, CIRCLE_RADIUS * ratio, paint);

            // Two joined strokes form the check mark, from (34, 42) to (44, 53) and then up to
            // (58, 31) in design units; the round cap and join set earlier smooth the corner.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f * ratio);
            paint.setColor(Color.WHITE);
            canvas.drawLine(34 * ratio, 42 * ratio, 44 * ratio, 53 * ratio, paint);
            canvas.drawLine(44 * ratio, 53 * ratio, 58 * ratio, 31 * ratio, paint);

            brandingDrawable = new BitmapDrawable(BinderAppDelegate.getContext().getResources(), bmpTemp);
        }
        return brandingDrawable;
    }

    /**
     * Replace name wording placeholders in a string
     *
     * @param str - any string
     * @return the modified string
     */
    public String replaceWording(String str) {
        // A null str throws here. Strings without "{{" are returned unchanged without touching the
        // wording maps, so the stale reload happens only when placeholders are present.
        String result = str;
        if (result.indexOf("{{") > -1) {
            if (wordingStale) {
                loadAllWording();
                wordingStale = false;
            }
            // The wording for the current language comes from the org value when that exact
            // language key exists. Otherwise it comes from the localized resource string.
            // {{Belrazo}} is always replaced by the app label.
            result = result.replace("{{Binder}}", binderWording.containsKey(language) ?
                    binderWording.get(language) : binderName);
            result = result.replace("{{Binders}}", bindersWording.containsKey(language) ?
                    bindersWording.get(language) : bindersName);
            result = result.replace("{{Meet}}", meetWording.containsKey(language) ?
                    meetWording.get(language) : meetName);
            result = result.replace("{{Meeting}}", meetingWording.containsKey(language) ?
                    meetingWording.get(language) : meetingName);
            result = result.replace("{{Belrazo}}", appName);
        }
        return result;
    }

    /**
     * Tags are cleared only when settings exist; the wording maps are cleared in every case. No
     * pref is rewritten here, so cached wording stays in preferences until a later load overwrites
     * it.
     */
    public void resetBranding() {
        if (brandingSettings != null)
            brandingSettings.clearTags();
        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        // The maps and the raw strings are cleared. The stale flag makes the next load
        // reparse even when a tag equals its previous raw value, which would otherwise be skipped
        // and leave the map empty.
        binderWordingRaw = bindersWordingRaw = meetWordingRaw = meetingWordingRaw = null;
        wordingStale = true;
    }

    /**
     * Reparses only when the tag is non-empty and either differs from the last raw text or wording
     * is stale. The raw text is recorded before parsing, so an unparseable value leaves the map
     * empty and is not tried again until the tag changes or reset marks wording stale. An empty
     * tag leaves the existing map, including entries read from preferences, as it is.
     */
    private void loadBinderWording() {
        String jsonString = null;
        if (!offlineBranding && brandingSettings != null) {
            jsonString = brandingSettings.getStringTag("W_Binder", "");
        }
        Log.d(logTag, "loadBinderWording(), tag value: {}", jsonString);

        if (!TextUtils.isEmpty(jsonString) &&
                (!TextUtils.equals(jsonString, binderWordingRaw) || wordingStale)) {
            binderWordingRaw = jsonString;
            binderWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String language = keys.next();
                        binderWording.put(language, jsonObject.optString(language));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The map is written back to preferences whenever it is non-empty, even if nothing
        // changed, so the next init() can restore it through readWordingPrefs(). An empty map is
        // never written, so an older cached value is kept.
        if (!binderWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(binderWording);
            BinderAppDelegate.getInstance().writeOrgBranding("PREF_KEY_WORDING_BINDER", jsonObject.toString());
        }
    }

    /**
     * Same flow as loadBinderWording(), for the plural binder tag and its preference key.
     */
    private void loadBindersWording() {
        String jsonString = null;
        if (!offlineBranding && brandingSettings != null) {
            jsonString = brandingSettings.getStringTag("W_Binders", "");
        }
        Log.d(logTag, "loadBindersWording(), tag value: {}", jsonString);

        if (!TextUtils.isEmpty(jsonString) &&
                (!TextUtils.equals(jsonString, bindersWordingRaw) || wordingStale)) {
            bindersWordingRaw = jsonString;
            bindersWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String language = keys.next();
                        bindersWording.put(language, jsonObject.optString(language));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!bindersWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(bindersWording);
            BinderAppDelegate.getInstance().writeOrgBranding("PREF_KEY_WORDING_BINDERS", jsonObject.toString());
        }
    }

    /**
     * Same flow as loadBinderWording(), for the meet tag and its preference key.
     */
    private void loadMeetWording() {
        String jsonString = null;
        if (!offlineBranding && brandingSettings != null) {
            jsonString = brandingSettings.getStringTag("W_Meet", "");
        }
        Log.d(logTag, "loadMeetWording(), tag value: {}", jsonString);

        if (!TextUtils.isEmpty(jsonString) &&
                (!TextUtils.equals(jsonString, meetWordingRaw) || wordingStale)) {
            meetWordingRaw = jsonString;
            meetWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String language = keys.next();
                        meetWording.put(language, jsonObject.optString(language));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!meetWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(meetWording);
            BinderAppDelegate.getInstance().writeOrgBranding("PREF_KEY_WORDING_MEET", jsonObject.toString());
        }
    }

    /**
     * Same flow as loadBinderWording(), for the meeting tag and its preference key.
     */
    private void loadMeetingWording() {
        String jsonString = null;
        if (!offlineBranding && brandingSettings != null) {
            jsonString = brandingSettings.getStringTag("W_Meeting", "");
        }
        Log.d(logTag, "loadMeetingWording(), tag value: {}", jsonString);

        if (!TextUtils.isEmpty(jsonString) &&
                (!TextUtils.equals(jsonString, meetingWordingRaw) || wordingStale)) {
            meetingWordingRaw = jsonString;
            meetingWording.clear();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String language = keys.next();
                        meetingWording.put(language, jsonObject.optString(language));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!meetingWording.isEmpty()) {
            JSONObject jsonObject = new JSONObject(meetingWording);
            BinderAppDelegate.getInstance().writeOrgBranding("PREF_KEY_WORDING_MEETING", jsonObject.toString());
        }
    }

    /**
     * The four loaders are independent; each reads only its own tag, raw string and map.
     */
    private void loadAllWording() {
        loadBinderWording();
        loadBindersWording();
        loadMeetWording();
        loadMeetingWording();
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known color name; "#3366CC" becomes
     * 0xFF3366CC. Text it rejects with IllegalArgumentException, such as "blue-ish", is logged and
     * replaced by the caller's fallback.
     */
    private int parseColor(String unknownColor, int lastDynamicFilterColor) {
        try {
            return Color.parseColor(unknownColor);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "parseColor: unknownColor {}", unknownColor, e);
            return lastDynamicFilterColor;
        }
    }
}
