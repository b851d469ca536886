/*
 * Holds priority constants; its only one, NONE, is zero.
 */
package com.cyrivel.sounds.cow;

final class InterstitialPriority {
    static final int NONE = 0;

    private InterstitialPriority() {
    }
}
