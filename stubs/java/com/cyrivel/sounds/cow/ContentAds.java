package com.cyrivel.sounds.cow;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ads, which are not part of this project: no ad network is
 * configured, so it shows nothing.
 */
final class ContentAds {
    private ContentAds() {
    }

    static void show(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
