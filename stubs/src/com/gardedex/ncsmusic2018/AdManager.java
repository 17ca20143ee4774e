/*
 * Stand-in for the app's ad loader: it loads no ads, so the screens' ad area stays empty. Only the
 * members the screens call are here.
 */
package com.gardedex.ncsmusic2018;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into layout; loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would let the next load fetch a new ad; there is no state to reset. */
    public static void resetState() {
    }
}
