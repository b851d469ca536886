package com.cyrivel.sounds.cow;

final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /** Queued downloads go on by themselves only on a connected network that is not metered. */
    static boolean isAllowed() {
        return NetworkUtil.isAvailable() && !NetworkUtil.connectivity().isActiveNetworkMetered();
    }
}
