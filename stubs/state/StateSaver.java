// Stand-in for the state-saving library of the state.* package (not served): saves and restores through <Class>$$StateSaver helpers.
package state;

import android.os.Bundle;

import java.lang.reflect.Method;

public class StateSaver {
    private StateSaver() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        call(target, state, "save");
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        call(target, state, "restore");
    }

    /**
     * Runs the helper generated for the nearest class in the hierarchy that has one. Fields are
     * marked for saving by having a helper; a class without one keeps no state here.
     */
    private static void call(Object target, Bundle state, String action) {
        if (target == null || state == null) {
            return;
        }
        for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            Class<?> helper;
            try {
                helper = Class.forName(cls.getName() + "$$StateSaver", true, cls.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Method method = helper.getMethod(action, Object.class, Bundle.class);
                method.invoke(helper.newInstance(), target, state);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to " + action + " state of " + cls.getName(), e);
            }
            return;
        }
    }
}
