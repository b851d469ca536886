/*
 * Subclasses supply availability, priority, readiness, caching, showing and release for one ad
 * provider; only getProviderName has a default, which subclasses may override.
 */
package com.cyrivel.sounds.cow;

import android.app.Activity;

/**
 * An interstitial ad provider. The base names the null provider.
 */
public abstract class InterstitialHelperBase {
    public String getProviderName() {
        return "null";
    }

    protected abstract void release();

    protected abstract boolean isAvailable();

    protected abstract int getPriority();

    protected abstract boolean isReadyToShow(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isCached();
}
