// Stand-in for the londatiga QuickAction ActionItem fork (not served): an action id with a title string resource.
package net.londatiga.android;

public class ActionItem {
    private final int actionId;
    private final int title;

    public ActionItem(int actionId, int title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    /** The title's string resource id. */
    public int getTitle() {
        return title;
    }
}
