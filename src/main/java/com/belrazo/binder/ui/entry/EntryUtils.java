/*
 * Groups the lookup tables and filters that decide which add-file entries are shown and how they
 * look. Entries are keyed by small integer entry ids. EntryResources maps an id to icon and label
 * resources, asking the app's pager provider first for cloud entries. SourceEntryFilter,
 * SdkEntryFilter, EntryVisibility and AddFileOptions each answer isEnabled for one separate
 * reason: the opening screen, the platform level, feature or server flags, and org tags.
 * EntryIdMapper stores per-entry on/off choices in SharedPreferences under its own save ids and
 * migrates the older stored format when it loads.
 */
package com.belrazo.binder.ui.entry;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.AppFactory;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.pager2.PagerProvider;
import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryUtils {

    public static final class EntryResources {

        /**
         * Set once in the static block from the app delegate's push factory. It stays null when no
         * factory exists at class load; cloud lookups here then fall back to the local table, and
         * EntryVisibility gets no server entries.
         */
        private static PagerProvider factoryResources = null;

        /**
         * Maps an entry id to a two-element array {drawable, string}: index 0 is the icon and
         * index 1 the label. Ids 13 and 15 have no row, so they rely on the provider alone.
         */
        private static final SparseArray<int[]> iconAndLabelIds = new SparseArray<>(20);

        static {
            // Read only once, on first use of EntryResources; a factory that becomes available
            // later is never picked up.
            AppFactory factory = BinderAppDelegate.getInstance().getPushFactory();
            if (factory != null) {
                factoryResources = factory.getPagerProvider();
            } else {
                factoryResources = null;
            }
            iconAndLabelIds.put(0, new int[]{R.drawable.menu_add_folder, R
                    .string.Label_Folder});
            iconAndLabelIds.put(1, new int[]{R.drawable.menu_add_clip, R
                    .string.Clip2});
            iconAndLabelIds.put(2, new int[]{R.drawable.menu_add_gallery, R
                    .string.Gallery});
            iconAndLabelIds.put(3, new int[]{R.drawable.menu_add_photo, R
                    .string.Camera});
            iconAndLabelIds.put(4, new int[]{R.drawable.menu_add_contact, R
                    .string.Contacts});
            iconAndLabelIds.put(5, new int[]{R.drawable
                    .menu_add_local_sd, R.string.Local});
            iconAndLabelIds.put(6, new int[]{R.drawable.menu_add_newpage, R
                    .string.Whiteboard});
            iconAndLabelIds.put(7, new int[]{R.drawable.menu_add_note, R
                    .string.Note});
            iconAndLabelIds.put(8, new int[]{R.drawable.menu_add_todo, R
                    .string.To_Do_});
            iconAndLabelIds.put(9, new int[]{R.drawable.menu_add_location, R
                    .string.Location});
            iconAndLabelIds.put(10, new int[]{R.drawable.menu_add_browser, R
                    .string.web});
            iconAndLabelIds.put(11, new int[]{R.drawable.menu_add_desktop,
                    R.string.Remote});
            iconAndLabelIds.put(12, new int[]{R.drawable.menu_add_binderpage,
                    R.string.Binder});
            iconAndLabelIds.put(14, new int[]{R.drawable.cloud_dropbox, R
                    .string.Dropbox});
            iconAndLabelIds.put(20, new int[]{R.drawable.cloud_onedrive, R
                    .string.OneDrive});
            iconAndLabelIds.put(21, new int[]{R.drawable.menu_add_more, R.string
                    .More});
        }

        /**
         * Cloud entries ask the provider first; a zero from it, or a missing provider, falls back
         * to the local table, and an id found in neither returns 0. Example: id 20 with no
         * provider gives R.drawable.cloud_onedrive, while id 13 with no provider gives 0 because
         * it has no table row.
         */
        public static int getIconRes(final int entryId) {
            int iconRes = 0;
            if (isCloudEntry(entryId)) {
                if (factoryResources != null) {
                    iconRes = factoryResources.getTabIconRes(entryId);
                }
            }
            if (iconRes == 0) {
                final int index = iconAndLabelIds.indexOfKey(entryId);
                if (index >= 0) {
                    iconRes = iconAndLabelIds.valueAt(index)[0];
                }
            }
            return iconRes;
        }

        /**
         * Same two-step lookup as getIconRes, but returns the string resource from column 1.
         */
        public static int getLabelRes(final int entryId) {
            int labelRes = 0;
            if (isCloudEntry(entryId)) {
                if (factoryResources != null) {
                    labelRes = factoryResources.getTabTitleRes(entryId);
                }
            }
            if (labelRes == 0) {
                final int index = iconAndLabelIds.indexOfKey(entryId);
                if (index >= 0) {
                    labelRes = iconAndLabelIds.valueAt(index)[1];
                }
            }
            return labelRes;
        }

    }

    /**
     * These ids count as cloud entries in the resource lookups and in EntryVisibility, which hides
     * them unless the server list names them.
     */
    public static boolean isCloudEntry(int entryId) {
        switch (entryId) {
            case 13:
            case 14:
            case 15:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * Used to decide whether the entry is shown for the screen the entries were opened from.
     */
    static final class SourceEntryFilter {

        /**
         * Only ids put here can be turned off; any other id counts as enabled.
         */
        private final SparseBooleanArray enabledEntries;

        SourceEntryFilter(String source) {
            enabledEntries = new SparseBooleanArray(16);
            boolean isFromChat = TextUtils.equals(source, "CHAT");
            boolean isFromFiles = TextUtils.equals(source, "FILES");
            boolean isFromFlow = TextUtils.equals(source, "FLOW");
            boolean isFromMeet = TextUtils.equals(source, "MEET");
            // Ids -2 and -1 are hidden whatever the source.
            enabledEntries.put(-2, false);
            enabledEntries.put(-1, false);
            // Example for source "FLOW": ids 0, 1, 6, 7, 8 and 11 end up false while 4 stays true.
            // A null or unknown source enables everything except -2, -1, 0, 1 and 8.
            enabledEntries.put(0, isFromFiles);
            enabledEntries.put(1, isFromChat || isFromFiles);
            enabledEntries.put(4, !isFromMeet);
            enabledEntries.put(6, !isFromFlow);
            enabledEntries.put(7, !isFromFlow);
            enabledEntries.put(11, !isFromFlow);
            enabledEntries.put(8, isFromChat);
        }

        boolean isEnabled(int entryId) {
            int index = enabledEntries.indexOfKey(entryId);
            // A negative index means the id was never put in the table, so it defaults to enabled.
            return index < 0 || enabledEntries.valueAt(index);
        }

    }

    /**
     * Used to decide whether the entry is available with the current SDK.
     */
    static final class SdkEntryFilter {

        static boolean isSupported(int entryId) {
            boolean available = true;
            switch (entryId) {
                case 1:
                    // Entry 1 needs API level 21 or higher; every other id is supported on any
                    // level.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        available = false;
                    }
                    break;
            }
            return available;
        }

    }

    /**
     * Used to decide whether the entry is enabled by any feature flag or booleans in resource.
     */
    static final class EntryVisibility {

        /**
         * Maps an entry id to the boolean resource id that FeatureFlags is asked about; ids
         * missing here are enabled by default.
         */
        private static final SparseIntArray resourceFlags = new SparseIntArray(8);
        /**
         * Holds the cloud entry ids the pager provider reports. It starts empty and is replaced
         * only when the provider returns a non-null page list; without that list every cloud entry
         * is hidden.
         */
        private static SparseBooleanArray serverEntryFlags = new SparseBooleanArray(0);

        static {
            resourceFlags.put(8, R.bool.enable_todo);
            resourceFlags.put(9, R.bool.file_import_entry_location);
            resourceFlags.put(11, R.bool.file_import_entry_desktop);
            resourceFlags.put(4, R.bool.file_import_entry_contacts);
            resourceFlags.put(21, R.bool.enable_more);

            // Reading this field forces EntryResources to initialize first, so the provider has
            // already been resolved by this point.
            if (EntryResources.factoryResources != null) {
                final List<AddFileOption> entries = EntryResources.factoryResources.getPages();
                if (entries != null) {
                    serverEntryFlags = new SparseBooleanArray(entries.size());
                    for(final AddFileOption entry : entries) {
                        serverEntryFlags.put(entry.getId(), true);
                    }
                }
            }
        }

        static boolean isEnabled(int entryId) {
            boolean enabled = true;
            // Cloud entries use the opposite default from the rest: they are off unless the server
            // list contains them, while other ids are on unless a resource flag turns them off.
            if (isCloudEntry(entryId)) {
                final int index = serverEntryFlags.indexOfKey(entryId);
                enabled = index >= 0 && serverEntryFlags.valueAt(index);
            } else {
                final int index = resourceFlags.indexOfKey(entryId);
                if (index >= 0) {
                    // The stored value is a resource id, which is passed to FeatureFlags rather
                    // than read here.
                    enabled = FeatureFlags.getInstance().isEnabled(resourceFlags.valueAt(index));
                }
            }
            return enabled;
        }

    }

    /**
     * Decides which entries the org tags enable; the add file options are given as JSON like
     * {"plusClip":"0","plusBox":"1"}
     */
    public static final class AddFileOptions {

        /**
         * Starts with all 20 low bits set and clears the bit of each known option whose value
         * parses to 0; keys that are absent, empty or non-zero leave their bit set. Example:
         * {"plusClip":"0"} clears 0x10000, giving 0xeffff, which disables entry 1. A null or empty
         * string returns 0xfffff.
         */
        public static int parseMask(String json) {
            int mask = 0xfffff;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject obj = new JSONObject(json);
                    for (int i = 0, size = nameByBit.size(); i < size; ++i) {
                        String name = nameByBit.valueAt(i);
                        if (obj.has(name) && !TextUtils.isEmpty(obj.getString(name))) {
                            // JSONObject.getInt also accepts numeric strings such as "0". A
                            // non-numeric value throws, which ends the loop but keeps the bits
                            // already cleared.
                            int value = obj.getInt(name);
                            if (value == 0) {
                                mask &= ~nameByBit.keyAt(i);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return mask;
        }

        /**
         * Maps an entry id to its single option bit; ids missing here are never disabled by the
         * mask. Entry 21's bit 0x80 has no name in nameByBit, so the JSON can never clear it.
         */
        private final static SparseIntArray bitByEntry = new SparseIntArray(16);
        /**
         * Maps a bit to its JSON key. parseMask walks this table, so a JSON key missing here is
         * ignored. Bits 0x400 and 0x1000 have names but no entry uses them.
         */
        private final static SparseArray<String> nameByBit = new SparseArray<>(20);

        static {
            bitByEntry.put(2, 0x02);
            bitByEntry.put(3, 0x04);
            bitByEntry.put(6, 0x01);
            bitByEntry.put(7, 0x08);
            bitByEntry.put(10, 0x2000);
            bitByEntry.put(9, 0x4000);
            bitByEntry.put(11, 0x10);
            bitByEntry.put(12, 0x20);
            bitByEntry.put(13, 0x800);
            bitByEntry.put(14, 0x200);
            bitByEntry.put(15, 0x100);
            bitByEntry.put(20, 0x8000);
            bitByEntry.put(21, 0x80);
            bitByEntry.put(4, 0x20000);
            bitByEntry.put(1, 0x10000);
            bitByEntry.put(5, 0x40000);

            nameByBit.put(0x01, "plusNewPage");
            nameByBit.put(0x02, "plusGallery");
            nameByBit.put(0x04, "plusCamera");
            nameByBit.put(0x08, "plusWebDoc");
            nameByBit.put(0x2000, "plusWebClip");
            nameByBit.put(0x10, "plusDesktopRemote");
            nameByBit.put(0x20, "plusBinderPage");
            nameByBit.put(0x100, "plusBox");
            nameByBit.put(0x200, "plusDropbox");
            nameByBit.put(0x400, "plusEvernote");
            nameByBit.put(0x800, "plusGoogleDrive");
            nameByBit.put(0x1000, "plusWebDAV");
            nameByBit.put(0x4000, "plusLocation");
            nameByBit.put(0x8000, "plusOneDrive");
            nameByBit.put(0x20000, "plusLocalContact");
            nameByBit.put(0x10000, "plusClip");
            nameByBit.put(0x40000, "plusLocalSD");
        }

        /**
         * These defaults keep everything enabled when the org tags are null or lack the keys.
         */
        private int mask = 0xfffff;
        private boolean showTodo = true;

        AddFileOptions(Map<String, String> orgTags) {
            if (orgTags != null) {
                if (orgTags.containsKey("JSON_Android_Add_File_Options")) {
                    String json = orgTags.get("JSON_Android_Add_File_Options");
                    mask = parseMask(json);
                }

                try {
                    if (orgTags.containsKey("Show_Todo") && !TextUtils.isEmpty
                            (orgTags.get("Show_Todo"))) {
                        // A non-numeric Show_Todo throws NumberFormatException, which is caught
                        // and leaves showTodo true.
                        showTodo = Integer.valueOf(orgTags.get("Show_Todo")) != 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        boolean isEnabled(int entryId) {
            boolean enabled = true;
            // Entry 8 is controlled only by Show_Todo; every other id checks its bit in the mask.
            switch (entryId) {
                case 8:
                    enabled = showTodo;
                    break;
                default:
                    int index = bitByEntry.indexOfKey(entryId);
                    enabled = index < 0 || (bitByEntry.valueAt(index) & mask) != 0;
                    break;
            }
            return enabled;
        }
    }

    /**
     * Maps entry ids to the ids stored in preferences and back.
     */
    public final static class EntryIdMapper {

        /**
         * Maps an entry id to the id written in preferences. The values are distinct, so toEntryId
         * can invert the map with a value search.
         */
        public final static SparseIntArray saveIdByEntryId = new SparseIntArray(24);

        static {
            saveIdByEntryId.put(-2, -2);
            saveIdByEntryId.put(-1, -1);
            saveIdByEntryId.put(1, 14);
            saveIdByEntryId.put(2, 3);
            saveIdByEntryId.put(3, 4);
            saveIdByEntryId.put(4, 16);
            saveIdByEntryId.put(5, 2);
            saveIdByEntryId.put(6, 1);
            saveIdByEntryId.put(7, 0);
            saveIdByEntryId.put(8, 12);
            saveIdByEntryId.put(9, 7);
            saveIdByEntryId.put(10, 5);
            saveIdByEntryId.put(11, 6);
            saveIdByEntryId.put(12, 8);
            saveIdByEntryId.put(13, 11);
            saveIdByEntryId.put(14, 9);
            saveIdByEntryId.put(15, 13);
            saveIdByEntryId.put(20, 15);
        }

        /**
         * Prefers the v2 key. If only the old "ids" key exists, it is parsed, then rewritten as v2
         * and removed in one edit, so the migration runs once. With neither key the result is an
         * empty array, which isEntryEnabled treats as everything enabled.
         */
        public static SparseBooleanArray load(SharedPreferences pref) {
            SparseBooleanArray ids;
            if (pref.contains("ids-v2")) {
                String data = pref.getString("ids-v2", "");
                ids = parseV2(data);
            } else if (pref.contains("ids")) {
                String data = pref.getString("ids", "");
                ids = parseV1(data);
                // apply() writes in the background; the array is returned without waiting for the
                // write.
                pref.edit().putString("ids-v2", serialize(ids)).remove("ids").apply();
            } else {
                ids = new SparseBooleanArray(0);
            }
            return ids;
        }

        public static void save(SharedPreferences pref, SparseBooleanArray ids) {
            pref.edit().putString("ids-v2", serialize(ids)).apply();
        }

        public static boolean isEntryEnabled(int entryId, SparseBooleanArray ids) {
            int index = ids.indexOfKey(entryId);
            // Only an explicit false disables an entry; an id missing from the array is enabled.
            return index < 0 || ids.valueAt(index);
        }

        private static int toSaveId(int entryId) {
            int index = saveIdByEntryId.indexOfKey(entryId);
            // Unknown entry ids become -1, and toEntryId below does the same for unknown save ids.
            return index >= 0 ? saveIdByEntryId.valueAt(index) : -1;
        }

        private static int toEntryId(int saveId) {
            // indexOfValue is a linear search over the table, run once for each parsed pair.
            int index = saveIdByEntryId.indexOfValue(saveId);
            return index >= 0 ? saveIdByEntryId.keyAt(index) : -1;
        }

        /**
         * Serialize the array of enabled (id=value) entries to make it storable.
         */
        private static String serialize(SparseBooleanArray ids) {
            // Produces "saveId=1" or "saveId=0" pairs joined by ";", with keys in ascending entry
            // id order. Example: entry 7 on and entry 8 off give "0=1;12=0".
            final int size = ids.size();
            StringBuilder builder = new StringBuilder(size * 4);
            for (int i = 0; i < size; ++i) {
                final int saveId = toSaveId(ids.keyAt(i));
                builder.append(saveId).append("=").append(
                        String.valueOf(ids.valueAt(i) ? 1 : 0));
                if (i != size - 1) {
                    builder.append(";");
                }
            }
            return builder.toString();
        }

        /**
         * Builds the sparse boolean array from the string.
         */
        private static SparseBooleanArray parseV2(String value) {
            // An empty string splits into one empty element, which fails the two-part check, so
            // the result is empty. Example: "0=1;12=0" maps save ids 0 and 12 back to entry 7
            // (true) and entry 8 (false).
            String[] pairs = value.split(";");
            SparseBooleanArray ids = new SparseBooleanArray(pairs.length);
            for (String entry : pairs) {
                String[] parts = entry.split("=");
                if (parts.length == 2) {
                    int saveId = Integer.valueOf(parts[0]);
                    boolean enabled = Integer.valueOf(parts[1]) != 0;
                    ids.put(toEntryId(saveId), enabled);
                }
            }
            return ids;
        }

        /**
         * Builds the sparse boolean array from the string.
         */
        private static SparseBooleanArray parseV1(String value) {
            // The old format is a plain list of save ids, each meaning enabled. Empty pieces from
            // leading, trailing or doubled separators are skipped.
            String[] pairs = value.split(";");
            SparseBooleanArray ids = new SparseBooleanArray(pairs.length);
            for (String s : pairs) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                int id = toEntryId(Integer.valueOf(s));
                ids.put(id, true);
            }
            return ids;
        }
    }
}
