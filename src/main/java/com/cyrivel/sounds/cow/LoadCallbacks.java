/*
 * Groups Listener, which receives a LoadResult, or an error's HTML and code.
 */
package com.cyrivel.sounds.cow;

interface LoadCallbacks {
    interface Listener {
        void onLoaded(LoadResult result);

        void onError(String html, int code);
    }
}
