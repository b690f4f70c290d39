/*
 * Stores, reads and removes single values in a private SharedPreferences file. put chooses the
 * typed setter from the value's runtime class and falls back to toString(). get chooses the getter
 * from the default's runtime class. Both put and removeValue write through EditorCommitter, which
 * prefers apply() and falls back to commit().
 */
package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Every value lives in the single private preferences file "belrazo_share_data".
 */
public class SharedPrefsUtils {

    /**
     * A value of any other class is stored as text; for example, a Double 1.5 is saved as the
     * String "1.5" and can afterwards be read back only by passing a String default to get.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_share_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        EditorCommitter.commitEditor(editor);
    }

    /**
     * The default's class decides which typed getter reads the key, so a key should be read with a
     * default of the class it was written with. A default of any other class, including null,
     * returns null without reading the key.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_share_data",
                Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return prefs.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return prefs.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return prefs.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    public static void removeValue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("belrazo_share_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        EditorCommitter.commitEditor(editor);
    }

    /**
     * 新版Android的Editor.commit()会造成"StrictMode policy violation:
     * android.os.StrictMode$StrictModeDiskWriteViolation",
     * 解决方法是使用apply()替换掉commit(). 由于apply()方法不是每个平台都有，因此需要针对接口进行兼容.
     *
     */
    private static class EditorCommitter {

        /**
         * Resolved once when the class loads; null when Editor has no public apply() method.
         */
        private static final Method APPLY_METHOD = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // Not supported
            }
            return null;
        }

        /**
         * When apply() was found it is invoked reflectively, and its return skips commit(). If no
         * method was found or the invocation throws, commit() writes synchronously and its boolean
         * result is ignored.
         */
        public static void commitEditor(SharedPreferences.Editor editor) {
            try {
                if (APPLY_METHOD != null) {
                    APPLY_METHOD.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
                // Shouldn't happen
            } catch (IllegalAccessException ignored) {
                // Shouldn't happen
            } catch (InvocationTargetException ignored) {
                // Shouldn't happen
            }
            editor.commit();
        }
    }
}
