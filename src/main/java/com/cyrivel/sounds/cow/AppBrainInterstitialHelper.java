/*
 * Interstitial helper registered under the "appbrain" provider name that never offers an ad. It
 * reports itself unavailable at NONE priority, never ready or cached, and its show call returns
 * false without displaying anything.
 */
package com.cyrivel.sounds.cow;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final void release() {
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return InterstitialPriority.NONE;
    }

    @Override
    protected final boolean isReadyToShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isCached() {
        return false;
    }
}
