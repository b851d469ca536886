/*
 * Interstitial helper whose every check answers no: it is never available, ready or cached, has
 * NONE priority, and showing returns false without displaying an ad.
 */
package com.cyrivel.sounds.cow;

import android.app.Activity;

/**
 * Unlike AppBrainInterstitialHelper, getProviderName is not overridden here, so the name comes
 * from InterstitialHelperBase.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {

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
