// Stand-in for the state-saving library of the state.* package (not served): the same saving as StateSaver, named by lifecycle step.
package state;

import android.os.Bundle;

public class AppStateListener {
    private AppStateListener() {
    }

    public static void onCreate(Object target, Bundle savedInstanceState) {
        StateSaver.restoreInstanceState(target, savedInstanceState);
    }

    public static void onSaveInstanceState(Object target, Bundle outState) {
        StateSaver.saveInstanceState(target, outState);
    }
}
