// Stand-in for StickyDecoration (not served): names each item's group and builds its header view.
package com.gavin.com.library.listener;

import android.view.View;

public interface PowerGroupListener {
    /** null when the position belongs to no group. */
    String getGroupName(int position);

    View getGroupView(int position);
}
