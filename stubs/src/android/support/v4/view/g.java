/*
 * Stand-in for the support library's menu-item helper under its shrunk name `g`: shows and ends the refresh
 * item's busy state on a platform MenuItem. The item is disabled while the refresh runs.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Ends the busy state: the item can be chosen again. */
    public static MenuItem a(MenuItem item) {
        return item.setEnabled(true);
    }

    /** Starts the busy state: the item is disabled until {@link #a(MenuItem)}. */
    public static MenuItem b(MenuItem item) {
        return item.setEnabled(false);
    }
}
