// Stand-in for Icepick (not served): saves and restores state through the hand-written <Class>$$Icepick helpers.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Icepick {
    private static final Injector.Object<java.lang.Object> NONE = new Injector.Object<>();
    private static final Map<Class<?>, Injector.Object<java.lang.Object>> INJECTORS = new HashMap<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).restore(target, state);
    }

    /**
     * The helper of the nearest class in the hierarchy that has one, or a helper that does nothing.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<java.lang.Object> injectorFor(Class<?> cls) {
        // Only Object ends the search here, whereas Icepick also stops at classes whose names
        // start with android. or java. without looking up helpers for them.
        if (cls == null || cls == java.lang.Object.class) {
            return NONE;
        }
        Injector.Object<java.lang.Object> injector = INJECTORS.get(cls);
        if (injector == null) {
            try {
                Class<?> helper = Class.forName(cls.getName() + "$$Icepick", true, cls.getClassLoader());
                injector = (Injector.Object<java.lang.Object>) helper.newInstance();
            } catch (ClassNotFoundException e) {
                injector = injectorFor(cls.getSuperclass());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Unable to create " + cls.getName() + "$$Icepick", e);
            }
            INJECTORS.put(cls, injector);
        }
        return injector;
    }
}
