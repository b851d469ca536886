package com.cyrivel.sounds.cow;

import android.app.Activity;

/**
 * Stand-in for the ad network's configuration, which is not part of this project: no ad network is
 * configured, so there is none.
 */
final class AdConfig {
    private AdConfig() {
    }

    static AdConfig get(Activity activity) {
        return null;
    }
}
