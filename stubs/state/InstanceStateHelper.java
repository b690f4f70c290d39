// Stand-in for the state-saving library of the state.* package (not served): the same saving as StateSaver.
package state;

import android.os.Bundle;

public class InstanceStateHelper {
    private InstanceStateHelper() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        StateSaver.saveInstanceState(target, state);
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        StateSaver.restoreInstanceState(target, state);
    }
}
